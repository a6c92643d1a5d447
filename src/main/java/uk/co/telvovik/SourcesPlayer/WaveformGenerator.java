package uk.co.telvovik.SourcesPlayer;

public interface WaveformGenerator {
	/**
	 * True when the wave follows the phase argument rather than the ratio.
	 */
	public boolean isPhaseDriven();
	// Returns an array of positions (0 - 1), and an array of equal length of the RGB colour of each of these colours.
	// smooth parameter is from 0.0 (no smoothing; use discrete colours) to 1.0 upwards (maximum smoothing).
	public void generate(int[] colours, float ratio, float phase, float smooth, int step_count);
	public float[] getPositions();
	public int[] getColours();
}
