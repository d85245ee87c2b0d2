package common.device;

import android.content.Context;

import java.util.LinkedList;

// TODO(issue 4): write EyeDeviceManager for real (the device store in private storage); for now the list lives in memory only.
public class EyeDeviceManager {
	private static final EyeDeviceManager instance = new EyeDeviceManager();

	private final LinkedList<EyeDeviceInfo> devices = new LinkedList<EyeDeviceInfo>();
	private Context context;
	private boolean loaded;

	public static EyeDeviceManager getInstance() {
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadStoreAll() {
		loaded = true;
	}

	public LinkedList<EyeDeviceInfo> findAllAtList() {
		return devices;
	}

	public boolean saveStore(String deviceName) {
		return false;
	}

	public void updataDeviceList() {
	}
}
