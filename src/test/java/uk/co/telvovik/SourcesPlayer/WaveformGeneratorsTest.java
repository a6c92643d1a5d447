/*
 * Tests the waveform generators, each of which fills matching colour and position arrays from a
 * two-colour ramp, a phase, two further numbers and a step count. A helper turns each result into
 * blue levels and checks that the positions run from 0 to 1 without decreasing. The last test
 * builds a source from a definition and samples the red byte of its texture in each band.
 */
package uk.co.telvovik.SourcesPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WaveformGeneratorsTest {

	/**
	 * Both colours are opaque and differ only in blue, so a stop's blue level shows how far along
	 * the ramp it sits.
	 */
	private static final int[] BLACK_TO_BLUE = {0xff000000, 0xff0000ff};

	/** The blue level of each stop, which runs from 0 (low colour) to 255 (high). */
	private static int[] levels(WaveformGenerator generator) {
		int[] colours = generator.getColours();
		int[] levels = new int[colours.length];
		for (int i = 0; i < colours.length; i++)
			levels[i] = Color.blue(colours[i]);
		float[] positions = generator.getPositions();
		assertEquals(colours.length, positions.length);
		assertEquals(0f, positions[0], 0f);
		assertEquals(1f, positions[positions.length - 1], 0f);
		for (int i = 1; i < positions.length; i++)
			assertTrue(positions[i] >= positions[i - 1]);
		return levels;
	}

	@Test
	public void stepsClimbInFlatBandsAndUpDownStepsComeBackDown() {
		WaveformGenerator step = new StepWaveformGenerator();
		step.generate(BLACK_TO_BLUE, 50, 0, 0.01f, 5);
		// Five steps give the levels 255*k/4 rounded (0, 64, 128, 191, 255), each held over two
		// stops, and then a drop back to 0. Stop 5 sits at 0.59, which is the 0.6 band edge less
		// the 0.01 argument.
		assertArrayEquals(new int[] {0, 0, 64, 64, 128, 128, 191, 191, 255, 255, 0}, levels(step));
		assertEquals(0.4f, step.getPositions()[4], 1e-6f);
		assertEquals(0.59f, step.getPositions()[5], 1e-6f);

		WaveformGenerator up_down = new StepUpDownWaveformGenerator();
		up_down.generate(BLACK_TO_BLUE, 50, 0, 0.01f, 3);
		assertArrayEquals(new int[] {0, 0, 128, 128, 255, 255, 128, 128, 0}, levels(up_down));
	}

	@Test
	public void jaggedStepsRampAcrossEachBandAndSemiJaggedOnesOverItsSecondHalf() {
		WaveformGenerator jagged = new JaggedWaveformGenerator();
		jagged.generate(BLACK_TO_BLUE, 50, 0, 0.01f, 3);
		assertArrayEquals(new int[] {0, 64, 128, 192, 255, 128, 0}, levels(jagged));

		WaveformGenerator semi = new SemiJaggedUpDownWaveformGenerator();
		semi.generate(BLACK_TO_BLUE, 50, 0, 0.01f, 2);
		// Two steps give 0, 0, 128, 255, so each band ramps only over its second half, and stop 1
		// at 0.25 marks the start of that half.
		assertArrayEquals(new int[] {0, 0, 128, 255, 255, 128, 0}, levels(semi));
		assertEquals(0.25f, semi.getPositions()[1], 1e-6f);
	}

	@Test
	public void theSquaresEdgeFollowsThePhase() {
		WaveformGenerator square = new SquareWaveformGenerator();
		assertTrue(square.isPhaseDriven());
		square.generate(BLACK_TO_BLUE, 50, 0.3f, 0.2f, 5);
		// Stop 2 sits exactly at the phase, 0.3 here and 0.7 below, and stop 1 lies just before it
		// at 0.294.
		assertArrayEquals(new int[] {0, 0, 255, 255, 0}, levels(square));
		assertEquals(0.3f, square.getPositions()[2], 1e-6f);
		assertEquals(0.294f, square.getPositions()[1], 1e-6f);
		square.generate(BLACK_TO_BLUE, 50, 0.7f, 0.2f, 5);
		assertEquals(0.7f, square.getPositions()[2], 1e-6f);
	}

	@Test
	public void theSinePowerPeaksMoreNarrowlyThanTheSine() {
		WaveformGenerator sine_power = new SinePowerWaveformGenerator();
		sine_power.generate(BLACK_TO_BLUE, 50, 0, 0, 5);
		int[] levels = levels(sine_power);
		// There are 41 stops with the peak at the middle stop, 20, and stops 10 and 30 are equal,
		// so the curve is symmetric about its peak.
		assertEquals(41, levels.length);
		assertEquals(0, levels[0]);
		assertEquals(255, levels[20]);
		assertEquals(32, levels[10]);
		assertEquals(levels[10], levels[30]);
	}

	@Test
	public void aSourceWithAStepWaveformDrawsItsBandsIntoItsTexture() {
		Map<String, Object> definition = Definitions.source(2, "Steps", "SRC", "Step");
		definition.put(DraggableSource.N_STEPS, 4);
		DraggableSource source = new DraggableLinearSource(null, CompositeMode.SRC);
		source.setProperties(definition, true, false);
		ByteBuffer texture = source.getTexture();
		int[] expected = {0, 85, 170, 255};
		for (int band = 0; band < 4; band++) {
			// The texture has four 128-row bands, and row band*128+64 samples the middle of each.
			// Four steps should give 255*k/3, within 3.
			int row = band * 128 + 64;
			// Rows are width*4 bytes long, and the test reads the first byte of each row's first
			// pixel as red.
			int red = texture.get(row * source.getTextureWidth() * 4) & 0xff;
			assertEquals(expected[band], red, 3);
		}
	}
}
