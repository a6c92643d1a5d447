package uk.co.telvovik.SourcesPlayer;

/**
 * Two-colour square wave whose edge sits at the phase: low before it, high after it, with the
 * fixed small smoothing of the circle wave.
 */
public class SquareWaveformGenerator extends RectangularWaveformGenerator
{
	@Override public boolean isPhaseDriven() { return true; }

	@Override
	public void generate(final int[] colours,final float ratio/*unused*/,final float phase,final float smoothing/*unused*/,final int scale_factor)
	{
		super.generate(colours,phase*100,phase,0.006f,scale_factor);
	}
}
