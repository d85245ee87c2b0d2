/*
 * Groups plain data holders with public fields, the lists of them held for the app, and helpers
 * that turn a channel-name string of "key:value;" pairs into a map and back. Add, edit and delete
 * methods exist only for dlist, plus an append for globalShowList. Beans declared without static
 * are inner classes, so creating one needs an enclosing BeanCollections instance, while the static
 * ones can be built on their own.
 */
package com.jaldezo.monitor.interactive;

import com.jaldezo.monitor.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class BeanCollections {

	/**
	 * Non-static, so it can only be created through an existing BeanCollections instance.
	 */
	public class UserInfoBean {
		public String rid;
		public String userid;
		public String userpwd;
		public String nickname;
		public String sex;
		public String country;
		public String province;
		public String city;
		public String headimgurl;
		public String openid;
	}

	public class MarketInfoBean {
		public String rid;
		public String sname;
		public String sjpg;
		public String remark;
		public String ssite;
	}

	/**
	 * Serializable with a fixed serialVersionUID of 1, so serialized copies stay readable while
	 * the fields stay compatible.
	 */
	public static class DeviceBean implements Serializable {
		private static final long serialVersionUID = 1L;
		public String did;
		public String devno;
		public String devuser;
		public String devpwd;
		public String devname;
		public String chanums;
		public String chaname;
		public String pushflag;
		public String gwflag;

		public String storagerid;
		/* 录制状态 1：在录制视频 ，0：未录制视频 */
		public String recflag;
		public String gidtype;
		public String talkflag;
		public String shareflag;
		public String comid;
		public String dn;

		public int status;

		/**
		 * Channel key to channel name, in the form produced by splitterChName.
		 */
		public HashMap<String, String> chNameMap;
	}

	public class SensorDeviceBean {
		public String senid;
		public String senname;
		public String comname;
		public String acode;
		public String tcode;
		// == 1:报警
		public String pushflag;
	}

	public static class GlobalShowBean implements Serializable {
		private static final long serialVersionUID = 1L;
		public String rid;
		public String devno;
		public String devuser;
		public String devpwd;
		public String devname;

		public String chanums;
		public String chaname;
		public String typeid;
		public String contentid;
		public String gidtype;
		public String description;
		public String activities;
		public String devplace;
		public String devgps;
		public String imgurl;
		/* 0:false 1:true ,false为设备隐藏，true设备展示 */
		public String showflag;
		public String chano;
	}

	public class CloudPackagesBean {
		public String rid;
		public String name;
		public String rent;
		public String description;
	}

	public class CloudStorageDeviceBean {
		public String rid;
		public String devno;
		public String optype;
		public String dsize;
		public String exptime;
		public String status;
		public String storagerid;
	}

	public static class CheckVersionBean {
		public String appname;
		public String appos;
		public String buildtime;
	}

	public static class LoginBean {
		public String ua;
		public String up;
		public String plang;
		public String ugps;
		public String ptype;
		public String flag;
		public String token;
		public String stoken;
	}

	public static class RegisterBean {
		public String up;
		public String securityQu;
		public String securityAn;
		public String plang;
		public String ptype;
		public String ua;
		public String token;
	}

	public static class FavoriteDeviceBean {
		public String rid;
		public String devno;
		public String devuser;
		public String devpwd;
		public String cname;
		public String chanums;
		public String chaname;
		public String dtype;
		public String chano;
		public String status;
		public String description;

		public HashMap<String, String> chNameMap;
	}

	public static class AddDeviceBean {
		public String ua;
		public String dname;
		public String duser;
		public String dpwd;
		public String gidtype;
		public String pushflag;
		public String dev;
		public String dchanums;
		public String remark;
		public String chaname;
	}

	public static class EditDeviceBean {
		public String did;
		public String dname;
		public String duser;
		public String dpwd;
		public String pushflag;
		public String dev;
		public String dchanums;
		public String remark;
		public String gidtype;
		public String chaname;
		public String ua;
	}

	public static class DelDeviceBean {
		public String ua;
		public String dtype;
		public String devno;
	}

	public static class EditUserBean {
		public String ua;
		public String userpwd0;
		public String userpwd;
	}

	public static class EditSecurityQuestionBean {
		public String ua;
		public String up;
		public String securityQu;
		public String securityAn;
	}

	public static class exit {
		public String ua;
	}

	/**
	 * Pairs a password string with an integer result code; getPwd returns the same value as the
	 * public Password field.
	 */
	public static class EventBus {
		public String Password;
		public int res;

		public EventBus(String Password, int res) {
			this.Password = Password;
			this.res = res;
		}

		public String getPwd() {
			return this.Password;
		}
	}

	/**
	 * Same shape and accessor as EventBus but a distinct class.
	 */
	public static class NewFindPwd {
		public String Password;
		public int res;

		public NewFindPwd(String Password, int res) {
			this.Password = Password;
			this.res = res;
		}

		public String getPwd() {
			return this.Password;
		}
	}

	public String re;
	public String stype;
	public ArrayList<DeviceBean> dlist;
	public ArrayList<DeviceBean> nativeDeviceList;
	public ArrayList<GlobalShowBean> globalShowList;
	public ArrayList<CloudStorageDeviceBean> stodevlist;
	public ArrayList<CloudPackagesBean> stoinfo;
	public UserInfoBean uinfo;
	/**
	 * Only alarList starts non-null; every other list and bean field stays null until assigned, so
	 * addDevice skips and the other mutators need their list set first.
	 */
	public LinkedList<PushMessage> alarList = new LinkedList<PushMessage>();
	public ArrayList<SensorDeviceBean> slist;
	public ArrayList<FavoriteDeviceBean> clist;
	public MarketInfoBean shopinfo;

	/**
	 * Splits on ';' then ':' and keeps only pieces with exactly one colon; e.g.
	 * "1:Front;2:Back;3:a:b;x" gives {1=Front, 2=Back}. Null or empty input gives an empty map, a
	 * repeated key keeps its last value, and "1:" is skipped because split drops the trailing
	 * empty string.
	 */
	public static HashMap<String, String> splitterChName(String chaname) {
		LogUtil.v("FreecamPro", "channame=" + chaname);
		HashMap<String, String> chNameMap = new HashMap<String, String>();
		if (chaname != null && chaname.length() > 0) {
			String[] channelItems = chaname.split(";");

			for (int i = 0; i < channelItems.length; i++) {
				String[] channelItem = channelItems[i].split(":");
				if (null == channelItem || channelItem.length != 2)
					continue;
				chNameMap.put(channelItem[0], channelItem[1]);
			}
		}
		return chNameMap;
	}

	/**
	 * Writes each entry as key:value; with a trailing semicolon, in HashMap iteration order, so
	 * {1=Front} becomes "1:Front;" and an empty map gives "". The result parses back with
	 * splitterChName as long as no key or name contains ':' or ';'.
	 */
	public static String formatChName(HashMap<String, String> chanMap) {
		StringBuilder builder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iter = chanMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String val = entry.getValue();
			builder.append(key + ":" + val + ";");
		}
		return builder.toString();

	}

	public BeanCollections() {

	}

	/**
	 * Does nothing while dlist is null, so a device added before the list exists is dropped.
	 */
	public void addDevice(DeviceBean device) {
		if (dlist != null) {
			dlist.add(device);
		}
	}

	/**
	 * Replaces every entry whose did matches, not only the first; dlist and each stored did must
	 * be non-null.
	 */
	public void editDevice(DeviceBean device) {
		for (int i = 0; i < dlist.size(); i++) {
			DeviceBean bean = dlist.get(i);
			if (bean.did.equals(device.did)) {
				dlist.set(i, device);
			}

		}
	}

	/**
	 * Removes only the first device with the given devno; the break right after remove is what
	 * keeps the for-each from throwing ConcurrentModificationException.
	 */
	public synchronized void delDevice(String devno) {
		for (DeviceBean dev : dlist) {
			if (dev.devno.equals(devno)) {
				dlist.remove(dev);
				break;
			}
		}
		LogUtil.v("FreecamPro", "dlist size = " + dlist.size());

	}

	/**
	 * globalShowList must have been assigned before this is called.
	 */
	public void addGlobalShow(GlobalShowBean bean) {
		globalShowList.add(bean);
	}
}
