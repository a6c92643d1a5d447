package uk.co.telvovik.SourcesPlayer;

import android.content.res.Resources;

/**
 * Two ways of stepping an animation, Speed and Frequency, each displayed through a lazily resolved
 * localized label.
 */
enum AnimationAdvance implements Described {
    Speed(R.string.ADVANCE_SPEED),
    Frequency(R.string.ADVANCE_FREQUENCY);
    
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

    AnimationAdvance(int id) {
        this.id = id;
    }
}
