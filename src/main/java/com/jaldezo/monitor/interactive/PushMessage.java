/*
 * Immutable holder of one alarm: every field is final and set only by the constructor, and type,
 * alarmTime, gid and channelId read them back.
 */
package com.jaldezo.monitor.interactive;

/** One alarm received from the push service, queued in BeanCollections.alarList. */
public class PushMessage {
	private final String alarmInfo;
	private final String deviceName;
	private final String channelId;
	private final String alarmTime;
	private final String gid;
	private final String typeName;

	/**
	 * Any argument may be null; it is stored as given.
	 */
	public PushMessage(String alarmInfo, String deviceName, String channelId, String alarmTime, String gid, String typeName) {
		this.alarmInfo = alarmInfo;
		this.deviceName = deviceName;
		this.channelId = channelId;
		this.alarmTime = alarmTime;
		this.gid = gid;
		this.typeName = typeName;
	}

	public String type() {
		return typeName;
	}

	public String alarmTime() {
		return alarmTime;
	}

	public String gid() {
		return gid;
	}

	public String channelId() {
		return channelId;
	}
}
