package uk.co.telvovik.SourcesPlayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
