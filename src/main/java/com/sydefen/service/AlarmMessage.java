/*
 * Turns a push payload string, given directly or carried in a broadcast intent, into an alarm
 * whose fields only fromPayload fills. getAlarmMessage checks the intent's action and then parses
 * the extra through fromPayload, so the service's own check and a receiver's lookup apply the same
 * validation.
 */
package com.sydefen.service;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One alarm as the push server sends it: the JSON {"gid", "devname", "channel", "time", "type",
 * "info"}. PushServices broadcasts the payload in the extra {@link #EXTRA_PAYLOAD}.
 */
public class AlarmMessage {
	/**
	 * Extra key shared with PushServices, which writes the raw payload under it; it is
	 * package-private, so only this package reads or writes it.
	 */
	static final String EXTRA_PAYLOAD = "com.sydefen.push.PAYLOAD";

	private String alarmTime;
	private String deviceName;
	private String alarminfo;
	private String gid;
	private String typeName;
	private String channelId;

	/** The alarm a payload holds, or null when it is no alarm (not JSON, no gid, a channel that is no number). */
	public static AlarmMessage fromPayload(String payload) {
		if (payload == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(payload);
			AlarmMessage m = new AlarmMessage();
			m.gid = json.optString("gid");
			m.channelId = json.optString("channel", "0");
			// A missing channel defaults to "0", which passes; one to four digits are accepted, so
			// "12" is kept while "12345", "-1" or "a" return null, as does an empty or missing
			// gid.
			if (m.gid.isEmpty() || !m.channelId.matches("\\d{1,4}")) {
				return null;
			}
			// A payload without devname shows its gid as the name; the other text fields become
			// empty strings when they are absent.
			m.deviceName = json.optString("devname", m.gid);
			m.alarmTime = json.optString("time");
			m.typeName = json.optString("type");
			m.alarminfo = json.optString("info");
			return m;
		} catch (JSONException e) {
			return null;
		}
	}

	/** The alarm the intent carries, or null. */
	public static AlarmMessage getAlarmMessage(Intent intent) {
		// An intent with any other action returns null before its extra is read, so unrelated
		// broadcasts are ignored.
		if (intent == null || !PushServices.ACTION_ALARM.equals(intent.getAction())) {
			return null;
		}
		return fromPayload(intent.getStringExtra(EXTRA_PAYLOAD));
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
