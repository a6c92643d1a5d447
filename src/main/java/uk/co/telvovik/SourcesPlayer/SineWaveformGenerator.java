/*
 * Produces a smooth two-colour gradient as 361 stops. calcSteps builds a reference grid and a
 * blend curve once, and generate remaps the positions around the ratio point, then interpolates
 * the colours. Subclasses override calcSteps and set use_ratio. The output arrays are reused
 * across calls, so the getters always reflect the latest generate.
 */
package uk.co.telvovik.SourcesPlayer;

public class SineWaveformGenerator implements WaveformGenerator
{
	public boolean isPhaseDriven() { return false; }

	private static final int N_STEPS=360;
	
	protected float[] f_fracts=null;
	protected float[] ref_wave_pos=null;
	protected float[] sine_wave_pos=null;
	protected int[] sine_wave_colour=null;
	
	protected boolean use_ratio; // set by subclass

	public void generate(int[] colours,float ratio,float phase,float smoothing/*unused*/,int scale_factor/*unused*/)
	{
		calcSteps();
		if (colours==null || colours.length<2)
			throw new IllegalArgumentException("bad arg to SineWaveformGenerator");
		// Without use_ratio the peak stays centred whatever ratio the caller passed.
		if (!this.use_ratio) ratio=50;
		ratio/=100;
		// Example: ratio 30 gives factor_low 0.6 and factor_hi 1.4. The reference midpoint 0.5
		// then maps to 0.3 from both loop directions, so the two halves meet there.
		float factor_low=ratio/0.5f;
		float factor_hi=(1-ratio)/0.5f;
		
		int i;
		// stretch the first half of the wave up to the ratio point and squeeze the second half after it
		for (i=0;i<=this.ref_wave_pos.length/2;++i)
		{
			this.sine_wave_pos[i]=this.ref_wave_pos[i]*factor_low;
			this.sine_wave_pos[this.ref_wave_pos.length-1-i]=1-this.ref_wave_pos[i]*factor_hi;
		}
	
		int rgb1=colours[0];
		int rgb2=colours[1];
		for (i=0;i<this.sine_wave_pos.length;++i)
		{
			sine_wave_colour[i]=HSVColour.interpolateRGB(rgb1,rgb2,f_fracts[i]);
		}
	}

	public float[] getPositions() { return sine_wave_pos; }
	public int[] getColours() { return sine_wave_colour; }

	protected void calcSteps()
	{
		if (f_fracts==null)  
		{	
			f_fracts = new float[N_STEPS+1];
			ref_wave_pos = new float[N_STEPS+1];
			sine_wave_pos = new float[N_STEPS+1];
			sine_wave_colour=new int[N_STEPS+1];
			double delta = Math.toRadians(1);
			for (int i=0;i<=N_STEPS;++i)
				{
				ref_wave_pos[i]=(float)(i*(1.0/N_STEPS));
				// The blend is 0 at step 0, rises to 1 at step 180 and falls back to 0 at step
				// 360, one degree per step.
				f_fracts[i] = (float)((Math.sin(i*delta-Math.PI/2)+1)/2);
				}
		}
	}
    

}
