package uk.co.telvovik.SourcesPlayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.Map;

/**
 * Source that draws a sweep: a linear gradient built from the waveform, rendered into a slice
 * bitmap and stored as the texture.
 */

public class DraggableSweepSource extends DraggableSource {
	private static final float D_SW_START = 0.5f;
	private static final float D_SW_END = 0.5f;
	protected static final int INITIAL_LOW = HSVColour.BLUE_MINUS_COMP;
	protected static final int INITIAL_HIGH = HSVColour.GREEN_MINUS_COMP;
	protected static final int INITIAL_WAVELENGTH = 100;
	public static final int SWEEP_SOURCE = 3;
	public static final Direction DEFAULT_DIRECTION = Direction.Up;
	public static final String CYCLES = "Cycles";
	public static final String DIRECTION = "Direction";
	public static final String ASPECT = "ASPECT";
	public static final int MAX_CYCLES = 360;
	public static final int DEFAULT_CYCLES = 1;
	private static final int DEFAULT_ASPECT = 1;
	protected int n_cycles = DEFAULT_CYCLES;
	protected Bitmap slice;
	protected Canvas slice_canvas;
	protected Paint slice_paint;
	protected float aspect = DEFAULT_ASPECT;

	/**
	 * Mandatory constructor
	 * @param context
	 * @param c_mode
	 */
	public DraggableSweepSource(SourcesFunc context, CompositeMode c_mode) {
		super(SWEEP_SOURCE, GeometryType.Sweep, context, c_mode);
	}

	public static void cleanupClass() {}

	@Override
	public void cleanup() {
		super.cleanup();
	}

	/**
	 * Return the aspect value of this source.
	 * @return
	 */
	@Override
	public float getAspect() {
		return aspect;
	}

	/**
	 * Return the number of sweep cycles in the texture.
	 * @return
	 */
	public int getCycles() {
		return n_cycles;
	}
	/**
	 * Message sent to source when user want to change properties. Must call superclass at end
	 * @param p
	 * @param apply_names
	 * @param user_edit
	 */
	@Override
	public synchronized void setProperties(Map<String, Object> p, boolean apply_names, boolean user_edit) {
		Object val = p.get(DIRECTION);
		if (val != null) {
			// The direction is stored only as its angle; when the key is absent the angle is left
			// as it was.
			angle = ((Direction)val).getAngle();
		}
		// Missing aspect or cycle entries fall back to the defaults rather than keeping the
		// current values.
		aspect = (float)getDoubleProperty(ASPECT, p, DEFAULT_ASPECT);
		n_cycles = getIntProperty(CYCLES, p, DEFAULT_CYCLES);

		super.setProperties(p,apply_names, user_edit);
	}

	@Override
	public void onStartDrag() {
	}

	@Override
	public void onDrop(int x_in, int y_in) {
		super.onDrop(x_in, y_in); // Always call first

		makeShader();
	}

	/**
	 * Called on start up (and only once) after construction. We need to set some sensible default
	 * values in here.
	 */
	@Override
	protected void init() {
		// Call super first...
		super.init();

		start = D_SW_START;
		end = D_SW_END;
		true_name = "Sweep" + NameService.getID();
		name = true_name; // In case this is displayed before an updateDesc() is called

		wavelength = INITIAL_WAVELENGTH;
		setColours(INITIAL_LOW, INITIAL_HIGH);
		n_cycles = DEFAULT_CYCLES;
		// The slice bitmap and its canvas are made once here and reused by every makeShader()
		// call.
		slice = getSliceBitmap(Bitmap.Config.ARGB_8888);
		slice_canvas = new Canvas(slice);
		slice_paint = new Paint();
		cycle_ticks = 1000; // The speed the texture drifts across at when speed = 1
	}

	@Override
	public void setNewStartPosition(int tick_num) {
		// Folds the animated offset at this tick into phase, so the pattern restarts from where it
		// currently is.
		calcLocalPhase(tick_num);
		phase = l_phase;
		setTick(0);
	}

	@Override
	public void setNewStartPhase(float phase_in) {
		l_phase = phase_in;
		phase = l_phase;
		setTick(0);
	}

	/**
	 * Calculate the current value of l_phase
	 * @param tick_num The time, which should probably be a disembedded time (0=>1)
	 */
	public void calcLocalPhase(int tick_num) {

		// A Static source that is not at tick 0 keeps l_phase equal to phase, so it never moves.
		l_phase = phase;

		float f_tick_num = tick_num * speed;

		// Calculate the new l_phase
		if (animated != Animated.Static || tick_num == 0) {
			if (tick_num == 0) {
				l_phase = 0.f;
			}
			else if (advance == AnimationAdvance.Speed) {
				// Each cycle_ticks ticks scaled by speed give one full cycle, e.g. tick 2500 at
				// speed 1 with cycle_ticks 1000 gives 2.5, wrapped to 0.5.
				l_phase = f_tick_num / cycle_ticks; // Keeps the speed right
				l_phase -= (int)l_phase;
			}
			else // zoom
			{
				// Zoom advance uses a fixed 10000-tick cycle and ignores cycle_ticks.
				l_phase = f_tick_num / 10000;
				l_phase -= (int)l_phase;
			}

			if (animated == Animated.Backward) {
				// Mirrors the phase for backward play; 0.999 rather than 1 keeps the result below
				// 1 before the offset is added.
				l_phase = 0.999f - l_phase;
				if (l_phase <= 0)
					l_phase = 0.f;
			}

			// Adds the stored start phase and wraps again, so for non-negative values l_phase
			// stays in the range [0, 1).
			l_phase += phase;
			l_phase -= (int)l_phase;
		}
	}

	/**
	 * Called to update the phase of the animation for the given tick; a tick of 0 resets it.
	 * @param tick_num
	 */
	@Override
	public void setTick(int tick_num) {
		if (animated != Animated.Static || tick_num == 0) {

			calcLocalPhase(tick_num); // Puts the new l_phase value into l_phase

			// If waveform is phase-driven then get a new shader and redraw
			setLocalPhase(l_phase); // 0 <= l_phase <= 1.
		}
	}

	/**
	 * Store the local phase and, if the waveform is phase-driven, rebuild the shader with it.
	 */
	protected void setLocalPhase(float local) {
		l_phase = local;
		if (waveform.phase_driven)
		{
			// makeShader() copies phase into l_phase, so phase is swapped in for the build and
			// restored afterwards, leaving the stored start phase unchanged.
			float old_phase = phase; // Save it
			phase = l_phase;
			makeShader();
			phase = old_phase; // Restore it
		}
	}

	/**
	 * We may choose here to have a better number of sides for our raytrace, for example a higher
	 * or lower value than normal.
	 * @param opts
	 * @return
	 */
	@Override
	public int getNSides(Optimizations opts) {
		boolean smooth = true;
		// smooth is always true here, so only the two SMOOTHER counts are returned: 360 with
		// BetterSweeps set and 90 otherwise.
		return opts != null && opts.isSet(Optimization.BetterSweeps) ? (smooth ? SMOOTHER_GOOD_SWEEP_SIDES : GOOD_SWEEP_SIDES) : (smooth ? SMOOTHER_NORMAL_SWEEP_SIDES : NORMAL_SWEEP_SIDES);
	}

	@Override
	public boolean geometryDependent(Optimizations opts) { return true; }

	public static final int GOOD_SWEEP_SIDES = 3600;
	public static final int NORMAL_SWEEP_SIDES = 720;
	public static final int SMOOTHER_GOOD_SWEEP_SIDES = 360;
	public static final int SMOOTHER_NORMAL_SWEEP_SIDES = 90;

	/**
	 * This is called from init() and setTick() and at any other convenient moment. We should slot
	 * in our own phase value for the waveform, so that it moves along to achieve animation. 
	 * storeTexture() needs to be called at the end of this function, and it's the last thing
	 * before exiting.
	 */
	@Override
	protected void makeShader() {
		makeWaveform();
		// The gradient runs vertically over 512 pixels and repeats, so the slice is filled with a
		// repeating band of the waveform colours.
		shader = new LinearGradient(0,0, 0,SLICE_HEIGHT, wave_col, wave_pos, Shader.TileMode.REPEAT);

		// Plug in our local animated change
		l_phase = phase;

		slice_paint.setShader(shader);
		// Fills the whole slice with the gradient before it is stored, so it relies on slice and
		// slice_canvas having been made in init().
		slice_canvas.drawPaint(slice_paint);
		storeTexture(slice);
	}

	@Override
	public boolean isExtremeGeometry() {
		// Sweeps flatter than half aspect are treated as extreme geometry.
		return aspect < 0.5f;
	}
}
