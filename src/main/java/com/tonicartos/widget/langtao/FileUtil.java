/*
 * Classifies media files by extension and loads scaled thumbnails for the grid. loadBitmap decodes
 * a picture in two passes: the first reads only the size to choose a power-of-two sample factor,
 * and the second decodes at that factor. A video gets a platform thumbnail instead.
 */
package com.tonicartos.widget.langtao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FileUtil {

	/** True for an .mp4 file, in any letter case. */
	public static boolean isVideo(String path) {
		return path != null && path.toLowerCase(Locale.ROOT).endsWith(".mp4");
	}

	/** True for a .jpg, .jpeg or .png file, in any letter case. */
	public static boolean isImage(String path) {
		String p = path.toLowerCase(Locale.ROOT);
		return p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png");
	}

	/**
	 * A picture decoded at most about twice maxSize pixels wide or high, or a video's thumbnail;
	 * null when neither can be had (the caller then shows a placeholder).
	 */
	public static Bitmap loadBitmap(String path, int maxSize) {
		if (isVideo(path)) {
			return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated.
		o.inJustDecodeBounds = true;
		decode(path, o);
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		// Doubles the factor while the size divided by twice the factor still reaches maxSize. For
		// a 1000-pixel side and maxSize 160: 1000/2 = 500 ≥ 160 gives 2, 1000/4 = 250 ≥ 160 gives
		// 4, and 1000/8 = 125 < 160 stops, so the picture decodes at 250 pixels.
		while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= maxSize) {
			o.inSampleSize *= 2;
		}
		return decode(path, o);
	}

	/** Reads through a stream of its own (BitmapFactory.decodeFile fails under Robolectric's native graphics). */
	private static Bitmap decode(String path, BitmapFactory.Options o) {
		// Each pass opens its own stream, since a stream that has been decoded cannot be rewound;
		// a file that cannot be read gives null.
		try (InputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in, null, o);
		} catch (IOException e) {
			return null;
		}
	}
}
