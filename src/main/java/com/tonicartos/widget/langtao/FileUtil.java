package com.tonicartos.widget.langtao;

import java.util.Locale;

public class FileUtil {

	/** True for an .mp4 file, in any letter case. */
	public static boolean isVideo(String path) {
		return path != null && path.toLowerCase(Locale.ROOT).endsWith(".mp4");
	}
}
