/*
 * Owns the playback pipeline for a Dragger surface. It creates an Animator, starts an Advancer
 * thread around it, and installs an OpenGLRenderer that is given the advancer and renders
 * continuously. Speed, frame-rate, reverse, scale and optimization settings are forwarded to the
 * animator or to the surface, and pause and resume switch the animator and advancer together. stop
 * ends the advancer thread, and cleanUp releases everything.
 */
package uk.co.telvovik.SourcesPlayer;

import android.view.SurfaceHolder;

import java.util.List;

public class AnimationView {

    public static final String TAG = "AnimationView";
    public static final int TARGET_FRAME_RATE = 30;

    protected boolean interrupt_draw;

    private volatile boolean done;

    private int frame_num;

    private SurfaceHolder holder;

    private volatile boolean paused;

    private Optimizations desired_opts;
    private Optimizations optimizations;

    private Dragger surface;

    private volatile int frame_rate = TARGET_FRAME_RATE;

    private Animator animator;

    private float speed_multiplier = 1.0f;

    int frame_delta = 1;

    private Advancer advancer;

    public AnimationView(Dragger surface_in) {
        animator = new Animator();

        init(surface_in);
    }

    public void setReversed(boolean reversed) {
        animator.setReverse(reversed);
    }

    public void setFillScreen(boolean fill) {
        ((OpenGLRenderer) surface.getRenderer()).setFillScreen(fill);
    }

    /**
     * Rates outside 1..100 are ignored. The animator multiplier is speed_multiplier × 30 / rate,
     * so that at a lower rate each frame covers more ticks; for example, 15 fps with multiplier 1
     * gives 2.0.
     */
    public void setFrameRate(FPS fps_rate) {
        int rate = fps_rate.getFPS();
        if (rate > 0 && rate <= 100) {
            frame_rate = rate;
            animator.setAnimationSpeedMultiplier(speed_multiplier * (TARGET_FRAME_RATE / (float) frame_rate));
        }
    }

    public void setSpeedMultiplier(float mult) {
        speed_multiplier = mult;
        animator.setAnimationSpeedMultiplier(speed_multiplier * (TARGET_FRAME_RATE / (float) frame_rate));
    }

    public void setScale(ScreenMultiplier sz) {
        surface.setScale(sz);
    }

    public void setOptimizations(Optimizations opts, Smoothing smooth) {
        if (optimizations == null) {
            optimizations = new Optimizations();
        }

        optimizations.copyValues(opts);

        surface.setOptimizations(optimizations, smooth);
    }

    /**
     * Stops the advancer first, then nulls the animator and the surface, so no other method may be
     * called afterwards.
     */
    protected void cleanUp() {
        stop();

        holder = null;

        animator.clear();
        animator = null;

        surface = null;
    }

    /**
     * The constructor creates the animator before calling this, because clear is called on it and
     * the advancer wraps it; the advancer is started before the renderer that receives it is
     * installed.
     */
    protected void init( Dragger surface_in) {
        surface = surface_in;
        animator.clear();

        // get surface holder
        holder = surface.getHolder();
        advancer = new Advancer(animator);
        advancer.start();
        GLSurfaceView.Renderer renderer = new OpenGLRenderer(surface, advancer);
        surface.setRenderer(renderer);
        surface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void clear() {
        animator.clear();

        frame_num = 1;
    }

    public void addDraggables(List<DraggableSource> draggables) {
        if (draggables != null) {
            animator.setAnimatables(draggables);
        }
    }

    /**
     * Fills a view-owned desired_opts from opts via copyValues, alongside the separate object sent
     * to the surface; setAnimationSpeed throws for speeds outside 0.1..10.
     */
    protected void setDesiredRenderParams(ScreenMultiplier sz, Smoothing smooth, Optimizations opts, float speed_in) {
        setScale(sz);

        if (desired_opts == null) {
            desired_opts = new Optimizations();
        }
        desired_opts.copyValues(opts);

        setOptimizations(opts, smooth);

        animator.setAnimationSpeed(speed_in);
    }

    public void setRunFor(int seconds) { ((OpenGLRenderer)surface.getRenderer()).setRunFor(seconds); }

    /**
     * resume only acts when the view is paused, so on a fresh view this just resumes and starts
     * the renderer.
     */
    public void start() {
        resume();
        ((OpenGLRenderer)surface.getRenderer()).resume();
        ((OpenGLRenderer)surface.getRenderer()).startAnimation();
    }

    public void stop() {
        if (advancer != null) {
            advancer.finish();
            advancer = null;
        }
    }

    public void pause() {
        pause(false);
    }

    /**
     * The isPaused guard makes repeated calls no-ops, so the animator and advancer are switched
     * only on a real state change.
     */
    public void pause(boolean run_at_pause) {
        if (! isPaused()) {
            paused = true;
            animator.pause();
            advancer.doPause();
        }
    }

    public void resume() {
        if (isPaused()) {
            paused = false;
            animator.resume();
            advancer.doResume();
        }
    }

    public final boolean isPaused() {
        return paused;
    }

}
