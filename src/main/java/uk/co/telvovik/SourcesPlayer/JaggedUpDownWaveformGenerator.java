/*
 * Step waveform generator with the jagged and up-down flags both switched on.
 */
package uk.co.telvovik.SourcesPlayer;

public class JaggedUpDownWaveformGenerator extends StepWaveformGenerator {

	public JaggedUpDownWaveformGenerator() {
		is_jagged = true;
		up_down = true;
	}
}
