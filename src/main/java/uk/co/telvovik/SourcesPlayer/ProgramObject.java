/*
 * Builds and drives the OpenGL ES 2.0 program that draws one source over the background. A
 * fragment shader is assembled from string snippets chosen by the source's function, acceleration,
 * sweep and clip settings and its composite mode, then compiled and linked with one of two vertex
 * shaders. The constructor caches the attribute and uniform locations, and the setters write
 * uniforms through them. setHalfSegmentAngle, setTransform, setStartEnd and setTextureUnits make
 * the program current themselves; the other setters write to whichever program is bound, so
 * useProgram must come first. Vertex data reaches the attributes either from a client-side direct
 * buffer or from two buffer objects whose names are stored in the SourcesInfo.
 */
package uk.co.telvovik.SourcesPlayer;

import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProgramObject
{
    public final static boolean UNIQUE_PROGRAM_IDS = true;
    final static boolean single_attrib = true;

    /**
     * Common head of every non-sweep fragment shader: it declares all uniforms the snippets may
     * read, opens main and sets l_strength to strength, which the clip snippet may later scale
     * down. Snippets appended after it must define co and fg_col before the composite snippet uses
     * them, and f_shader_end must close main.
     */
    private final static String f_shader_preamble =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                    "precision highp float;\n" +
                    "#else\n" +
                    "precision mediump float;\n" +
                    "#endif\n" +
                    "varying vec2 v_texCoord;\n" +
                    "varying vec2 v_realPos;\n" +
                    "uniform sampler2D fg_texture;\n" +
                    "uniform sampler2D bg_texture;\n" +
                    "uniform vec3 target_colour;\n" +
                    "uniform float target_tolerance;\n" +
                    "uniform float f_sign;\n" +
                    "uniform float start;\n" +
                    "uniform float end;\n" +
                    "uniform float starttol;\n" +
                    "uniform float endtol;\n" +
                    "uniform float ff1;\n" +
                    "uniform float ff2;\n" +
                    "uniform float strength;\n" +
                    "uniform float offset;\n" +
                    "uniform float accel;\n" +
                    "uniform float accel_f1;\n" +
                    "uniform float half_segment_angle;\n" +
                    "void main()\n{\n" +
                    " float l_strength = strength;\n";
    /**
     * Plain sampling with no displacement: fg_col is read at the interpolated coordinate, and co
     * is set equal to it so the clip snippet can read co.y.
     */
    private final static String f_shader_startNormal =
            " vec3 fg_col;\n" +
                    " fg_col = texture2D( fg_texture, v_texCoord).rgb;\n" +
                    " vec2 co = vec2(v_texCoord.x, v_texCoord.y);\n";
    /**
     * Remaps y around offset by a power curve before sampling: co.y = offset +
     * accel_f1*sign(diff)*|diff|^accel. With offset 0.5, accel 2, accel_f1 1 and v_texCoord.y 0.9,
     * diff is 0.4, so co.y = 0.5 + 0.16 = 0.66.
     */
    private final static String f_shader_startNormalAccel =
            " float diff = v_texCoord.y-offset;\n" +
                    " vec2 co = vec2(v_texCoord.x, offset+accel_f1*sign(diff)*pow(abs(diff),accel));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";

    /**
     * Shifts y down by f_sign*ff2*log(ff1*|x|), so the curve is mirrored about x = 0. The
     * accelerated variant below applies the same shift after the power remap of y.
     */
    private final static String f_shader_startLog =
            " vec2 co = v_texCoord;\n" +
                    " co = vec2(co.x, co.y-(f_sign*ff2*log(ff1*abs(co.x))));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    private final static String f_shader_startLogAccel =
            " float diff = v_texCoord.y-offset;\n" +
                    " vec2 co = vec2(v_texCoord.x, offset+accel_f1*sign(diff)*pow(abs(diff),accel));\n" +
                    " co = vec2(co.x, co.y-(f_sign*ff2*log(ff1*abs(co.x))));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    /**
     * Displacement is ff2*cos(ff1*|x|), held in calc, subtracted from co.y with the sign taken
     * from f_sign.
     */
    private final static String f_shader_startCos =
            " vec2 co = v_texCoord;\n" +
                    " float calc = ff2*cos(ff1*abs(co.x));\n" +
                    " co = vec2(co.x, co.y-(f_sign*calc));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    private final static String f_shader_startCosAccel =
            " float diff = v_texCoord.y-offset;\n" +
                    " vec2 co = vec2(v_texCoord.x, offset+accel_f1*sign(diff)*pow(abs(diff),accel));\n" +
                    " co = vec2(co.x, co.y-(f_sign*ff2*cos(ff1*abs(co.x))));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    /**
     * Displacement is f_sign*ff2*|x|^ff1. With ff1 2, ff2 0.5, f_sign 1 and x 0.4, co.y drops by
     * 0.5*0.16 = 0.08 before fg_texture is sampled.
     */
    private final static String f_shader_startPow =
            " vec2 co = v_texCoord;\n" +
                    " co = vec2(co.x, co.y-(f_sign*ff2*pow(abs(co.x),ff1)));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    private final static String f_shader_startPowAccel =
            " float diff = v_texCoord.y-offset;\n" +
                    " vec2 co = vec2(v_texCoord.x, offset+accel_f1*sign(diff)*pow(abs(diff),accel));\n" +
                    " co = vec2(co.x, co.y-(f_sign*ff2*pow(abs(co.x),ff1)));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    /**
     * Displacement is f_sign*ff2*exp(ff1*|x|); at x = 0 this is ff2*f_sign, so the whole image is
     * offset even at the centre line.
     */
    private final static String f_shader_startExp =
            " vec2 co = v_texCoord;\n" +
                    " co = vec2(co.x, co.y-(f_sign*ff2*exp(ff1*abs(co.x))));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    private final static String f_shader_startExpAccel =
            " float diff = v_texCoord.y-offset;\n" +
                    " vec2 co = vec2(v_texCoord.x, offset+accel_f1*sign(diff)*pow(abs(diff),accel));\n" +
                    " co = vec2(co.x, co.y-(f_sign*ff2*exp(ff1*abs(co.x))));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    /**
     * Here ff2 acts as the exponent rather than as an amplitude: the shift is
     * f_sign*0.5*|cos(ff1*|x|)|^(2*ff2), so it always lies between 0 and 0.5 in size.
     */
    private final static String f_shader_startPowerCos =
            " vec2 co = v_texCoord;\n" +
                    " co = vec2(co.x, co.y-(f_sign*0.5*pow(abs(cos(ff1*abs(co.x))),ff2*2.0)));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    private final static String f_shader_startPowerCosAccel =
            " float diff = v_texCoord.y-offset;\n" +
                    " vec2 co = vec2(v_texCoord.x, offset+accel_f1*sign(diff)*pow(abs(diff),accel));\n" +
                    " co = vec2(co.x, co.y-(f_sign*0.5*pow(abs(cos(ff1*abs(co.x))),ff2*2.0)));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";

    /**
     * Shift is f_sign*(1+cos(ff1*|x|))^(ff2/5); the base runs from 0 to 2, so with ff2 5 the shift
     * runs from 0 to 2.
     */
    private final static String f_shader_startPowerCos2 =
            " vec2 co = v_texCoord;\n" +
                    " co = vec2(co.x, co.y-(f_sign*pow(1.0+(cos(ff1*abs(co.x))),ff2/5.0)));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    private final static String f_shader_startPowerCos2Accel =
            " float diff = v_texCoord.y-offset;\n" +
                    " vec2 co = vec2(v_texCoord.x, offset+accel_f1*sign(diff)*pow(abs(diff),accel));\n" +
                    " co = vec2(co.x, co.y-(f_sign*pow(1.0+(cos(ff1*abs(co.x))),ff2/5.0)));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    /**
     * Shift is f_sign*ff2*sqrt(|cos(ff1*|x|)|), so its size never exceeds ff2.
     */
    private final static String f_shader_startRootCos =
            " vec2 co = v_texCoord;\n" +
                    " vec3 fg_col;\n" +
                    " co = vec2(co.x, co.y-(f_sign*ff2*pow(abs(cos(ff1*abs(co.x))),0.5)));\n" +
                    " fg_col = texture2D( fg_texture, co).rgb;\n";
    private final static String f_shader_startRootCosAccel =
            " float diff = v_texCoord.y-offset;\n" +
                    " vec2 co = vec2(v_texCoord.x, offset+accel_f1*sign(diff)*pow(abs(diff),accel));\n" +
                    " co = vec2(co.x, co.y-(f_sign*ff2*pow(abs(cos(ff1*abs(co.x))),0.5)));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";

    /**
     * Fades strength in near start and out near end along y measured from offset. setStartEnd
     * stores start-starttol and 1/starttol, so with start 0.2 and starttol 0.1 the uniforms are
     * 0.1 and 10: y 0.15 gives v1 = 0.5 and y 0.2 or more gives v1 = 1. l_strength is the product
     * of both ramps and strength.
     */
    private final static String f_nonsweep_clip = " float y = co.y-offset;\n" +
            " float v1 = clamp(starttol*(y-start), 0.0,1.0);\n" +
            " float v2 = clamp(endtol*(end-y),0.0,1.0);\n" +
            " l_strength = strength*v1*v2;\n";
    /**
     * Closes main; getFragmentShaderSource appends it last.
     */
    private final static String f_shader_end = "}\n";
    /**
     * Default blend: mixes the background sample at the fragment's screen position with fg_col by
     * l_strength, so 0 leaves the background and 1 shows only the foreground.
     */
    private final static String src_func =
            "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
            "gl_FragColor = vec4(mix(bg_col,fg_col,l_strength),1.0);\n";
    /**
     * Used for the bottom-most source, which has no background to read, so it blends against black
     * instead of sampling bg_texture.
     */
    private final static String src_bottom_func =
            "gl_FragColor = vec4(mix(vec3(0.0),fg_col, l_strength),1.0);\n";
    /**
     * Adds the colours, capped at 1.0 per channel, then mixes that with the background by
     * l_strength.
     */
    private final static String add_func =
            "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
            "gl_FragColor = vec4(mix( bg_col,min(bg_col + fg_col, vec3(1.0)),l_strength),1.0);\n";
    /**
     * Converts bg_col with the same matrix as rgbTolab and measures its distance to target_colour;
     * smoothstep maps that to 0..1 over target_tolerance. Near the target col_diff is 0 and the
     * foreground shows; at distance*0.8 of target_tolerance or more col_diff is 1 and the
     * background stays. For example, with tolerance 0.2 an exact match gives full foreground.
     */
    private final static String target_func =
            "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n"+
            "const mat3 conv = mat3(0.412453, 0.212671, 0.019334, 0.357580, 0.715160, 0.119193,0.180423, 0.072169, 0.950227);\n"+
                    "vec3 bg_lab = bg_col*conv; \n" +
                    "float col_diff = distance(target_colour,bg_lab)*0.8; \n"+
                    "col_diff = smoothstep(0.0, target_tolerance, col_diff);\n"+
                    "gl_FragColor = vec4(mix(bg_col,mix(fg_col,bg_col,col_diff),l_strength),1.0);\n";
    /**
     * Same colour distance as target_func but with the inner mix reversed: pixels near
     * target_colour keep the background and pixels far from it take the foreground.
     */
    private final static String avoid_func =
            "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n"+
                    "const mat3 conv = mat3(0.412453, 0.212671, 0.019334, 0.357580, 0.715160, 0.119193,0.180423, 0.072169, 0.950227);\n"+
                    "vec3 bg_lab = bg_col*conv; \n" +
                    "float col_diff = distance(target_colour,bg_lab)*0.8; \n"+
                    "col_diff = smoothstep(0.0, target_tolerance, col_diff);\n"+
                    "gl_FragColor = vec4(mix( bg_col,mix(bg_col,fg_col,col_diff),l_strength),1.0);\n";
    private final static String lighten_func =
            "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
            "gl_FragColor = vec4(mix(bg_col,max(fg_col,bg_col),l_strength),1.0);\n";
    /**
     * Chooses by background luminance (dot with lumCoeff): below 0.45 it multiplies (2*fg*bg),
     * above 0.55 it screens, and between them it blends the two with weight (luminance-0.45)*10,
     * so luminance 0.5 gives an even mix. The band avoids a hard seam at the switch.
     */
    private final static String overlay_func =
            "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
            "const vec3 lumCoeff = vec3(0.2125, 0.7154, 0.0721);\n" +
            "const vec3 white = vec3(1.0,1.0,1.0);\n" +
            "float luminance = dot(bg_col, lumCoeff);\n" +
            "if (luminance < 0.45)\n" +
            "gl_FragColor = vec4(mix( bg_col,2.0 * fg_col * bg_col,l_strength),1.0);\n" +
            "else if (luminance > 0.55)\n" +
            "gl_FragColor = vec4(mix( bg_col,white - 2.0 * (white - fg_col) * (white - bg_col),l_strength), 1.0);\n" +
            "else\n" +
            "{\n" +
            "vec3 result1 = 2.0 * fg_col * bg_col;\n" +
            "vec3 result2 = white - 2.0 * (white - fg_col) * (white - bg_col);\n" +
            "gl_FragColor = vec4(mix( bg_col,mix(result1, result2, (luminance - 0.45) * 10.0),l_strength),1.0);\n" +
            "}\n";
    private final static String difference_func =
                    "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
                    "gl_FragColor = vec4(mix(bg_col,abs(fg_col-bg_col),l_strength),1.0);\n";
    private final static String darken_func =
                    "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
                    "gl_FragColor = vec4(mix(bg_col,min(fg_col,bg_col),l_strength),1.0);\n";
    /**
     * min - max + 1 equals 1 - |bg - fg| per channel, so equal colours give white and opposite
     * extremes give black.
     */
    private final static String phoenix_func =
                    "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
                    "gl_FragColor = vec4(mix( bg_col,(min(bg_col, fg_col) - max(bg_col, fg_col) + vec3(1.0)),l_strength),1.0);\n";
    /**
     * A foreground near white in every channel is shown as-is; otherwise bg²/(1-fg) is capped at
     * white. The near-white test keeps the division away from a zero denominator.
     */
    private final static String glow_func =
                    "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
                    "const vec3 white = vec3(1.0,1.0,1.0);\n" +
                    " if(fg_col.r > 0.99 && fg_col.g > 0.99 && fg_col.b > 0.99) gl_FragColor = vec4(mix( bg_col,fg_col,l_strength),1.0);\n" +
                    " else gl_FragColor = vec4(mix( bg_col,min(bg_col * bg_col / (white - fg_col), white),l_strength),1.0);\n";
    /**
     * Computes 1 - |1 - bg - fg|: a channel pair summing to 1 gives white, and pairs summing to 0
     * or 2 give black.
     */
    private final static String inverse_difference_func =
            "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
            "const vec3 white = vec3(1.0,1.0,1.0);\n" +
            "gl_FragColor = vec4(mix( bg_col,white-abs(white-bg_col-fg_col),l_strength),1.0);\n";
    private final static String multiply_func =
            "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
            "gl_FragColor = vec4(mix(bg_col,fg_col*bg_col,l_strength),1.0);\n";
    /**
     * Screen: 1 - (1-fg)(1-bg), which never darkens either input.
     */
    private final static String screen_func =
            "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
            "const vec3 white = vec3(1.0,1.0,1.0);\n" +
            "gl_FragColor = vec4(mix(bg_col,white -((white-fg_col)*(white-bg_col)),l_strength),1.0);\n";
    private final static String exclusion_func =
                    "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
                    "gl_FragColor = vec4(mix( bg_col,bg_col+fg_col-(2.0*bg_col*fg_col),l_strength),1.0);\n";
    private final static String average_func =
                    "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
                    "gl_FragColor = vec4(mix(bg_col,(bg_col + fg_col)*0.5,l_strength),1.0);\n";
    /**
     * Uses the formula 2*bg*fg + bg² - 2*bg²*fg; with fg 0.5 it reduces to bg, so mid-grey
     * foreground leaves the background unchanged.
     */
    private final static String soft_light_func =
                    "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
                    "gl_FragColor = vec4(mix(bg_col,2.0*bg_col*fg_col+bg_col*bg_col-2.0*bg_col*bg_col*fg_col,l_strength),1.0);\n";
    /**
     * Same three-band scheme as overlay_func, but the luminance that picks the band comes from the
     * foreground, not the background.
     */
    private final static String hard_light_func =
                    "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
                    "const vec3 lumCoeff = vec3(0.2125, 0.7154, 0.0721);\n" +
                    "const vec3 white = vec3(1.0,1.0,1.0);\n" +
                    "float luminance = dot(fg_col, lumCoeff);\n" +
                    "if (luminance < 0.45)\n" +
                    "gl_FragColor = vec4(mix( bg_col,2.0 * fg_col * bg_col,l_strength),1.0);\n" +
                    "else if (luminance > 0.55)\n" +
                    "gl_FragColor = vec4(mix( bg_col,white - 2.0 * (white - fg_col) * (white - bg_col),l_strength),1.0);\n" +
                    "else\n" +
                    "{\n" +
                    "vec3 result1 = 2.0 * fg_col * bg_col;\n" +
                    "vec3 result2 = white - 2.0 * (white - fg_col) * (white - bg_col);\n" +
                    "gl_FragColor = vec4(mix( bg_col,mix(result1, result2, (luminance - 0.45) * 10.0),l_strength),1.0);\n" +
                    "}\n";
    /**
     * Per channel, pushes bg+fg towards 0 or 1 around a threshold of 1 with a soft edge of width
     * target_tolerance. With tolerance 0.1 and a sum of 1.05, smoothstep(0.9, 1.1, 1.05) has t
     * 0.75 and gives 3t²-2t³ = 0.84375.
     */
    private final static String hard_mix_func =
                    "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
                    "vec3 result = vec3(1.0,1.0,1.0);\n" +
                    "result.r = smoothstep(1.0-target_tolerance,1.0+target_tolerance,bg_col.r+fg_col.r);\n" +
                    "result.g = smoothstep(1.0-target_tolerance,1.0+target_tolerance,bg_col.g+fg_col.g);\n" +
                    "result.b = smoothstep(1.0-target_tolerance,1.0+target_tolerance,bg_col.b+fg_col.b);\n" +
                    "gl_FragColor = vec4(mix( bg_col,result,l_strength),1.0);\n";
    /**
     * An all-black foreground maps straight to black; otherwise 1 - min(1, (1-bg)/fg) is used,
     * which darkens the background more as fg drops.
     */
    private final static String colour_burn_func =
                    "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
                    "const vec3 white = vec3(1.0,1.0,1.0);\n" +
                    "const vec3 black = vec3(0.0,0.0,0.0);\n" +
                    "if( fg_col.r <= 0.0 && fg_col.g <= 0.0 && fg_col.b <= 0.0)\n" +
                    "{\n" +
                    "gl_FragColor = vec4(mix(bg_col,black,l_strength),1.0);\n" +
                    "}\n" +
                    "else\n" +
                    "{\n" +
                    "gl_FragColor = vec4(mix( bg_col,white-min(white,(white-bg_col)/fg_col),l_strength),1.0);\n" +
                    "}\n";
    /**
     * An all-white foreground maps straight to white; otherwise bg/(1-fg) is capped at white,
     * which brightens the background more as fg rises.
     */
    private final static String colour_dodge_func =
                    "vec3 bg_col = texture2D( bg_texture, v_realPos).rgb;\n" +
                    "const vec3 white = vec3(1.0,1.0,1.0);\n" +
                    "const vec3 black = vec3(0.0,0.0,0.0);\n" +
                    "if( fg_col.r >= 1.0 && fg_col.g >= 1.0 && fg_col.b >= 1.0)\n" +
                    "{\n" +
                    "gl_FragColor = vec4(mix(bg_col,white,l_strength),1.0);\n" +
                    "}\n" +
                    "else\n" +
                    "{\n" +
                    "gl_FragColor = vec4(mix(bg_col,min(white, bg_col/(white-fg_col)),l_strength),1.0);\n" +
                    "}\n";

    /**
     * Head for sweep shaders: it adds the interpolated v_XY and v_midAngle from v_SweepShader_str
     * plus scale and offset, and drops the accel uniforms because sweep snippets ignore
     * acceleration.
     */
    private final static String f_SweepShader_preamble =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "varying vec2 v_texCoord;\n" +
            "varying vec2 v_realPos;\n" +
            "varying vec2 v_XY;\n" +
            "varying float v_midAngle;\n" +
            "uniform float scale;\n" +
            "uniform float offset;\n" +
            "uniform sampler2D fg_texture;\n" +
            "uniform sampler2D bg_texture;\n" +
            "uniform vec3 target_colour;\n" +
            "uniform float target_tolerance;\n" +
            "uniform float f_sign;\n" +
            "uniform float start;\n" +
            "uniform float end;\n" +
            "uniform float starttol;\n" +
            "uniform float endtol;\n" +
            "uniform float ff1;\n" +
            "uniform float ff2;\n" +
            "uniform float strength;\n" +
                    "uniform float half_segment_angle;\n" +
            "void main()\n{\n" +
                    " float l_strength = strength;\n";
    /**
     * angle is a weighted blend of midAngle-half and midAngle+half with weights v_XY.y and v_XY.x,
     * divided by 2π and scaled, which gives a fraction of a turn. With X = Y = 1, midAngle 1.0
     * rad, half 0.2 and scale 1: (0.8+1.2)/(6.283185*2) ≈ 0.159. The function offset calc is
     * added, and the foreground is sampled at x 0 and y -(angle-offset).
     */
    private final static String f_SweepShader_startLog =
            " float calc = f_sign*ff2*log(ff1*abs(v_texCoord.x));\n" +
                    " float angle = (scale*(v_XY.y*(v_midAngle-half_segment_angle) +v_XY.x*(v_midAngle+half_segment_angle)))/(6.283185*(v_XY.y+v_XY.x));\n" +
                    "  float calcangle1 = (angle+calc);\n" +
                    " vec2 co = vec2(0.0, -(calcangle1-offset));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    private final static String f_SweepShader_startCos =
            " float calc = f_sign*ff2*cos(ff1*abs(v_texCoord.x));\n" +
                    " float angle = (scale*(v_XY.y*(v_midAngle-half_segment_angle) +v_XY.x*(v_midAngle+half_segment_angle)))/(6.283185*(v_XY.y+v_XY.x));\n" +
                    "  float calcangle1 = (angle+calc);\n" +
                    " vec2 co = vec2(0.0, -(calcangle1-offset));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    private final static String f_SweepShader_startPow =
            " float calc = f_sign*ff2*pow(abs(v_texCoord.x), ff1);\n" +
                    " float angle = (scale*(v_XY.y*(v_midAngle-half_segment_angle) +v_XY.x*(v_midAngle+half_segment_angle)))/(6.283185*(v_XY.y+v_XY.x));\n" +
                    "  float calcangle1 = (angle+calc);\n" +
                    " vec2 co = vec2(0.0, -(calcangle1-offset));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    private final static String f_SweepShader_startExp =
            " float calc = f_sign*ff2*exp(ff1*abs(v_texCoord.x));\n" +
                    " float angle = (scale*(v_XY.y*(v_midAngle-half_segment_angle) +v_XY.x*(v_midAngle+half_segment_angle)))/(6.283185*(v_XY.y+v_XY.x));\n" +
                    "  float calcangle1 = (angle+calc);\n" +
                    " vec2 co = vec2(0.0, -(calcangle1-offset));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    private final static String f_SweepShader_startPowerCos =
            " float calc = f_sign*0.5*pow(abs(cos(ff1*abs(v_texCoord.x))),ff2*2.0);\n" +
                    " float angle = (scale*(v_XY.y*(v_midAngle-half_segment_angle) +v_XY.x*(v_midAngle+half_segment_angle)))/(6.283185*(v_XY.y+v_XY.x));\n" +
                    "  float calcangle1 = (angle+calc);\n" +
                    " vec2 co = vec2(0.0, -(calcangle1-offset));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    private final static String f_SweepShader_startPowerCos2 =
            " float calc = f_sign*pow(1.0+(cos(ff1*abs(v_texCoord.x))),ff2/5.0);\n" +
                    " float angle = (scale*(v_XY.y*(v_midAngle-half_segment_angle) +v_XY.x*(v_midAngle+half_segment_angle)))/(6.283185*(v_XY.y+v_XY.x));\n" +
                    "  float calcangle1 = (angle+calc);\n" +
                    " vec2 co = vec2(0.0, -(calcangle1-offset));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    /**
     * Unlike the other sweep snippets, cos takes ff1*x without abs; cos is even, so the value is
     * the same.
     */
    private final static String f_SweepShader_startRootCos =
            " float calc = f_sign*ff2*pow(abs(cos(ff1*v_texCoord.x)),0.5);\n" +
                    " float angle = (scale*(v_XY.y*(v_midAngle-half_segment_angle) +v_XY.x*(v_midAngle+half_segment_angle)))/(6.283185*(v_XY.y+v_XY.x));\n" +
                    "  float calcangle1 = (angle+calc);\n" +
                    " vec2 co = vec2(0.0, -(calcangle1-offset));\n" +
                    " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";
    /**
     * Sweep with no function shift: calcangle1 is the raw angle, and both the sampling and the
     * clip use it.
     */
    private final static String f_SweepShader_startNormal =
            " float angle = (scale*(v_XY.y*(v_midAngle-half_segment_angle) +v_XY.x*(v_midAngle+half_segment_angle)))/(6.283185*(v_XY.y+v_XY.x));\n" +
                    "  float calcangle1 = angle;\n" +
            " vec2 co = vec2(0.0, -(calcangle1-offset));\n" +
            " vec3 fg_col = texture2D( fg_texture, co).rgb;\n";

    /**
     * Wraps the angle into one period of scale and reverses it, so start and end are measured from
     * the other end of the period. With scale 1 and calcangle1 1.3, mod gives 0.3 and then 0.7.
     * The ramps then work as in f_nonsweep_clip.
     */
    private final static String f_sweep_clip = " calcangle1 = mod(calcangle1,scale);\n" +
            " calcangle1 = scale-calcangle1;\n" +
            " float v1 = clamp(starttol*(calcangle1-start),0.0,1.0);\n" +
            " float v2 = clamp(endtol*(end-calcangle1),0.0,1.0);\n" +
            " l_strength = strength*v1*v2;\n";

    private final static String kalei_func =
            "vec2 fViewportDimensions = vec2(480.0,480.0);\n" +
            " vec3 col;\n" +
            "const float angle = 0.0; // start angle\n" +
            "const float n_sides = 6.0; // needs to be even number for mirror imaging to work\n" +
            "const float pi2 = 3.1415926*2.0;\n" +
            "const float angle_per_side = pi2/n_sides;\n" +
            "const float scale = 1.0; //inverted - larger = smaller image\n" +
            "vec2 p = (1.0*scale)*v_realPos.xy;\n" +
            " p.y *= 1.667;\n" +
            "p.x -= 0.5;\n" +
            "p.y -= 0.833;\n" +
            "float seg0_start_angle = mod(-angle_per_side/2.0 +angle+pi2,pi2);\n" +
            "float angle_to_baseline = atan(p.y,p.x); // was y, x = reversed\n"+
            "        if( angle_to_baseline > 0.785) \n" +
            "            col = vec3(1.0,0.0,0.0); \n" +
            "        else if( angle_to_baseline < -0.785) \n" +
            "            col = vec3(1.0,0.0,1.0); \n" +
            "        else if( angle_to_baseline < 0.0) \n" +
            "            col = vec3(1.0,1.0,0.0); \n" +
            "        else\n" +
            "            col = vec3(0.0,0.0,1.0); \n" +
            "angle_to_baseline -= seg0_start_angle;\n" +
            "angle_to_baseline = mod(angle_to_baseline+pi2,pi2);\n" +
            "float r = sqrt(dot(p,p));\n" +
            "//r = mod(r,1.0);\n" +

            "float segment_offset_angle = mod(angle_to_baseline,angle_per_side);\n" +
            " float inv = floor(mod(angle_to_baseline/angle_per_side,2.0));\n" +
            " float m = 1.0-2.0*sign(inv);\n" +
            " segment_offset_angle = inv*angle_per_side +m*segment_offset_angle;\n" +

            "float lookup_angle = mod( segment_offset_angle+seg0_start_angle+pi2,pi2);\n" +

            "vec2 uv;\n" +
            "uv.y = 1.0*r*sin(lookup_angle)+0.5; //mag in radial dir 2.0 = smaller\n" +
            "uv.x = 1.0*r*cos(lookup_angle)+0.5; // mag in circumf dir 2.0 = compressed/curvy\n" +

            " inv = floor(mod(uv.x,2.0));\n" +
            " m = 1.0-2.0*sign(inv);\n" +
            " uv.x = inv +m*mod(uv.x,1.0);\n" +

            " inv = floor(mod(uv.y,2.0));\n" +
            " m = 1.0-2.0*sign(inv);\n" +
            " uv.y = inv +m*mod(uv.y,1.0);\n" +

            "uv.y += 0.333;\n" +
            "uv.y /= 1.667;\n" +
            "col =  texture2D(bg_texture,uv).rgb;\n" +

            "gl_FragColor = vec4(col,1.0);\n";

    /**
     * a_position packs the screen xy in its first two floats and the texture coordinates in zw.
     * v_realPos maps the transformed clip position from -1..1 to 0..1 so fragment shaders can read
     * bg_texture at the same screen spot; pos.x 0.5 gives 0.75. v_offset shifts the texture y
     * after tex_mod.
     */
    private final static String v_shader_str =
            "attribute vec4 a_position;   \n" +
            "uniform float v_offset;     \n" +
            "uniform mat4 geo_mod;            \n" +
            "uniform mat4 tex_mod;        \n" +
            "varying vec2 v_texCoord;     \n" +
            "varying vec2 v_realPos;      \n" +
            "void main()                  \n" +
            "{                            \n" +
            "   vec4 pos = geo_mod * vec4(a_position.xy,0.0,1.0);         \n" +
            "   gl_Position = pos;\n" +
            "   vec4 a_texCoord = vec4(a_position.zw,0.0,1.0);                        \n" +
            "   float pos_x = (pos.x+1.0)*0.5;    \n" +
            "   float pos_y = (pos.y+1.0)*0.5;    \n" +
            "   v_realPos = vec2(pos_x, pos_y);           \n" +
            "   v_texCoord = (tex_mod *a_texCoord).xy;        \n" +
            "   v_texCoord.y += v_offset;  \n" +
            "}  \n";
    /**
     * Same as v_shader_str but with no v_offset; it passes a_XY.xy as the interpolation weights
     * and a_XY.z as the segment's middle angle to the sweep fragment shaders.
     */
    private final static String v_SweepShader_str =
            "attribute vec4 a_position;   \n" +
                    "attribute vec3 a_XY;   \n" +
                    "uniform mat4 geo_mod;            \n" +
                    "uniform mat4 tex_mod;        \n" +
                    "varying vec2 v_texCoord;     \n" +
                    "varying vec2 v_realPos;      \n" +
                    "varying vec2 v_XY;\n" +
                    "varying float v_midAngle;\n" +
                    "void main()                  \n" +
                    "{                            \n" +
                    "   vec4 pos = geo_mod * vec4(a_position.xy,0.0,1.0);         \n" +
                    "   gl_Position = pos;\n" +
                    "   vec4 a_texCoord = vec4(a_position.zw,0.0,1.0);                        \n" +
                    "   float pos_x = (pos.x+1.0)*0.5;    \n" +
                    "   float pos_y = (pos.y+1.0)*0.5;    \n" +
                    "   v_realPos = vec2(pos_x, pos_y);           \n" +
                    "   v_texCoord = (tex_mod *a_texCoord).xy;        \n" +
                    "   v_midAngle = a_XY.z;\n" +
                    "   v_XY = a_XY.xy;\n" +
                    "}\n";

    private final static int BYTES_PER_FLOAT = 4;
    private final static int BYTES_PER_SHORT = 2;

    /**
     * Ids of programs created by getProgram and not yet removed by cleanUp; shared by all
     * instances.
     */
    private static List<Integer> program_list = new ArrayList<>();
    /**
     * Scratch outputs reused by glGetAttachedShaders, glGenBuffers, glGetProgramiv and
     * glGetShaderiv across all instances; each call overwrites them, so results are read straight
     * after the call that filled them.
     */
    private static int[] rets = new int[2];
    private static int[] counts = new int[1];

    /**
     * colours holds the converted target colour for glUniform3fv; lab is the array rgbTolab fills
     * and returns on every call.
     */
    private float[] colours = new float[3];
    private float[] lab = new float[3];

    private static final String TAG = "SourcesGL";
    /**
     * Only one of these two is set per instance, depending on whether the source is a sweep;
     * makeProgram deletes it once the program links.
     */
    private int vertex_shader;
    private int sweep_vertex_shader;
    private int sources_mod_loc;
    private int sources_tex_mod_loc;
    private int sources_fg_sampler_loc;
    private int sources_bg_sampler_loc;

    /**
     * offset is a fragment uniform and v_offset a vertex uniform; setTexOffset writes the same
     * value to both.
     */
    private int sources_tex_offset_loc;
    private int sources_vtex_offset_loc;
    private int sources_position_loc;
    private int sources_XY_loc;
    private int sources_tex_coord_loc;
    private int target_colour_loc;
    private int target_tolerance_loc;
    private int strength_loc;
    private int start_loc;
    private int end_loc;
    private int starttol_loc;
    private int endtol_loc;
    private int function_factor1_loc;
    private int function_factor2_loc;
    private int function_sign_loc;
    private int accel_loc;
    private int accel_f1_loc;
    private int half_segment_angle_loc;

    private int sweep_scale_loc;

    /**
     * Direct buffers holding the last uploaded data; the client-side path keeps the vertex buffer
     * here because glVertexAttribPointer reads from it at draw time.
     */
    private FloatBuffer sources_vertices_buffer;
    private ShortBuffer sources_indices_buffer;

    private CompositeMode mode;

    /**
     * Set by useProgram and cleared only by releaseProgram, so it does not track what GL actually
     * has bound.
     */
    private boolean in_use;

    /**
     * GL program name, 0 if the link failed, and -1 after cleanUp.
     */
    protected int program_id;

    /**
     * Returns null when func is null; otherwise it compiles and links a new program for src and
     * records its id, even when that id is 0 after a failure.
     */
    public static ProgramObject getProgram( CompositeMode func, DraggableSource src )
    {
        ProgramObject ret = null;

        if( func != null )
        {
            ret = new ProgramObject( func, src );
            program_list.add(ret.program_id);
        }
        return( ret );
    }

    /**
     * Only forgets the recorded ids; it issues no GL deletes.
     */
    public static void reset()
    {
        program_list.clear();
    }

    public int getProgramId()
    {
        return program_id;
    }

    /**
     * The cast makes List.remove drop the matching id value rather than the element at that index.
     * Setting program_id to -1 makes a second call do nothing.
     */
    public void cleanUp()
    {
        if( program_id >= 0 ) {
            program_list.remove((Integer) program_id);
            cleanUpProg(program_id, true );
            program_id = -1;
        }
    }


    /**
     * Reads up to two attached shader names into rets, optionally deletes them, detaches both and
     * deletes the program. Ids of 0 or below are skipped, so -1 and a failed link both fall
     * through.
     */
    private void cleanUpProg(int prog_id, boolean delete )
    {
        if( prog_id > 0 )
        {
            GLES20.glGetAttachedShaders(prog_id, 2, counts, 0, rets, 0);
            if( delete )
            {
                deleteShader(rets[0]);
                deleteShader(rets[1]);
            }
            GLES20.glDetachShader(prog_id, rets[0]);
            GLES20.glDetachShader(prog_id, rets[1]);
            GLES20.glDeleteProgram(prog_id);
        }
    }

    /**
     * Gathers the source's settings (bottom position, function, non-linear acceleration, clipping,
     * sweep type), builds and compiles the matching fragment shader, links it with a freshly
     * compiled vertex shader, then caches locations. If compiling or linking fails, program_id
     * ends as 0.
     */
    private ProgramObject( CompositeMode mode, DraggableSource src)
    {
        boolean is_bottom = src.context.isBottomSource(src);
        this.mode = mode;

        Function the_func = src.getFunction();

        Acceleration accel = src.getAcceleration();
        boolean is_accel = accel != Acceleration.LINEAR;

        boolean is_clipped = src.isClipped();

        boolean is_sweep = src instanceof DraggableSweepSource;
        String f_str = getFragmentShaderSource(mode, the_func, is_sweep, is_accel, is_bottom, is_clipped );

        int frag_shader = loadShader( GLES20.GL_FRAGMENT_SHADER, f_str );
        int v_shader = getVertexShader(is_sweep);

        program_id = makeProgram( v_shader, frag_shader );
        initLocations(is_sweep);
    }



    /**
     * Compiles a new vertex shader on every call rather than sharing one between programs.
     */
    private int getVertexShader(boolean smooth_sweep)
    {
        if( smooth_sweep ){
            sweep_vertex_shader = loadShader( GLES20.GL_VERTEX_SHADER, v_SweepShader_str );
            return sweep_vertex_shader;
        }
        else{
            vertex_shader = loadShader( GLES20.GL_VERTEX_SHADER, v_shader_str );
            return vertex_shader;
        }
    }

    /**
     * Uniforms that a given shader does not declare or use come back as -1; glUniform calls with
     * location -1 are ignored by GL, which lets the setters call them without checks. Only a
     * missing a_position is logged.
     */
    private void initLocations(boolean smooth_sweep)
    {
        sources_position_loc = GLES20.glGetAttribLocation ( program_id, "a_position" );
        if( sources_position_loc < 0 )
        {
            int err = GLES20.glGetError();
            Log.e(TAG, "failed in ProgramObject:initLocations: " + err);
        }
        // Non-sweep programs have no a_XY or scale, so -1 is stored directly without querying.
        sources_XY_loc = smooth_sweep ? GLES20.glGetAttribLocation ( program_id, "a_XY" ) : -1;

        sweep_scale_loc = smooth_sweep ? GLES20.glGetUniformLocation( program_id, "scale" ) : -1;

        sources_fg_sampler_loc = GLES20.glGetUniformLocation ( program_id, "fg_texture" );
        sources_bg_sampler_loc = GLES20.glGetUniformLocation ( program_id, "bg_texture" );

        target_colour_loc = GLES20.glGetUniformLocation( program_id, "target_colour" );
        target_tolerance_loc = GLES20.glGetUniformLocation( program_id, "target_tolerance" );
        strength_loc = GLES20.glGetUniformLocation( program_id, "strength" );
        start_loc = GLES20.glGetUniformLocation( program_id, "start" );
        end_loc = GLES20.glGetUniformLocation( program_id, "end" );

        function_sign_loc = GLES20.glGetUniformLocation( program_id, "f_sign" );
        function_factor1_loc = GLES20.glGetUniformLocation( program_id, "ff1" );
        function_factor2_loc = GLES20.glGetUniformLocation( program_id, "ff2" );

        starttol_loc = GLES20.glGetUniformLocation( program_id, "starttol" );
        endtol_loc = GLES20.glGetUniformLocation( program_id, "endtol" );
        sources_mod_loc = GLES20.glGetUniformLocation( program_id, "geo_mod" );

        sources_tex_mod_loc = GLES20.glGetUniformLocation( program_id, "tex_mod" );
        sources_tex_offset_loc = GLES20.glGetUniformLocation( program_id, "offset" );
        sources_vtex_offset_loc = GLES20.glGetUniformLocation( program_id, "v_offset" );

        accel_loc = GLES20.glGetUniformLocation( program_id, "accel" );
        accel_f1_loc = GLES20.glGetUniformLocation( program_id, "accel_f1" );

        half_segment_angle_loc = GLES20.glGetUniformLocation( program_id, "half_segment_angle" );

        // Sampler units are fixed once here, so the renderer must bind the foreground and
        // background textures to FG_TEX_UNIT and BG_TEX_UNIT.
        setTextureUnits( OpenGLRenderer.FG_TEX_UNIT, OpenGLRenderer.BG_TEX_UNIT );
    }

    /**
     * Skips glUseProgram while in_use is set; if another program was bound in between without
     * releaseProgram, this program will not be rebound.
     */
    public void useProgram()
    {
        if( !in_use )
        {
            GLES20.glUseProgram(program_id);
            in_use = true;
        }
    }

    /**
     * Clears the flag only; the program stays bound in GL.
     */
    public void releaseProgram()
    {
        in_use = false;
    }

    /**
     * Client-side path: enables the attributes, copies info.vertices into a new native-order
     * direct buffer (GL reads raw memory, so native order is needed) and points the attributes at
     * it. A new buffer is allocated on each call.
     */
    public void setVertices(DraggableSource src, OpenGLRenderer.SourcesInfo info )
    {
        useProgram();

        GLES20.glEnableVertexAttribArray(sources_position_loc);
        if( src instanceof DraggableSweepSource ) GLES20.glEnableVertexAttribArray(sources_XY_loc);

        sources_vertices_buffer = ByteBuffer.allocateDirect(info.vertices.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        sources_vertices_buffer.put(info.vertices).rewind();

        loadVertices(src, src instanceof DraggableSweepSource, info);

    }

    /**
     * Buffer-object path: generates two buffer names, stores them in info, uploads vertices and
     * indices once with GL_STATIC_DRAW and sets the attribute pointer. Calling it again generates
     * new names and overwrites those stored in info.
     */
    public void setVertices(OpenGLRenderer.SourcesInfo info)
    {
        float[] vertices = info.vertices;
        short[] indices = info.indices;

        GLES20.glEnableVertexAttribArray(sources_position_loc);

        GLES20.glGenBuffers(2, rets, 0);
        info.vertices_buffer_index = rets[0];
        info.indices_buffer_index = rets[1];

        sources_vertices_buffer = ByteBuffer.allocateDirect(vertices.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        sources_vertices_buffer.put(vertices).rewind();

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, info.vertices_buffer_index);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length*BYTES_PER_FLOAT, sources_vertices_buffer, GLES20.GL_STATIC_DRAW);

        sources_indices_buffer = ByteBuffer.allocateDirect(indices.length * BYTES_PER_SHORT)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        sources_indices_buffer.put(indices).rewind();

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, info.indices_buffer_index);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length*BYTES_PER_SHORT, sources_indices_buffer, GLES20.GL_STATIC_DRAW);

        loadVerticesVBO(info);
    }

    public FloatBuffer getVerticesBuffer()
    {
        return sources_vertices_buffer;
    }

    public ShortBuffer getIndicesBuffer()
    {
        return sources_indices_buffer;
    }

    /**
     * Returns 0 for HIDE, 3 for a sweep source and 1 for any other source.
     */
    public static int requiredGeoTexUniforms( DraggableSource src )
    {
        int ret = 0;
        CompositeMode func = src.getCMode();

        if (func == CompositeMode.HIDE) return(ret);

        if( src instanceof DraggableSweepSource ) ret = 3;
        else ret = 1;


        return( ret );
    }

    /**
     * Points the attributes at sources_vertices_buffer; stride is the byte size of one whole
     * vertex record from info, so the same buffer serves both attributes. The rewind is needed
     * because a previous sweep call left the position at 4.
     */
    public void loadVertices( DraggableSource src, boolean is_sweep, OpenGLRenderer.SourcesInfo info )
    {
        int stride = info.bytes_per_vertex;

        sources_vertices_buffer.rewind();
        GLES20.glVertexAttribPointer(sources_position_loc, 4,
                GLES20.GL_FLOAT, false,
                stride, sources_vertices_buffer);

        if( is_sweep )
        {
            // The Android binding starts reading at the buffer's position, so this makes a_XY
            // begin at the fifth float of each vertex, right after the four a_position floats.
            sources_vertices_buffer.position(4);
            GLES20.glVertexAttribPointer(sources_XY_loc, 3,
                    GLES20.GL_FLOAT, false,
                    stride, sources_vertices_buffer);
        }
    }

    /**
     * Binds both buffers from info and reads a_position as 4 floats per vertex from byte offset 0
     * with a 16-byte stride, so these vertices hold only position and texture coordinates, with no
     * a_XY.
     */
    public void loadVerticesVBO( OpenGLRenderer.SourcesInfo info )
    {
        useProgram();

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, info.vertices_buffer_index);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, info.indices_buffer_index);

        GLES20.glVertexAttribPointer(sources_position_loc, 4,
                GLES20.GL_FLOAT, false,
                4*BYTES_PER_FLOAT, 0);
    }

    /**
     * Concatenates in a fixed order: preamble, coordinate snippet (defines co and fg_col),
     * optional clip (reads co.y or calcangle1 and scales l_strength), composite snippet (writes
     * gl_FragColor), closing brace. The clip must come after the coordinate snippet, and sweep
     * shaders ignore is_accel.
     */
    private String getFragmentShaderSource(CompositeMode compositeMode, Function func, boolean is_sweep, boolean is_accel, boolean is_bottom, boolean is_clipped)
    {
        String f_str;
        f_str = is_sweep ? f_SweepShader_preamble : f_shader_preamble;

        // Each positive and negative function shares one snippet; the direction comes from the
        // f_sign uniform written by setFunction.
        switch( func )
        {
            case Power:
                    case NegPower:
                f_str += is_sweep ? f_SweepShader_startPow : (is_accel ? f_shader_startPowAccel: f_shader_startPow );
                break;

            case Log:
            case NegLog:
                f_str += is_sweep ? f_SweepShader_startLog : (is_accel ? f_shader_startLogAccel: f_shader_startLog );
                break;

            case Sin:
            case NegSin:
                f_str += is_sweep ? f_SweepShader_startCos : (is_accel ? f_shader_startCosAccel: f_shader_startCos );
                break;

            case Exponential:
            case NegExponential:
                f_str += is_sweep ? f_SweepShader_startExp : (is_accel ? f_shader_startExpAccel: f_shader_startExp );
                break;

            case PowerSin:
            case NegPowerSin:
                f_str += is_sweep ? f_SweepShader_startPowerCos : (is_accel ? f_shader_startPowerCosAccel: f_shader_startPowerCos );
                break;

            case PowerSin2:
            case NegPowerSin2:
                f_str += is_sweep ? f_SweepShader_startPowerCos2 : (is_accel ? f_shader_startPowerCos2Accel: f_shader_startPowerCos2 );
                break;

            case RootSin:
            case NegRootSin:
                f_str += is_sweep ? f_SweepShader_startRootCos : (is_accel ? f_shader_startRootCosAccel: f_shader_startRootCos );
                break;

            // Any function not listed gets the plain sampling snippet with no displacement.
            default:
                f_str += is_sweep ? f_SweepShader_startNormal : (is_accel ? f_shader_startNormalAccel: f_shader_startNormal );
                break;
        }
        if( is_clipped ) f_str += is_sweep ? f_sweep_clip : f_nonsweep_clip;

        switch (compositeMode)
        {
            case LIGHTEN:
                f_str += lighten_func;
                break;

            case ADD:
                f_str += add_func;
                break;

            case AVERAGE:
                f_str += average_func;
                break;

            case GLOW:
                f_str += glow_func;
                break;

            case PHOENIX:
                f_str += phoenix_func;
                break;

            case SCREEN:
                f_str += screen_func;
                break;

            case DARKEN:
                f_str += darken_func;
                break;

            case MULTIPLY:
                f_str += multiply_func;
                break;

            case DIFFERENCE:
                f_str += difference_func;
                break;

            case INVERSE_DIFFERENCE:
                f_str += inverse_difference_func;
                break;

            case EXCLUSION:
                f_str += exclusion_func;
                break;

            case SOFT_LIGHT:
                f_str += soft_light_func;
                break;

            case HARD_LIGHT:
                f_str += hard_light_func;
                break;

            case HARD_MIX:
                f_str += hard_mix_func;
                break;

            case COLOUR_BURN:
                f_str += colour_burn_func;
                break;

            case COLOUR_DODGE:
                f_str += colour_dodge_func;
                break;

            case TARGET:
                f_str += target_func;
                break;

            case AVOID:
                f_str += avoid_func;
                break;

            case OVERLAY:
                f_str += overlay_func;
                break;

            // Modes not listed, including SRC, use plain alpha-style mixing; for the bottom source
            // this mixes with black.
            default:
                f_str += is_bottom ? src_bottom_func : src_func;
                break;
        }
        f_str += f_shader_end;


        return( f_str );
    }

    /**
     * Same coefficients as the conv matrix in target_func and avoid_func; see the note at the loop
     * for how the two layouts agree.
     */
    float[][] conv = {{0.412453f, 0.212671f, 0.019334f}, {0.357580f, 0.715160f, 0.119193f}, {0.180423f, 0.072169f, 0.950227f}};
    /**
     * Scratch column vector reused by each rgbTolab call.
     */
    float[][] rgb_column = new float[3][1];
    float[] result = new float[3];
    /**
     * This multiplies the normalised RGB by conv and returns the shared lab array, so the result is
     * overwritten on the next call.
     */
    float[] rgbTolab(float R, float G, float B)
    {
        rgb_column[0][0] = R/255f;
        rgb_column[1][0] = G/255f;
        rgb_column[2][0] = B/255f;

        Arrays.fill(lab, 0f);

        // Computes lab[i] = Σk conv[i][k]*rgb[k]; the j loop runs once. This matches the shader's
        // bg_col*conv because GLSL's mat3 constructor fills columns and a vector on the left is
        // dotted with each column. Pure red 255 gives (0.412453, 0.212671, 0.019334).
        for(int i=0;i<3;i++){
            for(int j=0;j<1;j++){
                for(int k=0;k<3;k++){
                    lab[i] += conv[i][k]*rgb_column[k][j];
                }
            }
        }
        return lab;
    }

    /**
     * Sampler uniforms must be set while the program is current, hence the use/release pair around
     * them.
     */
    private void setTextureUnits(int fg_unit, int bg_unit)
    {
        useProgram();

        GLES20.glUniform1i( sources_fg_sampler_loc, fg_unit );
        // SRC shaders never sample bg_texture, so its location is not written for that mode.
        if( mode != CompositeMode.SRC ) GLES20.glUniform1i( sources_bg_sampler_loc, bg_unit );

        releaseProgram();
    }

    /**
     * Takes degrees and stores radians, matching the radian midAngle in a_XY; 30 becomes about
     * 0.5236.
     */
    public void setHalfSegmentAngle(float half_segment_angle)
    {
        useProgram();

        float ang = (float)Math.toRadians(half_segment_angle);
        GLES20.glUniform1f( half_segment_angle_loc, ang );

        releaseProgram();
    }

    /**
     * A null matrix leaves the previous geo_mod in place; the array from matrix.get() is sent
     * untransposed, so it must be column-major.
     */
    public void setTransform( ESTransform matrix )
    {
        if( matrix !=null ) {
            useProgram();

            GLES20.glUniformMatrix4fv(sources_mod_loc, 1, false, matrix.get(), 0);

            releaseProgram();
        }
    }

    /**
     * Like setTransform but for tex_mod, and it does not make the program current, so useProgram
     * must precede it.
     */
    public void setTexTransform( ESTransform matrix )
    {
        if( matrix !=null )
            GLES20.glUniformMatrix4fv(sources_tex_mod_loc, 1, false, matrix.get(), 0);
    }

    /**
     * Guarded because only sweep programs have a scale uniform.
     */
    public void setSweepScale( float scale )
    {
        if( sweep_scale_loc >= 0 ) GLES20.glUniform1f( sweep_scale_loc, scale );
    }

    /**
     * Sweep programs have no v_offset, so only offset is written for them.
     */
    public void setTexOffset(float offset )
    {
        GLES20.glUniform1f( sources_tex_offset_loc, offset );
        if( sources_vtex_offset_loc >= 0 ) GLES20.glUniform1f( sources_vtex_offset_loc, offset );
    }

    /**
     * accel is the exponent in the accelerated snippets, and accel_f1 is written as 1.0 here, so
     * the remap is offset + sign(diff)*|diff|^accel.
     */
    public void setAcceleration( float accel, float freq_mult )
    {
        GLES20.glUniform1f( accel_loc, accel );

        float scaled;
        if( accel >= 1.0f ) scaled = 1.0f/(float)Math.pow( freq_mult, accel-1.0f );
        else scaled = (float)Math.pow( freq_mult, 1.0f-accel );

        float factor = 1.0f;
        GLES20.glUniform1f( accel_f1_loc, factor );
    }

    /**
     * With tolerance_only set, only the tolerance is updated and the last target colour uniform is
     * kept. Otherwise the colour's 0-255 channels are converted by rgbTolab into the same space
     * the shader uses for bg_col.
     */
    public void setTargetParams( int target_col, float tolerance, boolean tolerance_only )
    {
        if( !tolerance_only ) {
            // apply transform to target_col here
            lab =  rgbTolab(Color.red(target_col), Color.green(target_col), Color.blue(target_col));

            colours[0] = lab[0];
            colours[1] = lab[1];
            colours[2] = lab[2];

            GLES20.glUniform3fv(target_colour_loc, 1, colours, 0);
        }

        GLES20.glUniform1f(target_tolerance_loc, tolerance);
    }

    /**
     * Base blend weight for the composite snippet; clipping can only reduce it per fragment.
     */
    public void setStrength( float strength )
    {
        GLES20.glUniform1f( strength_loc, strength );
    }

    /**
     * sign is sent as a float f_sign, so -1 flips the direction of the displacement computed in
     * the coordinate snippets; factor1 and factor2 become ff1 and ff2.
     */
    public void setFunction( int the_func, float factor1, float factor2, int sign )
    {
        GLES20.glUniform1f( function_sign_loc, sign );
        GLES20.glUniform1f( function_factor1_loc, factor1 );
        GLES20.glUniform1f( function_factor2_loc, factor2 );
    }

    /**
     * Converts the user range into the form the clip snippets use: start and end are widened by
     * their tolerances, and the tolerances are sent as reciprocals so each ramp is one multiply.
     */
    public void setStartEnd( float start, float end, float starttol, float endtol )
    {
        useProgram();

        // The clip is switched off when start > end, or when start equals end with no tolerance on
        // either side, since that range would be empty.
        boolean off = start > end || (start >= end && starttol <= 0.0f && endtol <= 0.0f);

        // When off, huge bounds and factor 10000 make both ramps clamp to 1 everywhere. A
        // tolerance of 0 or less also uses 10000, which gives a near-hard edge: at 0.0001 beyond
        // the bound the ramp is already 1.
        GLES20.glUniform1f(start_loc, off ? -Float.MAX_VALUE*0.5f : start-starttol );
        GLES20.glUniform1f(end_loc, off ? Float.MAX_VALUE*0.5f : end+endtol);
        GLES20.glUniform1f(starttol_loc, off ? 10000.0f : starttol > 0.0f ? 1.0f/starttol : 10000.0f );
        GLES20.glUniform1f(endtol_loc, off ? 10000.0f : endtol > 0.0f ? 1.0f/endtol : 10000.0f );
    }

    /**
     * Returns 0 if either shader fails; the vertex shader is compiled first and the fragment
     * shader is skipped when that fails.
     */
    public static int makeProgram(String vertex_str, String frag_str )
    {
        int ret = 0;
        int vert_shader = loadShader( GLES20.GL_VERTEX_SHADER, vertex_str );

        if( vert_shader != 0 ) {

            // makeProgram(int,int) frees the vertex shader too if the fragment shader failed.
            int frag_shader = loadShader(GLES20.GL_FRAGMENT_SHADER, frag_str );
            ret = makeProgram(vert_shader, frag_shader );
        }
        return( ret );
    }

    public static void deleteShader(int the_shader)
    {
        GLES20.glDeleteShader( the_shader );
    }

    /**
     * Returns the linked program id or 0. After a successful link the shaders are deleted at once;
     * GL keeps attached shaders alive until the program is deleted, so later draws still work.
     */
    public static int makeProgram( int vert_shader, int frag_shader )
    {
        int ret = 0;

        if( vert_shader != 0 && frag_shader != 0 )
        {
            ret = GLES20.glCreateProgram();

            if( ret != 0 ) {

                GLES20.glAttachShader( ret, vert_shader );
                GLES20.glAttachShader( ret, frag_shader );

                GLES20.glLinkProgram( ret );

                // rets[0] holds the link status; 0 means the link failed and the info log explains
                // why.
                GLES20.glGetProgramiv( ret, GLES20.GL_LINK_STATUS, rets, 0 );
                if (rets[0] == 0) {
                    Log.e(TAG, "Error linking program:");
                    Log.e(TAG, GLES20.glGetProgramInfoLog(ret));
                    GLES20.glDeleteProgram( ret );
                    ret = 0;
                }
                else{
                    deleteShader( vert_shader );
                    deleteShader( frag_shader );
                }
            }
        }
        // On any failure the shaders given are freed here; a 0 id is ignored by glDeleteShader.
        if( ret == 0 ) {
            deleteShader( vert_shader );
            deleteShader( frag_shader );
        }
        return( ret );
    }

    /**
     * Creates, sources and compiles one shader of type; returns its name or 0 after logging, and
     * deletes the shader if compilation fails.
     */
    public static int loadShader ( int type, String shaderSrc )
    {
        int ret = GLES20.glCreateShader(type);

        if ( ret == 0 )
        {
            Log.e(TAG, "failed to make shader ");
            int err = GLES20.glGetError();
            if( err != 0 )
                Log.e(TAG, "loadShader error: " + err );
            ret = 0;
        }
        else {
            GLES20.glShaderSource ( ret, shaderSrc );
            GLES20.glCompileShader ( ret );

            // Compile status lands in rets[0]; a failed shader is deleted here so callers see only
            // 0 and need not free it.
            GLES20.glGetShaderiv ( ret, GLES20.GL_COMPILE_STATUS, rets, 0 );

            if ( rets[0] == 0 ) {
                Log.e(TAG, GLES20.glGetShaderInfoLog(ret));

                deleteShader(ret);
                ret = 0;
            }
        }
        return ret;
    }
}
