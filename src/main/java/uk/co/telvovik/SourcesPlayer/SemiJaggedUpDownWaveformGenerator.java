/*
 * Configures the step generator with semi-jagged and up_down both set.
 */
package uk.co.telvovik.SourcesPlayer;

public class SemiJaggedUpDownWaveformGenerator extends StepWaveformGenerator
{
	public SemiJaggedUpDownWaveformGenerator()
	{
		is_semi_jagged=true;
		up_down=true;
	}
}
