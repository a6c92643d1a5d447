package uk.co.telvovik.SourcesPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private String summary(Preferences prefs, int key) {
		return prefs.findPreference(app.getString(key)).getSummary().toString();
	}

	@Test
	public void theMenuOpensTheSettingsForAResult() {
		Sources sources = Start.openSources(true, Environment.MEDIA_MOUNTED).get();
		Menu menu = new RoboMenu(sources);
		sources.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.PreferencesItem);
		assertEquals("Settings", item.getTitle().toString());
		assertTrue(sources.onOptionsItemSelected(item));
		ShadowActivity.IntentForResult started = shadowOf(sources).getNextStartedActivityForResult();
		assertEquals(Preferences.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(SourcesFunc.PREFS_SUB_ACTIVITY, started.requestCode);
	}

	@Test
	public void summariesShowTheValuesAndAnotherWallpaperBringsItsSizeAndSpeedToThePlayer() throws Exception {
		Map<String, Object> source = Definitions.source(3, "Sweeper", "ADD", "Step");
		HashMap<String, Object> other = Definitions.definition(source);
		other.put(SourcesFunc.WP_SIZE, ScreenMultiplier.Quarter.stdToString());
		other.put(SourcesFunc.WP_SPEED, SpeedMultiplier.M2.stdToString());
		Definitions.write(app, "other", other);
		ActivityController<Sources> player = Start.openSources(true, Environment.MEDIA_MOUNTED);
		Dragger dragger = Start.play((Dragger) player.get().findViewById(R.id.Dragger));

		shadowOf(player.get()).clickMenuItem(R.id.PreferencesItem);
		Intent opened = shadowOf(player.get()).getNextStartedActivityForResult().intent;
		player.pause();
		Preferences prefs = Robolectric.buildActivity(Preferences.class, opened).setup().get();
		assertEquals("Wallpaper = gloop", summary(prefs, R.string.PREF_WP_CHOOSER));
		assertEquals("Frame rate = Max/2 (default)", summary(prefs, R.string.PREF_FPS));
		assertEquals("Speed = 1/2 (default)", summary(prefs, R.string.PREF_SPEED_MULTIPLIER));
		assertEquals("Picture size = Half", summary(prefs, R.string.PREF_ANIMATION_SIZE));
		assertEquals("Run for 10 seconds", summary(prefs, R.string.PREF_RUN_FOR));

		((ListPreference) prefs.findPreference(app.getString(R.string.PREF_WP_CHOOSER))).setValue("other");
		assertEquals("Wallpaper = other", summary(prefs, R.string.PREF_WP_CHOOSER));
		assertEquals("Picture size = Quarter", summary(prefs, R.string.PREF_ANIMATION_SIZE));
		assertEquals("Speed = 2 x", summary(prefs, R.string.PREF_SPEED_MULTIPLIER));
		((ListPreference) prefs.findPreference(app.getString(R.string.PREF_FPS))).setValue("" + FPS.FPS60.ordinal());
		prefs.finish();

		shadowOf(player.get()).receiveResult(opened, Activity.RESULT_OK, null);
		player.resume();
		Start.await(() -> dragger.loaded && Start.renderer(dragger).do_animation);
		assertEquals("Sweeper", dragger.getDraggables().get(0).getName());
		assertEquals(1, dragger.getDraggables().size());
		assertEquals(FPS.FPS60.getCounts(), Start.renderer(dragger).cycles_per_frame);
	}

	@Test
	public void theAdButtonOpensTheProVersionsStorePage() {
		Start.openSources(true, Environment.MEDIA_MOUNTED);
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		prefs.findViewById(R.id.ad).performClick();
		Intent intent = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=uk.co.telvovik.SourcesGL.pro", intent.getDataString());
	}
}
