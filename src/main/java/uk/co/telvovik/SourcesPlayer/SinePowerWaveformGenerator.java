package uk.co.telvovik.SourcesPlayer;

/**
 * Sine wave raised to a power: a narrower peak of the second colour.
 */
public class SinePowerWaveformGenerator extends SineWaveformGenerator
{
	private final int steps=41;
	private final float power=3f;

	public SinePowerWaveformGenerator()
	{
		use_ratio=true;
	}

	@Override protected void calcSteps()
	{
		if (f_fracts==null)
		{
			this.f_fracts=new float[steps];
			this.ref_wave_pos=new float[steps];
			for (int i=0; i<steps; ++i)
			{
				final float x=(float)i/(steps-1);
				this.ref_wave_pos[i]=x;
				// The sine runs from 0 up to 1 at the midpoint and back down, as in the plain sine.
				final double y=(1-Math.cos(2*Math.PI*x))/2;
				this.f_fracts[i]=(float)Math.pow(y,power);
			}
			this.sine_wave_pos=new float[this.ref_wave_pos.length];
			this.sine_wave_colour=new int[this.sine_wave_pos.length];
		}
	}
}
