/*
 * Scans a single folder on a new thread, without descending into subfolders, and delivers the
 * result on the main thread.
 */
package com.tonicartos.widget.langtao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;

/** Lists the pictures and videos of one folder on a worker thread. */
public class ImageDirScanner {

	public interface ScanDirCompleteCallBack {
		void scanComplete(ArrayList<GridItem> list);
	}

	private final File dir;

	public ImageDirScanner(Context context, File dir) {
		this.dir = dir;
	}

	/** Calls back on the main thread with the folder's media files (none when it does not exist). */
	public void scanImages(final ScanDirCompleteCallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<GridItem> list = new ArrayList<GridItem>();
				// listFiles returns null when the folder is missing or is not a folder; the
				// callback then receives an empty list.
				File[] files = dir.listFiles();
				if (files != null) {
					for (File f : files) {
						// Keeps only regular files whose extension marks a picture or a video; the
						// order follows listFiles and is not sorted here.
						if (f.isFile() && (FileUtil.isImage(f.getPath()) || FileUtil.isVideo(f.getPath()))) {
							list.add(new GridItem(f.getPath(), f.lastModified()));
						}
					}
				}
				// Posting to the main looper lets the callback touch views; every call starts its
				// own thread, so overlapping scans each call back once.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callBack.scanComplete(list);
					}
				});
			}
		}).start();
	}
}
