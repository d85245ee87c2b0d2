// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.client;

import android.os.Handler;
import android.os.Looper;

/** Finds the table's cameras that are on the LAN (onSearched each), then onSearchFinish. */
public class LanSearcher {
	final Handler handler = new Handler(Looper.getMainLooper());
	GlnkClient client;
	volatile OnLanSearchListener listener;

	public LanSearcher(GlnkClient client, OnLanSearchListener listener) {
		this.client = client;
		this.listener = listener;
	}

	public void start() {
		for (final Camera cam : Camera.all()) {
			if (cam.lan != null) {
				handler.post(new Runnable() {
					public void run() {
						OnLanSearchListener l = listener;
						if (l != null) {
							l.onSearched(cam.gid, cam.lan);
						}
					}
				});
			}
		}
		handler.post(new Runnable() {
			public void run() {
				OnLanSearchListener l = listener;
				if (l != null) {
					l.onSearchFinish();
				}
			}
		});
	}

	public void release() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
