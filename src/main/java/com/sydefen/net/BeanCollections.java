/*
 * Holds the device bean that is handed to the push SDK; its fields are public and are set
 * directly.
 */
package com.sydefen.net;

/** The beans the push SDK is given. */
public class BeanCollections {

	/** A device whose alarms are pushed when flag is "1". */
	public static class DeviceBean {
		public String comid;
		public String devname;
		public String devno;
		public String flag;
	}
}
