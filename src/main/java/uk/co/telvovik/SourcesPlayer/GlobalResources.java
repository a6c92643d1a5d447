/*
 * Static holder of app Resources for code without a Context; resources must be assigned before
 * getConfig, which dereferences it.
 */
package uk.co.telvovik.SourcesPlayer;

import android.content.res.Configuration;
import android.content.res.Resources;

/* global, static access to app Resources */
final class GlobalResources {
	static public Resources resources;
	
	static public Configuration getConfig() { return resources.getConfiguration(); }
	static public Resources getResources() { return resources; }
}
