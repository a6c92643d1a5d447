package uk.co.telvovik.SourcesPlayer;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The user definitions folder on external storage.
 */
final class Storage {

	private static String error;

	/**
	 * Null when external storage is mounted, else its state.
	 */
	static String getExternal() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) ? null : state;
	}

	/**
	 * The folder of user definitions, made when missing; null when it can't be had, and getError
	 * says why.
	 */
	static File userDefsDir() {
		File dir = SourcesFunc.getGlobalContext().getExternalFilesDir(SourcesFunc.EXAMPLES_DIR);
		if (dir == null)
			error = "external storage " + getExternal();
		else if (!dir.isDirectory() && !dir.mkdirs())
			error = "can't make " + dir;
		else
			return dir;
		return null;
	}

	static String getError() {
		return error;
	}

	static void copyFile(String name, InputStream in, File dir) throws IOException {
		try {
			if (dir != null) {
				OutputStream out = new FileOutputStream(new File(dir, name));
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; )
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
