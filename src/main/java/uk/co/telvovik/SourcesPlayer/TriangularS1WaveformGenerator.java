/*
 * Builds colour stops for a triangular wave between a low and a high colour, with the peak at
 * ratio percent of the 0–1 range and a short 80% blend on each side of it. generate checks the
 * colours and calls calcWaveform, which fills one of three preallocated position/colour array
 * pairs and points the result fields at it. The getters return those same arrays, which the next
 * generate overwrites.
 */
package uk.co.telvovik.SourcesPlayer;

/**
 Triangular wave with small segments each side of the centre.
 */

@SuppressWarnings("unused")
public class TriangularS1WaveformGenerator implements WaveformGenerator {
    /**
     * Points at one of the pos/col pairs below; null until generate has run once.
     */
    protected float[] tri_wave_pos;
    protected int[]   tri_wave_colour;
    protected final float[] pos3 = new float[3];
    protected final float[] pos4 = new float[4];
    protected final float[] pos5 = new float[5];
    protected final int[] col3 = new int[3];
    protected final int[] col4 = new int[4];
    protected final int[] col5 = new int[5];

	public TriangularS1WaveformGenerator() {
        // Everything is done in the methods.
    }

	@Override
	public boolean isPhaseDriven() {
		return false;
	}

	@Override
	public void generate(int[] colours, float ratio, float phase, float smooth, int dummy) {
		if(colours==null || colours.length<2) {
			throw new IllegalArgumentException("bad arg to TriangularWaveformGenerator");
		}
		calcWaveform(colours,ratio,phase,smooth);
	}
	
	/**
	 * Each flank has width w = 0.003+smooth/2. The branches are tested in order, so when w is wide
	 * enough to reach both ends, the case that clips the peak at 0 wins.
	 */
	protected void calcWaveform(int[] colours, float ratio, float phase, float smooth) {
		int len;
        final int low_rgb = colours[0];
        final int high_rgb = colours[1];
        final float fraction = ratio/100;
        // 80% of the way from low to high.
        final int col80pc = HSVColour.interpolateRGB(low_rgb, high_rgb, 0.8f);

        // With the peak at either end, the wave becomes a one-way ramp that has a short 80%
        // segment next to the high colour.
        if(fraction<0.005f) {    // 3 segment, as for super-ramp
            len = 3;
            pos3[0] = 0;
            pos3[1] = 0.003f+smooth/2;
            pos3[2] = 1;
            col3[0] = high_rgb;
            col3[1] = col80pc;
            col3[2] = low_rgb;
        }
        else if(fraction>0.995f) {    // 3 segment, as for super-ramp
            len = 3;
            pos3[0] = 0;
            pos3[1] = 1-(0.003f+smooth/2);
            pos3[2] = 1;
            col3[0] = low_rgb;
            col3[1] = col80pc;
            col3[2] = high_rgb;
        }
        else if (fraction-(0.003f+smooth/2) <= 0) {
            // 4 segment; one bump
            len = 4;
            pos4[0] = 0;
            pos4[1] = fraction;
            pos4[2] = 0.003f+fraction+smooth/2;
            pos4[3] = 1;
            col4[0] = col80pc;
            col4[1] = high_rgb;
            col4[2] = col80pc;
            col4[3] = low_rgb;
        }
        else if (0.003f+fraction+smooth/2 >= 1) {
            // 4 segment; one bump
            len = 4;
            pos4[0] = 0;
            pos4[1] = fraction-(0.003f+smooth/2);
            pos4[2] = fraction;
            pos4[3] = 1;
            col4[0] = low_rgb;
            col4[1] = col80pc;
            col4[2] = high_rgb;
            col4[3] = col80pc;
        }
        else {
            // 5 segment; one bump
            len = 5;
            pos5[0] = 0;
            pos5[1] = fraction-(0.003f+smooth/2);
            pos5[2] = fraction;
            pos5[3] = 0.003f+smooth/2+fraction;
            pos5[4] = 1;
            col5[0] = low_rgb;
            col5[1] = col80pc;
            col5[2] = high_rgb;
            col5[3] = col80pc;
            col5[4] = low_rgb;
        }

        if (len==3) {
			tri_wave_pos = pos3;
			tri_wave_colour = col3;
		}
		else if (len==4) {
			tri_wave_pos = pos4;
			tri_wave_colour = col4;
		}
		else if (len==5) {
			tri_wave_pos = pos5;
			tri_wave_colour = col5;
		}
	}
	
	@Override
	public float[] getPositions() {
		return tri_wave_pos;
	}

	@Override
	public int[] getColours() {
		return tri_wave_colour;
	}
	
}
