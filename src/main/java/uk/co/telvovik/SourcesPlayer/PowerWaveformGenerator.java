/*
 * Builds a 21-point rise-then-fall lookup table: positions step by 0.05 from 0 to 1, and values
 * climb as (i/10)^power up to 1 at the midpoint.
 */
package uk.co.telvovik.SourcesPlayer;

/**
 * power up/down waveform.
 */
public class PowerWaveformGenerator extends SineWaveformGenerator {

	private final float power;
	private final int steps = 21;  // 5% steps, up then down

	
	public PowerWaveformGenerator(float power_in) {
		power = power_in;
		use_ratio = true;
	}

	
	@Override
	protected void calcSteps() {
		// Tables are built only once; each point after the middle copies index 20−i, e.g. i=13
		// reuses i=7, giving 0.7^power, and the sine position and colour arrays are only sized
		// here.
		if (f_fracts == null) {
			// TODO make global
			float x_inc = 0.05F;
			int n_per_side = 10;
			float value_inc = 1F / n_per_side; 
			f_fracts = new float[steps]; 
			ref_wave_pos = new float[steps];
			int i;
			for (i = 0; i <= n_per_side; i++) {
				ref_wave_pos[i] = i * x_inc;
				f_fracts[i] = (float)Math.pow(i * value_inc, power);
			}

			for (i = n_per_side + 1; i < steps; i++) {
				ref_wave_pos[i] = i * x_inc;
				f_fracts[i] = f_fracts[(steps - 1) - i];
			}

			sine_wave_pos = new float[ref_wave_pos.length];
			sine_wave_colour = new int[sine_wave_pos.length];
		}
	}
}
