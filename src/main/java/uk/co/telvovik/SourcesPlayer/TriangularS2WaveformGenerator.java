/*
 * Builds colour stops for a triangular wave whose slopes run from low to high colour with short
 * 10% and 90% tint segments at the ends of each slope, peaking at ratio percent. generate checks
 * the colours and calls calcWaveform, which fills a preallocated 4-stop or 7-stop array pair and
 * points the result fields at it. The getters return those arrays, and every generate overwrites
 * them, so read them before generating again.
 */
package uk.co.telvovik.SourcesPlayer;

/**
 Triangular wave with small segments each side of the centre.
 */

@SuppressWarnings("unused")
public class TriangularS2WaveformGenerator implements WaveformGenerator {
    protected float[] tri_wave_pos;
    protected int[]   tri_wave_colour;
    protected final float[] pos4 = new float[4];
    protected final int[] col4 = new int[4];
    protected final float[] pos7 = new float[7];
    protected final int[] col7 = new int[7];

	public TriangularS2WaveformGenerator() {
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
	 * Each short segment has width w = 0.004+smooth/2, which is why the thresholds below use
	 * 0.008+smooth, or 2w.
	 */
	protected void calcWaveform(int[] colours, float ratio, float phase, float smooth) {
		int len;
        int low_rgb = colours[0];
        int high_rgb = colours[1];
        float fraction = ratio/100;
        // Colours 0.1 and 0.9 from the low and high end
        final int col10pc = HSVColour.interpolateRGB(low_rgb, high_rgb, 0.1f);
        final int col90pc = HSVColour.interpolateRGB(low_rgb, high_rgb, 0.9f);

        // With the peak at an end, the wave is a plain ramp whose first and last w are the 90% and
        // 10% tints.
        if(fraction<=0.005f) {    // 4 segment, as for super-ramp
            len = 4;
            pos4[0] = 0;
            pos4[1] = 0.004f+smooth/2;
            pos4[2] = 1-(0.004f+smooth/2);
            pos4[3] = 1;
            col4[0] = high_rgb;
            col4[1] = col90pc;
            col4[2] = col10pc;
            col4[3] = low_rgb;
        }
        else if(fraction>=0.995f) {    // 4 segment, as for super-ramp
            len = 4;
            pos4[0] = 0;
            pos4[1] = 0.004f+smooth/2;
            pos4[2] = 1-(0.004f+smooth/2);
            pos4[3] = 1;
            col4[0] = low_rgb;
            col4[1] = col10pc;
            col4[2] = col90pc;
            col4[3] = high_rgb;
        }
        else if (fraction-(0.008f+smooth) <= 0) {
            // 7 segment; one bump
            len = 7;
            pos7[0] = 0;
            pos7[1] = fraction/2;
            pos7[2] = fraction/2+0.001f;
            pos7[3] = fraction;
            pos7[4] = 0.004f+fraction+smooth/2;
            pos7[5] = 1-(0.004f+smooth/2);
            pos7[6] = 1;
            col7[0] = low_rgb;
            col7[1] = col10pc;
            col7[2] = col90pc;
            col7[3] = high_rgb;
            col7[4] = col90pc;
            col7[5] = col10pc;
            col7[6] = low_rgb;
        }
        else if (0.008f+smooth+fraction >= 1) {
            // 7 segment; one bump
            len = 7;
            pos7[0] = 0;
            pos7[1] = 0.004f+smooth/2;
            pos7[2] = fraction-(0.004f+smooth/2);
            pos7[3] = fraction;
            pos7[4] = (1-fraction)/2+fraction-0.001f;
            pos7[5] = (1-fraction)/2+fraction;
            pos7[6] = 1;
            col7[0] = low_rgb;
            col7[1] = col10pc;
            col7[2] = col90pc;
            col7[3] = high_rgb;
            col7[4] = col90pc;
            col7[5] = col10pc;
            col7[6] = low_rgb;
        }
        else {
            // 7 segment; one bump
            len = 7;
            // For example, ratio 50 and smooth 0 give stops 0, 0.004, 0.496, 0.5, 0.504, 0.996, 1.
            pos7[0] = 0;
            pos7[1] = 0.004f+smooth/2;
            pos7[2] = fraction-(0.004f+smooth/2);
            pos7[3] = fraction;
            pos7[4] = 0.004f+smooth/2+fraction;
            pos7[5] = 1-(0.004f+smooth/2);
            pos7[6] = 1;
            col7[0] = low_rgb;
            col7[1] = col10pc;
            col7[2] = col90pc;
            col7[3] = high_rgb;
            col7[4] = col90pc;
            col7[5] = col10pc;
            col7[6] = low_rgb;
        }

        // Every case that is not at an end uses seven stops, so any len other than 4 selects the
        // 7-stop pair.
        if (len==4) {
			tri_wave_pos = pos4;
			tri_wave_colour = col4;
		}
		else {
			tri_wave_pos = pos7;
			tri_wave_colour = col7;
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
