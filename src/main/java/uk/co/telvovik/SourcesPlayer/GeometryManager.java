/*
 * Builds OpenGL vertex and index arrays for linear, radial and sweep sources and caches the vertex
 * arrays. Each public entry takes a DraggableSource and Optimizations, resolves its geometry type,
 * side count and sidedness, and dispatches to a lazily filled cache. Vertex arrays are cached per
 * size and side count (per sidedness for linear strips). Index arrays are rebuilt on each call as
 * 0..n-1, so the vertex order together with getPrimitiveType fixes the shape. The for_texture flag
 * changes the radial layout and its primitive type. cleanUp nulls every cache, so the manager
 * cannot be used afterwards.
 */
package uk.co.telvovik.SourcesPlayer;

import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Map;

/* Handles calculating OpenGL graphic primitives and caching them */
public class GeometryManager {
	final static int VALUES_PER_SEAM = 2;
	/**
	 * Floats per plain vertex: X, Y, S, T.
	 */
	final static int VALUES_PER_VERTEX = 4;
	/**
	 * Smooth sweep vertices add three floats after X, Y, Z and T: two edge weights and the
	 * segment's mid angle, giving 7 floats.
	 */
	final static int VALUES_PER_SMOOTH_SWEEP_VERTEX = VALUES_PER_VERTEX + 3;

	/**
	 * Byte strides for glVertexAttribPointer; each must match the float count of the arrays built
	 * below.
	 */
	final static int BYTES_PER_VERTEX = OpenGLRenderer.BYTES_PER_FLOAT * VALUES_PER_VERTEX;
	final static int BYTES_PER_SMOOTH_SWEEP_VERTEX = OpenGLRenderer.BYTES_PER_FLOAT * VALUES_PER_SMOOTH_SWEEP_VERTEX;

	/**
	 * Shared by linear sources and by radials with fewer than three sides, whose vertices come
	 * from the linear strips.
	 */
	static final int LINEAR_PRIMITIVE_TYPE = GLES20.GL_TRIANGLE_STRIP;

	public static final float RADIUS = 5f; // spatial radius of radial and linear geometry
	/**
	 * Sweep base radius; getRadius and the sweep builders double it, giving 4.
	 */
	public static final float EXT_RADIUS = 2f;
	/**
	 * Large radius for every geometry type; sweeps double it to 20.
	 */
	public static final float EXT_LARGE_RADIUS = 10f;

	public static final float TEXTURE_RADIUS = 25f; // extent of texture coordinates

	/**
	 * Caches keyed by side count; getGeometry always picks the smoother sweep maps.
	 */
	private Map<Integer, float[]> sweep_lookup = new HashMap<Integer, float[]>();
	private Map<Integer, float[]> large_sweep_lookup = new HashMap<Integer, float[]>();
	private Map<Integer, float[]> smoother_sweep_lookup = new HashMap<Integer, float[]>();
	private Map<Integer, float[]> smoother_large_sweep_lookup = new HashMap<Integer, float[]>();
	private Map<Integer, float[]> radial_lookup = new HashMap<Integer, float[]>();
	private Map<Integer, float[]> large_radial_lookup = new HashMap<Integer, float[]>();
	/**
	 * Indexed by Sidedness ordinal and filled on first request by getLinearGeometry.
	 */
	private float[][] linear_geom = new float[Sidedness.values().length][];
	private float[][] large_linear_geom = new float[Sidedness.values().length][];
	SourcesFunc sources_func;

	/**
	 * Read when radial vertices and indices are built, not when they are drawn. Radial caches are
	 * keyed only by size and side count, so a cached radial keeps the layout from its first build.
	 */
	boolean for_texture = false; // when true, drawn with triangles
	boolean expanded = true;

	public GeometryManager(SourcesFunc sf) {
		sources_func = sf;
	}

	public float[] getGeometry(DraggableSource src, boolean is_large, Optimizations opts) {
		Sidedness sd = getSidedness(src);
		return getGeometry(src.getGeometryType(), src.getNSides(opts), sd, is_large);
	}

	/**
	 * True only when both are non-null and their info agrees on side count, type, sidedness and
	 * size, which is everything the cache lookup depends on.
	 */
	static boolean sameGeometry(DraggableSource src1, DraggableSource src2) {
		boolean ret = false;
		if (src2 != null && src1 != null) {
			OpenGLRenderer.SourcesInfo info1 = src1.info, info2 = src2.info;
			if (info1.n_sides == info2.n_sides && info1.geo_type == info2.geo_type
					&& info1.sidedness == info2.sidedness && info1.is_large == info2.is_large) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Only linear and texture sources carry their own sidedness; every other source gets the
	 * linear default.
	 */
	static Sidedness getSidedness(DraggableSource src) {
		Sidedness sd = DraggableLinearSource.DEFAULT_SIDEDNESS;
		if (src instanceof DraggableLinearSource) {
			sd = ((DraggableLinearSource) src).getSidedness();
		} else if (src instanceof DraggableTextureSource) {
			sd = ((DraggableTextureSource) src).getSidedness();
		}
		return sd;
	}

	/**
	 * Must pick the same strip or radial branch as getGeometry, so the index count matches the
	 * vertex count.
	 */
	public short[] getGeometryIndices(DraggableSource src, Optimizations opts) {
		short ret[] = null;
		Sidedness sd = getSidedness(src);

		switch (src.getGeometryType()) {
			case Linear:
				ret = calcLinearIndices(sd);
				break;
			case Radial:
				// Radials below three sides are drawn with the linear strips, as in getGeometry.
				int n_sides = src.getNSides(opts);
				ret = (n_sides < 3) ? calcLinearIndices(stripSidedness(n_sides)) : calcRadialIndices(n_sides);
				break;
			case Sweep:
				ret = calcSweepIndices(src.getNSides(opts));
				break;
		}

		return ret;
	}

	/**
	 * Sweeps double their radius to match calcSmoothSweepVertices: small sweep 2*2=4, large sweep
	 * 10*2=20, other types 5 or 10.
	 */
	public static float getRadius(DraggableSource src, boolean is_large) {
		float radius = is_large ? EXT_LARGE_RADIUS : (src instanceof DraggableSweepSource ? EXT_RADIUS : RADIUS);
		return (src instanceof DraggableSweepSource) ? radius * 2 : radius;
	}

	/**
	 * Nulls the maps after clearing them, so any later getGeometry call throws
	 * NullPointerException.
	 */
	void cleanUp() {
		sources_func = null;
		large_linear_geom = linear_geom = null;
		large_radial_lookup.clear();
		large_sweep_lookup.clear();
		radial_lookup.clear();
		smoother_large_sweep_lookup.clear();
		smoother_sweep_lookup.clear();
		sweep_lookup.clear();
		large_sweep_lookup = large_radial_lookup = radial_lookup = sweep_lookup = smoother_large_sweep_lookup =
				smoother_sweep_lookup = null;
	}

	/**
	 * Half of one segment in degrees, e.g. 6 sides gives 30. Zero sides gives float Infinity, not
	 * an exception.
	 */
	public static float getHalfSegmentAngle(DraggableSource src, Optimizations opts) {
		return 180f / src.getNSides(opts);
	}

	public int getPrimitiveType(DraggableSource src, Optimizations opts) {
		return getPrimitiveType(src.getGeometryType(), src.getNSides(opts));
	}

	private int getPrimitiveType(GeometryType type, int n_sides) {
		int ret = 0;
		switch (type) {
			case Radial:
				if (n_sides > 2) {
					// Texture mode emits three vertices per side, each with its own centre, so a
					// fan would be wrong.
					ret = for_texture ? GLES20.GL_TRIANGLES : GLES20.GL_TRIANGLE_FAN;
				} else {
					ret = LINEAR_PRIMITIVE_TYPE;
				}
				break;
			case Linear:
				ret = LINEAR_PRIMITIVE_TYPE;
				break;
			case Sweep:
				// Each sweep side is one independent triangle of three vertices.
				ret = GLES20.GL_TRIANGLES;
				break;
		}
		return ret;
	}

	/**
	 * Each branch computes on a cache miss and then returns the cached array, so callers share one
	 * instance per key.
	 */
	private float[] getGeometry(GeometryType type, int n_sides, Sidedness sidedness, boolean is_large) {
		float[] ret = null;
		switch (type) {
			case Linear:
				ret = getLinearGeometry(is_large, sidedness);
				break;
			case Radial: {
				// Radials with fewer than three sides reuse the linear strips.
				if (n_sides < 3) {
					ret = getLinearGeometry(is_large, stripSidedness(n_sides));
				} else {
					Map<Integer, float[]> map;
					float[] coords;
					map = is_large ? large_radial_lookup : radial_lookup;
					if (!map.containsKey(n_sides)) {
						coords = calcRadialVertices(n_sides, is_large);
						map.put(n_sides, coords);
					}
					ret = map.get(n_sides);
				}
				break;
			}
			case Sweep: {
				Map<Integer, float[]> lookup;
				float[] coords;
				// Always true, so the plain sweep maps are never selected.
				boolean smoother = true;
				if (is_large) {
					lookup = smoother ? smoother_large_sweep_lookup : large_sweep_lookup;
				} else {
					lookup = smoother ? smoother_sweep_lookup : sweep_lookup;
				}
				if (!lookup.containsKey(n_sides)) {
					coords = calcSweepVertices(n_sides, is_large);
					lookup.put(n_sides, coords);
				}
				ret = lookup.get(n_sides);
				break;
			}
		}
		return ret;
	}

	/**
	 * The linear strip a radial below three sides is drawn with: 2 sides use the double-sided
	 * strip and 1 side (or fewer) the one-sided strip.
	 */
	private static Sidedness stripSidedness(int n_sides) {
		return (n_sides == 2) ? Sidedness.DoubleSided : Sidedness.OneSided;
	}

	/**
	 * Lazy fill keyed by Sidedness ordinal, kept apart for large and small.
	 */
	private float[] getLinearGeometry(boolean is_large, Sidedness sidedness) {
		float[] ret;
		if (is_large) {
			if (large_linear_geom[sidedness.ordinal()] == null)
				large_linear_geom[sidedness.ordinal()] = calcLinearVertices(is_large, sidedness);
			ret = large_linear_geom[sidedness.ordinal()];
		} else {
			if (linear_geom[sidedness.ordinal()] == null)
				linear_geom[sidedness.ordinal()] = calcLinearVertices(is_large, sidedness);
			ret = linear_geom[sidedness.ordinal()];
		}
		return ret;
	}

	// Format is: (X,Y,S,T), (X,Y,S,T)
	private float[] calcLinearVertices(boolean is_large, Sidedness sidedness) {
		float linear_vertices[];
		boolean single_sided = false;
		if (sidedness == Sidedness.OneSided)
			single_sided = true;
		else if (sidedness == Sidedness.DoubleSided)
			return calcDoubleSidedLinearVertices(is_large);
		linear_vertices = new float[VALUES_PER_VERTEX * 4];
		float radius = is_large ? EXT_LARGE_RADIUS : RADIUS;
		int pos = 0;
		/* X, Y, S, T */
		linear_vertices[pos++] = single_sided ? 0 : -radius;
		linear_vertices[pos++] = -radius;
		linear_vertices[pos++] = TEXTURE_RADIUS;
		linear_vertices[pos++] = single_sided ? 0 : -TEXTURE_RADIUS;

		linear_vertices[pos++] = radius;
		linear_vertices[pos++] = -radius;
		linear_vertices[pos++] = TEXTURE_RADIUS;
		linear_vertices[pos++] = TEXTURE_RADIUS;

		linear_vertices[pos++] = single_sided ? 0 : -radius;
		linear_vertices[pos++] = radius;
		linear_vertices[pos++] = -TEXTURE_RADIUS;
		linear_vertices[pos++] = single_sided ? 0 : -TEXTURE_RADIUS;

		linear_vertices[pos++] = radius;
		linear_vertices[pos++] = radius;
		linear_vertices[pos++] = -TEXTURE_RADIUS;
		linear_vertices[pos++] = TEXTURE_RADIUS;

		return linear_vertices;
	}

	/**
	 * Six-vertex strip across three columns at X -r, 0 and r. T is TEXTURE_RADIUS on both outer
	 * edges and 0 on the centre line, so T measures distance from the middle.
	 */
	private float[] calcDoubleSidedLinearVertices(boolean is_large) {
		float linear_vertices[];
		linear_vertices = new float[VALUES_PER_VERTEX * 6];
		float radius = is_large ? EXT_LARGE_RADIUS : RADIUS;
		int pos = 0;
		/* X, Y, S, T */
		linear_vertices[pos++] = -radius;
		linear_vertices[pos++] = -radius;
		linear_vertices[pos++] = TEXTURE_RADIUS;
		linear_vertices[pos++] = TEXTURE_RADIUS;

		linear_vertices[pos++] = -radius;
		linear_vertices[pos++] = radius;
		linear_vertices[pos++] = -TEXTURE_RADIUS;
		linear_vertices[pos++] = TEXTURE_RADIUS;

		linear_vertices[pos++] = 0;
		linear_vertices[pos++] = -radius;
		linear_vertices[pos++] = TEXTURE_RADIUS;
		linear_vertices[pos++] = 0;

		linear_vertices[pos++] = 0;
		linear_vertices[pos++] = radius;
		linear_vertices[pos++] = -TEXTURE_RADIUS;
		linear_vertices[pos++] = 0;

		linear_vertices[pos++] = radius;
		linear_vertices[pos++] = -radius;
		linear_vertices[pos++] = TEXTURE_RADIUS;
		linear_vertices[pos++] = TEXTURE_RADIUS;

		linear_vertices[pos++] = radius;
		linear_vertices[pos++] = radius;
		linear_vertices[pos++] = -TEXTURE_RADIUS;
		linear_vertices[pos++] = TEXTURE_RADIUS;

		return linear_vertices;
	}

	/**
	 * Double-sided strips have six vertices; one-sided and every other sidedness have four.
	 */
	private short[] calcLinearIndices(Sidedness sidedness) {
		int n_indices = sidedness == Sidedness.DoubleSided ? 6 : 4;
		short linear_indices[] = new short[n_indices];
		for (short i = 0; i < n_indices; ++i) {
			linear_indices[i] = i;
		}
		return linear_indices;
	}

	/**
	 * Sweep buffers use the 7-float smooth layout, matching calcSmoothSweepVertices.
	 */
	static int valuesPerVertex(DraggableSource src) {
		return src instanceof DraggableSweepSource ? VALUES_PER_SMOOTH_SWEEP_VERTEX : VALUES_PER_VERTEX;
	}

	static int bytesPerVertex(DraggableSource src) {
		return src instanceof DraggableSweepSource ? BYTES_PER_SMOOTH_SWEEP_VERTEX : BYTES_PER_VERTEX;
	}

	/**
	 * smooth_mode is always true, so the result always comes from calcSmoothSweepVertices.
	 */
	private float[] calcSweepVertices(int n_sides, boolean is_large) {
		float[] sweep_vertices;
		boolean smooth_mode = true;
		if (smooth_mode)
			return calcSmoothSweepVertices(n_sides, is_large);
		sweep_vertices = new float[n_sides * 3 * VALUES_PER_VERTEX];
		int pos = 0, n_sidesd2 = n_sides / 2;
		float angle = 360f / n_sides, tex_radius;
		double radius = (is_large ? EXT_LARGE_RADIUS : EXT_RADIUS) * 2;
		if (is_large)
			tex_radius = RADIUS;
		else
			tex_radius = 1;
		for (int i = 0; i < n_sides; ++i) {
			double ang;

			/* 0,0 is at centre */
			sweep_vertices[pos++] = 0;
			sweep_vertices[pos++] = 0;
			sweep_vertices[pos++] = 0;

			/* T is 0 on the first half of the sweep and 2pi on the second */
			sweep_vertices[pos++] = (smooth_mode) ? (i < n_sidesd2 ? 0 : 2f * (float) Math.PI) : 1f - (i + 0.5f) * angle / 360f;

			ang = Math.toRadians((i * angle) % 360f);
			sweep_vertices[pos++] = (float) (Math.cos(ang) * radius);
			sweep_vertices[pos++] = (float) (Math.sin(ang) * radius);
			sweep_vertices[pos++] = tex_radius;
			sweep_vertices[pos++] = (smooth_mode) ? (i < n_sidesd2 ? 0 : 2f * (float) Math.PI) : 1f - i * angle / 360f;

			ang = Math.toRadians(((i + 1) * angle) % 360f);
			sweep_vertices[pos++] = (float) (Math.cos(ang) * radius);
			sweep_vertices[pos++] = (float) (Math.sin(ang) * radius);
			sweep_vertices[pos++] = tex_radius;
			sweep_vertices[pos++] = (smooth_mode) ? (i < n_sidesd2 ? 0 : 2f * (float) Math.PI) : 1f - (i + 1f) * angle / 360f;
		}
		return sweep_vertices;
	}

	/**
	 * One triangle per side: centre, low edge, high edge. Each vertex holds X, Y, Z (0 at the
	 * centre, tex_radius at the rim), a half flag, two edge weights ((0,0), (0,1), (1,0)) and the
	 * mid angle.
	 */
	private float[] calcSmoothSweepVertices(int n_sides, boolean is_large) {
		float[] sweep_vertices;
		sweep_vertices = new float[n_sides * 3 * VALUES_PER_SMOOTH_SWEEP_VERTEX];
		// The first n/2 sides get half value 0 and the rest get 2π. With 5 sides, sides 0-1 get 0
		// and sides 2-4 get 2π.
		int pos = 0, n_sidesd2 = n_sides / 2;
		float angle = 360f / n_sides, tex_radius;
		// Same doubled radius as getRadius: 4 small, 20 large.
		double radius = (is_large ? EXT_LARGE_RADIUS : EXT_RADIUS) * 2;
		if (is_large)
			tex_radius = RADIUS;
		else
			tex_radius = 1;
		for (int i = 0; i < n_sides; ++i) {
			float lo_angle = (i * angle) % 360f, hi_angle = ((i + 1) * angle) % 360f;
			double ang;
			// Handles wrap at 360. With 4 sides, side 3 has lo 270 and hi 0 → 360, so the mid
			// angle is 315° (≈5.50 rad) rather than 135°.
			if (hi_angle < lo_angle)
				hi_angle += 360f;

			/* 0,0 is at centre */
			sweep_vertices[pos++] = 0;
			sweep_vertices[pos++] = 0;
			sweep_vertices[pos++] = 0;

			/* 0 on the first half of the sweep and 2pi on the second; last value is the segment's mid angle in radians */
			sweep_vertices[pos++] = (i < n_sidesd2 ? 0 : 2f * (float) Math.PI);
			sweep_vertices[pos++] = 0;
			sweep_vertices[pos++] = 0;
			sweep_vertices[pos++] = (float) Math.toRadians((hi_angle + lo_angle) / 2.0);

			ang = Math.toRadians(lo_angle);
			sweep_vertices[pos++] = (float) (Math.cos(ang) * radius);
			sweep_vertices[pos++] = (float) (Math.sin(ang) * radius);
			sweep_vertices[pos++] = tex_radius;
			sweep_vertices[pos++] = (i < n_sidesd2 ? 0 : 2f * (float) Math.PI);
			sweep_vertices[pos++] = 0;
			sweep_vertices[pos++] = 1f;
			sweep_vertices[pos++] = (float) Math.toRadians((hi_angle + lo_angle) / 2.0);

			ang = Math.toRadians(hi_angle);
			sweep_vertices[pos++] = (float) (Math.cos(ang) * radius);
			sweep_vertices[pos++] = (float) (Math.sin(ang) * radius);
			sweep_vertices[pos++] = tex_radius;
			sweep_vertices[pos++] = (i < n_sidesd2 ? 0 : 2f * (float) Math.PI);
			sweep_vertices[pos++] = 1f;
			sweep_vertices[pos++] = 0;
			sweep_vertices[pos++] = (float) Math.toRadians((hi_angle + lo_angle) / 2.0);
		}
		return sweep_vertices;
	}

	/**
	 * Three sequential indices per side, matching the three vertices per sweep triangle.
	 */
	private short[] calcSweepIndices(int n_sides) {
		int n_indices = n_sides * 3;
		short sweep_indices[] = new short[n_indices];
		for (short i = 0; i < n_indices; ++i) {
			sweep_indices[i] = i;
		}
		return sweep_indices;
	}

	/*** element 0 is origin/centre, remaining elements are in anticlockwise winding order of triangle fan. Format is: (X,Y,S,T) ***/
	private float[] calcRadialVertices(int n_sides, boolean is_large) {
		float[] radial_vertices;

		if (for_texture)
			radial_vertices = new float[n_sides * 3 * VALUES_PER_VERTEX];
		else
			radial_vertices = new float[(n_sides * 2 + 1) * VALUES_PER_VERTEX];
		int pos = 0;

		if (!for_texture) {
			radial_vertices[pos++] = 0;
			radial_vertices[pos++] = 0;
			radial_vertices[pos++] = 0;
			radial_vertices[pos++] = 0;
		}

		/* first side is centred on angle 0; odd segment angles get a half-degree correction */
		int angle = 360 / n_sides;
		double correction = (angle % 2 == 0) ? 0 : Math.toRadians(0.5);
		double tan_half_angle = Math.tan(Math.toRadians(angle / 2.0));
		// Half-width of one side in S. With 4 sides, tan 45° = 1, so each side spans S -25..25.
		float tex_offset2 = (float) (TEXTURE_RADIUS * tan_half_angle);
		float tex_offset1 = -tex_offset2;
		float tex_increment = tex_offset2;
		double ang, radius = is_large ? EXT_LARGE_RADIUS : RADIUS;
		// Scales the radius to r/cos(half angle), so corners reach the corner distance and edge
		// midpoints lie at r. With 4 sides and r = 5, this gives ≈7.07: a square with edges at ±5.
		radius = Math.sqrt(radius * radius + tan_half_angle * radius * tan_half_angle * radius);
		for (int i = 0; i < n_sides; ++i) {
			if (for_texture) {
				radial_vertices[pos++] = 0;
				radial_vertices[pos++] = 0;
				// The centre's S is the midpoint of this side's S range, and its T is 0.
				radial_vertices[pos++] = (tex_offset1 + tex_offset2) / 2f;
				radial_vertices[pos++] = 0;
			}
			// Java % keeps the dividend's sign, so the first corner is -45° for 4 sides; cos and
			// sin accept it.
			ang = Math.toRadians((angle * i - angle / 2) % 360);
			ang -= correction;
			radial_vertices[pos++] = (float) (Math.cos(ang) * radius);
			radial_vertices[pos++] = (float) (Math.sin(ang) * radius);
			radial_vertices[pos++] = tex_offset1;
			radial_vertices[pos++] = TEXTURE_RADIUS;
			ang = Math.toRadians(((i + 1) * angle - angle / 2) % 360) - correction;
			radial_vertices[pos++] = (float) (Math.cos(ang) * radius);
			radial_vertices[pos++] = (float) (Math.sin(ang) * radius);
			radial_vertices[pos++] = tex_offset2;
			radial_vertices[pos++] = TEXTURE_RADIUS;
			if (for_texture) {
				// Texture mode shifts both S offsets by the initial half-width after each side.
				// With 4 sides: -25..25, then 0..50, then 25..75. Fan mode keeps -25..25 for every
				// side.
				tex_offset1 += tex_increment;
				tex_offset2 += tex_increment;
			}
		}

		return radial_vertices;
	}

	/**
	 * Sequential indices whose count, 3n or 2n+1, must match calcRadialVertices under the same
	 * for_texture value.
	 */
	private short[] calcRadialIndices(int n_sides) {
		int n_indices;
		if (for_texture)
			n_indices = n_sides * 3;
		else
			n_indices = n_sides * 2 + 1;
		short radial_indices[] = new short[n_indices];
		for (short i = 0; i < n_indices; ++i) {
			radial_indices[i] = i;
		}
		return radial_indices;
	}
}
