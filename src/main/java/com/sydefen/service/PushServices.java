package com.sydefen.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO(issue 8): write PushServices for real (one MqttAlarmClient per push server, alarms broadcast); for now it does nothing.
public class PushServices extends Service implements MqttAlarmClient.ClientCallBack {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void showMessage(String pushMessage) {
	}

	@Override
	public boolean getNetworkStatus() {
		return false;
	}
}
