package uk.co.telvovik.SourcesPlayer;

/**
 * step_count bands from the low colour to the high one (with up_down climbing and coming back
 * down within the cycle). A jagged band ramps all the way across, a semi-jagged one over its
 * second half, half way towards the next band's colour; each band ends in an edge whose width is
 * the smoothing.
 */
public class StepWaveformGenerator implements WaveformGenerator
{
	public boolean isPhaseDriven() { return false; }

	private static final float EDGE_OFFSET=0.001f;

	protected boolean is_jagged;
	protected boolean is_semi_jagged;
	protected boolean up_down;

	protected float[] step_wave_pos;
	protected int[] step_wave_colour;

	public void generate(final int[] colours,final float ratio/*unused*/,final float phase/*unused*/,final float smoothing,final int step_count)
	{
		if (colours==null || colours.length<2)
			throw new IllegalArgumentException("bad arg to StepWaveformGenerator");
		final int n_steps=Math.max(1,step_count);
		final int n_bands=up_down? Math.max(1,2*n_steps-2) : n_steps;
		final int stops_per_band=(is_semi_jagged && !is_jagged)? 3 : 2;
		final int len=n_bands*stops_per_band+1;
		if (step_wave_pos==null || step_wave_pos.length!=len)
		{
			step_wave_pos=new float[len];
			step_wave_colour=new int[len];
		}

		final float width=1f/n_bands;
		final float edge=Math.min(width/2,Math.max(EDGE_OFFSET,smoothing));
		int s=0;
		for (int band=0; band<n_bands; ++band)
		{
			final int colour=bandColour(colours,band,n_steps);
			final int next=bandColour(colours,(band+1)%n_bands,n_steps);
			final int half_way=HSVColour.interpolateRGB(colour,next,0.5f);
			final float start=band*width;
			step_wave_pos[s]=start;
			step_wave_colour[s++]=colour;
			if (stops_per_band==3)
			{
				step_wave_pos[s]=start+width/2;
				step_wave_colour[s++]=colour;
			}
			step_wave_pos[s]=start+width-edge;
			step_wave_colour[s++]=(is_jagged || is_semi_jagged)? half_way : colour;
		}
		step_wave_pos[s]=1;
		step_wave_colour[s]=step_wave_colour[0];
	}

	/**
	 * Up-down bands climb to the top step and come back down, e.g. 0 1 2 3 4 3 2 1 for five steps.
	 */
	private int bandColour(int[] colours,int band,int n_steps)
	{
		final int step=(band<n_steps)? band : 2*(n_steps-1)-band;
		final float fraction=(n_steps>1)? (float)step/(n_steps-1) : 0;
		return HSVColour.interpolateRGB(colours[0],colours[1],fraction);
	}

	public float[] getPositions() { return step_wave_pos; }
	public int[] getColours() { return step_wave_colour; }
}
