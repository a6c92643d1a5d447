/*
 * Packs a colour's hue (9 bits), saturation×100 (8 bits) and brightness×100 (8 bits) into one int,
 * and converts between that packed form and Android colour ints through Color.HSVToColor and
 * Color.colorToHSV. Every conversion goes through the one static float[3] scratch array,
 * overwriting whatever the previous call left there. Instances work out their colour int and
 * composite once, in the constructor, and only return them afterwards. Static helpers also blend
 * two RGB colours and build a contrast colour filter.
 */
package uk.co.telvovik.SourcesPlayer;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

// TODO make non-static and optimise

/**
 * HSV representation of a colour.
 * HSV values are stored in bytes; sat and bright values are multiplied by 100.
 */
public class HSVColour {
	private int hue, saturationx100, brightnessx100;
	private int colour;
	private int composite; // the three values as a single int ([hhhhhhhhhssssssssbbbbbbbb]), in easy-to-use comparable format

	private static final float SV_MULT = 100f;
	private static float hsv[] = new float[3]; 
	public static final int HIGH_HUE = 359;
	public static final int HIGH_SATURATION = 100;
	public static final int HIGH_BRIGHTNESS = 100;

	/**
	 * These constants run the constructor during static initialisation, which uses hsv, so hsv
	 * must stay declared above them; the _COMP values likewise need their colour objects built
	 * first.
	 */
	public static final HSVColour GREEN_MINUS = new HSVColour(120, 99, 99);
	public static final HSVColour BLUE_MINUS = new HSVColour(240, 99, 99);
	public static final int GREEN_MINUS_COMP = GREEN_MINUS.getCompositeHSV(); 
	public static final int BLUE_MINUS_COMP = BLUE_MINUS.getCompositeHSV();


	/**
	 * Reverses calcCompositeHSV: brightness comes from the low byte, then saturation from the
	 * next, and hue from the 9 bits masked with 0x1FF.
	 */
	public static int HSVToColour(int comp_hsv) {
		int brightnessx100 = comp_hsv & 0xFF;
		comp_hsv = comp_hsv >> 8;
		int saturationx100 = comp_hsv & 0xFF;
		int hue = (comp_hsv >> 8) & 0x1FF;
		hsv[0] = hue;
		hsv[1] = saturationx100 / SV_MULT;
		hsv[2] = brightnessx100 / SV_MULT;

		return Color.HSVToColor(hsv);
	}


	/**
	 * look out - this temporarily corrupts the static colour values
	 */
	public static int HSVToColour(int hue, int saturationx100, int brightnessx100) {
		hsv[0] = hue;
		hsv[1] = saturationx100 / SV_MULT;
		hsv[2] = brightnessx100 / SV_MULT;
		return Color.HSVToColor(hsv);
	}


	public static int HSVToComposite(int hue, int saturationx100, int brightnessx100) {
		return calcCompositeHSV(hue, saturationx100, brightnessx100);
	}


	public static int ColourToHSV(int colour) {
		Color.colorToHSV(colour, hsv);
		int hue = Math.round(hsv[0]);
		int saturationx100 = Math.round(hsv[1] * SV_MULT);
		int brightnessx100 = Math.round(hsv[2] * SV_MULT);

		int ret = 0;
		ret += hue;
		ret = ret << 8;
		ret += saturationx100;
		ret = ret << 8;
		ret += brightnessx100;
		return ret;
	}


	public static int getHue(int composite) {
		return (composite >> 16) & 0x1FF;
	}


	public static int getSaturation(int composite) {
		return (composite >> 8) & 0xFF;
	}


	public static int getBrightness(int composite) {
		return composite & 0xFF;
	}


	/**
	 * Each channel moves linearly from rgb1 toward rgb2 and alpha is dropped, so the result is
	 * opaque; e.g. red 0 to 255 at pos 0.5 gives 0 + round(127.5) = 128.
	 */
	public static int interpolateRGB(int rgb1, int rgb2, float pos) {
		// must be >= 0 and < 1
		int r1 = rgb1 >> 16 & 0xff;
		int r2 = rgb2 >> 16 & 0xff;
		int ri = r1 + Math.round((r2 - r1) * pos);
		int g1 = rgb1 >> 8 & 0xff;
		int g2 = rgb2 >> 8 & 0xff;
		int gi = g1 + Math.round((g2 - g1) * pos);
		int b1 = rgb1 & 0xff;
		int b2 = rgb2 & 0xff;
		int bi = b1 + Math.round((b2 - b1) * pos);
		return Color.rgb(ri, gi, bi);
	}


	public int getColour() {
		return colour;
	}


	public int getCompositeHSV() {
		return composite;
	}


	/**
	 * Scales each RGB channel by 1+contrast and offsets it so mid-grey 127.5 stays fixed:
	 * 127.5×scale + (0.5 − 0.5×scale)×255 = 127.5; contrast 1 gives scale 2, offset −127.5, and
	 * alpha passes through unchanged.
	 */
	public static ColorMatrixColorFilter setContrast(float contrast) {
		// contrast 0 leaves colours unchanged; > 0 increases contrast, < 0 reduces it
		float scale = 1F + contrast;
		float trans_scale = -.5f * scale + .5f;
		float trans = trans_scale * 255;
		float[] array = {
				scale, 0, 0, 0, trans,
				0, scale, 0, 0, trans,
				0, 0, scale, 0, trans,
				0, 0, 0, 1, 0
		};
		ColorMatrix matrix = new ColorMatrix(array);
		return new ColorMatrixColorFilter(matrix);
	}


	private int calcColour() {
		hsv[0] = hue;
		hsv[1] = saturationx100 / SV_MULT;
		hsv[2] = brightnessx100 / SV_MULT;
		return Color.HSVToColor(hsv);
	}


	private int calcCompositeHSV() {
		return calcCompositeHSV(hue, saturationx100, brightnessx100);
	}


	/**
	 * Hue ends up in bits 16 and up, so comparing composites orders by hue first, then saturation,
	 * then brightness, as long as s and b stay below 256; e.g. (120, 99, 99) gives 120×65536 +
	 * 99×256 + 99 = 7889763.
	 */
	private static int calcCompositeHSV(int h, int s, int b) {
		int ret = 0;
		ret += h;
		ret = ret << 8;
		ret += s;
		ret = ret << 8;
		ret += b;
		return ret;
	}


	/**
	 * The fields must be assigned before calcColour and calcCompositeHSV run, because both read
	 * them.
	 */
	private HSVColour(int hue, int satx100, int brightx100) {
		this.hue = hue;
		this.saturationx100 = satx100;
		this.brightnessx100 = brightx100;
		colour = calcColour();
		composite = calcCompositeHSV();
	}
}
