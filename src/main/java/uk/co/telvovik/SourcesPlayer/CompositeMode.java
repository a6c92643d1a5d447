package uk.co.telvovik.SourcesPlayer;

import android.content.res.Resources;

/**
 * Twenty-one compositing modes, each tied to a localized label resource. toString yields that
 * label, while stdToString returns the constant name regardless of resources, so only stdToString
 * is independent of locale.
 */
enum CompositeMode implements Described {
    SRC( R.string.NORMAL_MODE),
    MULTIPLY( R.string.MULTIPLY_MODE),
    DARKEN( R.string.DARKEN_MODE),
    LIGHTEN( R.string.LIGHTEN_MODE),
    SCREEN( R.string.SCREEN_MODE),
    EXCLUSION( R.string.EXCLUSION_MODE),
    DIFFERENCE( R.string.DIFFERENCE_MODE),
    INVERSE_DIFFERENCE( R.string.INVERSE_DIFFERENCE_MODE),
    COLOUR_DODGE( R.string.COLOUR_DODGE_MODE),
    COLOUR_BURN( R.string.COLOUR_BURN_MODE),
    SOFT_LIGHT( R.string.SOFT_LIGHT_MODE),
    HARD_LIGHT( R.string.HARD_LIGHT_MODE),
    HARD_MIX( R.string.HARD_MIX_MODE),
    OVERLAY( R.string.OVERLAY_MODE),
    ADD( R.string.ADD_MODE),
    AVERAGE( R.string.AVERAGE_MODE),
    GLOW( R.string.GLOW_MODE),
    PHOENIX( R.string.PHOENIX_MODE),
    AVOID( R.string.AVOID_MODE),
    TARGET( R.string.TARGET_MODE),
    HIDE( R.string.HIDE_MODE);

    @Override
    public String toString() {
        return getDescription();
    }

    @Override public String stdToString() {
        return super.toString();
    }

    private String description;
    @Override
    public String getDescription() {
        if (description == null) {
            Resources res = GlobalResources.resources;
            description = res == null ? stdToString() : res.getString(id);
        }
        return description;
    }

    private int id;

    CompositeMode(int desc) {
        id = desc;
    }
}
