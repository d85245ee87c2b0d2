/*
 * Converts a DeviceBean into an EyeDeviceInfo, reversing EyeDeviceManager.updataDeviceList;
 * numbers that cannot be parsed become 0.
 */
package common.utils;

import com.jaldezo.monitor.interactive.BeanCollections;

import common.device.EyeDeviceInfo;

/** Converts the app's device beans for the local device store. */
public class DButils {

	/** A GID device (gidtype "1") keeps devno as its did; an IP device splits devno "host:port". */
	public static EyeDeviceInfo beanToInfo(BeanCollections.DeviceBean bean) {
		EyeDeviceInfo info = new EyeDeviceInfo();
		info.setDeviceName(bean.devname);
		info.setUser(bean.devuser);
		info.setPassword(bean.devpwd);
		info.setChanTotal((byte) parseInt(bean.chanums));
		info.setAlarmOpen("1".equals(bean.pushflag) ? 1 : 0);
		int colon = bean.devno == null ? -1 : bean.devno.lastIndexOf(':');
		// Both gidtype "2" and a colon are needed: gidtype "2" with devno "cam:8000" gives host
		// "cam" and port 8000, and otherwise the whole devno is kept as the did.
		if ("2".equals(bean.gidtype) && colon >= 0) {
			info.setDid(bean.did);
			info.setHost(bean.devno.substring(0, colon));
			info.setPort(parseInt(bean.devno.substring(colon + 1)));
		} else {
			info.setDid(bean.devno);
		}
		return info;
	}

	private static int parseInt(String s) {
		try {
			// Surrounding spaces are trimmed, so " 7 " gives 7, while null or "x" gives 0.
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
