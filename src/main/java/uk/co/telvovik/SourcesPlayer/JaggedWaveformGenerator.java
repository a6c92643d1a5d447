/*
 * Step waveform generator with only the jagged flag switched on.
 */
package uk.co.telvovik.SourcesPlayer;

public class JaggedWaveformGenerator extends StepWaveformGenerator {
	
	public JaggedWaveformGenerator() {
		is_jagged = true;
	}
}
