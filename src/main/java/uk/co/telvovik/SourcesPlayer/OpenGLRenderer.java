/*
 * Draws a stack of sources with OpenGL ES 2.0: each source is rendered in turn into one of a pair
 * of ping-pong framebuffers, reading the other as its background, and the last result is copied to
 * the screen. Public methods such as addSources, changeSource, zoomTo and setScreenMultiplier wrap
 * their GL work in runnables passed to surface.queueEvent, so the matching do... methods run on
 * the render thread, while simple flags like paused and do_animation are volatile fields. Each
 * source carries a SourcesInfo that handleChangedSource fills in stages (program, limits,
 * geometry, texture, transforms) according to what a property change affects. onSurfaceCreated
 * builds the blit programs, onSurfaceChanged sizes the framebuffers and sets up sources added
 * before a size was known, and onDrawFrame paces drawing, advancing and the timed pause.
 */
package uk.co.telvovik.SourcesPlayer;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer implements GLSurfaceView.Renderer, SourcesListener {

	private static final String TAG = "OpenGLRenderer";
	/**
	 * Absolute time in milliseconds at which a timed run switches to its final draw; 0 means the
	 * run has no time limit.
	 */
	long pause_at;

	/**
	 * Per-source GL state, stored on the source's info field; a null program marks a source that
	 * is hidden or not yet set up, and draw skips it.
	 */
	static class SourcesInfo {

		float[] vertices;
		int values_per_vertex;
		int bytes_per_vertex;
		/**
		 * Starts at 5 until GeometryManager.getRadius replaces it; calcTexFactor divides by it, so
		 * it also sets the texture scale.
		 */
		float geom_radius = 5.0f;
		/**
		 * Tracks the last seen src.isExtremeGeometry(); handleChangedSource flips it and rebuilds
		 * geometry whenever the two disagree.
		 */
		boolean is_large;
		short[] indices;
		ESTransform geo_transform;
		ESTransform tex_transform;
		ProgramObject program;
		int primitive_type;
		float segment_angle;
		Sidedness sidedness;
		int n_sides;
		GeometryType geo_type;
		int vertices_buffer_index;
		int indices_buffer_index;
		int texture_id;
		/**
		 * When true, draw re-uploads the texture for this source on every frame and uses a texture
		 * offset of 0.
		 */
		boolean phase_driven;

	}

	private Dragger surface;
	
	/**
	 * Posted through handle() to the sources handler rather than the GL queue, so surface.onPause
	 * runs off the render thread.
	 */
	private Runnable pauser = new Runnable() {
		public void run() {
			surface.onPause();
		}
	};
	
	/**
	 * Reusable job runnable holding one queued element; the element is cleared after it has been
	 * run.
	 */
	private class DoAJobRunnable implements Runnable {
		
		GLQueueElement l_el;
		
		public void run() {
			actuallyDoJob(l_el);
			l_el = null;
		}
	}
	
	/**
	 * getJob alternates between these two, so two jobs can wait in the queue without overwriting
	 * each other's element; a third queued before the first runs reuses its runnable.
	 */
	private DoAJobRunnable doaj = new DoAJobRunnable();
	private DoAJobRunnable doaj2 = new DoAJobRunnable();
	private boolean first_job = true;
	
	/**
	 * The normalised drawing space runs from x = -1 to 1 and y = 2 down to 0, so the 0..1000
	 * source coordinates map onto a span of 2.
	 */
	private static final float STD_PROJ_SIZE = 2.0f;
	private static final float STD_PROJ_LEFT = -1.0f;
	private static final float STD_PROJ_TOP  = 2.0f;
	private static final float PROJ_Y_DELTA  = -1.0f;
	/**
	 * Size of the offscreen drawing area: the screen size times screen_multiplier.
	 */
	private int viewport_width;
	private int viewport_height;
	
	/**
	 * Current zoom window in normalised units, set by doZoomTo and read by setGeometryTransform.
	 */
	private float proj_size = STD_PROJ_SIZE;
	private float proj_left = STD_PROJ_LEFT;
	private float proj_top = STD_PROJ_TOP;

	/**
	 * Length of a timed run in milliseconds; 0 or less turns the timed pause off.
	 */
	private int run_for = 10000;
	/**
	 * Frames left before the next real draw; onDrawFrame counts it down and resets it to
	 * cycles_per_frame.
	 */
	int counter = 0;
	/**
	 * Number of onDrawFrame calls per real draw; frames in between only repeat the last blit.
	 */
	volatile int cycles_per_frame = DEFAULT_CYCLES_PER_FRAME;
	/**
	 * With fill_screen, makes the final draw of a timed run switch to multiplier 1 so the paused
	 * image uses full-size framebuffers.
	 */
	volatile boolean HQ_pause = true;
	/**
	 * 0 means the timing restarts on the next animated frame, which also clears the screen and
	 * recomputes pause_at.
	 */
	volatile long started_at = 0;
	/**
	 * Set after the final draw; the following onDrawFrame stops the animation and pauses.
	 */
	volatile boolean done_pause_image;
	volatile boolean paused;
	volatile boolean do_big_draw;
	volatile boolean do_animation;
	/**
	 * Set by a zoom so that draw recomputes each source's geometry transform; every blit clears
	 * it.
	 */
	private boolean recalc_geom;
	private boolean landscape;
	/**
	 * Long side over short side, so it is never below 1 for a non-empty surface.
	 */
	private float aspect_ratio;
	private GeometryManager manager;
	private Optimizations optimizations;
	private Smoothing sm;
	
	private int screen_height;
	private int screen_width;
	/**
	 * Passed as isRGBA to makeFbTexture, selecting 8-bit channels over 5-6-5 packing.
	 */
	private static final boolean do_RGB = true;
	volatile boolean fill_screen = true;
	/**
	 * The back/front ids are aliases for either the pic_ pair (multiplier 1) or the anim_ pair,
	 * chosen in doSetScreenMultiplier.
	 */
	private int back_tex_id;
	private int front_tex_id;
	private int back_fb;
	private int front_fb;
	private int pic_front_tex_id;
	private int pic_back_tex_id;
	private int pic_front_fb;
	private int pic_back_fb;
	private int anim_front_tex_id;
	private int anim_back_tex_id;
	private int anim_front_fb;
	private int anim_back_fb;
	/**
	 * Viewport width the anim pair was built at; 0 means no anim pair exists. A matching width
	 * lets setUpFramebuffers keep the pair.
	 */
	private int anim_fb_width;
	/**
	 * Which framebuffer of the pair the next pass writes to; the other one holds the latest
	 * finished image.
	 */
	private boolean doing_front = true;
	private Advancer advancer;
	/**
	 * 0 means no multiplier has been applied to the current surface yet.
	 */
	private float screen_multiplier = 0f;
	private List<DraggableSource> sources = new ArrayList<DraggableSource>();
	/**
	 * Scratch array shared by every GL gen, get and delete call here; read each result before the
	 * next call overwrites it.
	 */
	private int[] rets = new int[4];
	private int max_attributes = 8;

	static final int BYTES_PER_FLOAT = 4;
	static final int BYTES_PER_SHORT = 2;
	/**
	 * A blit quad is two triangles of six vertices with four floats each; the reflect layout is
	 * four triangles, 12 vertices.
	 */
	static final int BLITTER_VERTICES = 6;
	static final int REFLECT_BLITTER_VERTICES = 12;
	
	private FloatBuffer blitter_vertices_buffer;
	private ShortBuffer blitter_indices_buffer;
	private int blitter_program;
	private int smooth_program;
	private int blitter_position_loc;
	private int smooth_position_loc;
	private int blitter_sampler_loc;
	private int smooth_sampler_loc;
	int blitter_vertices_buffer_index;
	int blitter_indices_buffer_index;

	int smoothing_vertices_buffer_index;
	private int blur_sz_loc;
	int smoothing_indices_buffer_index;

	/**
	 * The previous result is bound on unit 0 as background; the source texture or blit input goes
	 * on unit 1, which the blit samplers are set to.
	 */
	public static final int GL_BG_TEX_UNIT = GLES20.GL_TEXTURE0;
	public static final int GL_FG_TEX_UNIT = GLES20.GL_TEXTURE0 + 1;

	public static final int BG_TEX_UNIT = 0;
	public static final int FG_TEX_UNIT = 1;

	private FloatBuffer smoothing_vertices_buffer;

	private float[] blitter_vertices;
	private short[] blitter_indices;

	private float[] blitter_texts;

	private float[] smoothing_vertices;

	/**
	 * Zoom request that arrived before the surface had a height; onSurfaceChanged replays it.
	 */
	private Rect deferred_frame = null;

	private float tex_factor = 1;

	/**
	 * Selects the 12-vertex mirrored layout in calcLinearVertices and the vertex count in blit.
	 */
	static boolean reflect = false;

	private static final String blitter_f_shader_str = ""
		+ "precision mediump float;                           \n"
		+ "varying vec2 v_texCoord;                           \n"
		+ "uniform sampler2D blitter_texture;                 \n"
		+ "void main()                                        \n"
		+ "{                                                  \n"
		+ "  gl_FragColor = texture2D( blitter_texture, v_texCoord );\n"
		+ "}  \n";

	/**
	 * a_position packs clip-space xy in its first two components and the texture coordinate in zw,
	 * which is why blit vertices use four floats with a 16-byte stride.
	 */
	private static final String blitter_v_shader_str = ""
		+ "attribute vec4 a_position;   \n"
		+ "varying vec2 v_texCoord;     \n"
		+ "void main()                  \n"
		+ "{                            \n"
		+ "   gl_Position = vec4(a_position.xy,0.0,1.0); \n"
		+ "   v_texCoord = a_position.zw;\n"
		+ "}                            \n";

	/**
	 * Weighted blur of 13 samples: the centre weighs 4; the four neighbours at half of blur_sz
	 * horizontally or blur_sz vertically weigh 2; the four corners and the four far points weigh
	 * 1. The weights sum to 20, so multiplying by 0.05 keeps brightness unchanged.
	 */
	private static final String smooth_f_shader_str = ""
		+ "precision mediump float;                           \n"
		+ "varying vec2 v_texCoord;                           \n"
		+ "uniform sampler2D blitter_texture;                 \n"
		+ "uniform float blur_sz;                             \n"
		+ "void main()                                        \n"
		+ "{                                                  \n"
		+ "  vec2 pos = v_texCoord;\n"
		+ "  vec3 fg_col4 = texture2D( blitter_texture, pos).rgb;\n"
		+ "  float sz = blur_sz;\n"
		+ "  float sz2 = blur_sz*2.0;\n"
		+ "  float xsz = sz/2.0;\n"
		+ "  pos.x = v_texCoord.x-xsz;  vec3 fg_col3 = texture2D( blitter_texture, pos).rgb;\n"
		+ "  pos.y = v_texCoord.y-sz;  vec3 fg_col0 = texture2D( blitter_texture, pos).rgb;\n"
		+ "  pos.y = v_texCoord.y+sz;  vec3 fg_col6 = texture2D( blitter_texture, pos).rgb;\n"
		+ "  pos.x = v_texCoord.x+xsz;  vec3 fg_col8 = texture2D( blitter_texture, pos).rgb;\n"
		+ "  pos.y = v_texCoord.y;  vec3 fg_col5 = texture2D( blitter_texture, pos).rgb;\n"
		+ "  pos.y = v_texCoord.y-sz;  vec3 fg_col2 = texture2D( blitter_texture, pos).rgb;\n"
		+ "  pos.x = v_texCoord.x;  vec3 fg_col1 = texture2D( blitter_texture, pos).rgb;\n"
		+ "  pos.y = v_texCoord.y+sz;  vec3 fg_col7 = texture2D( blitter_texture, pos).rgb;\n"
		+ "  pos.x = v_texCoord.x;  pos.y = v_texCoord.y-sz2;  vec3 fg_cola = texture2D( blitter_texture, pos).rgb;\n"
		+ "  pos.y = v_texCoord.y+sz2;  vec3 fg_colb = texture2D( blitter_texture, pos).rgb;\n"
		+ "  pos.y = v_texCoord.y;  pos.x = v_texCoord.x-sz;  vec3 fg_colc = texture2D( blitter_texture, pos).rgb;\n"
		+ "  pos.x = v_texCoord.x+sz;  vec3 fg_cold = texture2D( blitter_texture, pos).rgb;\n"
		+ "  vec3 fg_col = (fg_cola +fg_colb +fg_colc +fg_cold +fg_col0+fg_col1*2.0+fg_col2+fg_col3*2.0+fg_col4*4.0+fg_col5*2.0+fg_col6+fg_col7*2.0+fg_col8)*0.05;\n"
		+ "  gl_FragColor = vec4(fg_col, 1.0);\n"
		+ "}\n";

	/**
	 * With 2, every second frame does a real draw and the one between only repeats the blit.
	 */
	static final int DEFAULT_CYCLES_PER_FRAME = 2;

	public OpenGLRenderer(Dragger surface, Advancer advancer) {
		super();
		this.surface = surface;
		this.advancer = advancer;
	}

	public void setFillScreen(boolean fill) {
		fill_screen = fill;
		
	}

	/**
	 * Converts to milliseconds, for example 30 s to 30000 ms, and resets started_at so the
	 * deadline is measured from the next animated frame.
	 */
	public void setRunFor(int seconds) {
		run_for  = seconds * 1000;
		started_at = 0;
		
	}

	public void setFrameRate(FPS fps) {
		cycles_per_frame = fps.getCounts();
		
	}

	public void setHQPause(boolean hq) {
		HQ_pause = hq;
		
	}

	/**
	 * Runs the runnable through the sources handler, not the GL event queue.
	 */
	public void handle(Runnable runnable) {
		surface.sources_func.handle(runnable);
	}


	/**
	 * paused is set before posting, so onDrawFrame stops drawing at once even before the pauser
	 * runs.
	 */
	public void pause() {
		paused = true;
		handle(pauser);
	}
	public boolean isPaused() {
		return paused;
	}

	/**
	 * counter 0 makes the next frame a real draw, and started_at 0 restarts the timed run.
	 */
	public void resume() {
		paused = false;
		counter = 0;
		started_at = 0;
		
	}



	public void startAnimation() {
		do_animation = true;
	}

	public void stopAnimation() {
		do_animation = false;
	}

	/**
	 * Each source is inserted at its list index; a null list adds nothing.
	 */
	public void addSources(final List<DraggableSource> srcs) {
		surface.queueEvent(new Runnable() {public void run() {
			if (srcs != null) {
				for (int i = 0; i < srcs.size(); i++) {
					doAddSource(srcs.get(i), i);
				}
			}
		}});	
	}
	
	/**
	 * Reads GL_MAX_VERTEX_ATTRIBS into max_attributes and totals requiredGeoTexUniforms over the
	 * sources, starting from 1.
	 */
	protected void analyzeSources(List<DraggableSource> srcs) {

		GLES20.glGetIntegerv( GLES20.GL_MAX_VERTEX_ATTRIBS, rets, 0 );
		max_attributes = rets[0];

		int required = 1;
		for (int i = 0; i < srcs.size(); i++) {
			DraggableSource source = srcs.get(i);
			required += ProgramObject.requiredGeoTexUniforms(source);
		}
	}

	/**
	 * Ignores null and already-present sources. Without a screen size the source is only stored,
	 * with an empty info whose null program lets handleDeferredAddedSources set it up later.
	 * Otherwise it is set up and inserted at pos, with a negative pos meaning append. When
	 * inserted at 0, the source that was first, now at index 1, gets a full MODE_PROPERTY rebuild.
	 */
	private void doAddSource(DraggableSource src, int pos) {
		if (src != null && ! sources.contains(src)) {
			SourcesInfo info = new SourcesInfo();
			src.info = info;

			if (screen_width <= 0) {
				sources.add(src);
			} else {
				setUpSource(src, info);
				sources.add((pos < 0) ? sources.size() : pos, src);
				if (pos == 0 && sources.size() > 1) {
					doChangeSource(sources.get(1), DraggableSource.MODE_PROPERTY);
				}
			}
		}
	}
	
	/**
	 * Sets up every source whose program is still null, which also includes sources hidden by
	 * CompositeMode.HIDE.
	 */
	private void handleDeferredAddedSources() {
		for (DraggableSource src: sources) {
			SourcesInfo info = src.info;
			if (info.program == null) {
				setUpSource(src, info);
			}
		}
	}

	/**
	 * Compares before copying so changes are detected against the previous values. A Mips change
	 * sends every source a MODE_PROPERTY change, which rebuilds its texture with or without
	 * mipmaps. Other changes only reshape sources whose geometry depends on the options.
	 */
	public void setOptimizations(Optimizations opts, Smoothing smoothing) {
		// Created on first use, so the first call compares against default settings.
		if (optimizations == null) {
			optimizations = new Optimizations();
		}
		boolean changed = ! optimizations.equals(opts);
		boolean mips_changed = ! optimizations.equalsSetting(opts, Optimization.Mips);
		
		optimizations.copyValues(opts );
		
		sm = smoothing;
		
		// Geometry dependent sources will have to have their geometry
		// re-done if the optimizations have changed
		if (changed && sources != null) {
			for (DraggableSource src: sources) {
				if (mips_changed) {
					//force update
					surface.sourceChanged(src, DraggableRadialSource.MODE_PROPERTY);
				} else if (src.geometryDependent(opts)) {
					surface.sourceChanged(src, DraggableRadialSource.RADIAL_SHAPE_PROP);
				}
			}
		}
	}

	public void deleteSources() {

	}

	public void cleanUp() {
		surface.queueEvent(new Runnable() {public void run() {
			doCleanUp(true);
	}});	
	}

	public void setUp() {
		setUpBlitter();
		setUpSmoothingBlitter();
	}

	/**
	 * With destroyed true the GL objects are gone with the context, so their ids are only zeroed;
	 * otherwise the framebuffers are deleted. Source infos are emptied but the sources stay
	 * listed, so they can be rebuilt later.
	 */
	public void doCleanUp(boolean destroyed) {
		if (destroyed) {
			back_tex_id = 0;
			front_tex_id = 0;
			back_fb = 0;
			front_fb = 0;
		} else {
			cleanUpFramebuffers(true);
		}
		ProgramObject.reset();
		blitter_program = 0;
		smooth_program = 0;
		cleanUpSources(false);
		if (destroyed) {
			surface = null;
			if (manager != null) {
				manager.cleanUp();
				manager = null;
			}
		}
	}
	public void clear() {
		surface.queueEvent(new Runnable() {public void run() {
			doClear();
	}});	
	}

	public void clearScreen() {
		surface.queueEvent(new Runnable() {public void run() {
			doClearScreen();
	}});	
	}

	/**
	 * Does nothing until onSurfaceChanged has recorded a width.
	 */
	private void doClearScreen() {
		if (screen_width > 0) {
			GLES20.glViewport( 0, 0, screen_width, screen_height );
			GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0 );
			GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
		}
	}

	private void doClear() {
		cleanUpSources(true);
	}

	public void deleteSource(DraggableSource src) {
		
	}
	public void changeSource(final DraggableSource src,
			final PropertyDefinition details) {
		surface.queueEvent(new Runnable() {public void run() {
			doChangeSource(src, details);
	}});	
	}
	private void doChangeSource(DraggableSource src, PropertyDefinition details) {
		SourcesInfo info = src.info;
		setUpSource(src, info, details);
	}

	
	private void setUpSource(DraggableSource src, SourcesInfo info) {
		setUpSource( src, info, null );
	}
	
	/**
	 * A null prop means a full mode set up. The program is unbound afterwards so later GL calls do
	 * not change its state.
	 */
	private void setUpSource(DraggableSource src, SourcesInfo info, PropertyDefinition prop) {
		if (prop != null) {
			handleChangedSource(src, info, prop);
		} else {
			handleChangedSource(src, info, DraggableSource.MODE_PROPERTY);
		}
		GLES20.glUseProgram(0);
		if (info.program != null) {
			info.program.releaseProgram();
		}
	}
	
	/**
	 * Chooses the update from the property's effects. A phase change on a phase-driven source only
	 * needs a texture reload. When the extreme-geometry state flips, the radius is recomputed and
	 * any non-Mode effect becomes a Geometry change. A second pass then refreshes the texture
	 * transform, because calcTexFactor depends on geom_radius. For example, a Texture change on a
	 * source that has just become large runs handleGeometryChange and then
	 * handleTextureTransformChange.
	 */
	private void handleChangedSource(DraggableSource src, SourcesInfo info,
			PropertyDefinition prop) {
		PropertyEffects effects = prop.getEffects();
		boolean two_pass = false;
		info.phase_driven = src.isPhaseDriven();
		if (info.phase_driven && prop.equals(DraggableSource.PHASE_PROP)) {
			effects = PropertyEffects.Texture;
		}
		if (src.isExtremeGeometry() != info.is_large) {
			info.is_large = ! info.is_large;
			info.geom_radius = GeometryManager.getRadius(src, info.is_large);
			if (effects != PropertyEffects.Mode) {
				effects = PropertyEffects.Geometry;
				two_pass = true;
			}
		}
		switch (effects) {
		case Mode:
			handleModeChange(src, info);
			break;
		case Geometry:
			handleGeometryChange(src, info);
			break;
		case GeometryTransform:
			handleGeometryTransformChange(src, info);
			break;
		case Texture:
			handleTextureChange(src, info);
			break;
		case TextureTransform:
			handleTextureTransformChange(src, info);
			break;
		case Limits:
			// A changed clip region needs a new program, so it takes the full mode path rather
			// than just new limits.
			if (src.checkClipChanged()) {
				handleModeChange(src, info);
			} else {
				handleLimitsChange(src, info);
			}
			break;
		}
		if (two_pass) {
			handleTextureTransformChange(src, info);
		}
	}

	// This happens when the mode is set/changed or when the surface is updated following a loss (e.g. on pause)
	
	protected void handleModeChange(DraggableSource src, SourcesInfo info) {
		CompositeMode func = src.getCMode();
		if (func != CompositeMode.HIDE) {
			if (info.program != null) {
				info.program.cleanUp();
			}
			info.program = ProgramObject.getProgram( func, src );
			
			handleLimitsChange( src, info );
			handleGeometryChange( src, info );
			handleTextureChange( src, info );
		} else {
			info.program = null;
		}
	}
	
	/**
	 * Fills the geometry fields of info from GeometryManager and passes them to the program.
	 * getGeometryManager must run first, because the following line uses manager directly.
	 */
	protected void handleGeometryChange(DraggableSource src, SourcesInfo info) {
		ProgramObject prog = info.program;
		if (prog != null) {
			info.vertices = getGeometryManager().getGeometry( src, info.is_large, optimizations );
			
			info.geom_radius = GeometryManager.getRadius( src, info.is_large );
			info.indices = manager.getGeometryIndices( src, optimizations );
			info.primitive_type = getGeometryManager().getPrimitiveType( src, optimizations );
			info.segment_angle = GeometryManager.getHalfSegmentAngle( src, optimizations );
			info.values_per_vertex = GeometryManager.valuesPerVertex( src );
			info.bytes_per_vertex = GeometryManager.bytesPerVertex( src );
			info.sidedness = GeometryManager.getSidedness( src );
			info.n_sides = src.getNSides( optimizations );
			info.geo_type = src.getGeometryType();
			
			prog.setVertices( src, info );
			handleGeometryTransformChange( src, info );
		}
	}

	protected void handleGeometryTransformChange(DraggableSource src, SourcesInfo info) {
		ProgramObject prog = info.program;
		if (prog != null) {
			// Source positions are in 0..1000 units and are mapped into the normalised space
			// before building the transform.
			setGeometryTransform( src, info, calcX(src.getX()), calcY(src.getY()) );
			prog.setTransform( info.geo_transform );
			prog.setHalfSegmentAngle( info.segment_angle );
		}
		
	}
	
	private void handleTextureChange(DraggableSource src, SourcesInfo info) {
		handlePureTextureChange(src, info, false);
		handleTextureTransformChange(src, info);
	}
	
	/**
	 * is_rotate is true for the per-frame phase reload, which keeps the existing texture id;
	 * otherwise the old texture is deleted and usePixelBuffer generates a new one.
	 */
	private void handlePureTextureChange(DraggableSource src, SourcesInfo info, boolean is_rotate) {
		ByteBuffer l_pixels = src.getTexture();
		if (info.texture_id != 0 && ! is_rotate) {
			rets[0] = info.texture_id;
			GLES20.glDeleteTextures(1, rets, 0);
			info.texture_id = 0;
		}
		boolean mipmap = (optimizations != null && optimizations.isSet(Optimization.Mips));
		info.texture_id = usePixelBuffer( info.texture_id, l_pixels, src.getTextureWidth(),
				src.getTextureHeight(), mipmap );
	}
	


	protected void handleLimitsChange(DraggableSource src, SourcesInfo info) {
		ProgramObject prog = info.program;
		if (prog != null) {
			setStartEnd( src, prog );
		}
	}
	
	/**
	 * The program is bound for the uniform updates and released afterwards. The sweep scale is
	 * taken from the first element of the new texture matrix.
	 */
	protected void handleTextureTransformChange(DraggableSource src, SourcesInfo info) {
		ProgramObject prog = info.program;
		if (prog != null) {
			prog.useProgram();

			setTextureTransform( src, info );
			prog.setTexTransform( info.tex_transform );
			prog.setSweepScale(info.tex_transform.get()[0]);
			setUpTargetAvoid( src, prog );
			setUpFunction( src, prog );
			setStrength( src, prog );
			setAcceleration( src, prog );
			
			prog.releaseProgram();
		}
	}
	
	private void setUpTargetAvoid(DraggableSource src, ProgramObject prog) {
		CompositeMode func = src.getCMode();
		// Target and avoid modes normalise the tolerance by 255. Hard mix divides by 256 and adds
		// 0.001, so 0 gives 0.001 and 255 gives about 0.997.
		if (func == CompositeMode.TARGET || func == CompositeMode.AVOID) {
			prog.setTargetParams( HSVColour.HSVToColour(src.getTargetColour()),
					src.getTargetTolerance()/255.0f, false );
		} else if (func == CompositeMode.HARD_MIX) {
			prog.setTargetParams( 0, src.getTargetTolerance()/256.0f + 0.001f, true );
		}
	}

	private void setStrength(DraggableSource src, ProgramObject prog) {
		prog.setStrength(src.getStrength());
	}

	private void setStartEnd(DraggableSource src, ProgramObject prog) {
	    float start = src.getStart() ;
	    float end = src.getEnd() ;
	    float start_tol = src.getStartTol() ;
	    float end_tol = src.getEndTol() ;
		prog.setStartEnd( start, end, start_tol, end_tol );
	}

	private void setAcceleration(DraggableSource src, ProgramObject prog) {
		Acceleration acc = src.getAcceleration();
		prog.setAcceleration( acc.getFactor(), calcTexFactor( src ) );
	}

	private void setUpFunction(DraggableSource src, ProgramObject prog) {
		prog.setFunction(src.getFunctionIndex(), src.getFunctionFactor1(), src.getFunctionFactor2(), src.getFunctionSign());
	}

	/**
	 * Clears the program and cached arrays; the null program makes handleDeferredAddedSources set
	 * the source up again.
	 */
	private void cleanUpSource(DraggableSource src) {
		SourcesInfo info = src.info;
		if (info != null) {
			info.program = null;
			info.geo_transform = null;
			info.tex_transform = null;
			info.vertices = null;
		}
	}

	/**
	 * Rewinding puts the attribute pointer at the first vertex; each vertex is 4 floats, 16 bytes
	 * apart.
	 */
	private void loadUpBlitVertices(FloatBuffer vertices_buffer, int position_loc) {
		vertices_buffer.rewind();
	
		GLES20.glVertexAttribPointer(position_loc, 4,
				GLES20.GL_FLOAT, false, 16, vertices_buffer);
			
	}


	private void cleanUpSources(boolean delete) {
		if (delete) {
			zapSources();
		} else {
			for (DraggableSource src: sources) {
				cleanUpSource(src);
			}
		}
	}

	/**
	 * Removes from the end of the list, clearing each removed source's info.
	 */
	private void zapSources() {
	    while (sources.size() > 0) {
	    	DraggableSource src = sources.remove(sources.size()-1);
	    	cleanUpSource(src);
	    }
		sources.clear();
	}
	

	/**
	 * Zeroing the size makes the next onSurfaceChanged treat any size as new. doCleanUp(false)
	 * drops the old framebuffers and source programs before the blit programs are rebuilt.
	 */
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		screen_width = 0;
		screen_height = 0;
		screen_multiplier = 0;

		doCleanUp(false);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
        setUp();                                //Always need to set up blitter
	}

	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
     	// Size-dependent work only runs on a real change, but rendererStateChange is reported on
     	// every call.
     	boolean changed = screen_height != height || screen_width != width;
	    if (changed) {
			screen_height = height;
			screen_width = width;
				
			viewport_width = width;
			viewport_height = height;
			landscape = viewport_width > viewport_height;
			// For example, 1920 by 1080 is landscape with a ratio of about 1.78; 1080 by 1920
			// gives the same ratio as portrait.
			aspect_ratio = (landscape)
					? (float) viewport_width / viewport_height
					: (float) viewport_height / viewport_width;
			GLES20.glViewport( 0, 0, viewport_width, viewport_height );
	        doClearScreen();
			// screen_changed forces the framebuffers to be rebuilt at the new size, keeping any
			// previous multiplier or defaulting to 1.
			if (screen_multiplier <= 0 ) {
				screen_multiplier = 0;
				doSetScreenMultiplier(1, true);     //Ends setting up FBs

			} else {
				float mult = screen_multiplier;
				screen_multiplier = 0;
				doSetScreenMultiplier(mult, true);  //Ends setting up FBs
			}
	    	if (deferred_frame != null) {
				doZoomTo(deferred_frame.top, deferred_frame.left, deferred_frame.bottom, deferred_frame.right);
	    	}
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);		//Ensure draw to screen
			// Runs after the framebuffers exist, so sources queued before the size was known are
			// now set up.
			handleDeferredAddedSources();

		}
	    surface.rendererStateChange(true);
	}


	/**
	 * Only builds when the program id is 0, which doCleanUp restores; the sampler is pointed at
	 * the FG unit.
	 */
	private void setUpBlitter() {
		if (blitter_program <= 0) {
			blitter_program = ProgramObject.makeProgram(blitter_v_shader_str, blitter_f_shader_str );


            blitter_position_loc = GLES20.glGetAttribLocation(blitter_program, "a_position");
			blitter_sampler_loc = GLES20.glGetUniformLocation(blitter_program, "blitter_texture");

			blitter_vertices = calcLinearVertices(false);
			blitter_vertices_buffer = ByteBuffer
					.allocateDirect(
							blitter_vertices.length * BYTES_PER_FLOAT)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			blitter_vertices_buffer.put(blitter_vertices).rewind();
			GLES20.glEnableVertexAttribArray(blitter_position_loc);
			loadUpBlitVertices(blitter_vertices_buffer, blitter_position_loc);
			GLES20.glUseProgram(blitter_program);
			GLES20.glUniform1i(blitter_sampler_loc, FG_TEX_UNIT);
		}
	}

	/**
	 * Shares the blit vertex shader and uses the same quad vertices, with the blur fragment
	 * shader.
	 */
	private void setUpSmoothingBlitter() {
		smooth_program = ProgramObject.makeProgram(blitter_v_shader_str, smooth_f_shader_str );
		
		smooth_position_loc = GLES20.glGetAttribLocation(smooth_program, "a_position");
		smooth_sampler_loc = GLES20.glGetUniformLocation(smooth_program, "blitter_texture");
		blur_sz_loc = GLES20.glGetUniformLocation(smooth_program, "blur_sz");
		
		smoothing_vertices = calcLinearVertices(false);
		smoothing_vertices_buffer = ByteBuffer
				.allocateDirect(
						smoothing_vertices.length * BYTES_PER_FLOAT)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		smoothing_vertices_buffer.put(smoothing_vertices).rewind();
		GLES20.glEnableVertexAttribArray(blitter_position_loc);
		loadUpBlitVertices(smoothing_vertices_buffer, smooth_position_loc);
		GLES20.glUseProgram(smooth_program);
		GLES20.glUniform1i(smooth_sampler_loc, FG_TEX_UNIT);
	}

	/**
	 * Builds the quad as GPU vertex and index buffers with static draw usage, using
	 * calcLinearVertices(inverse) and index order 0..5.
	 */
	private void setUpBlitterVBO(boolean inverse) {
		GLES20.glGenBuffers(2, rets, 0);
		blitter_vertices_buffer_index = rets[0];
		blitter_indices_buffer_index = rets[1];
		blitter_program = ProgramObject.makeProgram(blitter_v_shader_str, blitter_f_shader_str );
		blitter_sampler_loc = GLES20.glGetUniformLocation(blitter_program, "blitter_texture");
		blitter_vertices = calcLinearVertices(inverse);
		blitter_indices = calcLinearIndices(inverse);
		blitter_vertices_buffer = ByteBuffer
				.allocateDirect(
						blitter_vertices.length * BYTES_PER_FLOAT)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		blitter_vertices_buffer.put(blitter_vertices).rewind();
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, blitter_vertices_buffer_index);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, blitter_vertices.length * BYTES_PER_FLOAT, 
				blitter_vertices_buffer, GLES20.GL_STATIC_DRAW );
	
		blitter_indices_buffer = ByteBuffer
				.allocateDirect(
						blitter_indices.length * BYTES_PER_SHORT)
				.order(ByteOrder.nativeOrder())
				.asShortBuffer();
		blitter_indices_buffer.put(blitter_indices).rewind();
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, blitter_indices_buffer_index);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, blitter_indices.length * BYTES_PER_SHORT, 
				blitter_indices_buffer, GLES20.GL_STATIC_DRAW );
		GLES20.glEnableVertexAttribArray(blitter_position_loc);
		GLES20.glUseProgram(blitter_program);
		GLES20.glUniform1i(blitter_sampler_loc, FG_TEX_UNIT);
	}

	/**
	 * Allocates an uninitialised RGB texture on the FG unit for use as a render target. Linear
	 * filtering and edge clamping mean reads past the border repeat edge texels.
	 */
	private int makeFbTexture(int width, int height, boolean isRGBA) {
		GLES20.glPixelStorei( GLES20.GL_UNPACK_ALIGNMENT, 1 );
		GLES20.glPixelStorei( GLES20.GL_PACK_ALIGNMENT, 1 );
		GLES20.glGenTextures( 1, rets, 0 );
		int tex_id = rets[0];
		GLES20.glActiveTexture(GL_FG_TEX_UNIT);
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, tex_id );

		GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,
				width, height, 0, GLES20.GL_RGB, isRGBA ? GLES20.GL_UNSIGNED_BYTE : GLES20.GL_UNSIGNED_SHORT_5_6_5, null);

		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
		return tex_id;
	}

	public void zoomTo(final int top,final int left,final int bottom,final int right) {
		surface.queueEvent(new Runnable() {public void run() {
			doZoomTo(top, left, bottom, right);
		}});	
	}
	
	/**
	 * Inputs are in 0..1000 units. Only one side sets the scale: width in landscape, height in
	 * portrait. Example: landscape with left 250, right 750 and top 0 gives proj_left -0.5,
	 * proj_size 1.0 and proj_top 2, a half-width window.
	 */
	private void doZoomTo(int top, int left, int bottom, int right) {
		if (screen_height <= 0) {
			// The Rect constructor takes left, top, right, bottom, hence the reordering.
			deferred_frame = new Rect(left,top,right,bottom);
		} else {
			deferred_frame = null;
			float norm_top = calcY(top);
			float norm_left = calcX(left);
			float f;
			if (landscape) {
				f = calcX(right) - norm_left;
			} else {
				f = norm_top - calcY(bottom);
			}
			proj_left = norm_left;
			proj_top = norm_top;
			proj_size = f;
			recalc_geom = true;
		}
	}

	public void doAJob(GLQueueElement el) {
		surface.queueEvent(getJob(el));
	}

	private DoAJobRunnable getJob(GLQueueElement el) {
		DoAJobRunnable ret;
		if (first_job) {
			ret = doaj;
		} else {
			ret = doaj2;
		}
		first_job = ! first_job;
		ret.l_el = el;
		return ret;
	}

	/**
	 * The element's y, x, h and w fields become top, left, bottom and right. jobDone is reported
	 * for every element, including one with an unmatched operation.
	 */
	private void actuallyDoJob(GLQueueElement el) {
		if (el.operation == GLQueueOperation.Zoom) {  
			doZoomTo(el.y,el.x,el.h,el.w);
		} else if (el.operation == GLQueueOperation.Multiplier) {
			doSetScreenMultiplier(el.xf, false);
		}
		surface.jobDone();
	}

	public void setScreenMultiplier(final float multiplier) {
		surface.queueEvent(new Runnable() {public void run() {
			doSetScreenMultiplier(multiplier, false);
		}});	
	}
	/**
	 * Skipped when nothing changes, and multipliers of 0 or below are ignored. Example: 1080 by
	 * 1920 at 0.5 gives a 540 by 960 viewport drawn into the anim framebuffers, while exactly 1
	 * uses the pic pair at full screen size.
	 */
	private void doSetScreenMultiplier(float multiplier, boolean screen_changed) {
		if (screen_changed || multiplier != screen_multiplier) {
			if (multiplier > 0) {
				viewport_height = Math.round(screen_height*multiplier);
				viewport_width = Math.round(screen_width*multiplier);
				GLES20.glViewport( 0, 0, viewport_width, viewport_height );
				screen_multiplier = multiplier;
				
				setUpFramebuffers(screen_changed);
				if ( multiplier != 1 ) {
					front_fb = anim_front_fb;
					front_tex_id = anim_front_tex_id;
					back_fb = anim_back_fb;
					back_tex_id = anim_back_tex_id;
				} else {
					front_fb = pic_front_fb;
					front_tex_id = pic_front_tex_id;
					back_fb = pic_back_fb;
					back_tex_id = pic_back_tex_id;
				}
			}
		}
	}

	
	/**
	 * Attaches the texture as the colour target and leaves the new framebuffer bound; an
	 * incomplete framebuffer is logged and returned as 0.
	 */
	private int makeFb( int fb_tex_id ) {
		GLES20.glGenFramebuffers( 1, rets, 0 );
		int fb = rets[0];
		
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, fb_tex_id );
		
		GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, fb );
		GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, fb_tex_id, 0 );
		
		int status = GLES20.glCheckFramebufferStatus( GLES20.GL_FRAMEBUFFER );
		if ( status != GLES20.GL_FRAMEBUFFER_COMPLETE ) {
			Log.e(TAG, "framebuffer not complete: " + status);
			fb = 0;
		}
		return fb;
	}
	
	/**
	 * The anim pair is rebuilt only when the multiplier is not 1 and its width differs. The pic
	 * pair is rebuilt only when missing, which after a screen change is always the case, because
	 * cleanUpFramebuffers(true) deletes it. Old objects are deleted before new ones are made.
	 */
	protected void setUpFramebuffers(boolean screen_changed) {
		if (screen_height > 0 && screen_width > 0) {
			boolean is_rgb = do_RGB;

			if ((screen_multiplier != 1 && anim_fb_width != viewport_width) || screen_changed) {
				cleanUpFramebuffers( screen_changed );
			}
			if (screen_multiplier != 1 && anim_fb_width != viewport_width) {

				anim_front_tex_id = makeFbTexture(viewport_width, viewport_height, is_rgb);
				anim_front_fb = makeFb( anim_front_tex_id );

				anim_back_tex_id = makeFbTexture(viewport_width, viewport_height, is_rgb);
				anim_back_fb = makeFb( anim_back_tex_id );
				anim_fb_width = viewport_width;
			}

			if (pic_back_fb == 0) {
				pic_front_tex_id = makeFbTexture(screen_width, screen_height, is_rgb);
				pic_front_fb = makeFb( pic_front_tex_id );

				pic_back_tex_id = makeFbTexture(screen_width, screen_height, is_rgb);
				pic_back_fb = makeFb( pic_back_tex_id );
			}
		}
	}

	/**
	 * Textures are detached before their framebuffers and textures are deleted. The anim pair is
	 * dropped whenever it exists, but the pic pair only on a screen change. The front/back aliases
	 * are zeroed, so doSetScreenMultiplier must reassign them.
	 */
	private void cleanUpFramebuffers( boolean screen_changed ) {
		boolean anim_used = false, pic_used = false;
		if (anim_front_fb != 0) {
			GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, anim_front_fb );
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
					GLES20.GL_TEXTURE_2D, 0, 0);  //Dissociate the texture
			GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, anim_back_fb );
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
					GLES20.GL_TEXTURE_2D, 0, 0);  //Dissociate the texture

			anim_used = true;
		}
		if (screen_changed && pic_front_fb != 0) {
			GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, pic_front_fb );
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
					GLES20.GL_TEXTURE_2D, 0, 0);  //Dissociate the texture
			GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, pic_back_fb );
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
					GLES20.GL_TEXTURE_2D, 0, 0);  //Dissociate the texture

			pic_used = true;
		}
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		if (pic_used) {
			rets[0] = pic_front_tex_id;
			rets[1] = pic_back_tex_id;
			GLES20.glDeleteTextures( 2, rets, 0 );
			pic_back_tex_id = 0;
			pic_front_tex_id = 0;
			rets[0] = pic_front_fb;
			rets[1] = pic_back_fb;
			GLES20.glDeleteFramebuffers( 2, rets, 0 );
			pic_back_fb = 0;
			pic_front_fb = 0;
		}
		if (anim_used) {
			rets[0] = anim_front_tex_id;
			rets[1] = anim_back_tex_id;
			GLES20.glDeleteTextures( 2, rets, 0 );
			anim_back_tex_id = 0;
			anim_front_tex_id = 0;
			rets[0] = anim_front_fb;
			rets[1] = anim_back_fb;
			GLES20.glDeleteFramebuffers( 2, rets, 0 );
			anim_back_fb = 0;
			anim_front_fb = 0;
			anim_fb_width = 0;
		}
		back_tex_id = 0;
		front_tex_id = 0;
		back_fb = 0;
		front_fb = 0;
	}


	/**
	 * Returns true only when an animated frame was produced. With cycles_per_frame 2, the counter
	 * goes 0, then -1 (draw, reset to 2), then 1 (repeat blit), then 0 (draw). After run_for has
	 * passed, a real draw sets do_big_draw instead of requesting the next advance. The next real
	 * draw is full-size, and the frame after that pauses.
	 */
	public boolean onDrawFrame(GL10 glUnused) {
		boolean result = false;
		if (done_pause_image) {
			done_pause_image = false;
			do_animation = false;
			pause();
		}
		if ( do_animation && ! paused && surface.isReady() ) {
			if (started_at <= 0) {
				doClearScreen();
				started_at = System.nanoTime()/1000000;
				pause_at = (run_for > 0) ? started_at + run_for : 0;
			}
			counter--;
			if (counter <= 0) {
				advancer.waitForAdvance();
				counter = cycles_per_frame;
				if (do_big_draw) {
					do_big_draw = false;
					if (HQ_pause && fill_screen) {
						doSetScreenMultiplier(1.0f, false);
					}
					draw(true);  //Last one of a pause - do it at hi-res
					blit( false );
					done_pause_image = true;
				} else {
					draw( false );
					blit( false );
					if (pause_at > 0 && (System.nanoTime()/1000000 >= pause_at)) {
						do_big_draw = true;
					} else {
						advancer.requestAdvance();
					}
				}
			} else {
				blit(true);
			}
			result = true;
		} else {
			// Idle frames sleep 5 ms so the render loop does not spin.
			try {Thread.sleep(5);} catch (InterruptedException e) {e.printStackTrace();} //Don't waste CPU unnecessarily
		}
		return result;
		
	}

	/**
	 * Each source with a program is drawn into the current framebuffer, with the other framebuffer
	 * bound as background, and the target then swaps. A source that does not cover the whole area
	 * needs the previous image: the first one clears its target, and later ones copy the previous
	 * result first. With no sources, front is cleared and doing_front is set false so blit shows
	 * it.
	 */
	private void draw(boolean final_draw) {
		doing_front = true;
		GLES20.glViewport( 0, 0, viewport_width, viewport_height );
		int n_sources = sources.size();
		if (n_sources <= 0) {
			GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, front_fb );
			GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
			doing_front = false;
		}
		DraggableSource prev = null;
		for (int i = 0; i < n_sources; i++) {
			DraggableSource src = sources.get(i);
			SourcesInfo info = src.info;
			ProgramObject current = info.program;
			if ( current != null ) {
				boolean same_geo = GeometryManager.sameGeometry( src, prev );
				prev = src;

				boolean local_blitted = false;
				if (! src.completeCoverage()) {
					if (i <= 0) {
						GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, doing_front ? front_fb : back_fb );
						GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
					} else {
						local_blitted = true;
						localBlit(blitter_program);
					}
				}
			
				current.useProgram();
				
				boolean is_sweep = src instanceof DraggableSweepSource;

	
				if (info.phase_driven) {
					handlePureTextureChange( src, info, true );
				}

				GLES20.glActiveTexture ( GL_BG_TEX_UNIT );
				GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, (doing_front) ? back_tex_id : front_tex_id );
			       
				GLES20.glActiveTexture( GL_FG_TEX_UNIT );
				GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, info.texture_id );

				// Vertices are reloaded when the geometry differs from the previous source, or
				// after localBlit has repointed the position attribute.
				if (! same_geo || local_blitted) {
					current.loadVertices( src, is_sweep, info );
				}

				GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, doing_front ? front_fb : back_fb );
			
				if (recalc_geom) {
					setGeometryTransform( src, info, calcX(src.getX()), calcY(src.getY()) );
					current.setTransform( info.geo_transform );
				}


				// The texture scrolls by the negative local phase, scaled by the cycle count for
				// sweeps; phase-driven sources already had the phase applied to their texture.
				float tex_offset = info.phase_driven ? 0 : -src.getLocalPhase();
				if (is_sweep) {
					int cycles = ((DraggableSweepSource) src).getCycles();
					tex_offset *= cycles;
				}
				current.setTexOffset(tex_offset);



				GLES20.glDrawArrays ( info.primitive_type, 0,
						info.vertices.length / info.values_per_vertex );
				doing_front = ! doing_front;
				current.releaseProgram();
			}
		}
		// The final high-resolution draw skips smoothing.
		if (! final_draw && sm != null && sm != Smoothing.None) {
			smoothingBlit();
		}
	}

	/**
	 * A dummy blit repeats the previous blit's draw call with the GL state it left. When the image
	 * is smaller than the screen and not filling it, the screen is cleared to a dark blue-grey and
	 * the image drawn in a centred viewport.
	 */
	private void blit(boolean is_dummy) {
		if (! fill_screen && screen_multiplier < 1) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glViewport( 0, 0, screen_width, screen_height );
			GLES20.glClearColor(0.2f, 0.2f, 0.25f, 1);
			GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
			if (is_dummy) {
				centredViewport();
			}
		}
		if (! is_dummy) {
			if (fill_screen || (screen_multiplier >=1)) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			}
			GLES20.glUseProgram(blitter_program);
			
			GLES20.glActiveTexture ( GL_FG_TEX_UNIT );
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, (! doing_front) ? front_tex_id : back_tex_id );

			if (fill_screen || (screen_multiplier >= 1)) {
				GLES20.glViewport(0, 0, screen_width, screen_height);
			} else {
				centredViewport();
			}
		
			blitter_vertices_buffer.rewind();
			GLES20.glVertexAttribPointer(blitter_position_loc, 4,
					GLES20.GL_FLOAT, false, 16, blitter_vertices_buffer);
		}

		GLES20.glDrawArrays ( GLES20.GL_TRIANGLE_STRIP, 0, (reflect) ? REFLECT_BLITTER_VERTICES : BLITTER_VERTICES );

		recalc_geom = false;
	}

	/**
	 * The image is centred across, but vertically 23/40 of the spare height lies below it.
	 * Example: screen 1080 by 1920 with a 540 by 960 viewport gives x 270 and y 552 rather than
	 * 480, so it sits slightly higher.
	 */
	protected void centredViewport() {
		int x = (screen_width - viewport_width)/2;
		int y = (screen_height - viewport_height)*23/40;
		GLES20.glViewport(x, y, viewport_width, viewport_height);
	}

	/**
	 * Copies the latest image into the current target and swaps. The next source then draws over
	 * the original while sampling the copy as background, so pixels it leaves uncovered keep the
	 * previous image.
	 */
	private void localBlit(int prog_to_use) {
		GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, (doing_front) ? front_fb : back_fb );
		GLES20.glUseProgram(prog_to_use);
		
		GLES20.glActiveTexture ( GL_FG_TEX_UNIT );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, (! doing_front) ? front_tex_id : back_tex_id );
		loadUpBlitVertices(blitter_vertices_buffer, blitter_position_loc);
		GLES20.glDrawArrays ( GLES20.GL_TRIANGLE_STRIP, 0, BLITTER_VERTICES );
		doing_front = ! doing_front;

		recalc_geom = false;
		
	}

	/**
	 * Blurs the latest image into the other framebuffer and swaps, so blit shows the smoothed
	 * result.
	 */
	private void smoothingBlit() {
		GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, doing_front ? front_fb : back_fb );
		GLES20.glUseProgram(smooth_program);

		GLES20.glUniform1f(blur_sz_loc, sm.getBlurSize());

		GLES20.glActiveTexture ( GL_FG_TEX_UNIT );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, (! doing_front) ? front_tex_id : back_tex_id );
		loadUpBlitVertices(blitter_vertices_buffer, blitter_position_loc);
		GLES20.glDrawArrays ( GLES20.GL_TRIANGLE_STRIP, 0, BLITTER_VERTICES );
		doing_front = ! doing_front;

		recalc_geom = false;
	}


	
	

	/**
	 * The ortho window spans proj_size along the long side. Example: landscape at 16:9 with
	 * default values gives x from -1 to 1 and y from 2 down to 0.875. The source is then
	 * translated, rotated, skewed by its percentage skew values and stretched in x by its aspect.
	 */
	private void setGeometryTransform(DraggableSource src, SourcesInfo info, float x_off, float y_off) {
		ESTransform trans = info.geo_transform;
		if (trans == null) {
			trans = new ESTransform();
			info.geo_transform = trans;
		}
		trans.matrixLoadIdentity();
		
		float left = proj_left;
		float top = proj_top;
		float height = proj_size;
		if (landscape) {
			height = height / aspect_ratio;
		}
		float right = left + ((landscape) ? proj_size :  (proj_size / aspect_ratio));
		float bottom = top - height;
		trans.ortho(left, right, bottom, top);
		
		trans.translateXY(x_off, y_off);
		trans.rotateZ(src.getAngle());
		trans.skewXY(src.getXSkew()/100.0f, src.getYSkew()/100.0f);
		trans.scaleXY(src.getAspect(), 1);
	}

	/**
	 * Rotates by the source tilt, then scales both axes by the texture factor.
	 */
	private void setTextureTransform(DraggableSource src, SourcesInfo info) {
		ESTransform trans = info.tex_transform;
		if (trans == null) {
			trans = new ESTransform();
			info.tex_transform = trans;
		}
		trans.matrixLoadIdentity();
		
		tex_factor = calcTexFactor(src, info);
		trans.rotateZ(src.getTilt());
		trans.scaleXY(tex_factor, tex_factor);
	}
	
	private float calcTexFactor(DraggableSource src) {
		SourcesInfo info = src.info;
		return calcTexFactor( src, info );
	}

	/**
	 * Sweeps repeat their texture once per cycle. Other sources use 1000 / (50 / radius) /
	 * wavelength, which is 20 × radius / wavelength. Example: radius 5 and wavelength 100 give
	 * delta 10, scale_op 100 and a factor of 1.0.
	 */
	private float calcTexFactor(DraggableSource src, SourcesInfo info) {
		float result;
		if ( src instanceof DraggableSweepSource ) {
			result = ((DraggableSweepSource) src).getCycles();
		} else {
			float delta = 50/info.geom_radius;
			float scale_op = 1000f/delta;
			result = scale_op / src.getWavelength();
		}
		return result;
	}
	
	/**
	 * A tex_id of 0 makes a new texture, and any other id is refilled in place. The RGBA upload
	 * holds the buffer's monitor, so code synchronising on the same buffer cannot change it
	 * mid-upload. Repeat wrapping lets the scaled texture tile, and mipmaps are generated after
	 * the upload when enabled.
	 */
	private int usePixelBuffer(int tex_id, ByteBuffer pixel_buffer,
			int width, int height, boolean mipmap) {
		GLES20.glPixelStorei( GLES20.GL_UNPACK_ALIGNMENT, 1 );
		GLES20.glPixelStorei( GLES20.GL_PACK_ALIGNMENT, 1 );
		if (tex_id == 0) {
			GLES20.glGenTextures( 1, rets, 0 );
			tex_id = rets[0];
		}
		GLES20.glActiveTexture( GL_FG_TEX_UNIT );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, tex_id );
		int mip_filter;

		synchronized (pixel_buffer) {
			pixel_buffer.rewind();
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 
					width, height, 0, GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE, pixel_buffer);
			mip_filter = (mipmap)	? GLES20.GL_LINEAR_MIPMAP_LINEAR
									: GLES20.GL_LINEAR;
		}
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, mip_filter );
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT );
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT );

		if (mipmap) {
			GLES20.glHint ( GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST );
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		}
		return tex_id;
	}

	
	/**
	 * Maps 0..1000 onto -1..1; 500 gives 0.
	 */
	private float calcX(int x) {
		return STD_PROJ_LEFT + STD_PROJ_SIZE*x/1000.0f;
	}

	/**
	 * Maps 0..1000 downward from 2 to 0; 250 gives 1.5.
	 */
	private float calcY(int y) {
		return STD_PROJ_TOP - STD_PROJ_SIZE*y/1000.0f;
	}
	/**
	 * Two triangles cover the clip square with texture coordinates 0..1; flip swaps the vertical
	 * texture coordinate on most vertices.
	 */
	private float[] calcLinearVertices(boolean flip) {
		float[] vertices;
		if ( ! reflect ) {
			vertices = new float[] {
					-1,-1,0,((flip) ? 1 : 0),
					1,-1,1,((flip) ? 1 : 0),
					-1,1,0,((flip) ? 0 : 1),
					-1,1,0,((flip) ? 0 : 1),
					1,-1,1,((flip) ? 1 : 0),
					1,1,1,((!flip) ? 1 : 0)
				};
		} else {
			vertices = calcReflectLinearVertices2();
		}
		return vertices;
	}

	private float[] calcReflectLinearVertices() {
		return new float[] {
				-1f,-1f,1f,0f,
				0f,-1f,0.5f,0f,
				-1f,1f,1f,1f,
				-1f,1f,1f,1f,
				0f,-1f,0.5f,0f,
				0f,1f,0.5f,1f,
				0f,-1f,0.5f,0f,
				1f,-1f,1f,0f,
				0f,1f,0.5f,1f,
				0f,1f,0.5f,1f,
				1f,-1f,1f,0f,
				1f,1f,1f,1f,
			};
	}

	/**
	 * Four triangles meet at the centre, with u at 1 on the outer edges and 0.5 at the centre, so
	 * each half mirrors the image. Vertices reach y ±1.7, beyond the clip square, and v runs from
	 * -0.35 to 1.35, where the edge-clamped framebuffer textures repeat their border texels.
	 */
	private float[] calcReflectLinearVertices2() {
		float sz = 1f;
		float ysz = 1.7f;
		float ytx = 1.7f;
		float lotx = (1f - ytx)/2f;
		float hitx = (1f + ytx)/2f;
		float midtx = 0.5f;
		return new float[] {
				-sz,-ysz,1f,hitx,
				sz,-ysz,1f,lotx,
				0,0,0.5f,midtx,
				-sz,-ysz,1f,hitx,
				0,0,0.5f,midtx,
				-sz,ysz,1f,lotx,
				-sz,ysz,1f,lotx,
				0,0,0.5f,midtx,
				sz,ysz,1f,hitx,
				sz,ysz,1f,hitx,
				0,0,0.5f,midtx,
				sz,-ysz,1f,lotx,
			};
	}

	/**
	 * Indices are 0..5 whether or not flip is set.
	 */
	private short[] calcLinearIndices(boolean flip) {
		return new short[]{0,1,2,3,4,5};
	}

	/**
	 * Created on first use from the surface's sources_func.
	 */
	private GeometryManager getGeometryManager() {
		if (manager == null) {
			manager = new GeometryManager(surface.sources_func);
		}
		return manager;
	}

	/**
	 * Zeroing the multiplier makes the next onSurfaceChanged fall back to multiplier 1 and rebuild
	 * the framebuffers.
	 */
	public void onSurfaceLost() {
		screen_multiplier = 0;
		do_animation = false;
        surface.rendererStateChange(false);
	}

}
