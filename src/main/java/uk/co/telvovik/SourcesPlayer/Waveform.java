/*
 * Lists the selectable waveforms, each tied to a string resource id for its display name and
 * flagged as phase-driven or stepped. The constructors chain so that any flag left out defaults to
 * false. toString gives the localized description, while stdToString gives the constant name that
 * valueOf expects.
 */
package uk.co.telvovik.SourcesPlayer;

import android.content.res.Resources;

enum Waveform implements Described {
    // Smooth as-is
    Sine(R.string.WAVE_SINE),
    SinePower(R.string.WAVE_SINE_POWER),
    Root2(R.string.WAVE_ROOT2),
    Root4(R.string.WAVE_ROOT4),
    Power5(R.string.WAVE_POWER5),
    Power(R.string.WAVE_POWER),
    Tri(R.string.WAVE_TRI),
    TriS1(R.string.WAVE_TRI_S1),
    TriS2(R.string.WAVE_TRI_S2),
    PowerP5(R.string.WAVE_POWER_P5),
    PowerP2(R.string.WAVE_POWER_P2),
    Rect(R.string.WAVE_RECT),
    // Stepped by Step Count
    Step(R.string.WAVE_STEP, false, true),
    SemiJagged(R.string.WAVE_SEMI_JAGGED, false, true),
    Jagged(R.string.WAVE_JAGGED, false, true),
    StepUD(R.string.WAVE_STEP_UD, false, true),
    SemiJaggedUD(R.string.WAVE_SEMI_JAGGED_UD, false, true),
    JaggedUD(R.string.WAVE_JAGGED_UD, false, true),
    // Driven by Phase
    Square(R.string.WAVE_SQUARE, true),
    Circle(R.string.WAVE_CIRCLE, true);
	protected boolean phase_driven;
	private boolean is_stepped;
    // Human readable description
    private int id;
    private String description;

    @Override
    public String toString() {
        return getDescription();
    }

    @Override
    public String stdToString() {
        return super.toString();
    }

    @Override
    public String getDescription() {
        // The description is looked up once and cached. If resources are not yet set, the constant
        // name is cached instead and stays even after resources become available.
        if(description==null) {
            Resources res = GlobalResources.resources;
            if(res == null) {
                description = super.toString();
            }
            else {
                description = res.getString(id);
            }
        }
        return description;
    }

    Waveform(int desc_id) {
        this(desc_id, false);
    }

    Waveform(int desc_id, boolean is_phase_driven) {
        this(desc_id, is_phase_driven, false);
    }

	/**
	 * Constants that pass only an id are neither phase-driven nor stepped; Square and Circle set
	 * only phase_driven.
	 */
	Waveform(int desc_id, boolean is_phase_driven, boolean is_stepped) {
        id = desc_id;
		phase_driven = is_phase_driven;
		this.is_stepped = is_stepped;
	}

    public boolean isStepped() {
        return is_stepped;
    }

}
