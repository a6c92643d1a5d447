/*
 * Configures the step generator with only semi-jagged set.
 */
package uk.co.telvovik.SourcesPlayer;

public class SemiJaggedWaveformGenerator extends StepWaveformGenerator
{
	public SemiJaggedWaveformGenerator()
	{
		is_semi_jagged=true;
	}
}
