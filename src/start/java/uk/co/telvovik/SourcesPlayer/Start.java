package uk.co.telvovik.SourcesPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The start: opens the Sources activity under Robolectric (the Android host) as a user does, on
 * a device that reports GLES 2.0 and has external storage mounted, and plays it.
 *
 * Renderer stand-in: there is no GPU or EGL here, so Robolectric's GLES20 calls draw nothing and
 * the GLSurfaceView never gets a surface. This class plays the GL thread's part: through
 * queueEvent it gives the renderer its surface (onSurfaceCreated, onSurfaceChanged) and then calls
 * onDrawFrame once a vsync, as the GL thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	static final long VSYNC_MS = 1000 / 60;
	private static final String[] TYPES = {"?", "radial", "linear", "sweep", "texture"};

	/** The device's settings: the GLES version it reports and the state of external storage. */
	static void device(Context context, boolean gles2, String storage_state) {
		ShadowEnvironment.setExternalStorageState(storage_state);
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = gles2 ? 0x20000 : 0x10000;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setDeviceConfigurationInfo(info);
	}

	/** The Sources activity opened as a user opens it. */
	static ActivityController<Sources> openSources(boolean gles2, String storage_state) {
		ActivityController<Sources> controller = Robolectric.buildActivity(Sources.class);
		device(controller.get(), gles2, storage_state);
		return controller.setup();
	}

	/** Runs the job on the dragger's GL thread and waits for it. */
	static void onGLThread(Dragger dragger, Runnable job) {
		CountDownLatch done = new CountDownLatch(1);
		dragger.queueEvent(() -> {
			try {
				job.run();
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS))
				throw new AssertionError("GL thread stuck");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static OpenGLRenderer renderer(Dragger dragger) {
		return (OpenGLRenderer) dragger.getRenderer();
	}

	/** The surface the GL thread would give the renderer, at the view's size. */
	static void giveSurface(Dragger dragger) {
		onGLThread(dragger, () -> {
			renderer(dragger).onSurfaceCreated(null, null);
			renderer(dragger).onSurfaceChanged(null, dragger.getWidth(), dragger.getHeight());
		});
	}

	static boolean drawFrame(Dragger dragger) {
		boolean[] drawn = new boolean[1];
		onGLThread(dragger, () -> drawn[0] = renderer(dragger).onDrawFrame(null));
		return drawn[0];
	}

	/** Lets the main looper run until the condition holds. */
	static void await(BooleanSupplier condition) {
		long give_up = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > give_up)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Surface given, the definition loaded and play started. */
	static Dragger play(Dragger dragger) {
		giveSurface(dragger);
		await(() -> dragger.loaded);
		await(() -> renderer(dragger).do_animation);
		return dragger;
	}

	@Test
	public void start() {
		Sources activity = openSources(true, Environment.MEDIA_MOUNTED).get();
		String key = activity.getString(R.string.PREF_WP_CHOOSER);
		String wallpaper = PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null);
		Dragger dragger = play((Dragger) activity.findViewById(R.id.Dragger));
		List<DraggableSource> sources = dragger.getDraggables();
		System.out.println("playing " + wallpaper + ": " + sources.size() + " sources");
		for (DraggableSource src : sources)
			System.out.println("  " + src.getName() + ": " + TYPES[src.getType()] + ", blend mode "
					+ src.getCMode() + ", waveform " + src.waveform);

		long started = System.currentTimeMillis();
		int frames = 0;
		while (!renderer(dragger).isPaused()) {
			if (drawFrame(dragger) && ++frames % 30 == 0) {
				StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%6.2f s", (System.currentTimeMillis() - started) / 1000f));
				for (DraggableSource src : sources)
					line.append(String.format(Locale.ROOT, "  %s %.3f", src.getName(), src.getLocalPhase()));
				System.out.println(line);
			}
			try {
				Thread.sleep(VSYNC_MS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		System.out.println(String.format(Locale.ROOT, "paused after %.1f s and %d frames: the final frame drawn full size",
				(System.currentTimeMillis() - started) / 1000f, frames));
	}
}
