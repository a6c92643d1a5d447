package uk.co.telvovik.SourcesPlayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.List;
import java.util.Map;

/**
 * Source that draws a tiled bitmap texture, colourized between the low and high colours.
 */

public class DraggableTextureSource extends DraggableSource {
	protected static final float D_START = 0.5f;
	protected static final float D_END = 0.5f;
	protected static final int INITIAL_WAVELENGTH = 200;
	protected static final int INITIAL_LOW = HSVColour.BLUE_MINUS_COMP;
	protected static final int INITIAL_HIGH = HSVColour.GREEN_MINUS_COMP;
	public static final int TEXTURE_SOURCE = 4;
	private static final Animated TEXTURE_DEFAULT_ANIMATED = Animated.Static;
	public static final String TEXTURE_TYPE = "TEXTURE_TYPE";
	public static final String SIDEDNESS = "Sidedness";
	private static final TextureType DEFAULT_TEXTURE_TYPE = TextureType.Noise1;
	public static final Sidedness DEFAULT_SIDEDNESS = Sidedness.Normal;
	public static final String ASPECT = "ASPECT";
	private static final int DEFAULT_ASPECT = 1;
	protected static List<PropertyDefinition> pd;

	protected float tick_dist;
	protected float [] matrix_values = new float[9];
	protected Matrix matrix;
	protected TextureType texture_type;
	protected Bitmap bm;
	protected Paint draft_paint;
	protected Shader draft_shader;
	protected float aspect = DEFAULT_ASPECT;
	protected Sidedness sidedness = DEFAULT_SIDEDNESS;
	protected boolean complete_coverage = true;
	protected BitmapColourizer colourizer;
	protected static Bitmap cross;
	protected static Bitmap concrete;
	protected static Bitmap wood;
	protected static Bitmap noise1;
	protected static Bitmap noise1f;
	protected static Bitmap noise2;
	protected static Bitmap noise3;
	protected static Bitmap noise4;
	protected static Bitmap weave1;
	protected static Bitmap weave2;

	/**
	 * Mandatory constructor
	 * @param context
	 * @param c_mode
	 */
	public DraggableTextureSource(SourcesFunc context, CompositeMode c_mode) {
		super(TEXTURE_SOURCE, GeometryType.Linear, context,c_mode);
	}

	public static void cleanupClass() {
	}
	/**
	 * Return cleanup routine
	 */
	@Override
	public void cleanup() {
		super.cleanup();
		bm = null;
	}

	@Override
	public boolean isExtremeGeometry() {
		return aspect < 0.5f;
	}
	
	/**
	 * Return the aspect value of this source.
	 * @return
	 */
	@Override
	public float getAspect() {
		return aspect;
	}

	@Override
	/**
	 * Message sent to source when user want to change properties. Must call superclass at end
	 * @param p
	 * @param apply_names
	 * @param user_edit
	 */
	public synchronized void setProperties(Map<String, Object> p, boolean apply_names, boolean user_edit) {
		aspect = (float)getDoubleProperty(ASPECT, p, DEFAULT_ASPECT);
		setSingleProperty(TEXTURE_TYPE, p.get(TEXTURE_TYPE));
		// A missing or unrecognised sidedness value becomes DEFAULT_SIDEDNESS through
		// setSidedness().
		setSidedness((Sidedness)PropertyEditor.fromPersistable(Sidedness.class, (String)p.get(SIDEDNESS)));
		super.setProperties(p,apply_names, user_edit);
	}
	
	public void setSidedness(Sidedness sd) {
		sidedness = sd == null ? DEFAULT_SIDEDNESS : sd;
		// Only a OneSided texture reports incomplete coverage.
		complete_coverage = (sidedness != Sidedness.OneSided);
	}

	public void setSingleProperty(String key, Object value) {
		if (TEXTURE_TYPE.equals(key)) {
			TextureType t = (TextureType)PropertyEditor.fromPersistable(TextureType.class, (String)value);
			// An unknown or missing texture name falls back to Noise1 rather than leaving the
			// texture unset.
			if (t == null)
				t = DEFAULT_TEXTURE_TYPE;
			setTextureType(t);
		}
	}

	@Override
	public boolean completeCoverage() {
		return complete_coverage;
	}

	@Override
	public void setNewStartPosition(int tick_num) {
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
	 * Called to update the phase of the animation for the given tick; a tick of 0 resets it.
	 * @param tick_num
	 */
	@Override
	public void setTick(int tick_num) {
		if (animated != Animated.Static || tick_num == 0) {

			calcLocalPhase(tick_num); // Puts the new l_phase value into l_phase

			setLocalPhase(l_phase); // 0 <= l_phase <= 1.
		}
	}

	/**
	 * Store the local animated phase.
	 * @param local
	 */
	protected void setLocalPhase(float local) {
		l_phase = local;
	}

	/**
	 * Calculate the current value of l_phase
	 * @param tick_num
	 */
	protected void calcLocalPhase(int tick_num) {
		l_phase = phase;

		float f_tick_num = tick_num * speed;
		// At tick 0 the phase resets even for a Static source; otherwise a Static source keeps
		// phase.
		if (tick_num == 0 || animated != Animated.Static) {

			// Calculate the new l_phase
			if (tick_num == 0) {
				l_phase = 0.f;
			}
			else
			{
				if (advance == AnimationAdvance.Speed) {
					// Speed advance gives one cycle per cycle_ticks ticks scaled by speed; the
					// integer part is dropped to wrap it.
					l_phase = f_tick_num / cycle_ticks; // Keeps the speed right
					l_phase -= (int)l_phase;
				}
				else // zoom
				{
					// Zoom advance uses a fixed 10000-tick cycle.
					l_phase = f_tick_num / 10000;
					l_phase -= (int)l_phase;
				}

				if (animated == Animated.Backward) {
					// Backward play mirrors the phase, and a negative result is clamped to 0.
					l_phase = 0.999f - l_phase;
					if (l_phase <= 0)
						l_phase = 0.f;
				}

				// Adds the start phase and wraps again into [0, 1) for non-negative values.
				l_phase += phase;
				l_phase -= (int)l_phase;
			}
		}
	}


	@Override
	public void onStartDrag() {
	}

	@Override
	public void onDrop(int l_x, int l_y) {
		super.onDrop(l_x, l_y);
		makeShader();
	}

	@Override
	public Sidedness getSidedness() {
		return sidedness;
	}
	@Override
	/**
	 * Called on start up (and only once) after construction. We need to set some sensible default
	 * values in here.
	 */
	protected void init() {
		// Call super first...
		super.init();

		start = D_START;
		end = D_END;
		aspect = DEFAULT_ASPECT;
		animated = TEXTURE_DEFAULT_ANIMATED;
		true_name = "Texture" + NameService.getID();
		name = true_name; // In case this is displayed before an updateDesc() is called

		setColours(INITIAL_LOW, INITIAL_HIGH);
		draft_paint = new Paint();
		draft_paint.setStyle(Paint.Style.FILL);
	}

	protected void setTextureType(TextureType t) {
		// Loading is skipped when the type is unchanged, so bm and wavelength keep their current
		// values.
		if (texture_type != t) {
			texture_type = t;
			loadBitmap(t); // Sets bm
		}
	}

	private void loadBitmap(TextureType t) {
		switch (t) {
		case Noise2:
			// The decoded bitmaps are static and loaded only on first use, so all instances share
			// them.
			if (noise2 == null)
				noise2 = getBitmap(R.drawable.noise2);
			bm = noise2;
			break;
		case Noise3:
			if (noise3 == null)
				noise3 = getBitmap(R.drawable.n4);
			bm = noise3;
			break;
		case Noise4:
			if (noise4 == null)
				noise4 = getBitmap(R.drawable.noise4);
			bm = noise4;
			break;
		case Concrete:
			if (concrete == null)
				concrete = getBitmap(R.drawable.concrete1);
			bm = concrete;
			break;
		case Wood1:
			if (wood == null)
				wood = getBitmap(R.drawable.wood1);
			bm = wood;
			break;
		case Noise1f:
			if (noise1f == null)
				noise1f = getBitmap(R.drawable.noise1d);
			bm = noise1f;
			break;
		default:
			if (noise1 == null)
				noise1 = getBitmap(R.drawable.noise1e);
			bm = noise1;
			break;
		}
		
		// The texture width becomes the wavelength, so the pattern repeats once for each width of
		// the bitmap.
		wavelength = bm.getWidth();
	}

	/**
	 * Decode a drawable and return a copy of it rotated by 90 degrees.
	 */
	protected Bitmap getBitmap(int id) {
		Bitmap l_bm = BitmapFactory.decodeResource(GlobalResources.getResources(), id);
		wavelength = l_bm.getWidth();
		Bitmap local_bm = Bitmap.createBitmap(l_bm.getWidth(), l_bm.getHeight(), l_bm.getConfig());
		Canvas local_canvas = new Canvas(local_bm);
		if (matrix == null)
			matrix = new Matrix();
		else
			matrix.reset();
		// The rotation is about the bitmap centre; with repeat tiling the whole copy is filled
		// with the rotated pattern.
		matrix.setRotate(90, l_bm.getWidth() / 2, l_bm.getHeight() / 2);
		draft_shader = new BitmapShader(l_bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		draft_shader.setLocalMatrix(matrix);
		draft_paint.setShader(draft_shader);
		// Clears any colourizer left on the shared paint, so the cached copy holds the plain,
		// uncoloured image.
		draft_paint.setColorFilter(null);
		local_canvas.drawPaint(draft_paint);
		// The decoded source is no longer needed once it has been drawn into local_bm; only the
		// rotated copy is kept.
		l_bm.recycle();
		return local_bm;
	}

	/**
	 * This is called from init() and setTick() and at any other convenient moment. We should slot
	 * in our own phase value for the waveform, so that it moves along to achieve animation. 
	 * storeTexture() needs to be called at the end of this function, and it's the last thing
	 * before exiting.
	 */
	@Override
	protected void makeShader()
	{
		// Covers a makeShader() call made before any texture type was set, so that bm is not null.
		if (texture_type == null)
			setTextureType(DEFAULT_TEXTURE_TYPE);

		// A new colourizer is built on every call, so colour changes take effect on the next
		// makeShader().
		colourizer = BitmapColourizer.make(low_col_colour, high_col_colour);
		draft_shader = new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		l_phase = phase;
		draft_paint.setShader( draft_shader );
		draft_paint.setColorFilter(colourizer);
		// The tile is rendered at the bitmap's own size with the colour filter applied.
		Bitmap local_bm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas local_canvas = new Canvas(local_bm);
		local_canvas.drawPaint(draft_paint);
		storeTexture(local_bm);
		// The temporary bitmap is recycled straight after storeTexture(), so storeTexture() must
		// have finished with its pixels by the time it returns.
		local_bm.recycle();
	}
}
