/*
 * Settings screen that loads its items from an XML resource, fills the wallpaper, frame-rate and
 * speed lists at runtime, and shows each current value in the item's summary. onCreate resolves
 * the preference keys from string resources, looks up each item, and saves its original summary as
 * a base title. It then calls showValue for each key with is_update false and registers itself as
 * a change listener last. Later changes arrive through onSharedPreferenceChanged with is_update
 * true. For the wallpaper key, that update also reads the chosen file and writes its screen size
 * and speed multiplier into those two lists. The listener is unregistered in onDestroy.
 */
package uk.co.telvovik.SourcesPlayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;

import java.util.Map;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	static final String TAG = "Preferences";

	// constant keys
	private static SharedPreferences prefs;
	/**
	 * Keys are set in onCreate and are static. showValue compares incoming keys against them, so
	 * it must not run before onCreate has set them.
	 */
	private static String wp_key;
	private static String fps_key;
	private static String speed_mult_key;
	private static String animation_size_key;
	private static String run_for_key;
	private static String HQ_pause_key;
	private static String reversed_key;
	private static String fill_screen_key;

	// preference structures
	private ListPreference wp_pref;
	private ListPreference fps_pref;
	private ListPreference speed_mult_pref;
	private ListPreference animation_size_pref;
	private ListPreference run_for_pref;
	CheckBoxPreference HQ_pause_pref;
	CheckBoxPreference reversed_pref;
	CheckBoxPreference fill_screen_pref;

	// base titles
	private static String base_wp_t;
	/**
	 * These are the summaries from the XML, saved once. showValue builds each displayed summary as
	 * base + " = " + entry label, so the base must be read before the first showValue overwrites
	 * the summary.
	 */
	private static String base_fps_t;
	private static String base_speed_mult_t;
	private static String base_animation_size_t;
	private static String base_run_for_t;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The custom layout supplies the button looked up below, and it is set before the XML
		// preferences are added.
		setContentView(R.layout.myprefs);

		addPreferencesFromResource(R.xml.settings);

		// Kept in a static field so that showValue and onDestroy use the same instance the
		// listener is registered on.
		prefs = getPreferenceManager().getSharedPreferences();

		Resources res = getResources();

		Button ad = findViewById(R.id.ad);
		// The layout may not contain the button, and in that case no click handler is attached.
		if (ad != null)
		{
			ad.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// startActivity throws ActivityNotFoundException if no installed app handles
					// ACTION_VIEW for this URI.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=uk.co.telvovik.SourcesGL.pro"));
					startActivity(intent);
				}
			});
		}

		wp_key = res.getString(R.string.PREF_WP_CHOOSER);
		fps_key = res.getString(R.string.PREF_FPS);
		speed_mult_key = res.getString(R.string.PREF_SPEED_MULTIPLIER);
		animation_size_key = res.getString(R.string.PREF_ANIMATION_SIZE);
		run_for_key = res.getString(R.string.PREF_RUN_FOR);
		HQ_pause_key = res.getString(R.string.PREF_HIGH_QUAL_PAUSE);
		reversed_key = res.getString(R.string.PREF_REVERSED);
		fill_screen_key = res.getString(R.string.PREF_FILL_SCREEN);

		wp_pref = (ListPreference) findPreference(wp_key);
		// The XML must give this item a summary, otherwise toString throws NullPointerException
		// here.
		base_wp_t = wp_pref.getSummary().toString();

		// Each wallpaper string is used both as the stored value and, through the
		// element-by-element copy, as the displayed label.
		String[] vals = SourcesFunc.getAvailableWallpapers();
		if (vals != null && vals.length > 0)
		{
			wp_pref.setEntryValues(vals);
			String[] clean_vals = new String[vals.length];
			for (int i = 0; i < vals.length; i++)
			{
				clean_vals[i] = vals[i];
			}
			wp_pref.setEntries(clean_vals);
			showValue(wp_key, false);
		}
		else
		{
			// With no wallpapers the list is emptied and showValue is not called, so the summary
			// keeps its base title.
			wp_pref.setEntryValues(new String[0]);
			wp_pref.setEntries(new String[0]);
		}

		fps_pref = (ListPreference) findPreference(fps_key);
		base_fps_t = fps_pref.getSummary().toString();

		// Entry values are ordinals as strings; for example, the third constant stores "2".
		// PreferencesHandler.getFPS parses that back into FPS.values(), so reordering the enum
		// changes what stored values mean.
		FPS[] fps_vals = FPS.values();
		String[] names = new String[fps_vals.length];
		String[] nums = new String[fps_vals.length];
		int def_i = SourcesFunc.DEFAULT_FPS.ordinal();
		for (int i = 0; i < fps_vals.length; ++i)
		{
			names[i] = fps_vals[i].toString() + (i == def_i ? " (default)" : "");
			nums[i] = "" + i;
		}
		fps_pref.setEntries(names);
		fps_pref.setEntryValues(nums);
		showValue(fps_key, false);

		speed_mult_pref = (ListPreference) findPreference(speed_mult_key);
		base_speed_mult_t = speed_mult_pref.getSummary().toString();

		SpeedMultiplier[] mult_vals = SpeedMultiplier.values();
		// The " (default)" suffix marks D2 in the labels only; it does not set any stored value.
		int def_mult_i = SpeedMultiplier.D2.ordinal();
		names = new String[mult_vals.length];
		nums = new String[mult_vals.length];
		for (int i = 0; i < mult_vals.length; ++i)
		{
			names[i] = mult_vals[i].toString() + (i == def_mult_i ? " (default)" : "");
			nums[i] = "" + i;
		}
		speed_mult_pref.setEntries(names);
		speed_mult_pref.setEntryValues(nums);
		showValue(speed_mult_key, false);

		animation_size_pref = (ListPreference) findPreference(animation_size_key);
		base_animation_size_t = animation_size_pref.getSummary().toString();
		// This list's entries and values come from the XML; only the summary is refreshed here.
		showValue(animation_size_key, false);

		run_for_pref = (ListPreference) findPreference(run_for_key);
		base_run_for_t = run_for_pref.getSummary().toString();
		showValue(run_for_key, false);

		HQ_pause_pref = (CheckBoxPreference) findPreference(HQ_pause_key);
		showValue(HQ_pause_key, false);

		reversed_pref = (CheckBoxPreference) findPreference(reversed_key);
		showValue(reversed_key, false);

		fill_screen_pref = (CheckBoxPreference) findPreference(fill_screen_key);
		showValue(fill_screen_key, false);

		// Registering after setup means no callbacks arrive while the items above are being
		// initialised.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy()
	{
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Refreshes the display for one key. Checkbox keys are set from the stored boolean, using the
	 * same defaults as PreferencesHandler (true, false, true). List keys get the summary base + "
	 * = " + label. Only with is_update true does a wallpaper change also apply the file's
	 * settings.
	 */
	protected void showValue(String key, boolean is_update)
	{
		if (HQ_pause_key.equals(key)) // Boolean
		{
			boolean b_value = prefs.getBoolean(key, true);
			if (HQ_pause_pref != null)
				HQ_pause_pref.setChecked(b_value);
		}
		else if (reversed_key.equals(key)) // Boolean
		{
			boolean b_value = prefs.getBoolean(key, false);
			if (reversed_pref != null)
				reversed_pref.setChecked(b_value);
		}
		else if (fill_screen_key.equals(key)) // Boolean
		{
			boolean b_value = prefs.getBoolean(key, true);
			if (fill_screen_pref != null)
				fill_screen_pref.setChecked(b_value);
		}
		else
		{
			// List settings are stored as strings. When nothing is stored, the summary stays at
			// its base title, and keys that match none of the branches are ignored.
			String value = prefs.getString(key, null);
			if (value != null)
			{
				if (wp_key.equals(key)) // List
				{
					CharSequence entry = wp_pref.getValue();
					if (entry != null)
					{
						String str_entry = entry.toString();
						wp_pref.setSummary(base_wp_t + " = " + str_entry);

						if (is_update)
						{
							Object def = SourcesFunc.readData(str_entry, LoadFileType.UserDefinition);

							// Only a definition that passes isValidSWPFile is treated as a map and
							// applied.
							if (def != null && SourcesFunc.isValidSWPFile(def))
							{
								@SuppressWarnings("unchecked")
								Map<String, Object> hash = (Map<String, Object>) def;

								ScreenMultiplier size = SourcesFunc.readScreenMultiplier(hash);
								if (size != null)
								{
									// setValueIndex writes the preference, which fires
									// onSharedPreferenceChanged again for that key and refreshes
									// its summary. The ordinal is used as a position in the list's
									// XML entries.
									animation_size_pref.setValueIndex(size.ordinal());
								}
								SpeedMultiplier mult = SourcesFunc.readSpeedMultiplier(hash);
								if (mult != null)
								{
									speed_mult_pref.setValueIndex(mult.ordinal());
								}

							}
						}

					}
				}
				else if (animation_size_key.equals(key)) // List
				{
					// getEntry is the label matching the stored value, so the stored value must be
					// one of the list's entry values for toString to succeed.
					String entry = animation_size_pref.getEntry().toString();
					animation_size_pref.setSummary(base_animation_size_t + " = " + entry);
				}
				else if (fps_key.equals(key)) // List
				{
					String entry = fps_pref.getEntry().toString();
					fps_pref.setSummary(base_fps_t + " = " + entry);
				}
				else if (speed_mult_key.equals(key)) // List
				{
					String entry = speed_mult_pref.getEntry().toString();
					speed_mult_pref.setSummary(base_speed_mult_t + " = " + entry);
				}
				else if (run_for_key.equals(key)) // List
				{
					String entry = run_for_pref.getEntry().toString();
					// A stored "0" shows "continuous". Any other value shows base + " " + label,
					// with no "=".
					if ("0".equals(value))
						run_for_pref.setSummary("continuous");
					else
						run_for_pref.setSummary(base_run_for_t + " " + entry);
				}
			}
		}
	}

	/**
	 * Also receives the changes that showValue itself makes through setValueIndex.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		showValue(key, true);
	}

}
