/*
 * Holds the device store path, devices.json in the app's private files folder; it is null until
 * initFileValues runs with a Context.
 */
package common.file;

import android.content.Context;

import java.io.File;

/** The paths of the local device store, in the app's private storage. */
public class FileValues {
	public static String deviceStorePath;

	public static void initFileValues(Context context) {
		deviceStorePath = new File(context.getFilesDir(), "devices.json").getPath();
	}
}
