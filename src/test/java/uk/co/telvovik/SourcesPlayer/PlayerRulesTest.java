package uk.co.telvovik.SourcesPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aFrameIsReadOnlyWhenWholeAndOnTheBitmap() {
		Dragger dragger = new Dragger(app);
		Map<String, Object> definition = Definitions.definition();
		assertEquals(new Rect(0, 0, 1000, 1000), dragger.readFrame(definition));
		definition.put(Dragger.LEFT, 1000);
		assertNull(dragger.readFrame(definition));
		definition.put(Dragger.LEFT, -1);
		assertNull(dragger.readFrame(definition));
		definition.remove(Dragger.LEFT);
		assertNull(dragger.readFrame(definition));
	}

	@Test
	public void aDefinitionNamesItsSizeAndSpeedOrGetsHalfAndD2() {
		Map<String, Object> definition = new HashMap<>();
		assertEquals(ScreenMultiplier.Half, SourcesFunc.readScreenMultiplier(definition));
		assertEquals(SpeedMultiplier.D2, SourcesFunc.readSpeedMultiplier(definition));
		definition.put(SourcesFunc.WP_SIZE, "Quarter");
		definition.put(SourcesFunc.WP_SPEED, "M3");
		assertEquals(ScreenMultiplier.Quarter, SourcesFunc.readScreenMultiplier(definition));
		assertEquals(SpeedMultiplier.M3, SourcesFunc.readSpeedMultiplier(definition));
		definition.put(SourcesFunc.WP_SIZE, "Huge");
		assertEquals(ScreenMultiplier.Half, SourcesFunc.readScreenMultiplier(definition));
	}

	@Test
	public void aStoredSizeIndexesTheSizeListAndOneOffItGivesHalf() {
		GlobalResources.resources = app.getResources();
		PreferencesHandler handler = new PreferencesHandler(PreferenceManager.getDefaultSharedPreferences(app));
		Definitions.setting(app, R.string.PREF_ANIMATION_SIZE, "1");
		assertEquals(ScreenMultiplier.ThreeQuarters, handler.getDrawSize());
		Definitions.setting(app, R.string.PREF_ANIMATION_SIZE, "6");
		assertEquals(ScreenMultiplier.Half, handler.getDrawSize());
	}
}
