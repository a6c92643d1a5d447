/*
 * Frame-stepped clock that turns a frame counter into a tick value and pushes that tick to every
 * registered Animatable. The effective speed is base_speed times multiplier, and both setters
 * re-derive frame_num from the current tick so that playback keeps its place. advance steps one
 * frame forward or backward according to reverse. The speed setters, list replacement, clear and
 * advance are synchronized on the instance, so none of them interleaves with another.
 */
package uk.co.telvovik.SourcesPlayer;

import java.util.List;

public class Animator {

    public static final String TAG = "Animator";

    public static final int BASE_PROPAGATION_SPEED = 100;
    public static final int TICKS_PER_SECOND = 1000;
    protected Animatable[] animatables = new Animatable[0];

    protected boolean simple_mode = true;
    protected int advance = 100;
    protected int frame_num;

    protected float base_multiplier = 1.0f;
    protected float multiplier = base_multiplier;
    protected float base_speed = 1.0f;
    protected float speed = base_speed;

    protected long start_time;
    protected int tick_num;

    protected boolean reverse = false;

    public Animator() {
        this(true);
    }

    public Animator(boolean simple_mode_in) {
        simple_mode = simple_mode_in;
    }

    public synchronized void clear() { animatables = new Animatable[0]; }

    public synchronized void setAnimationSpeed(float speed_in) {
        if (speed_in < 0.1 || speed_in > 10) {
            throw new IllegalArgumentException("bad anim speed: " + speed_in);
        }
        base_speed = speed_in;
        speed = (base_speed * multiplier);
        // Recomputes the frame number from the current tick so playback continues from the same
        // point at the new speed, e.g. tick 600 at speed 2 and advance 100 gives frame 4.
        frame_num = Math.round(tick_num / (speed * advance)) + 1;
    }

    public synchronized void setAnimationSpeedMultiplier(float mult_in) {
        // Accepts only values above 0.01 and up to 30; any other value throws
        // IllegalArgumentException.
        if (mult_in <= 0.01 || mult_in > 30) {
            throw new IllegalArgumentException("bad anim multiplier: " + mult_in);
        }
        multiplier = mult_in;
        speed = (base_speed * multiplier);
        // Same re-derivation as in setAnimationSpeed, so changing the multiplier also keeps the
        // current tick position.
        frame_num = Math.round(tick_num / (speed * advance)) + 1;
    }

    public synchronized void setAnimatables(List<DraggableSource> draggables) {

        // A null or empty list leaves the current animatables unchanged; otherwise the array is
        // rebuilt in list order, and each entry gets the base propagation speed of 100.
        if (draggables != null) {
            int num_animatables = draggables.size();

            if (num_animatables > 0) {
                animatables = new Animatable[num_animatables];
                for (int i = 0; i < animatables.length; i++) {
                    animatables[i] = draggables.get(i);
                    animatables[i].setPropagationSpeed(BASE_PROPAGATION_SPEED);
                }
            }
        }

    }

    public void pause() {
    }

    public void resume() {
        if (! simple_mode) {
            start_time = 0;
        }
    }

    public void setReverse(boolean reversed) {
        reverse = reversed;
    }
    public boolean isReverse() { return reverse; }

    public synchronized int advance() {
        frame_num += (reverse ? -1 : 1);
        // tick = speed × (frame − 1) × advance, with ±0.5 added before truncation to round; for
        // example, at speed 1.5, moving forward to frame 3 gives 1.5 × 200 + 0.5 = 300.5, so tick
        // 300.
        tick_num = (int) (speed * ((frame_num - 1) * advance) + (reverse ? -0.5f: 0.5f));

        informAnimatables();

        return tick_num;
    }

    public void informAnimatables() {
        for (int i = 0; i < animatables.length; i++) {
            animatables[i].setTick(tick_num);
        }
    }

}
