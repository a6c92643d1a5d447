/*
 * Runs the player screen. A process-wide static Context is set by each constructor and read by the
 * static helpers. One of the two onCreate overloads must run before anything else, because it sets
 * up the handler, the preferences, the Dragger view and the file filter that usePreferences,
 * doLoad and listUserDefs depend on. A load reads a definition file on a new thread. It then posts
 * the resulting map to the handler's thread, which clears names, hands the map to the Dragger and
 * reads the animation speed. cleanUp clears the static context and every reference, so it must be
 * the last call.
 */
package uk.co.telvovik.SourcesPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class SourcesFunc {
	
	/**
	 * Shared by all instances. Each constructor overwrites it and cleanUp sets it to null.
	 * copyAssets, listAssets and Example loads dereference it without a check, so they need a live
	 * instance.
	 */
	private static Context instance = null;
	static final FPS DEFAULT_FPS = FPS.FPS30;
	public static final ScreenMultiplier DEFAULT_DRAW_SIZE = ScreenMultiplier.Half;
	protected static final String SAVED_STATE = "SavedState";
	public static final int PREFS_SUB_ACTIVITY = 1;
	protected static final String WP_SIZE = "WP_SIZE";
	protected static final String WP_SPEED = "WP_SPEED";
	protected static final String ANIMATION_SPEED = "ANIM_SPEED";
	protected static final String ANIMATION_SIZE = "ANIM_SIZE";
	protected static final String ANIMATION_OPTS = "ANIM_OPTS";
	protected static final String RENDER_SMOOTHING = "RENDER_SMOOTHING";
	protected static final String ANIMATION_SMOOTHING = "ANIM_SMOOTHING";
	protected static final String OPENED_FILENAME = "OPENED_FILENAME";
	
	public static final int DEFAULT_RUN_FOR = 10;
	public static final int XL_SCREEN_L_HEIGHT = 700;
	public static final int XL_SCREEN_P_HEIGHT = 950;
	public static final int STANDARD_WIDTH = 1000;
	public static final int STANDARD_HEIGHT = 1000;
	
	public static final String DEFAULT_WALLPAPER = "gloop";
	public static final String TAG = "SourcesWP";
	public static final String WALLPAPER_EXTENSION = ".s_wp";
	public static final String EXAMPLES_DIR = "defs";
	/** What a definition is made of, beside this app's own enums; readData refuses any other class. */
	private static final List<Class<?>> DEFINITION_CLASSES = Arrays.<Class<?>>asList(HashMap.class, LinkedHashMap.class,
			Hashtable.class, ArrayList.class, LinkedList.class, String.class, Number.class, Integer.class, Long.class,
			Short.class, Byte.class, Float.class, Double.class, Boolean.class, Character.class, Enum.class);
	/**
	 * validSWPFile only checks that this key is present; its value is never read.
	 */
	private static final String VALID_SWP_FILE = "ClydeBuilt";		// marker key of a valid wallpaper file

	protected AnimationView animation_view;
	protected Dragger dragger;
	private Handler handler;
	protected boolean show_splash = true;
	protected boolean show_warning = true;
	protected boolean smoother_animation;
	protected boolean first_time;

	protected Bitmap.Config natural_config;
	protected DisplayQuality animation_quality = DisplayQuality.Good;
	private Optimizations animation_opts = new Optimizations();
	private ScreenMultiplier animation_size = DEFAULT_DRAW_SIZE;
	private Smoothing animation_smoothing = Smoothing.None;
	private float animation_speed = 1.0f;
	
	private PreferencesHandler prefs_handler;

	private int run_for_sec = DEFAULT_RUN_FOR;
	
	protected volatile static FilenameFilter filter;
	/**
	 * Reset to false when a load starts and set to true only after the contents are applied on the
	 * handler thread; the Dragger is told of each change.
	 */
	private volatile boolean loaded;
	protected volatile static Calendar calendar;
	private Informer informer = new Informer();
	
	/**
	 * Sequence number from the static counter, so the first instance is 1, the next 2, and so on;
	 * it tags log lines.
	 */
	private final int which;
	private static int which_cntr = 1;
	
	/**
	 * One reusable Runnable. inform overwrites the message and then posts, and the message is read
	 * only when run executes, so two informs posted before the first runs both show the later
	 * text.
	 */
	private static class Informer implements Runnable {

		String message;
		
		void setMessage(String msg) {
			message = msg;
		}
		
		/**
		 * Shows nothing once cleanUp has cleared the global context.
		 */
		public void run() {
			if(SourcesFunc.getGlobalContext() != null)
				Toast.makeText(SourcesFunc.getGlobalContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	public static String[] getAvailableWallpapers() {
		return listUserDefs();
	}
	
	public SourcesFunc(Context global) {
		which = which_cntr ++;
		setSources(global);
	}

	public final void setSources(Context global) {
		instance = global;
	}
	
	public final String getPackageName() {
		// Falls back to "lite" when no context is set.
		return instance == null ? "lite" : instance.getPackageName();
	}

	/**
	 * Returns "?" when there is no context or the package lookup fails; otherwise returns "v"
	 * followed by the versionName.
	 */
	public final String getVersionString() {
		String ret = "?";
		if(instance != null) {
			try {
				ret = "v" + instance.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Returns 1 when there is no context or the package lookup fails.
	 */
	public final int getVersionNum() {
		int ret = 1;
		if(instance != null) {
			try {
				ret = instance.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public Dragger getDragger() {
		return dragger;
	}

	public static Context getGlobalContext() {
		return instance;
	}

	public void load(String filename, LoadFileType type) {
		doLoad(filename, type);
	}
	
	/**
	 * Returns "?" until onCreate has set GlobalResources.resources, or when the id is not found.
	 */
	public static String getResString(int id) {
		String ret = "?"; 
		if(GlobalResources.resources != null) {
			try {
				ret = GlobalResources.resources.getString(id);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static Drawable getResBitmap(int id) {
		Drawable ret = null; 
		if(GlobalResources.resources != null) {
			try {
				ret = GlobalResources.resources.getDrawable(id);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Stays 1.0 until the resources are set by onCreate.
	 */
	public static float getDensityFactor() {
		float scale = 1.0f; 
		if(GlobalResources.resources != null)
			scale = GlobalResources.resources.getDisplayMetrics().density;
		return scale;
	}

	public static void openOptionsMenu() {}
	
	public static void closeOptionsMenu() {}

	/**
	 * Setup for a Dragger created elsewhere. new Handler() binds to the calling thread's Looper,
	 * so every later handle and post runs on that thread. The closing usePreferences(false)
	 * triggers the first wallpaper load.
	 */
	public void onCreate(Dragger d) {
		dragger = d;
		dragger.setSourcesFunc(this);
		handler = new Handler();

		Dragger.setDisplayQuality(animation_quality, animation_opts);
		// With readAgain false, the defaults from R.xml.settings are written only when they have
		// not been applied before, so user choices survive.
		PreferenceManager.setDefaultValues(instance, R.xml.settings, false);
		GlobalResources.resources = instance.getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
		prefs_handler = new PreferencesHandler(prefs);
		// The finish is posted, so it runs after onCreate returns. It casts the global context to
		// Sources.
		if(!dragger.isOK()) {
			handler.post(new Runnable() {
				public void run() {
					Log.e(TAG, which+" NO OpenGL exit");
					((Sources) getGlobalContext()).finish();
				}
			});
		}
		
		animation_view = dragger.getAnimationView();

		// Shared static filter, created once, that keeps only names ending in ".s_wp";
		// listUserDefs relies on it to strip that suffix.
		if(filter == null) {
			filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					if(filename != null && filename.endsWith(WALLPAPER_EXTENSION))
						return true;
					return false;
				}
			};
		}
		usePreferences(false);
	}
	
	/**
	 * Activity-path setup. The bundled examples are copied into the user definitions folder only
	 * when Storage.getExternal reports no error. Otherwise a long toast describes the storage
	 * problem.
	 */
	public void onCreate(Bundle savedInstanceState) {

		String error = Storage.getExternal();
		if(error != null)
			Toast.makeText(instance, "Storage Error: "+error+"\n\nStorage card removed?\nProtected?\nMounted on PC?",
					Toast.LENGTH_LONG).show();
		else {
			File udd = Storage.userDefsDir();
			if(udd == null) {
				error = Storage.getError();
				Toast.makeText(instance, "Storage Error: "+error, Toast.LENGTH_LONG).show();				
			}
			copyAssets();
		}
		
		handler = new Handler();
		GlobalResources.resources = instance.getResources();
		Dragger.setDisplayQuality(animation_quality, animation_opts);

		PreferenceManager.setDefaultValues(instance, R.xml.settings, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
		prefs_handler = new PreferencesHandler(prefs);

		WindowManager windowManager = (WindowManager) instance.getSystemService(Context.WINDOW_SERVICE);
		// inflate is fixed true, so the Dragger comes from R.layout.main by id R.id.Dragger.
		boolean inflate = true;
		
		if(inflate) {
			 ((Activity) instance).setContentView(R.layout.main);			
		}
		
		if(inflate)
			dragger = ((Activity) instance).findViewById(R.id.Dragger);
		else {
			dragger = new Dragger(instance);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			((Activity) instance).addContentView(dragger, params);			
		}
		dragger.setSourcesFunc(this);
		if(!dragger.isOK()) {
			handler.post(new Runnable() {
				public void run() {
					Log.e(TAG, which+" NO OpenGL exit");
					((Sources) getGlobalContext()).finish();
				}
			});
		}
		
		// Asks the GL view to keep its context across onPause.
		dragger.setPreserveContextOnPause(true);
		
		// a touch toggles the renderer between paused and running
		dragger.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// Each ACTION_DOWN flips the renderer. When paused, the view's onResume runs
					// before the renderer's resume. Returning false leaves the event unconsumed.
					if(!((OpenGLRenderer) dragger.getRenderer()).isPaused()) {
						((OpenGLRenderer) dragger.getRenderer()).pause();
					} else {
						getDragger().onResume();
						((OpenGLRenderer) dragger.getRenderer()).resume();					
					}
				}
				return false;
			}
		});
		
		animation_view = dragger.getAnimationView();

		if(filter == null) {
			filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					if(filename != null && filename.endsWith(WALLPAPER_EXTENSION))
						return true;
					return false;
				}
			};
		}
		usePreferences(false);
	}

	/**
	 * Copies each preference onto the animation view and the renderer. animation_size is only
	 * stored and takes effect at the next doAnimation, while smoothing is forced to None. A load
	 * happens on the first call (is_update false) or when the wallpaper preference changed. The
	 * changed flag is cleared every time, so a later onResume with the same wallpaper does not
	 * reload.
	 */
	protected void usePreferences(boolean is_update) {
		
		boolean needs_reload = false;
		ScreenMultiplier new_size = prefs_handler.getDrawSize();
		if(new_size != animation_size) {
			animation_size = new_size;
		}
		int run_for = prefs_handler.getRunFor();
		if(run_for != run_for_sec) {
			run_for_sec = run_for;
			animation_view.setRunFor(run_for_sec);
		}
		animation_view.setReversed(prefs_handler.isReversed());
		animation_view.setFillScreen(prefs_handler.fillScreen());
		FPS new_fps = prefs_handler.getFPS();
		animation_view.setFrameRate(new_fps);
		((OpenGLRenderer) dragger.getRenderer()).setFrameRate(new_fps);
		((OpenGLRenderer) dragger.getRenderer()).setHQPause(prefs_handler.isHQPause());
		float new_mult = prefs_handler.getSpeedMult();
		animation_view.setSpeedMultiplier(new_mult);

		boolean new_smoother = false;
		if(new_smoother != smoother_animation) {
			smoother_animation = new_smoother;
		}
		animation_smoothing = Smoothing.None;

		if(!is_update || prefs_handler.wpChanged())
			needs_reload = true;
		prefs_handler.clearWpChanged();
		
		if(needs_reload) {
			load(prefs_handler.getWallPaper(), LoadFileType.UserDefinition);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {}
	
	protected void onSaveInstanceState(Bundle outState) {}
	
	/**
	 * When called from a load (is_load true), the current smoothing is kept and only the speed is
	 * read. A missing ANIM_SPEED entry gives 1.0.
	 */
	protected void readRenderAnimationStuff(Map<String,Object> map, boolean is_load) {
		if(map != null) {
			if(!is_load)
				animation_smoothing = (Smoothing) PropertyEditor.fromPersistable(Smoothing.class, 
																(String) map.get(ANIMATION_SMOOTHING), Smoothing.None);
			animation_speed = (float) DraggableSource.getDoubleProperty(ANIMATION_SPEED, map, 1.0d);
		}
	}
	
	/**
	 * D2 is returned for a null map and is passed to fromPersistable as the fallback for the
	 * WP_SPEED entry.
	 */
	public static SpeedMultiplier readSpeedMultiplier(Map<String,Object> map) {
		SpeedMultiplier m = SpeedMultiplier.D2;
		if(map != null)
			m = (SpeedMultiplier) PropertyEditor.fromPersistable(SpeedMultiplier.class, 
																 (String) map.get(WP_SPEED), SpeedMultiplier.D2); 
		return m;
	}
	
	/**
	 * Half is returned for a null map and is passed as the fallback for the WP_SIZE entry.
	 */
	public static ScreenMultiplier readScreenMultiplier(Map<String,Object> map) {
		ScreenMultiplier m = ScreenMultiplier.Half;
		if(map != null) {
			m = (ScreenMultiplier) PropertyEditor.fromPersistable(ScreenMultiplier.class, 
																 (String) map.get(WP_SIZE), ScreenMultiplier.Half);
		}
		return m;
	}
	
	protected void onDestroy() {
		cleanUp();
	}
	
	/**
	 * Each draggable is cleaned first, then the class-level state of the four source types, then
	 * the Dragger itself. After this, methods that use dragger, handler or prefs_handler would hit
	 * null, and so would the static helpers that read the context.
	 */
	protected void cleanUp() {
		List<DraggableSource> draggables = dragger.getDraggables();
		for(Draggable d : draggables)
			d.cleanup();
		
		// class-level...
		DraggableLinearSource.cleanupClass();
		DraggableRadialSource.cleanupClass();
		DraggableSweepSource.cleanupClass();
		DraggableTextureSource.cleanupClass();
		
		instance = null;
		animation_view = null;
		dragger.cleanUp();
		dragger = null;
		handler = null;
		informer = null;
		prefs_handler = null;
	}
	
	protected void onPause() {
		dragger.onPause();
	}
	
	/**
	 * Preferences are re-read with is_update true before the view resumes, so changed settings
	 * apply to the resumed frames.
	 */
	protected void onResume() {
		usePreferences(true);
		dragger.onResume();
	}
	
	/**
	 * With on_main true, doAnimation runs on the caller's thread; otherwise it is posted to the
	 * handler. The posted Runnable reads the size, smoothing and speed fields when it runs, not
	 * when posted.
	 */
	public void setAnimationRunning(final boolean is_resume, boolean on_main) {
		if(on_main)
			doAnimation(animation_size, animation_smoothing, animation_opts, animation_speed, is_resume);
		else 
			handle(new Runnable() {
				public void run() {
					doAnimation(animation_size, animation_smoothing, animation_opts, animation_speed, is_resume);
				}
			});
	}
	
	public void handle(Runnable runnable) {
		handler.post(runnable);
	}
	
	/**
	 * Returning from the settings screen reapplies preferences and reloads only if the wallpaper
	 * changed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == PREFS_SUB_ACTIVITY)
			usePreferences(true);
	}

	/**
	 * Lazily creates the one shared calendar.
	 */
	protected static void getCalendar() {
		if(calendar==null)
			calendar=new GregorianCalendar();
	}

	/**
	 * Lists the "defs" assets and cuts the last six characters, the length of ".s_wp", so
	 * "gloop.s_wp" becomes "gloop". Names are sorted ignoring case. Returns null if the listing
	 * throws IOException.
	 */
	protected static String[] listAssets() {
		String paths[] = null;
		try {
			String files[] = instance.getAssets().list(EXAMPLES_DIR);
			paths = new String[files.length];
			int pathIndex = 0;
			for(String name : files) {
				name = name.substring(0, name.length() - WALLPAPER_EXTENSION.length());
				paths[pathIndex++] = name;
			}
			Comparator<String> comp = new Comparator<String> () {

				public int compare(String obj1, String obj2) {
					return obj1.compareToIgnoreCase(obj2);
				}			
			};
			Arrays.sort(paths, comp);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return paths;
	}

	/**
	 * Copies each asset under "defs" into the user definitions folder under the same name. The try
	 * wraps the whole loop, so one IOException stops the remaining copies.
	 */
	protected static void copyAssets() {
		try {
			String files[] = instance.getAssets().list(EXAMPLES_DIR);
			for(String name : files) {
				InputStream fis = getGlobalContext().getAssets().open(EXAMPLES_DIR+File.separatorChar+name);
				Storage.copyFile(name, fis, Storage.userDefsDir());
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns sorted names without ".s_wp", or null when the folder is unavailable or cannot be
	 * listed.
	 */
	protected static String[] listUserDefs() {
		String[] paths =  null;
		File dir = Storage.userDefsDir();
		if(dir != null) {
		File[] files = dir.listFiles(filter);
		if(files != null) {
			String[] t_user_paths = new String[files.length];
			int pathIndex = 0;
			for(File file : files) {
				String name = file.getName();
				name = name.substring(0, name.length() - WALLPAPER_EXTENSION.length());
				t_user_paths[pathIndex++] = name;
			}
			Comparator<String> comp = new Comparator<String> () {

				public int compare(String obj1, String obj2) {
					return obj1.compareToIgnoreCase(obj2);
				}			
			};
			Arrays.sort(t_user_paths, comp);
			paths = t_user_paths;
		}
		}
		return paths;
	}

	/**
	 * A null or empty name is ignored and leaves the loaded state untouched. On a read failure or
	 * invalid content, the user gets a toast and loaded stays false.
	 */
	protected void doLoad(final String filename, final LoadFileType type) {
		if(filename != null && filename.length() > 0) {
			loaded = false;
			dragger.loadStateChanged(loaded);
			
			// read on a background thread, apply the contents on the handler's thread
			Runnable r = new Runnable() {
					Object def;

				public void run() {
					def = readData(filename, type);
					if(def == null)
						inform("failed to read "+filename);
					else if(!validSWPFile(def)) {
						inform("invalid file "+filename);
					} else {
						final Map<String,Object> hash = (Map<String,Object>) def;
						handler.post(new Runnable() {
							public void run() {		
								// Names are reset before setContents so the new definition starts
								// from a clean name table.
								NameService.reset();
								dragger.setContents(hash, true);
								readRenderAnimationStuff(hash, true);
								if(def != null) {
									loaded = true;
									dragger.loadStateChanged(loaded);
								}
							}
						});
					}
				}
				};
			(new Thread(r)).start();
		}
	}
	
	public boolean isBottomSource(Draggable src) {
		return isBottomDraggable(src);
	}
	
	private boolean isBottomDraggable(Draggable src) {
		return dragger.isBottomDraggable(src);
	}

	public static boolean isValidSWPFile(Object def) {
		return validSWPFile(def);
	}

	/**
	 * Any Map holding the marker key passes; null and non-Map objects fail the instanceof.
	 */
	private static final boolean validSWPFile(Object def) {
		return def instanceof Map && ((Map<String,Object>) def).containsKey(VALID_SWP_FILE);
	}
	
	public void inform(String msg) {
		informer.setMessage(msg);
		handle(informer);
	}
	
	/**
	 * UserDefinition opens "<user defs dir>/<name>.s_wp" from storage. Example opens
	 * "defs/<name>.s_wp" from the assets. Returns null if the folder is missing or the open fails,
	 * and the caller must close the stream.
	 */
	public static InputStream openDataFile(String filename, LoadFileType type) {
		InputStream fis = null;
		try {
			switch (type) {
				case UserDefinition:
					File user = Storage.userDefsDir();
					if(user!=null)
						fis = new FileInputStream(user.getAbsolutePath() + "/" + filename + WALLPAPER_EXTENSION);
					break;
				case Example:
					fis = 	getGlobalContext().getAssets().open(EXAMPLES_DIR+File.separatorChar+filename + WALLPAPER_EXTENSION);
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
			fis = null;
		}
		return fis;
	}

	/**
	 * Deserializes one object from the opened stream. Any exception, including one while closing,
	 * makes the result null, so callers only need a null check.
	 */
	public static Object readData(String filename, LoadFileType type) {
		Object ret = null;
		InputStream fis = null;
		ObjectInputStream ois = null;
		try {
			try {
				fis = openDataFile(filename, type);
				if(fis!=null) {
					ois = new ObjectInputStream(fis) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							Class<?> c = super.resolveClass(desc);
							// A class must equal a listed class exactly or be an enum whose name
							// starts with this app's package. java.util.HashMap is accepted, while
							// java.util.TreeMap is refused with InvalidClassException, and
							// readData then returns null.
							if (!DEFINITION_CLASSES.contains(c) && !(c.isEnum() && c.getName().startsWith("uk.co.telvovik.SourcesPlayer.")))
								throw new InvalidClassException(desc.getName(), "not part of a definition");
							return c;
						}
					};
					ret = ois.readObject();
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				ret = null;
			} catch (IOException e) {
				e.printStackTrace();
				ret = null;
			} catch (Exception e) {
				e.printStackTrace();
				ret = null;
			} 
		} finally {
			try {
				if(ois!=null) 
					ois.close();
				if(fis!=null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Hands the render parameters to the view before starting it, so the first frames use them.
	 */
	protected void doAnimation(ScreenMultiplier sz, Smoothing sm, Optimizations opts, float speed, boolean is_resume) {
		animation_view.setDesiredRenderParams(sz, sm, opts, speed);
		animation_view.start();
	}
	
	int getWhich() {
		return which;
	}
}
