// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

import glnk.io.OnDeviceStatusChangedListener;

/** The SDK's entry: the status of the added GIDs (1 online: in the table, 0 offline) and push server info. */
public class GlnkClient {
	private static final GlnkClient instance = new GlnkClient();
	Context context;
	volatile boolean started;
	volatile OnDeviceStatusChangedListener statusListener;
	final Set<String> gids = new LinkedHashSet<String>();

	public static GlnkClient getInstance() {
		return instance;
	}

	public void init(Context context, String appName, String appKey, String s, int a, int b) {
		this.context = context;
	}

	public void setStatusAutoUpdate(boolean autoUpdate) {
	}

	/** Nothing is reported before start; then the status of every GID added so far. */
	public synchronized void start() {
		started = true;
		for (String gid : gids) {
			reportStatus(gid);
		}
	}

	public synchronized void release() {
		started = false;
		gids.clear();
	}

	/** "1:ip:port" of the device's push server, or null. */
	public String getPushSvrInfo(String gid) {
		Camera cam = Camera.find(gid);
		return cam != null && cam.push != null ? "1:" + cam.push : null;
	}

	public void setOnDeviceStatusChangedListener(OnDeviceStatusChangedListener l) {
		statusListener = l;
	}

	public synchronized void addGID(String gid) {
		gids.add(gid);
		if (started) {
			reportStatus(gid);
		}
	}

	private void reportStatus(final String gid) {
		final int status = Camera.find(gid) != null ? 1 : 0;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				OnDeviceStatusChangedListener l = statusListener;
				if (started && l != null) {
					l.onChanged(gid, status);
				}
			}
		});
	}
}
