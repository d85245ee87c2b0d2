package com.jaldezo.monitor.pagerdraggrid.example;

import java.io.Serializable;
import java.util.Date;

/**
 * One channel of a device in a grid cell. devno is a GID (gidtype "1") or "host:port" (gidtype
 * "2"); an item without devno is an empty placeholder cell. Non-null VOD times mean playback.
 */
public class DeviceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String devno;
	private String devname;
	private String devuser;
	private String devpwd;
	private int channel;
	private String chaname;
	private String gidtype;
	private Date vodStartTime;
	private Date vodEndTime;
	private boolean checked;

	public DeviceInfo() {
	}

	public DeviceInfo(String devno, String devname, String devuser, String devpwd, int channel, String chaname, String gidtype) {
		this.devno = devno;
		this.devname = devname;
		this.devuser = devuser;
		this.devpwd = devpwd;
		this.channel = channel;
		this.chaname = chaname;
		this.gidtype = gidtype;
	}

	public String getDevno() {
		return devno;
	}

	public void setDevno(String devno) {
		this.devno = devno;
	}

	public String getDevname() {
		return devname;
	}

	public void setDevname(String devname) {
		this.devname = devname;
	}

	public String getDevuser() {
		return devuser;
	}

	public void setDevuser(String devuser) {
		this.devuser = devuser;
	}

	public String getDevpwd() {
		return devpwd;
	}

	public void setDevpwd(String devpwd) {
		this.devpwd = devpwd;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public String getGidtype() {
		return gidtype;
	}

	public void setGidtype(String gidtype) {
		this.gidtype = gidtype;
	}

	/** The host of an IP device ("host:port" devno), else null. */
	public String getIp() {
		int i = portColon();
		return i < 0 ? null : devno.substring(0, i);
	}

	/** The port of an IP device ("host:port" devno), else 0. */
	public int getPort() {
		int i = portColon();
		try {
			return i < 0 ? 0 : Integer.parseInt(devno.substring(i + 1).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private int portColon() {
		return "2".equals(gidtype) && devno != null ? devno.lastIndexOf(':') : -1;
	}

	public Date getVodStartTime() {
		return vodStartTime;
	}

	public void setVodStartTime(Date vodStartTime) {
		this.vodStartTime = vodStartTime;
	}

	public Date getVodEndTime() {
		return vodEndTime;
	}

	public void setVodEndTime(Date vodEndTime) {
		this.vodEndTime = vodEndTime;
	}

	public boolean isEmpty() {
		return devno == null || devno.isEmpty();
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
