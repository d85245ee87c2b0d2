package common.file;

import android.content.Context;

// TODO(issue 4): write FileValues for real (the paths of the local device store); for now it prepares nothing.
public class FileValues {

	public static void initFileValues(Context context) {
	}
}
