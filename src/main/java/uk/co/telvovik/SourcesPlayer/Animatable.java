/*
 * Contract for items Animator drives: propagation speed, start phase or position, and a shared
 * tick.
 */
package uk.co.telvovik.SourcesPlayer;

interface Animatable {

    void setPropagationSpeed(int speed);
    
    void setNewStartPhase(float start_phase);
    void setNewStartPosition(int start);

    void setTick(int global_tick);
    int getCycleTicks();

}
