package uk.co.telvovik.SourcesPlayer;

/**
 * Step generator configured as up-down only.
 */
public class StepUpDownWaveformGenerator extends StepWaveformGenerator
{
	public StepUpDownWaveformGenerator()
	{
		up_down=true;
	}
}
