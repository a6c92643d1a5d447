/*
 * Draws a linear source's colour waveform into a bitmap slice as a vertically repeating gradient
 * and passes it to the base class as the texture. It also turns tick counts into an animation
 * phase. When properties change, sidedness and direction are set before the base class applies the
 * rest. On each tick a local phase is computed, and if the waveform is phase-driven the slice is
 * redrawn at that phase. init must run before makeShader, because it creates the slice bitmap,
 * canvas and paint that the shader draws with.
 */
package uk.co.telvovik.SourcesPlayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.Map;

public class DraggableLinearSource extends DraggableSource {

    public static final int LINEAR_SOURCE = 2;
    public static final String SIZE = "SIZE";
    public static final String DIRECTION = "Direction";
    public static final Direction DEFAULT_DIRECTION = Direction.Up;
    public static final String SIDEDNESS = "Sidedness";
    public static final Sidedness DEFAULT_SIDEDNESS = Sidedness.Normal;

    protected static final int INITIAL_WAVELENGTH = 100;
    protected static final int INITIAL_LOW = HSVColour.BLUE_MINUS_COMP;
    protected static final int INITIAL_HIGH = HSVColour.GREEN_MINUS_COMP;

    protected Bitmap slice;
    protected Canvas slice_canvas;
    protected Paint slice_paint;
    protected Sidedness sidedness = DEFAULT_SIDEDNESS;
    protected int aspect;
    /**
     * False only for the OneSided sidedness, and setSidedness keeps it in step.
     */
    protected boolean complete_coverage;

    public DraggableLinearSource(SourcesFunc context, CompositeMode c_mode) {
        super(LINEAR_SOURCE, GeometryType.Linear, context, c_mode);
        aspect = 1;
        complete_coverage = true;
    }

    public Sidedness getSidedness() {
        return sidedness;
    }

    public synchronized void setProperties(Map<String, Object> properties,
                                           boolean apply_names, boolean user_edit) {
        Object val;
        // Sidedness is held in the map as a persisted string; if the conversion yields null,
        // setSidedness falls back to Normal.
        setSidedness((Sidedness) PropertyEditor.fromPersistable(
                Sidedness.class, (String) properties.get(SIDEDNESS)));
        // Only the direction's angle is kept, and an absent key leaves the current angle
        // unchanged.
        val = properties.get(DIRECTION);
        if (val != null) {
            angle = ((Direction) val).getAngle();
        }
        super.setProperties(properties, apply_names, user_edit);
    }

    public void setSidedness(Sidedness sidedness_in) {
        sidedness = sidedness_in == null ? DEFAULT_SIDEDNESS : sidedness_in;
        complete_coverage = sidedness != Sidedness.OneSided;
    }

    public boolean completeCoverage() {
        return complete_coverage;
    }

    public void onStartDrag() {

    }

    public void cleanup() {
        super.cleanup();
    }

    public static void cleanupClass() {
    }

    @Override
    public void onDrop(int new_x, int new_y) {
        super.onDrop(new_x, new_y);
        makeShader();
    }

    /**
     * Makes the phase reached at tick_num the new base phase, then resets to tick 0, where
     * calcLocalPhase returns that same base phase, so the animation resumes from there.
     */
    public void setNewStartPosition(int tick_num) {
        calcLocalPhase(tick_num);
        phase = l_phase;
        setTick(0);
    }

    public void setNewStartPhase(float phase_in) {
        l_phase = phase_in;
        phase = l_phase;
        setTick(0);
    }

    public void setTick(int tick_num) {
        if (animated != Animated.Static || tick_num == 0) {
            calcLocalPhase(tick_num);
            setLocalPhase(l_phase);
        }
    }

    protected void setLocalPhase(float local) {
        l_phase = local;
        // The shader reads phase, so phase is set to the local value only for the redraw and then
        // restored; the base phase itself does not advance.
        if (waveform.phase_driven) {
            float old_phase = phase;
            phase = l_phase;
            makeShader();
            phase = old_phase;
        }
    }

    /**
     * Maps a tick count to a phase in [0, 1). With Speed advance, tick 30 at speed 1.0 and
     * cycle_ticks 20 gives 1.5, wrapped to 0.5; otherwise the scaled tick is taken over a fixed
     * 10000-step cycle. Backward mirrors this as 0.999 minus the value, floored at 0. The base
     * phase is then added and wrapped, so 0.5 plus a phase of 0.7 gives 0.2.
     */
    public void calcLocalPhase(int tick_num) {
        l_phase = phase;
        float f_tick_num = tick_num * speed;
        if (tick_num != 0 && animated == Animated.Static) {
            return;
        }
        if (tick_num == 0) {
            l_phase = 0.0f;
        } else if (advance == AnimationAdvance.Speed) {
            l_phase = f_tick_num / cycle_ticks;
            l_phase -= (int) l_phase;
        } else {
            l_phase = f_tick_num / 10000.0f;
            l_phase -= (int) l_phase;
        }
        if (animated == Animated.Backward) {
            l_phase = 0.999f - l_phase;
            if (l_phase <= 0) {
                l_phase = 0;
            }
        }
        l_phase += phase;
        l_phase -= (int) l_phase;
    }

    @Override
    protected void init() {
        super.init();
        true_name = "Linear" + NameService.getID();
        name = true_name;
        wavelength = INITIAL_WAVELENGTH;
        setColours(INITIAL_LOW, INITIAL_HIGH);
        slice = getSliceBitmap(Bitmap.Config.ARGB_8888);
        slice_canvas = new Canvas(slice);
        slice_paint = new Paint();
    }

    @Override
    protected void makeShader() {
        makeWaveform();
        // The gradient runs down one slice height and repeats past it, using the colours and stops
        // that makeWaveform prepared.
        shader = new LinearGradient(0, 0, 0, SLICE_HEIGHT,
                wave_col, wave_pos, Shader.TileMode.REPEAT);
        l_phase = phase;
        slice_paint.setShader(shader);
        slice_canvas.drawPaint(slice_paint);
        storeTexture(slice);
    }
}
