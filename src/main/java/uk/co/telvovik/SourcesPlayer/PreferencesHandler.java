/*
 * Reads playback settings from SharedPreferences and turns the stored strings into enum values or
 * numbers. It also records when the wallpaper choice changes. The constructor registers the object
 * as a change listener and resolves keys from GlobalResources.resources, which must be set before
 * construction. List settings are stored as index strings and parsed with Integer.parseInt, so a
 * non-numeric value throws NumberFormatException. The listener sets wp_changed, and the caller
 * polls it with wpChanged and resets it with clearWpChanged.
 */
package uk.co.telvovik.SourcesPlayer;

import android.content.SharedPreferences;

final class PreferencesHandler implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * This maps a stored animation-size index to a multiplier by array position.
	 */
	ScreenMultiplier[] sizes = {ScreenMultiplier.Normal, ScreenMultiplier.ThreeQuarters, ScreenMultiplier.TwoThirds, 
			ScreenMultiplier.Half, ScreenMultiplier.Third, ScreenMultiplier.Quarter};
	
	private SharedPreferences preferences;
	
	private static final String VERSION_KEY = "version";
	/**
	 * Declared volatile so a value set on the listener's thread is visible to whichever thread
	 * polls wpChanged.
	 */
	private volatile boolean wp_changed;
	
	private String animation_size_key;
	private String wallpaper_key;
	private String fps_key;
	private String speed_mult_key;
	private String run_for_key;
	private String HQ_pause_key;
	private String reversed_key;
	private String fill_screen_key;

	public PreferencesHandler(SharedPreferences prefs)
	{
		preferences = prefs;
		preferences.registerOnSharedPreferenceChangeListener(this);
		
		animation_size_key = GlobalResources.resources.getString(R.string.PREF_ANIMATION_SIZE);
		wallpaper_key = GlobalResources.resources.getString(R.string.PREF_WP_CHOOSER);
		fps_key = GlobalResources.resources.getString(R.string.PREF_FPS);
		speed_mult_key = GlobalResources.resources.getString(R.string.PREF_SPEED_MULTIPLIER);
		run_for_key = GlobalResources.resources.getString(R.string.PREF_RUN_FOR);
		HQ_pause_key = GlobalResources.resources.getString(R.string.PREF_HIGH_QUAL_PAUSE);
		reversed_key = GlobalResources.resources.getString(R.string.PREF_REVERSED);
		fill_screen_key = GlobalResources.resources.getString(R.string.PREF_FILL_SCREEN);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (wallpaper_key.equals(key)) wp_changed = true;
	}
	
	public void setPrefVersion(int version_num)
	{
		SharedPreferences.Editor ed = preferences.edit();
		ed.putInt(VERSION_KEY, version_num);
		// commit writes synchronously on the calling thread, and its boolean result is discarded.
		ed.commit();
	}
	
	public int getPrefVersion()
	{
		// Returns 0 when no version has ever been stored.
		return preferences.getInt(VERSION_KEY, 0);
	}
	
	public boolean wpChanged()
	{
		return wp_changed;
	}
	
	public void clearWpChanged()
	{
		wp_changed = false;
	}
	
	public String getWallPaper()
	{
		return preferences.getString(wallpaper_key, SourcesFunc.DEFAULT_WALLPAPER);
	}
	
	public FPS getFPS()
	{
		FPS[] lookup = FPS.values();
		// The stored value is an FPS ordinal, matching the lists built in Preferences. An index
		// outside FPS.values() throws ArrayIndexOutOfBoundsException.
		int index = Integer.parseInt(preferences.getString(fps_key, "" + SourcesFunc.DEFAULT_FPS.ordinal()));
		return lookup[index];
	}
	
	public float getSpeedMult()
	{
		SpeedMultiplier[] lookup = SpeedMultiplier.values();
		// With nothing stored, "0" selects the first SpeedMultiplier constant.
		int index = Integer.parseInt(preferences.getString(speed_mult_key, "0"));
		return lookup[index].getFactor();
	}
	
	public ScreenMultiplier getDrawSize()
	{
		ScreenMultiplier ret = SourcesFunc.DEFAULT_DRAW_SIZE;
		// The default "3" gives sizes[3], which is Half, and a stored "1" gives ThreeQuarters. A
		// negative value or one of 6 or more keeps DEFAULT_DRAW_SIZE.
		int which = Integer.parseInt(preferences.getString(animation_size_key, "3"));
		if (which >= 0 && which < sizes.length)
			ret = sizes[which];
		return ret;
	}
	
	public int getRunFor()
	{
		// Preferences displays a stored 0 as "continuous".
		return Integer.parseInt(preferences.getString(run_for_key, "" + SourcesFunc.DEFAULT_RUN_FOR));
	}
	
	private DisplayQuality getDisplayQuality(int index)
	{
		// An index at or past the end falls back to the first constant.
		return (index < DisplayQuality.values().length) ? DisplayQuality.values()[index] : DisplayQuality.values()[0];
	}
	
	public boolean isHQPause()
	{
		return preferences.getBoolean(HQ_pause_key, true);
	}
	
	public boolean isReversed()
	{
		return preferences.getBoolean(reversed_key, false);
	}
	
	public boolean isSmoothSweeps()
	{
		// This setting has no stored preference behind it and returns true on every call.
		return true;
	}
	
	public boolean fillScreen()
	{
		return preferences.getBoolean(fill_screen_key, true);
	}
}
