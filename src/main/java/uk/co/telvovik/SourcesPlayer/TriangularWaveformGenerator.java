/*
 * Builds the simplest triangular gradient: three stops low, high, low with the peak at ratio
 * percent, or a two-stop ramp when the peak lies within 0.5% of an end. generate checks the
 * colours, then calcWaveform fills the preallocated arrays that the getters return; phase and
 * smooth have no effect.
 */
package uk.co.telvovik.SourcesPlayer;

@SuppressWarnings("unused")
public class TriangularWaveformGenerator implements WaveformGenerator {
    protected float[] tri_wave_pos;
    protected int[]   tri_wave_colour;
    protected final float[] pos2 = new float[2];
    protected final float[] pos3 = new float[3];
    protected final int[] col2 = new int[2];
    protected final int[] col3 = new int[3];

	public TriangularWaveformGenerator() {
        // Everything is done in the methods.
    }
	
	@Override
	public boolean isPhaseDriven() {
		return false;
	}

	@Override
	public void generate(int[] colours, float ratio, float phase, @SuppressWarnings("UnusedParameters") float smooth, @SuppressWarnings("UnusedParameters") int dummy) {
		if(colours==null || colours.length<2) {
			throw new IllegalArgumentException("bad arg to TriangularWaveformGenerator");
		}
		calcWaveform(colours,ratio,phase,smooth);
	}
	
	protected void calcWaveform(int[] colours, float ratio, @SuppressWarnings("UnusedParameters") float phase, @SuppressWarnings("UnusedParameters") float smooth) {
        final int low_rgb = colours[0];
        final int high_rgb = colours[1];
        final float fraction = ratio/100;
        final int len;
		if(fraction<=0.005f || fraction>=0.995f) {    // 2 segment, as for super-ramp
			len = 2;
			pos2[0] = 0f;
			pos2[1] = 1f;
            // Only the two end cases reach this line, so the 0.05 test just tells them apart: near
            // 0 the ramp runs high to low, and near 1 it runs low to high.
            col2[0] = (fraction <= 0.05)? high_rgb : low_rgb;
            col2[1] = (fraction <= 0.05)? low_rgb  : high_rgb;
		}
		else {    // 3 segment; one bump
			len = 3;
			pos3[0] = 0f;
			// For example, ratio 30 puts the high colour at 0.3.
			pos3[1] = fraction;
			pos3[2] = 1f;
			col3[0] = low_rgb;
			col3[1] = high_rgb;
			col3[2] = low_rgb;
		}
		if (len==2) {
			tri_wave_pos = pos2;
			tri_wave_colour = col2;
		}
		else if (len==3) {
			tri_wave_pos = pos3;
			tri_wave_colour = col3;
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
