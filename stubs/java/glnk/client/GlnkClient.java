// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.client;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

import glnk.io.OnDeviceStatusChangedListener;

// TODO(issue 4): device table, device status of the added GIDs, push server info.
public class GlnkClient {
	private static final GlnkClient instance = new GlnkClient();
	Context context;
	String appName, appKey;
	boolean autoUpdate, started;
	OnDeviceStatusChangedListener statusListener;
	final Set<String> gids = new LinkedHashSet<String>();

	public static GlnkClient getInstance() {
		return instance;
	}

	public void init(Context context, String appName, String appKey, String s, int a, int b) {
		this.context = context;
		this.appName = appName;
		this.appKey = appKey;
	}

	public void setStatusAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public void start() {
		started = true;
	}

	public void release() {
		started = false;
		gids.clear();
	}

	public String getPushSvrInfo(String gid) {
		return null;
	}

	public void setOnDeviceStatusChangedListener(OnDeviceStatusChangedListener l) {
		statusListener = l;
	}

	public void addGID(String gid) {
		gids.add(gid);
	}
}
