/*
 * Builds a two-colour pulse gradient as parallel position and colour arrays. generate checks that
 * there are at least two colours, and calcWaveform fills one of two reused buffer pairs; phase and
 * scale_factor play no part. getPositions and getColours return whichever pair was chosen last, so
 * they are null before the first generate, and each call overwrites the previous result.
 */
package uk.co.telvovik.SourcesPlayer;

public class RectangularWaveformGenerator implements WaveformGenerator
{
	public boolean isPhaseDriven() { return false; }

	protected int[] rect_wave_colour;
	protected float[] rect_wave_pos;
	protected final float[] pos2=new float[2];
	protected final float[] pos5=new float[5];
	protected final int[] col2=new int[2];
	protected final int[] col5=new int[5];

	public void generate(final int[] colours,final float ratio,final float phase,final float smoothing,final int scale_factor/*unused*/)
	{
		if (colours==null || colours.length<2)
			throw new IllegalArgumentException("bad arg to RectangularWaveformGenerator");
		calcWaveform(colours,ratio,phase,smoothing);
	}

	private static final float EDGE_OFFSET=0.001f;

	protected void calcWaveform(final int[] colours,float ratio,float phase,float smoothing)
	{
		final int low_col=colours[0], high_col=colours[1];

		// A minimum width keeps a short colour ramp at each edge, even when the caller asks for no
		// smoothing.
		smoothing=Math.max(EDGE_OFFSET,smoothing);

		if (ratio<1  ||  ratio>99)
		{
			// ratio at an extreme: a single solid colour
			pos2[0]=0;
			pos2[1] = 1;
			col2[0]=(ratio<1)?high_col:low_col;
			col2[1]=(ratio<1)?high_col:low_col;
			rect_wave_pos=pos2;
			rect_wave_colour=col2;
		}
		else
		{
			col5[0]=low_col;
			col5[1]=low_col;
			col5[2]=high_col;
			col5[3]=high_col;
			col5[4]=low_col;
			pos5[0]=0;
			// Example: ratio 30 with smoothing 0.001 gives stops 0, 0.299, 0.3, 0.999 and 1. The
			// wave is low until 0.299, rises to high by 0.3, stays high until 0.999, and falls
			// back to low at 1.
			pos5[2]=ratio/100;
			pos5[1]=pos5[2]-smoothing;
			pos5[3]=1-smoothing;
			pos5[4]=1;

			// Large smoothing could put the rise after the fall, so the cap keeps the positions
			// non-decreasing.
			if (pos5[2]>pos5[3])
				pos5[2]=pos5[3];

			rect_wave_pos=pos5;
			rect_wave_colour=col5;
		}
	}

	public float[] getPositions() { return rect_wave_pos; }
	public int[] getColours() { return rect_wave_colour; }
}
