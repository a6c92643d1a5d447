/*
 * Draws a radial source's waveform into a bitmap slice as a repeating vertical gradient and stores
 * it as the texture. When a texture source is attached in tex, building the texture and answering
 * the texture getters are handed to it instead. Radial geometry is read from properties: aspect,
 * tilt, x and y skew, and a shape that sets the polygon side count. The animation phase is worked
 * out from a rounded whole tick. init must run before makeShader, because it creates the slice,
 * canvas and paint.
 */
package uk.co.telvovik.SourcesPlayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import java.nio.ByteBuffer;
import java.util.Map;

public class DraggableRadialSource extends DraggableSource {

    public static final String TAG = "OpenGLRenderer";

    public static final int RADIAL_SOURCE = 1;
    public static final String ASPECT = "ASPECT";
    public static final String GLOBAL_X_SKEW = "GLOBAL_X_S";
    public static final String GLOBAL_Y_SKEW = "GLOBAL_Y_S";
    public static final String SKEW = "SKEW";

    public static final String RADIAL_SHAPE = "RADIAL_SHAPE";
    public static final PropertyDefinition RADIAL_SHAPE_PROP = new PropertyDefinition(RADIAL_SHAPE, R.string.RADIAL_SHAPE_PROPERTY,
            RadialShape.class, PropertyCategory.Shape, PropertyEffects.Geometry, "radial shape", 0, 0, 1);

    private static final RadialShape DEFAULT_RADIAL_SHAPE = RadialShape.Circle;
    private static final int DEFAULT_ASPECT = 1;
    private static final int DEFAULT_SKEW = 0;
    private static final int DEFAULT_X_SKEW = 0;
    private static final int DEFAULT_Y_SKEW = 0;
    public static final int DEFAULT_RADIAL_RATIO = 97;
    public static final int DEFAULT_XL_RADIAL_RATIO = 98;
    private static final int DEFAULT_CIRCLE_SIDES = 90;
    private static final int GOOD_CIRCLE_SIDES = 360;

    protected static final int INITIAL_WAVELENGTH = 100;
    protected static final int INITIAL_LOW = HSVColour.BLUE_MINUS_COMP;
    protected static final int INITIAL_HIGH = HSVColour.GREEN_MINUS_COMP;

    public static final float BAD_ASPECT_THRESHOLD = 0.5f;
    public static final float BAD_SKEW_THRESHOLD = 100.0f;

    protected Shader draft_shader;
    protected Bitmap slice;
    protected Canvas slice_canvas;
    protected Paint slice_paint;
    protected float aspect = DEFAULT_ASPECT;
    protected int skew = DEFAULT_SKEW;
    protected int x_skew = DEFAULT_X_SKEW;
    protected int y_skew = DEFAULT_Y_SKEW;
    protected DraggableTextureSource tex;
    protected RadialShape radial_shape = DEFAULT_RADIAL_SHAPE;
    /**
     * Set by setRadialShape from the side count the shape gives with no optimizations.
     */
    protected boolean complete_coverage;

    public DraggableRadialSource(SourcesFunc context, CompositeMode c_mode) {
        super(RADIAL_SOURCE, GeometryType.Radial, context, c_mode);
        complete_coverage = true;
    }

    public void cleanup() {
        super.cleanup();
    }

    public static void cleanupClass() {
    }

    @Override
    public int getTilt() {
        return skew;
    }

    @Override
    public float getAspect() {
        return aspect;
    }

    @Override
    public boolean isExtremeGeometry() {
        // An aspect of 0.4 counts as extreme, and so does x_skew 60 with y_skew 50, whose sum of
        // 110 is over 100. Opposite skews such as 80 and -80 cancel out and are not extreme.
        return aspect < BAD_ASPECT_THRESHOLD ||
               Math.abs(x_skew + y_skew) > BAD_SKEW_THRESHOLD;
    }

    @Override
    public synchronized void setProperties(Map<String, Object> properties,
                                           boolean apply_names, boolean user_edit) {
        // Each geometry value is read with its matching default passed as the fallback.
        aspect = (float) getDoubleProperty(ASPECT, properties, DEFAULT_ASPECT);
        skew = getIntProperty(SKEW, properties, DEFAULT_SKEW);
        x_skew = getIntProperty(GLOBAL_X_SKEW, properties, DEFAULT_X_SKEW);
        y_skew = getIntProperty(GLOBAL_Y_SKEW, properties, DEFAULT_Y_SKEW);
        setRadialShape((RadialShape) PropertyEditor.fromPersistable(
                RadialShape.class, (String) properties.get(RADIAL_SHAPE)));
        super.setProperties(properties, apply_names, user_edit);
        // Any attached texture source gets the same property map after this source and its base
        // class have applied it.
        if (tex != null) {
            tex.setProperties(properties, apply_names, user_edit);
        }
    }

    void setRadialShape(RadialShape shape) {
        radial_shape = shape == null ? DEFAULT_RADIAL_SHAPE : shape;
        // getNSides is called with null options, so here a Circle counts as 90 sides and Two_sided
        // as 2; no case in the switch returns fewer than 2.
        complete_coverage = getNSides(null) > 1;
    }

    /**
     * Makes the phase at tick_num the new base phase, then resets to tick 0, where that base phase
     * comes back unchanged.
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
        // makeShader reads phase, so phase holds the local value only while the slice is redrawn.
        if (waveform.phase_driven) {
            float old_phase = phase;
            phase = l_phase;
            makeShader();
            phase = old_phase;
        }
    }

    /**
     * Rounds tick_num times speed to the nearest whole tick, so tick 7 at speed 1.5 becomes 11.
     * With Speed advance that is taken modulo cycle_ticks (11 % 20 / 20 = 0.55), and otherwise
     * modulo 10000. A tick that rounds to 0, such as tick 1 at speed 0.2, gives phase 0 even when
     * animated. Backward mirrors the value as 0.999 minus it, floored at 0. The base phase is then
     * added, and the result is wrapped, stored in l_phase and returned.
     */
    protected float calcLocalPhase(int tick_num) {
        float tick_phase = phase;
        int tick = (int) (tick_num * speed + 0.5f);
        // For any non-zero rounded tick, a Static source keeps the base phase unchanged.
        if (animated == Animated.Static && tick != 0) {
            l_phase = tick_phase;
            return tick_phase;
        }
        if (tick == 0) {
            tick_phase = 0.0f;
        } else if (advance == AnimationAdvance.Speed) {
            tick_phase = (float) (tick % cycle_ticks) / cycle_ticks;
        } else {
            tick_phase = tick % 10000 / 10000.0f;
        }
        if (animated == Animated.Backward) {
            tick_phase = 0.999f - tick_phase;
            if (tick_phase <= 0) {
                tick_phase = 0;
            }
        }
        tick_phase += phase;
        tick_phase -= (int) tick_phase;
        l_phase = tick_phase;
        return tick_phase;
    }

    @Override
    public void onStartDrag() {
    }

    @Override
    public void onDrop(int new_x, int new_y) {
        super.onDrop(new_x, new_y);
        makeShader();
    }

    @Override
    protected void init() {
        super.init();
        // Radial sources start with the XL ratio of 98 rather than DEFAULT_RADIAL_RATIO.
        ratio = DEFAULT_XL_RADIAL_RATIO;
        aspect = DEFAULT_ASPECT;
        true_name = "Radial" + NameService.getID();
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
        l_phase = phase;
        LinearGradient lg = new LinearGradient(0, 0, 0, SLICE_HEIGHT,
                wave_col, wave_pos, Shader.TileMode.REPEAT);
        slice_paint.setShader(lg);
        slice_canvas.drawPaint(slice_paint);
        // With a texture source attached, that source builds and stores its own texture, and the
        // slice drawn above is not stored.
        if (tex != null) {
            tex.makeShader();
        } else {
            storeTexture(slice);
        }
    }

    @Override
    public ByteBuffer getTexture() {
        // The three texture getters follow the same rule, so whenever tex is set callers see the
        // attached source's texture and size.
        return tex != null ? tex.getTexture() : super.getTexture();
    }

    @Override
    public int getTextureWidth() {
        return tex != null ? tex.getTextureWidth() : super.getTextureWidth();
    }

    @Override
    public int getTextureHeight() {
        return tex != null ? tex.getTextureHeight() : super.getTextureHeight();
    }

    @Override
    public int getXSkew() {
        return x_skew;
    }

    @Override
    public int getYSkew() {
        return y_skew;
    }

    @Override
    public boolean completeCoverage() {
        return complete_coverage;
    }

    @Override
    public boolean geometryDependent(Optimizations opts) {
        // True only for Circle, whose side count in getNSides depends on the BetterCircles
        // optimization.
        return radial_shape == RadialShape.Circle;
    }

    @Override
    public int getNSides(Optimizations opts) {
        switch (radial_shape) {
            case Two_sided: return 2;
            case Triangle: return 3;
            case Square: return 4;
            case Pentagon: return 5;
            case Hexagon: return 6;
            case Octagon: return 8;
            case Nonagon: return 9;
            case Decagon: return 10;
            case Dodecagon: return 12;
            case Icosagon: return 20;
            case Circle36: return 36;
            case Circle:
                // Circles get 360 sides when BetterCircles is set and 90 otherwise, including when
                // opts is null.
                return opts != null && opts.isSet(Optimization.BetterCircles) ? GOOD_CIRCLE_SIDES
                                                                              : DEFAULT_CIRCLE_SIDES;
            // Any other shape value is drawn as the default 90-sided circle.
            default: return DEFAULT_CIRCLE_SIDES;
        }
    }
}
