package com.jaldezo.monitor.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

	/** Writes the bitmap as a JPEG at once, so the caller may recycle it afterwards. */
	public static boolean saveBitmap(Bitmap bitmap, String filePath) {
		File file = new File(filePath);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			LogUtil.e("BitmapUtil", "saveBitmap " + filePath + ": " + e);
			return false;
		}
	}
}
