/*
 * Keeps a list of draggable sources built from a stored definition map, and a viewing frame that
 * maps part of that space onto the view. setContents rebuilds the sources and records the
 * requested frame. loadStateChanged, rendererStateChange and onResume each call checkReadiness.
 * Once content is loaded, the renderer is ready and the view is not paused, checkReadiness hands a
 * job to the sources function. That job refills the animation view on a fresh load, applies the
 * deferred frame and starts the animation. ready_handled lets the job be posted once per ready
 * period, and pausing, unloading or losing the renderer clears it.
 */
package uk.co.telvovik.SourcesPlayer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Dragger extends OpenGLView
{

	public void setSourcesFunc(SourcesFunc sources)
	{
		sources_func = sources;
	}

	// Keys used in the stored definition map:
	public static final String TOP = "TOP";
	public static final String BOTTOM = "BOTTOM";
	public static final String LEFT = "LEFT";
	public static final String RIGHT = "RIGHT";
	public static final String SOURCES = "Sources";
	public static final String LEVEL = "LEVEL";
	public static final String PHASES = "PHASES";

	public enum DraggerMode
	{
		CREATE,
		EDIT,
		DRAW,
		ANIMATE_PARAMS,
		RENDER_PARAMS,
		REPLAY,
		CROP,
		DO_ANIMATE,
		DO_RENDER,
		VISUAL_EDIT
	}

	/**
	 * Pixels per frame unit on each axis; handleScales sets both to the larger value, so the scale
	 * is uniform.
	 */
	protected float x_scale = 1;
	protected float y_scale = 1;

	protected DraggerMode mode;
	private static final String TAG = "Dragger";
	protected List<DraggableSource> draggables = new ArrayList<DraggableSource>();

	/**
	 * Starts true, so the first ready period counts as following a context loss;
	 * rendererStateChange(false) sets it again and checkReadiness clears it.
	 */
	protected volatile boolean lost_context = true;
	protected volatile boolean loaded;
	protected volatile boolean renderer_ready;
	protected volatile boolean ready_handled;
	/**
	 * Tells the next ready job to reload the animation view's draggables; each completed load sets
	 * it and checkReadiness clears it.
	 */
	protected volatile boolean fresh_load = true;

	private Rect current_frame = new Rect();

	// "desired_frame" is the frame asked for; it is conformed to the screen before being stored as current_frame.

	public Dragger(Context ctx)
	{
		super(ctx);
		init();
	}

	public Dragger(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private AnimationView animation_view;

	/**
	 * Tears down the renderer, surface callback, sources function, draggable list and animation
	 * view in that order. It has to be the last call on this view, because renderer, sources_func
	 * and animation_view are left null.
	 */
	public void cleanUp()
	{
		renderer.cleanUp();
		renderer = null;

		SurfaceHolder holder = getHolder();
		if (holder != null) holder.removeCallback(this);

		sources_func = null;
		draggables.clear();
		animation_view.cleanUp();
		animation_view = null;
	}

	/**
	 * Always records frame as the desired frame. Only when the view has a size, a surface and
	 * loaded content does it adjust frame to the screen's orientation and aspect, then show it.
	 * The caller's Rect is changed in place.
	 */
	public void setCurrentFrame(Rect frame)
	{
		setDesiredFrame(frame);

		if (frame != null && screen_width > 0 && screen_height > 0 && got_surface && loaded)
		{
			// Example: a frame 400 wide by 200 high centred at (500,500) on a portrait screen
			// becomes left 400, top 300, right 600, bottom 700, with the same centre.
			if (frame.width() > frame.height() != is_landscape)
			{
				// The frame's orientation doesn't match the screen's, so flip it:

				int old_w = frame.width();
				int old_h = frame.height();
				int c_x = frame.centerX();
				int c_y = frame.centerY();
				//noinspection SuspiciousNameCombination
				frame.left = c_x - old_h / 2;
				//noinspection SuspiciousNameCombination
				frame.top = c_y - old_w / 2;
				frame.right = frame.left + old_h;
				frame.bottom = frame.top + old_w;

				// Pull the frame back onto the bitmap if it has fallen off:

				int x_off = 0, y_off = 0;

				// Example: a flipped frame with top -50 and bottom 350 moves down by 50, to 0 and
				// 400.
				if (frame.left < 0)
					x_off = -frame.left;
				else if (frame.right > 1000)
					x_off = -(frame.right - 1000);

				if (frame.top < 0)
					y_off = -frame.top;
				else if (frame.bottom > 1000)
					y_off = -(frame.bottom - 1000);

				if (x_off != 0 || y_off != 0)
				{
					frame.offset(x_off, y_off);
				}
			}

			// Aspect is height over width. Ratios within 0.002 of each other leave the frame
			// unchanged.
			float aspect = (float) screen_height / screen_width;
			float frame_aspect = (float) frame.height() / frame.width();
			if (aspect <= frame_aspect - 0.002f || aspect >= frame_aspect + 0.002f)
			{
				// The aspect ratios are not close: conform the frame to the screen.

				if (frame_aspect > aspect)
				{
					int new_ht = Math.round(((float) frame.height() * aspect / frame_aspect));
					int c_y = frame.centerY();
					frame.top = c_y - new_ht / 2;
					frame.bottom = frame.top + new_ht;
				}
				else
				{
					int new_wid = Math.round(((float) frame.width() * frame_aspect / aspect));
					int c_x = frame.centerX();
					frame.left = c_x - new_wid / 2;
					frame.right = frame.left + new_wid;
				}
			}

			current_frame.set(frame);
			setViewToFrame();
		}
	}

	/**
	 * Scale per axis is screen size over frame size, made uniform by handleScales before the zoom.
	 */
	public void setViewToFrame()
	{
		x_scale = (float) screen_width / current_frame.width();
		y_scale = (float) screen_height / current_frame.height();
		handleScales(x_scale, y_scale);
		zoomTo(current_frame.top, current_frame.left, current_frame.bottom, current_frame.right);
	}

	/**
	 * Returns null if the map is null, any of the four keys is absent, left or top is negative, or
	 * the width or height is not positive. A value that is not a Number throws ClassCastException.
	 */
	protected Rect readFrame(Map<String, Object> hash)
	{
		Rect frame = null;
		if (hash != null)
		{
			Number n;

			// Read the bitmap limits:

			n = (Number) hash.get(LEFT);
			if (n != null)
			{
				int l = n.intValue();
				n = (Number) hash.get(RIGHT);
				if (n != null)
				{
					int r = n.intValue();
					n = (Number) hash.get(TOP);
					if (n != null)
					{
						int t = n.intValue();
						n = (Number) hash.get(BOTTOM);
						if (n != null)
						{
							int b = n.intValue();
							frame = new Rect(l, t, r, b);
							if (l < 0 || t < 0 || r - l <= 0 || b - t <= 0)
							{
								frame = null;
							}
						}
					}
				}
			}
		}
		return (frame);
	}

	/**
	 * Losing the renderer marks the context lost and lets the ready job be posted again; gaining
	 * it tries to post that job.
	 */
	public void rendererStateChange(boolean is_ready)
	{
		renderer_ready = is_ready;
		if (!renderer_ready)
		{
			ready_handled = false;
			lost_context = true;
		}
		else
		{
			checkReadiness(false);
		}
	}

	boolean isReady()
	{
		return(loaded && renderer_ready && !is_paused);
	}

	public void setAnimationSize(ScreenMultiplier size)
	{
	}

	public void checkReadiness(final boolean is_resume)
	{
		// Once loaded, the renderer is ready and the view isn't paused, set the view up (once only).

		if (!ready_handled && isReady())
		{
			// Flags are set before the job is handed over, so a second call before it runs posts
			// nothing. The job gets its own copy of fresh_load.
			ready_handled = true;
			final boolean lost_context = this.lost_context;
			final boolean new_load = fresh_load;
			this.lost_context = false;
			fresh_load = false;

			sources_func.handle(new Runnable()
			{
				public void run()
				{
					// Readiness is checked again because state may change before the job runs; if
					// it has lapsed, the job does nothing.
					if (isReady())
					{
						if (new_load)
						{
							animation_view.clear();
							animation_view.addDraggables(draggables);
						}
						animation_view.setScale(animation_size);
						doDeferredFrame();
						if (new_load) informOfDraggables();
						sources_func.setAnimationRunning(is_resume, true);
					}
				}
			});
		}
	}

	/**
	 * A completed load makes the next ready job a fresh load; an unload lets that job be posted
	 * again.
	 */
	public void loadStateChanged(boolean is_ready)
	{
		loaded = is_ready;

		if (!loaded) ready_handled = false;
		if (loaded)
		{
			fresh_load = true;
			checkReadiness(false);
		}
	}

	/**
	 * Clears everything, then builds sources from the map's Sources list, which must be present. A
	 * null map leaves the list empty, and a frame that readFrame rejects clears the desired frame.
	 */
	public void setContents(Map<String, Object> map, final boolean is_load)
	{
		draggables.clear();
		clearContents();
		if (map != null)
		{
			Rect frame = readFrame(map);
			setDesiredFrame(frame);

			@SuppressWarnings("unchecked") List<Map<String, Object>> defs = (List<Map<String, Object>>) map.get(SOURCES);
			List<DraggableSource> srcs = new ArrayList<DraggableSource>();
			for (Map<String, Object> p : defs)
			{
				DraggableSource d = makeSource(p, true);
				srcs.add(d);
			}

			addDraggables(srcs);
			readVersionNum(map);
		}
		setViewToFrame();
	}

	/**
	 * Uses the map's VERSION when it is positive. Otherwise it falls back to the first
	 * definition's VERSION, which defaults to 1, or to the sources function's number when there
	 * are no definitions.
	 */
	public final int readVersionNum(Map<String, Object> map)
	{
		int version;
		version = DraggableSource.getIntProperty(DraggableSource.VERSION, map, 0);

		if (version <= 0)
		{
			@SuppressWarnings("unchecked") List<Map<String, Object>> defs = (List<Map<String, Object>>) map.get(SOURCES);

			if (defs.size() > 0)
				version = DraggableSource.getIntProperty(DraggableSource.VERSION, defs.get(0), 1);
			else version = sources_func.getVersionNum();
		}
		return version;
	}

	/**
	 * Appends in list order and resets each tick to 0; null adds nothing.
	 */
	public void addDraggables(List<DraggableSource> srcs)
	{
		if (srcs != null)
		{
			for (DraggableSource src : srcs)
			{
				draggables.add(src);
				src.setTick(0);
			}
		}
	}

	public void informOfDraggables()
	{
		if (draggables != null)
		{
			sourcesAdded(draggables);
		}
	}

	/**
	 * The first draggable counts as the bottom one; returns false for a source that is not in the
	 * list.
	 */
	public boolean isBottomDraggable(Draggable src)
	{
		return (draggables.indexOf(src) == 0);
	}

	/**
	 * Copies into a Rect that this view owns, so later edits to the caller's Rect don't affect it.
	 */
	protected void setDesiredFrame(Rect to)
	{
		if (to == null)
			desired_frame = null;
		else
		{
			if (desired_frame == null) desired_frame = new Rect();
			desired_frame.set(to);
		}
	}

	public List<DraggableSource> getDraggables()
	{
		return draggables;
	}

	protected void pilotError(String message)
	{
	}

	/**
	 * Chooses the class by the TYPE integer, and a missing TYPE throws on unboxing. An unknown
	 * type returns null.
	 */
	protected DraggableSource makeSource(Map<String, Object> def, boolean apply_names)
	{
		DraggableSource ret = null;
		int type = (Integer) def.get(DraggableSource.TYPE);
		if (type == DraggableLinearSource.LINEAR_SOURCE)
		{
			ret = new DraggableLinearSource(sources_func, CompositeMode.SRC);
			ret.setProperties(def, apply_names, false);
		}
		else if (type == DraggableRadialSource.RADIAL_SOURCE)
		{
			ret = new DraggableRadialSource(sources_func, CompositeMode.SRC);
			ret.setProperties(def, apply_names, false);
		}
		else if (type == DraggableSweepSource.SWEEP_SOURCE)
		{
			ret = new DraggableSweepSource(sources_func, CompositeMode.SRC);
			ret.setProperties(def, apply_names, false);
		}
		else if (type == DraggableTextureSource.TEXTURE_SOURCE)
		{
			ret = new DraggableTextureSource(sources_func, CompositeMode.SRC);
			ret.setProperties(def, apply_names, false);
		}
		return (ret);
	}

	/**
	 * Both constructors call this, so the default quality is applied to a fresh Optimizations.
	 */
	protected void init()
	{
		animation_view = new AnimationView(this);
		optimizations = new Optimizations();
		setDisplayQuality(display_quality, optimizations);
	}

	public AnimationView getAnimationView()
	{
		return (animation_view);
	}

	private Optimizations optimizations;

	/**
	 * Clearing first means each quality sets only its own optimizations. Any quality other than
	 * Good or Best, Standard included, leaves none.
	 */
	protected static void setDisplayQuality(DisplayQuality qual, Optimizations ops)
	{
		if (qual != null && ops != null)
		{
			ops.clear();

			switch (qual)
			{
				case Good:
					ops.set(Optimization.Mips);
					break;
				case Best:
					ops.set(Optimization.Mips);
					ops.set(Optimization.BetterCircles);
					ops.set(Optimization.BetterSweeps);
					break;
			}
		}
	}

	/**
	 * ready_handled is cleared last, so checkReadiness in onResume can set the view up again.
	 */
	public void onPause()
	{
		animation_view.pause();
		is_paused = true;
		jobDone();
		super.onPause();
		ready_handled = false;
	}

	public void onResume()
	{
		// Cleared before checkReadiness because isReady tests it.
		is_paused = false;
		super.onResume();
		checkReadiness(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int new_w = getMeasuredWidth();
		int new_h = getMeasuredHeight();
		// Only ORed here, so the flag stays true once any measurement differs.
		dimensions_changed = dimensions_changed || (new_w != screen_width || new_h != screen_height);
		screen_width = new_w;
		screen_height = new_h;
		is_landscape = screen_width > screen_height;
	}

	private boolean dimensions_changed;
	private Rect desired_frame;
	private DisplayQuality display_quality = DisplayQuality.Standard;
	private ScreenMultiplier animation_size = SourcesFunc.DEFAULT_DRAW_SIZE;

	protected void doDeferredFrame()
	{
		if (desired_frame != null)
		{
			// Copying into current_frame first makes setCurrentFrame conform current_frame in
			// place, while desired_frame keeps the frame as requested.
			current_frame.set(desired_frame);
			setCurrentFrame(current_frame);
		}
	}

	/**
	 * Example: 2.0 and 1.5 give 2.0 on both axes.
	 */
	protected void handleScales(float xs, float ys)
	{
		x_scale = xs;
		y_scale = ys;
		if (x_scale > y_scale)
			y_scale = x_scale;
		else
			x_scale = y_scale;
	}

}
