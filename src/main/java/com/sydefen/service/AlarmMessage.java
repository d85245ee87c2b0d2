package com.sydefen.service;

import android.content.Intent;

// TODO(issue 8): write AlarmMessage for real (read from the push broadcast); for now no intent carries one.
public class AlarmMessage {
	private String alarmTime;
	private String deviceName;
	private String alarminfo;
	private String gid;
	private String typeName;
	private String channelId;

	/** The alarm the intent carries, or null. */
	public static AlarmMessage getAlarmMessage(Intent intent) {
		return null;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getAlarminfo() {
		return alarminfo;
	}

	public String getGid() {
		return gid;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getChannelId() {
		return channelId;
	}
}
