package uk.co.telvovik.SourcesPlayer;

import android.content.res.Resources;

/**
 * Three playback directions, Forward, Backward and Static, each shown through a localized label
 * that getDescription looks up lazily.
 */
enum Animated implements Described {
    Forward(R.string.ANIMATED_FORWARD),
    Backward(R.string.ANIMATED_BACKWARD),
    Static(R.string.ANIMATED_STATIC);
    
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
    
    Animated(int id) {
        this.id = id;
    }
}
