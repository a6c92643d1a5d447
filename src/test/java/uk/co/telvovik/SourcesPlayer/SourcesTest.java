package uk.co.telvovik.SourcesPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SourcesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static Dragger dragger(ActivityController<Sources> controller) {
		return (Dragger) controller.get().findViewById(R.id.Dragger);
	}

	private static float[] phases(List<DraggableSource> sources) {
		float[] phases = new float[sources.size()];
		for (int i = 0; i < phases.length; i++)
			phases[i] = sources.get(i).getLocalPhase();
		return phases;
	}

	private static void drawFrames(Dragger dragger, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			assertTrue(Start.drawFrame(dragger));
			Thread.sleep(Start.VSYNC_MS);
		}
	}

	private static void tap(Dragger dragger) {
		dragger.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchPlaysTheDefaultDefinitionAndPausesAfterTheRunForTime() throws Exception {
		Definitions.setting(app, R.string.PREF_RUN_FOR, "1");
		Dragger dragger = Start.play(dragger(Start.openSources(true, Environment.MEDIA_MOUNTED)));
		List<DraggableSource> sources = dragger.getDraggables();
		assertEquals(3, sources.size());
		assertEquals("Blob", sources.get(0).getName());

		float[] before = phases(sources);
		drawFrames(dragger, 20);
		float[] after = phases(sources);
		for (int i = 0; i < sources.size(); i++) {
			assertNotNull(sources.get(i).info.program);
			assertNotEquals(0, sources.get(i).info.texture_id);
			assertNotEquals(before[i], after[i], 0f);
		}

		OpenGLRenderer renderer = Start.renderer(dragger);
		long started = System.currentTimeMillis();
		while (!renderer.isPaused())
			Start.drawFrame(dragger);
		assertTrue(System.currentTimeMillis() - started > 500);
		assertFalse(renderer.do_animation);
		assertTrue(dragger.getAnimationView().isPaused());
		assertFalse(Start.drawFrame(dragger));
	}

	@Test
	public void aTapPausesPlayAndTheNextResumesIt() throws Exception {
		Dragger dragger = Start.play(dragger(Start.openSources(true, Environment.MEDIA_MOUNTED)));
		drawFrames(dragger, 2);
		tap(dragger);
		assertTrue(Start.renderer(dragger).isPaused());
		assertFalse(Start.drawFrame(dragger));
		tap(dragger);
		assertFalse(Start.renderer(dragger).isPaused());
		drawFrames(dragger, 2);
	}

	@Test
	public void pauseAndResumeOfTheActivityPauseAndResumePlayWithTheSettingsReadAgain() throws Exception {
		ActivityController<Sources> controller = Start.openSources(true, Environment.MEDIA_MOUNTED);
		Dragger dragger = Start.play(dragger(controller));
		controller.pause();
		assertTrue(dragger.getAnimationView().isPaused());
		assertFalse(Start.drawFrame(dragger));

		Definitions.setting(app, R.string.PREF_FPS, "" + FPS.FPS60.ordinal());
		controller.resume();
		Start.await(() -> Start.renderer(dragger).do_animation);
		assertEquals(FPS.FPS60.getCounts(), Start.renderer(dragger).cycles_per_frame);
		drawFrames(dragger, 2);
	}

	@Test
	public void sourcesFuncPlaysInADraggerThatTheCallerMade() throws Exception {
		Start.device(app, true, Environment.MEDIA_MOUNTED);
		Definitions.write(app, SourcesFunc.DEFAULT_WALLPAPER, Definitions.definition(
				Definitions.source(2, "Only", "SRC", "Sine")));
		Dragger dragger = new Dragger(app);
		dragger.layout(0, 0, 320, 480);
		new SourcesFunc(app).onCreate(dragger);
		Start.play(dragger);
		assertEquals("Only", dragger.getDraggables().get(0).getName());
		float before = dragger.getDraggables().get(0).getLocalPhase();
		drawFrames(dragger, 10);
		assertNotEquals(before, dragger.getDraggables().get(0).getLocalPhase(), 0f);
	}

	@Test
	public void withoutStorageNothingIsCopiedAndAToastSaysSo() {
		Start.openSources(true, Environment.MEDIA_REMOVED);
		assertTrue(ShadowToast.showedToast("Storage Error: " + Environment.MEDIA_REMOVED
				+ "\n\nStorage card removed?\nProtected?\nMounted on PC?"));
		File dir = app.getExternalFilesDir(SourcesFunc.EXAMPLES_DIR);
		assertTrue(dir == null || !new File(dir, "gloop.s_wp").exists());
	}

	@Test
	public void aMissingOrUnmarkedFileIsReportedAndNotPlayed() throws Exception {
		Definitions.setting(app, R.string.PREF_WP_CHOOSER, "absent");
		Start.openSources(true, Environment.MEDIA_MOUNTED);
		Start.await(() -> "failed to read absent".equals(ShadowToast.getTextOfLatestToast()));

		HashMap<String, Object> unmarked = Definitions.definition();
		unmarked.remove("ClydeBuilt");
		Definitions.write(app, "unmarked", unmarked);
		Definitions.setting(app, R.string.PREF_WP_CHOOSER, "unmarked");
		Dragger dragger = dragger(Start.openSources(true, Environment.MEDIA_MOUNTED));
		Start.await(() -> "invalid file unmarked".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dragger.loaded);
	}

	/** An object of a class that no definition holds; it records being read. */
	static class Planted implements Serializable {
		static boolean read;

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			read = true;
		}
	}

	@Test
	public void aFileHoldingAClassThatNoDefinitionHoldsIsRefusedUnread() throws Exception {
		HashMap<String, Object> planted = Definitions.definition();
		planted.put("EXTRA", new Planted());
		Definitions.write(app, "planted", planted);
		Definitions.setting(app, R.string.PREF_WP_CHOOSER, "planted");
		Dragger dragger = dragger(Start.openSources(true, Environment.MEDIA_MOUNTED));
		Start.await(() -> "failed to read planted".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Planted.read);
		assertFalse(dragger.loaded);
	}

	@Test
	public void aTwoSidedRadialIsDrawnWithEveryVertexOfItsStrip() throws Exception {
		Map<String, Object> source = Definitions.source(1, "Band", "SRC", "Sine");
		source.put(DraggableRadialSource.RADIAL_SHAPE, "Two_sided");
		Definitions.write(app, "band", Definitions.definition(source));
		Definitions.setting(app, R.string.PREF_WP_CHOOSER, "band");
		Dragger dragger = Start.play(dragger(Start.openSources(true, Environment.MEDIA_MOUNTED)));
		assertTrue(Start.drawFrame(dragger));
		OpenGLRenderer.SourcesInfo info = dragger.getDraggables().get(0).info;
		assertEquals(info.vertices.length / info.values_per_vertex, info.indices.length);
	}

	@Test
	public void withoutGles2TheActivityFinishes() {
		Sources activity = Start.openSources(false, Environment.MEDIA_MOUNTED).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
