/*
 * A process-wide singleton that keeps an in-memory device list mirrored to a JSON file. setContext
 * must run first so that FileValues knows the path. loadStoreAll then replaces the list from the
 * file, callers change the returned list in place, saveStore writes it back, and updataDeviceList
 * converts it into the app's DeviceBean list. Loading, saving and conversion share the instance
 * lock.
 */
package common.device;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaldezo.monitor.BaseApp;
import com.jaldezo.monitor.interactive.BeanCollections;

import common.file.FileValues;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The devices added without an account. The store is a JSON file in the app's private storage
 * (FileValues.deviceStorePath); findAllAtList is the live list that it is loaded into and saved from.
 */
public class EyeDeviceManager {
	private static final EyeDeviceManager instance = new EyeDeviceManager();

	private final LinkedList<EyeDeviceInfo> devices = new LinkedList<EyeDeviceInfo>();
	private final Gson gson = new Gson();
	private Context context;
	private boolean loaded;

	public static EyeDeviceManager getInstance() {
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
		// Sets FileValues.deviceStorePath; until then, loading finds no file and saving returns
		// false.
		FileValues.initFileValues(context);
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** Replaces the live list with the stored devices; a missing or unreadable store gives none. */
	public synchronized void loadStoreAll() {
		// The list is cleared first, so a failed read leaves it empty instead of keeping the
		// previous contents.
		devices.clear();
		File file = FileValues.deviceStorePath == null ? null : new File(FileValues.deviceStorePath);
		if (file != null && file.exists()) {
			try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
				// The TypeToken keeps the element type so that Gson builds EyeDeviceInfo objects;
				// an empty file yields null, which the next check handles.
				LinkedList<EyeDeviceInfo> stored = gson.fromJson(in, new TypeToken<LinkedList<EyeDeviceInfo>>() {}.getType());
				if (stored != null) {
					devices.addAll(stored);
				}
			} catch (Exception e) {
				// Any read or parse error is only printed, and the list stays empty.
				e.printStackTrace();
			}
		}
		// Set even after a failure, so isLoaded means that a load was attempted.
		loaded = true;
	}

	public LinkedList<EyeDeviceInfo> findAllAtList() {
		// Returns the live list itself: additions, removals and edits made by callers change what
		// saveStore writes next, and reads through it take no lock.
		return devices;
	}

	/**
	 * Writes the store with the live list's entry named deviceName (the whole list is written, so an
	 * entry renamed in place replaces its old form). False when no entry has that name or the write fails.
	 */
	public synchronized boolean saveStore(String deviceName) {
		boolean found = false;
		for (EyeDeviceInfo info : devices) {
			// Scans every entry without stopping early; a null deviceName matches no entry.
			found |= info.getDeviceName() != null && info.getDeviceName().equals(deviceName);
		}
		if (!found || FileValues.deviceStorePath == null) {
			return false;
		}
		// Overwrites the file with the whole list, not only the named entry.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(FileValues.deviceStorePath), "UTF-8")) {
			gson.toJson(devices, out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Sets nativeDeviceList, the list used without a login, to the stored devices. */
	public synchronized void updataDeviceList() {
		ArrayList<BeanCollections.DeviceBean> list = new ArrayList<BeanCollections.DeviceBean>();
		for (EyeDeviceInfo info : devices) {
			BeanCollections.DeviceBean bean = new BeanCollections.DeviceBean();
			boolean ip = info.getHost() != null && info.getHost().length() > 0;
			// "2" marks an IP device (one with a non-empty host) and "1" a GID device, the same
			// codes that DButils.beanToInfo reads back.
			bean.gidtype = ip ? "2" : "1";
			bean.devno = info.getUID();
			// A null did or password becomes an empty string, while the user may stay null.
			bean.did = info.getDid() == null ? "" : info.getDid();
			bean.comid = "";
			bean.devname = info.getDeviceName();
			bean.devuser = info.getUser();
			bean.devpwd = info.getPassword() == null ? "" : info.getPassword();
			// A stored byte 4 becomes "4".
			bean.chanums = String.valueOf(info.getChanTotal());
			bean.pushflag = info.getAlarmOpen() == 1 ? "1" : "0";
			list.add(bean);
		}
		// Replaces the shared list reference, so anyone holding the old list keeps the old
		// entries.
		BaseApp.mBeanCollections.nativeDeviceList = list;
	}
}
