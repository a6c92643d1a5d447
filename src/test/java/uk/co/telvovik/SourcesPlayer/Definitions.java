package uk.co.telvovik.SourcesPlayer;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Definitions and settings that the tests make. */
final class Definitions {

	static Map<String, Object> source(int type, String name, String mode, String waveform) {
		Map<String, Object> source = new HashMap<>();
		source.put("TYPE", type);
		source.put("NAME", name);
		source.put("X", 500);
		source.put("Y", 500);
		source.put("MODE", mode);
		source.put("WAVEFORM", waveform);
		source.put("LOW_COLOUR", 0xff000000);
		source.put("HIGH_COLOUR", 0xffffffff);
		return source;
	}

	@SafeVarargs
	static HashMap<String, Object> definition(Map<String, Object>... sources) {
		HashMap<String, Object> definition = new HashMap<>();
		definition.put("ClydeBuilt", true);
		definition.put("LEFT", 0);
		definition.put("TOP", 0);
		definition.put("RIGHT", 1000);
		definition.put("BOTTOM", 1000);
		definition.put("Sources", new ArrayList<>(Arrays.asList(sources)));
		return definition;
	}

	/** Writes the object into the user definitions folder, as NAME.s_wp. */
	static void write(Context context, String name, Serializable definition) throws IOException {
		File dir = context.getExternalFilesDir(SourcesFunc.EXAMPLES_DIR);
		dir.mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, name + SourcesFunc.WALLPAPER_EXTENSION)))) {
			out.writeObject(definition);
		}
	}

	static void setting(Context context, int key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(key), value).commit();
	}
}
