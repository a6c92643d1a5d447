/*
 * Reuses the sine generator's stretching and colouring, but builds its own tables from a power
 * curve. The constructor turns on use_ratio, so the ratio argument shifts the peak. calcSteps
 * fills the tables only once, when f_fracts is still null, and then sizes the output buffers that
 * generate fills.
 */
package uk.co.telvovik.SourcesPlayer;

public class RootWaveformGenerator extends SineWaveformGenerator
{
	private final int steps=41; //divisible by four plus one
	private final float power;

	public RootWaveformGenerator(final float the_power)
	{
		power=the_power;
		use_ratio=true;
	}

	@Override protected void calcSteps()
	{
		if (f_fracts==null)
		{
			final float x_inc=1.0f/(steps-1);
			// With 41 steps there are 20 rising stops, (i/20)^power for i from 0 to 19. Each later
			// stop is 1 minus the value 20 places earlier, so step 20 is 1 and step 40 returns to
			// 0.
			final int n_per_side=(steps-1)/2;
			final float value_inc=1.0f/n_per_side;
			this.f_fracts=new float[steps];
			this.ref_wave_pos=new float[steps];
			int i;
			for (i=0; i<n_per_side; ++i)
			{
				this.ref_wave_pos[i]=i*x_inc;
				this.f_fracts[i]=(float)Math.pow(i*value_inc,power);
			}
			for (i=n_per_side; i<steps; ++i)
			{
				this.ref_wave_pos[i]=i*x_inc;
				this.f_fracts[i]=1-f_fracts[i-n_per_side];
			}
			// output buffers filled in by generate()
			this.sine_wave_pos=new float[this.ref_wave_pos.length];
			this.sine_wave_colour=new int[this.sine_wave_pos.length];
		}
	}

}
