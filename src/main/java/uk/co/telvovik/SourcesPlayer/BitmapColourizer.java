/*
 * Builds a ColorMatrixColorFilter that maps each of the red, green and blue channels onto a linear
 * ramp between two colours, using a shared static 4×5 matrix template.
 */
package uk.co.telvovik.SourcesPlayer;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class BitmapColourizer extends ColorMatrixColorFilter {

    /**
     * Row-major 4×5 colour matrix reused across calls; calcMatrix rewrites only slots 0, 1, 4, 5,
     * 6, 9, 10, 11 and 14, so the alpha row keeps its identity values.
     */
    private static float[] factors = {
        1, 0, 0, 0, 0,
        0, 1, 0, 0, 0,
        0, 0, 1, 0, 0,
        0, 0, 0, 1, 0};
        
    public static BitmapColourizer make(int col1, int col2) {
        ColorMatrix m = new ColorMatrix();
        calcMatrix(m, col1, col2);
        return new BitmapColourizer(m);
    }
    
    public BitmapColourizer(ColorMatrix matrix) {
        super(matrix);
    }
    
    private static void calcMatrix(ColorMatrix m, int rgb1, int rgb2) {
        // get each colour channel from the source and destination colours
        int r1 = Color.red(rgb1);
        int r2 = Color.red(rgb2);
        
        int g1 = Color.green(rgb1);
        int g2 = Color.green(rgb2);

        int b1 = Color.blue(rgb1);
        int b2 = Color.blue(rgb2);

        handleAColour(r1, r2, 0, 1, 4);

        handleAColour(g1, g2, 5, 6, 9);

        handleAColour(b1, b2, 10, 11, 14);
        
        m.set(factors);
    }

    // applies to a single colour value
    static void handleAColour(int c1, int c2, int inc_i, int dec_i, int offset_i) {
        float factor;
        float offset;
        if (c2 >= c1) {
            factor = (float) (c2 - c1) / 0xFF;
            offset = c1;
            factors[inc_i] = factor;
            factors[dec_i] = 0;
            factors[offset_i] = offset;
        }
        else {
            factor = (float) (c1 - c2) / 0xFF;
            offset = c2;
            factors[inc_i] = 0;
            factors[dec_i] = factor;
            factors[offset_i] = offset;
        }
    }
}
