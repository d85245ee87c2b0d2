package com.tonicartos.widget.langtao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;

// TODO(issue 7): write ImageDirScanner for real (scanning dir for pictures and videos); for now it finds nothing.
public class ImageDirScanner {

	public interface ScanDirCompleteCallBack {
		void scanComplete(ArrayList<GridItem> list);
	}

	public ImageDirScanner(Context context, File dir) {
	}

	/** Calls back on the main thread. */
	public void scanImages(final ScanDirCompleteCallBack callBack) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.scanComplete(new ArrayList<GridItem>());
			}
		});
	}
}
