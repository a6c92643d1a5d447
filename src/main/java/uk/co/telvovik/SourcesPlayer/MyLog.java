/*
 * Forwards verbose, warning and error messages to android.util.Log only while the package-visible
 * do_log flag is true, and it starts false.
 */
package uk.co.telvovik.SourcesPlayer;

import android.util.Log;

public class MyLog {
	static boolean do_log = false;
	
    public static void v(String tag, String msg) {
        if (do_log)
        	Log.v(tag, msg);
    }

    
    public static void w(String tag, String msg) {
        if (do_log)
        	Log.w(tag, msg);
    }

    
    public static void e(String tag, String msg) {
        if (do_log)
        	Log.e(tag, msg);
    }
}
