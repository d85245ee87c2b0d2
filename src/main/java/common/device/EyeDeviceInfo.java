/*
 * A plain record for a device stored on the phone, written to JSON field by field by
 * EyeDeviceManager. A device with a non-empty host is an IP device, and getUID picks the key from
 * that.
 */
package common.device;

/** A device added without an account: a GID (did) or an IP device (host and port). */
public class EyeDeviceInfo {
	private String did;
	private String host;
	private int port;
	private String deviceName;
	private String user;
	private String password;
	/**
	 * Kept as a byte; DButils casts the parsed channel count to fit it.
	 */
	private byte chanTotal;
	private int alarmOpen;

	/** The device's number: its GID (did), or "host:port" for an IP device. */
	public String getUID() {
		// A non-empty host takes precedence over did: host "cam" with port 80 gives "cam:80". With
		// a null or empty host the did is returned as it is, even when it is null.
		return host != null && host.length() > 0 ? host + ":" + port : did;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public byte getChanTotal() {
		return chanTotal;
	}

	public void setChanTotal(byte chanTotal) {
		this.chanTotal = chanTotal;
	}

	/** 1 when the device's alarms are pushed, 0 when not. */
	public void setAlarmOpen(int alarmOpen) {
		this.alarmOpen = alarmOpen;
	}

	public int getAlarmOpen() {
		return alarmOpen;
	}
}
