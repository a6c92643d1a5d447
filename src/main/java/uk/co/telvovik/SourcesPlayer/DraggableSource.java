/*
 * Base class for sources that can be dragged on screen and animated, configured from a map of
 * named properties. setProperties reads each key through typed getters that fall back to a default
 * when the key is missing or holds another type. It then clamps the wavelength, works out the clip
 * state, converts colours to HSV and finally calls makeShader, which subclasses supply.
 * makeWaveform picks one of the shared static generators for the current waveform and stores the
 * colour and position arrays it produces. storeTexture copies a bitmap into a reusable ByteBuffer.
 * Both setWavelength and setPropagationSpeed recompute cycle_ticks, so they may be called in
 * either order.
 */
package uk.co.telvovik.SourcesPlayer;

import android.graphics.Bitmap;
import android.graphics.Shader;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The String constants below are the keys of the property map that setProperties reads.
 */
abstract public class DraggableSource implements Draggable, Animatable {
    public static final String ANGLE = "ANGLE";
    public static final String FUNCTION = "FUNCTION";
    public static final String FUNCTION_FACTOR1 = "FUNCTION_FACTOR1";
    public static final String FUNCTION_FACTOR2 = "FUNCTION_FACTOR2";
    public static final String ACCELERATION = "ACCEL";

    public static final String START = "START";
    public static final String END = "END";

    public static final String START_TOLERANCE = "START_TOLERANCE";
    public static final String END_TOLERANCE = "END_TOLERANCE";
    public static final String TYPE = "TYPE";
    public static final String NAME = "NAME";
    public static final String X = "X";
    public static final String Y = "Y";
    public static final String SPEED = "SPEED";
    public static final String WAVELENGTH = "WAVELENGTH";
    public static final String RATIO = "RATIO";
    public static final String STRENGTH = "STRENGTH";
    public static final String SMOOTHING = "SMOOTHING";
    public static final String MODE = "MODE";
    public static final String TARGET_HSV = "TARGET_HSV";
    public static final String TARGET_TOLERANCE = "TARGET_TOLERANCE";
    public static final String LOW_COLOUR = "LOW_COLOUR";
    public static final String HIGH_COLOUR = "HIGH_COLOUR";
    public static final String LOW_HSV = "LOW_HSV";
    public static final String HIGH_HSV = "HIGH_HSV";
    public static final String ANIMATED = "ANIMATED";
    public static final String PHASE = "PHASE";
    public static final String FULL_PHASE = "FULL_PHASE";
    public static final String WAVEFORM = "WAVEFORM";
    public static final String N_STEPS = "N_STEPS";
    public static final String VERSION = "VERSION";
    public static final String ANIMATION_ADVANCE = "ANIMATION_ADVANCE";
    public static final String REPEAT = "REPEAT";
    /**
     * Key for the true name; when a map has no entry for it, setProperties uses the display name
     * instead.
     */
    private static final String TRUE_NAME = "TRUE_NAME";

    /**
     * setProperties uses DEFAULT_HARD_MIX_TOLERANCE as the target tolerance default in HARD_MIX
     * mode and DEFAULT_TARGET_TOLERANCE in every other mode.
     */
    public static final int DEFAULT_TARGET_TOLERANCE = 90;
    public static final int DEFAULT_HARD_MIX_TOLERANCE = 0;
    public static final int DEFAULT_AVOID_TOLERANCE = 190;
    public static final Acceleration DEFAULT_ACCELERATION = Acceleration.LINEAR;
    public static final Function DEFAULT_FUNCTION = Function.Linear;
    public static final float DEFAULT_FUNCTION_FACTOR = 1f;
    /**
     * With start and end both 2 and both tolerances 0, checkStartEnd finds start >= end with no
     * tolerance, so a source with default values is not clipped.
     */
    public static final float DEFAULT_START = 2f;
    public static final float DEFAULT_END = 2f;
    public static final float DEFAULT_START_TOL = 0f;
    public static final float DEFAULT_END_TOL = 0f;
    public static final AnimationAdvance DEFAULT_ADVANCE = AnimationAdvance.Speed;
    public static final Animated DEFAULT_ANIMATED = Animated.Forward;
    public static final Waveform DEFAULT_WAVEFORM = Waveform.Tri;
    /**
     * The two ARGB colours are interpolated at factor 0.5 and the result is stored in HSV form,
     * the same form setProperties reads under TARGET_HSV.
     */
    public static final int DEFAULT_TARGET_COLOUR = HSVColour.ColourToHSV(HSVColour.interpolateRGB(0xff0000ff, 0xff00ff00, 0.5f));
    public static final float DEFAULT_SPEED = 1f;
    public static final int DEFAULT_RATIO = 50;
    public static final int DEFAULT_SMOOTHING = 12;
    public static final int DEFAULT_STRENGTH = 100;
    public static final int VERSION_NUM = 7;
    protected static Random random;
    /**
     * Upper limit used when setProperties clamps WAVELENGTH; the lower limit is 1.
     */
    public static final int MAX_WAVELENGTH = 1000;
    /**
     * One generator instance per waveform shape, shared by all sources; makeWaveform selects one
     * of them by the waveform field.
     */
    protected static final WaveformGenerator rect_generator = new RectangularWaveformGenerator();
    protected static final WaveformGenerator tri_generator = new TriangularWaveformGenerator();
    protected static final WaveformGenerator sine_generator = new SineWaveformGenerator();
    protected static final WaveformGenerator triS1_generator = new TriangularS1WaveformGenerator();
    protected static final WaveformGenerator triS2_generator = new TriangularS2WaveformGenerator();
    protected static final WaveformGenerator square_generator = new SquareWaveformGenerator();
    protected static final WaveformGenerator circle_generator = new CircleWaveformGenerator();
    protected static final WaveformGenerator power_generator = new PowerWaveformGenerator(3f);
    protected static final WaveformGenerator power_generator5 = new PowerWaveformGenerator(5f);
    protected static final WaveformGenerator power_generatorP5 = new PowerWaveformGenerator(0.5f);
    protected static final WaveformGenerator power_generatorP2 = new PowerWaveformGenerator(0.2f);
    protected static final WaveformGenerator sine_power_generator = new SinePowerWaveformGenerator();
    protected static final WaveformGenerator step_generator = new StepWaveformGenerator();
    protected static final WaveformGenerator jagged_generator = new JaggedWaveformGenerator();
    protected static final WaveformGenerator semi_jagged_generator = new SemiJaggedWaveformGenerator();
    protected static final WaveformGenerator step_UD_generator = new StepUpDownWaveformGenerator();
    protected static final WaveformGenerator jagged_UD_generator = new JaggedUpDownWaveformGenerator();
    protected static final WaveformGenerator semi_jagged_UD_generator = new SemiJaggedUpDownWaveformGenerator();
    protected static final WaveformGenerator root2_generator = new RootWaveformGenerator(0.5f);
    protected static final WaveformGenerator root4_generator = new RootWaveformGenerator(0.25f);
    /**
     * Default texture size, and the size of the shared bitmaps that getSliceBitmap creates.
     */
    public static final int SLICE_WIDTH = 16;
    public static final int SLICE_HEIGHT = 512;

    /**
     * The fields are assigned before init() runs, so an init override can read type,
     * geometry_type, context and c_mode.
     */
    public DraggableSource(int type, GeometryType geometry_type, SourcesFunc context, CompositeMode c_mode) {
        this.type = type;
        this.geometry_type = geometry_type;
        this.context = context;
        this.c_mode = c_mode;
        init();
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public String getTrueName() {
        return true_name;
    }

    /**
     * Values are passed to copyValues on this instance's own Optimizations object, so the
     * optimizations field itself is never replaced.
     */
    public void setOptimizations(Optimizations ops) {
        optimizations.copyValues(ops);
    }

    /**
     * The constant results from here to getSidedness are defaults that subclasses may override.
     */
    public boolean isExtremeGeometry() {
        return false;
    }

    /**
     * After cleanup, context is null, so any later code that uses it must not dereference it.
     */
    public void cleanup() {
        context = null;
    }

    public int getType() {
        return type;
    }

    public GeometryType getGeometryType() {
        return geometry_type;
    }

    public Sidedness getSidedness() {
        return Sidedness.Normal;
    }

    /**
     * phase is measured in cycles. In a user edit it is set from the PHASE percentage divided by
     * 100, and otherwise from FULL_PHASE. l_phase is only read back by getLocalPhase here.
     */
    protected float phase, l_phase;

    protected Bitmap icon_bm;
    protected Bitmap selected_bm;
    protected Bitmap drop_bm;
    protected Bitmap drag_bm;

    protected SourcesFunc context;
    protected Shader shader;
    protected CompositeMode c_mode;
    protected float[] wave_pos;
    protected OpenGLRenderer.SourcesInfo info;

    /**
     * These flags are volatile so that a write on one thread is visible to another. clip_changed
     * stays true until checkClipChanged clears it.
     */
    protected volatile boolean is_clipped;
    protected volatile boolean clip_changed;

    /**
     * Does nothing by default.
     */
    public void setNewStartPosition(int tick_num) {
    }

    @Override
    abstract public void setTick(int tick_num);

    /**
     * Synchronized on this source so that one property load does not interleave with another.
     */
    synchronized
    public void setProperties(Map<String, Object> p, boolean apply_names, boolean user_edit) {
        // When apply_names is false, name and true_name keep their current values.
        if (apply_names) {
            name = (String) p.get(NAME);
            true_name = (String) p.get(TRUE_NAME);
            if (true_name == null)
                true_name = name;
            NameService.checkTrueName(true_name);
        }
        // A map without VERSION gives version 0.
        int version = getIntProperty(VERSION, p);
        x = getIntProperty(X, p);
        y = getIntProperty(Y, p);

        // Before version 27, the angle is stored as an Integer. Later maps are read as a Double,
        // and an Integer value then fails the cast and yields 0.
        if (version < 27)
            angle = getIntProperty(ANGLE, p);
        else
            angle = (float) getDoubleProperty(ANGLE, p, 0);
        // If the MODE lookup returns null, the mode falls back to SRC. The tolerance default below
        // depends on c_mode, so c_mode must be resolved first.
        c_mode = (CompositeMode) PropertyEditor.fromPersistable(CompositeMode.class,
                (String) p.get(MODE));
        if (c_mode == null)
            c_mode = CompositeMode.SRC;
        target_colour = getIntProperty(TARGET_HSV, p, DEFAULT_TARGET_COLOUR);
        target_tolerance = getIntProperty(TARGET_TOLERANCE, p, c_mode.equals
                (CompositeMode.HARD_MIX) ? DEFAULT_HARD_MIX_TOLERANCE : DEFAULT_TARGET_TOLERANCE);

        animated = (Animated) PropertyEditor.fromPersistable(Animated.class,
                (String) p.get(ANIMATED));
        if (animated == null)
            animated = DEFAULT_ANIMATED;

        function = (Function) PropertyEditor.fromPersistable(Function.class, (String) p.get(FUNCTION));
        if (function == null)
            function = DEFAULT_FUNCTION;

        acceleration = (Acceleration) PropertyEditor.fromPersistable(Acceleration.class, (String) p.get(ACCELERATION));
        if (acceleration == null)
            acceleration = DEFAULT_ACCELERATION;

        // The enum and numeric values from here on fall back to the class defaults when missing or
        // of the wrong type.
        strength = getIntProperty(STRENGTH, p, DEFAULT_STRENGTH);
        function_factor1 = (float) getDoubleProperty(FUNCTION_FACTOR1, p, DEFAULT_FUNCTION_FACTOR);
        function_factor2 = (float) getDoubleProperty(FUNCTION_FACTOR2, p, DEFAULT_FUNCTION_FACTOR);
        start = (float) getDoubleProperty(START, p, DEFAULT_START);
        start_tol = (float) getDoubleProperty(START_TOLERANCE, p, DEFAULT_START_TOL);
        end = (float) getDoubleProperty(END, p, DEFAULT_END);
        end_tol = (float) getDoubleProperty(END_TOLERANCE, p, DEFAULT_END_TOL);
        // Runs only after all four start/end values have been read, because the clip test uses all
        // of them.
        checkStartEnd();

        advance = (AnimationAdvance) PropertyEditor.fromPersistable(AnimationAdvance.class, (String) p.get(ANIMATION_ADVANCE));
        if (advance == null)
            advance = DEFAULT_ADVANCE;

        // The default wavelength is 50. Out-of-range values are clamped, so 0 becomes 1 and 5000
        // becomes 1000. setWavelength then recomputes cycle_ticks from the current
        // propagation_speed.
        int wl = getIntProperty(WAVELENGTH, p, 50);
        if (wl < 1)
            wl = 1;
        else if (wl > MAX_WAVELENGTH)
            wl = MAX_WAVELENGTH;

        setWavelength(wl);
        waveform =  (Waveform) PropertyEditor.fromPersistable(Waveform.class, (String) p.get(WAVEFORM));
        if (waveform == null)
            waveform = DEFAULT_WAVEFORM;

        ratio = getIntProperty(RATIO, p, DEFAULT_RATIO);

        // In a user edit, PHASE is an integer percentage. phase changes only if that percentage
        // differs from the fraction phase already holds. For example, phase 1.37 rounds to 137,
        // and 137 % 100 = 37. PHASE 37 leaves 1.37 untouched, while PHASE 40 replaces it with
        // 0.40, dropping the whole cycle.
        if (user_edit) {
            float new_phase = getIntProperty(PHASE, p, 0);

            if (Math.round(phase * 100f) % 100 != Math.round(new_phase))
                phase = new_phase / 100f;
        } else {
            // Outside user edits, FULL_PHASE restores the whole float value, including whole
            // cycles.
            phase = (float) getDoubleProperty(FULL_PHASE, p, 0);
        }

        speed = (float) getDoubleProperty(SPEED, p, DEFAULT_SPEED);

        n_steps = getIntProperty(N_STEPS, p, 5);

        smoothing = getIntProperty(SMOOTHING, p, DEFAULT_SMOOTHING);
        // LOW_COLOUR and HIGH_COLOUR hold ARGB colours. They are converted to HSV only to serve as
        // defaults when LOW_HSV or HIGH_HSV is absent.
        int lo = getIntProperty(LOW_COLOUR, p, 0xff0000ff);
        lo = HSVColour.ColourToHSV(lo);
        int hi = getIntProperty(HIGH_COLOUR, p, 0xff00ff00);
        hi = HSVColour.ColourToHSV(hi);
        setColours(getIntProperty(LOW_HSV, p, lo), getIntProperty(HIGH_HSV, p, hi));
        // Called last, so the shader is built from the fully updated fields.
        makeShader();
    }

    /**
     * The source counts as clipped unless start > end, or start == end with both tolerances <= 0.
     * For example, start 1 and end 2 is clipped; start 2 and end 2 with tolerance 0 is not; start
     * 2 and end 2 with start_tol 0.5 is clipped. Any change in this state sets clip_changed.
     */
    protected void checkStartEnd() {
        boolean clipped = !(start > end || start >= end && start_tol <= 0 && end_tol <= 0);
        clip_changed = clip_changed || is_clipped != clipped;
        is_clipped = clipped;
    }

    /**
     * A missing or non-Integer value yields 0.
     */
    protected static int getIntProperty(String key, Map<String, Object> p) {
        return getIntProperty(key, p, 0);
    }

    /**
     * The value is cast straight to Integer, so a Long or Double stored under the key throws a
     * ClassCastException. The exception is swallowed and the default is returned; there is no
     * numeric widening.
     */
    protected static int getIntProperty(String key, Map<String, Object> p, int default_value) {
        int ret = default_value;
        try {
            final Object val = p.get(key);
            if (val != null)
                ret = (Integer)val;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Only a Long value is accepted; an Integer stored under the key gives the default.
     */
    protected static long getLongProperty(String key, Map<String, Object> p, long default_value) {
        long ret = default_value;
        try {
            final Object val = p.get(key);
            if (val != null)
                ret = (Long)val;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Only a Double value is accepted; a Float or Integer gives the default.
     */
    protected static double getDoubleProperty(String key, Map<String, Object> p, double default_value) {
        double ret = default_value;
        try {
            final Object val = p.get(key);
            if (val != null)
                ret = (Double)val;
        } catch (Exception e) {
        }
        return ret;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    protected int x;
    protected int y;

    protected int type;
    /**
     * true_name is initialised from name, so both are "?" until setProperties applies names.
     */
    protected String name = "?", true_name = name;
    protected GeometryType geometry_type;
    protected float angle;
    protected int n_steps = 5;
    protected int ratio = DEFAULT_RATIO;
    protected int strength = DEFAULT_STRENGTH;
    protected float speed = DEFAULT_SPEED, global_speed = 1f;
    protected int smoothing = DEFAULT_SMOOTHING;

    public int getTargetColour() {
        return target_colour;
    }

    public int getTargetTolerance() {
        return target_tolerance;
    }

    protected int target_colour = DEFAULT_TARGET_COLOUR;
    protected int target_tolerance = DEFAULT_TARGET_TOLERANCE;

    /**
     * Sets the same fields as setPos.
     */
    @Override
    public void onDrop(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    abstract public void onStartDrag();

    /**
     * Holds the low and high colours in ARGB form; setColours keeps it in step, and makeWaveform
     * passes it to the generator.
     */
    protected int[] colours = new int[2];
    protected Map<String, Object> properties = new HashMap<>();
    /**
     * The *_col_colour fields hold ARGB values; low_colour and high_colour hold the HSV values
     * they were made from.
     */
    protected int low_col_colour;
    protected int high_col_colour;
    protected int low_colour;
    protected int high_colour;
    protected Waveform waveform = DEFAULT_WAVEFORM;
    /**
     * Returns false while no waveform is set.
     */
    public boolean isPhaseDriven() {
        return waveform == null ? false : waveform.phase_driven;
    }

    abstract protected void makeShader();

    public Shader getShader() {
        return shader;
    }

    public CompositeMode getCMode() {
        return c_mode;
    }

    /**
     * The shader is rebuilt straight away, because it depends on the composite mode.
     */
    public void setCMode(CompositeMode c_mode) {
        this.c_mode = c_mode;
        makeShader();
    }

    public int getWavelength() {
        return wavelength;
    }

    /**
     * strength is stored as a percentage, so 100 reads as 1.0. setStrength(0.456f) stores
     * Math.round(45.6) = 46.
     */
    public float getStrength() {
        return strength / 100f;
    }

    public void setStrength(float str) {
        strength = Math.round(str * 100f);
    }

    /**
     * cycle_ticks = ticks per pixel × wavelength; for example, 3 × 50 = 150. It stays 0 until
     * setPropagationSpeed gives a non-zero speed.
     */
    public void setWavelength(int wavelength) {
        this.wavelength = wavelength;
        cycle_ticks = propagation_speed * wavelength;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    protected int wavelength;
    protected int repeat;

    public int getLowColour() {
        return low_colour;
    }

    public int getHighColour() {
        return high_colour;
    }

    /**
     * Takes HSV values and derives their ARGB forms. This method does not call makeWaveform, so
     * wave_col and wave_pos keep their old values until makeWaveform runs again.
     */
    public void setColours(int low_colour, int high_colour) {
        this.low_colour = low_colour;
        this.high_colour = high_colour;
        this.low_col_colour = HSVColour.HSVToColour(low_colour);
        this.high_col_colour = HSVColour.HSVToColour(high_colour);
        this.colours[0] = this.low_col_colour;
        this.colours[1] = this.high_col_colour;
    }

    /**
     * waveform must not be null, because a switch on a null enum throws a NullPointerException.
     * Tri and any constant not listed both use the triangular generator.
     */
    protected void makeWaveform() {
        WaveformGenerator generator;
        switch (waveform) {
            case Rect:
                generator = rect_generator;
                break;
            case Step:
                generator = step_generator;
                break;
            case SemiJagged:
                generator = semi_jagged_generator;
                break;
            case Jagged:
                generator = jagged_generator;
                break;
            case StepUD:
                generator = step_UD_generator;
                break;
            case SemiJaggedUD:
                generator = semi_jagged_UD_generator;
                break;
            case JaggedUD:
                generator = jagged_UD_generator;
                break;
            case Sine:
                generator = sine_generator;
                break;
            case Circle:
                generator = circle_generator;
                break;
            case Square:
                generator = square_generator;
                break;
            case Root2:
                generator = root2_generator;
                break;
            case Root4:
                generator = root4_generator;
                break;
            case SinePower:
                generator = sine_power_generator;
                break;
            case Power5:
                generator = power_generator5;
                break;
            case Power:
                generator = power_generator;
                break;
            case PowerP5:
                generator = power_generatorP5;
                break;
            case PowerP2:
                generator = power_generatorP2;
                break;
            case TriS1:
                generator = triS1_generator;
                break;
            case TriS2:
                generator = triS2_generator;
                break;
            case Tri:
            default:
                generator = tri_generator;
                break;
        }

        // smoothing is scaled down by 1000, so the default of 12 is passed as 0.012. The results
        // are read back from the same generator straight after generate.
        generator.generate(colours, ratio, phase, smoothing / 1000f, n_steps);
        wave_col = generator.getColours();
        wave_pos = generator.getPositions();
    }

    /**
     * One bitmap per config is shared by all sources and created on first request.
     */
    private static volatile Bitmap slice_565;
    private static volatile Bitmap slice_8888;
    protected ByteBuffer texture;
    protected int texture_width = SLICE_WIDTH;
    /**
     * propagation_speed and cycle_ticks start at 0 until setPropagationSpeed is called.
     */
    protected int texture_height = SLICE_HEIGHT, propagation_speed, cycle_ticks;
    protected int[] wave_col;

    public static Bitmap getSliceBitmap(Bitmap.Config config) {
        Bitmap ret;

        // Any config other than ARGB_8888 gets the RGB_565 bitmap.
        if (config == Bitmap.Config.ARGB_8888) {
            if (slice_8888 == null)
                slice_8888 = Bitmap.createBitmap(SLICE_WIDTH, SLICE_HEIGHT, Bitmap.Config.ARGB_8888);
            ret = slice_8888;
        } else {
            if (slice_565 == null)
                slice_565 = Bitmap.createBitmap(SLICE_WIDTH, SLICE_HEIGHT, Bitmap.Config.RGB_565);
            ret = slice_565;
        }

        return ret;
    }

    public void setPropagationSpeed(int ticks_per_pixel) {
        propagation_speed = ticks_per_pixel;
        cycle_ticks = wavelength * propagation_speed;
    }

    public int getCycleTicks() {
        return cycle_ticks;
    }

    public ByteBuffer getTexture() {
        return texture;
    }

    public int getTextureWidth() {
        return texture_width;
    }

    public int getTextureHeight() {
        return texture_height;
    }

    public float getAngle() {
        return angle;
    }

    public int getTilt() {
        return 0;
    }

    public int getXSkew() {
        return 0;
    }

    public int getYSkew() {
        return 0;
    }

    public float getAspect() {
        return 1;
    }

    /**
     * Maps the ordinal so that constant 0 gives 0 and the constants after it share an index in
     * pairs: ordinals 1 and 2 give 1, 3 and 4 give 2, and 5 gives 3.
     */
    public int getFunctionIndex() {
        int index = function.ordinal();
        if (index > 0)
            index = (index - 1) / 2 + 1;
        return index;
    }

    public Acceleration getAcceleration() {
        return acceleration;
    }

    public void setAcceleration(Acceleration acc) {
        acceleration = acc;
    }

    public Function getFunction() {
        return function;
    }

    public int getFunctionSign() {
        return function.getSign();
    }

    public float getFunctionFactor1() {
        return function_factor1;
    }

    public float getFunctionFactor2() {
        return function_factor2;
    }

    public float getStart() {
        return start;
    }

    public float getEnd() {
        return end;
    }

    public float getStartTol() {
        return start_tol;
    }

    public float getEndTol() {
        return end_tol;
    }

    public boolean isClipped() {
        return is_clipped;
    }

    /**
     * Returns the flag and clears it, so each change is reported once.
     */
    public boolean checkClipChanged() {
        boolean ret = clip_changed;
        clip_changed = false;
        return ret;
    }

    protected Acceleration acceleration = DEFAULT_ACCELERATION;
    protected Function function = DEFAULT_FUNCTION;
    protected float function_factor1 = DEFAULT_FUNCTION_FACTOR, function_factor2 = DEFAULT_FUNCTION_FACTOR;
    protected float start = DEFAULT_START, end = DEFAULT_END;
    protected float start_tol = DEFAULT_START_TOL;
    protected float end_tol = DEFAULT_END_TOL;
    protected Animated animated = DEFAULT_ANIMATED;
    protected boolean anim_forwards = true;
    protected AnimationAdvance advance = DEFAULT_ADVANCE;
    
    /**
     * The three methods below are defaults that subclasses may override.
     */
    public int getNSides(Optimizations opts) {
        return 1;
    }
    
    public boolean completeCoverage() {
        return true;
    }

    public boolean geometryDependent(Optimizations opts) {
        return false;
    }

    public float getLocalPhase() {
        return l_phase;
    }

    public float getPhase() {
        return phase;
    }

    /**
     * Property definitions for the MODE, WAVEFORM and PHASE keys that setProperties reads.
     */
    public static final PropertyDefinition MODE_PROPERTY = new PropertyDefinition(MODE,
            R.string.MODE_PROPERTY, CompositeMode.class,
            PropertyCategory.Basic, PropertyEffects.Mode, null, 0, 0, 1);
    protected static final PropertyDefinition WAVEFORM_PROP = new PropertyDefinition(WAVEFORM,
            R.string.WAVEFORM_PROPERTY, Waveform.class,
            PropertyCategory.Waveform, PropertyEffects.Texture, null, 0, 0, 1);
    protected static final PropertyDefinition PHASE_PROP = new PropertyDefinition(PHASE,
            R.string.PHASE_PROPERTY, Integer.class, PropertyCategory.Animation,
                PropertyEffects.TextureTransform, "waveform phase", 0, 99, 1, false, 0, 0, 1);
    /**
     * Each source has its own instance, which setOptimizations updates in place.
     */
    protected Optimizations optimizations = new Optimizations();

    /**
     * depth is the number of bytes per pixel, taken from the row size. For example, a
     * 16-pixel-wide ARGB_8888 row of 64 bytes gives depth 4 and a 16×512×4 = 32768-byte buffer.
     * The buffer is reallocated only when that size changes.
     */
    protected void storeTexture(Bitmap bm) {
        texture_width = bm.getWidth();
        texture_height = bm.getHeight();
        int depth = bm.getRowBytes() / texture_width;

        if (texture == null || texture.capacity() != texture_height * texture_width * depth)
            texture = ByteBuffer.allocate(texture_height * texture_width * depth);

        // The copy holds the buffer's lock, so other code that locks the same buffer never sees a
        // partial copy. rewind makes the copy start at position 0.
        synchronized (texture) {
            texture.rewind();
            bm.copyPixelsToBuffer(texture);
        }
    }
    
    /**
     * Called from the constructor. A subclass override therefore runs before that subclass's own
     * field initializers have run.
     */
    protected void init() {
    }

}
