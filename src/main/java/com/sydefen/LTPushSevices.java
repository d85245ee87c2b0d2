package com.sydefen;

import android.content.Context;

import com.sydefen.net.BeanCollections;
import com.sydefen.net.INetResponse;

import java.util.List;

// TODO(issue 8): write LTPushSevices for real (PushServices, MQTT connections, registration); for now it keeps the token and pushes nothing.
public class LTPushSevices {
	private static final LTPushSevices singleton = new LTPushSevices();

	private String pushToken;

	public static LTPushSevices getSingleton() {
		return singleton;
	}

	public void setDebugMode(boolean debug) {
	}

	public void setUserDefinedMode(boolean userDefined) {
	}

	public void startLogSave(Context context) {
	}

	public void PushInit(Context context, String pushToken) {
		this.pushToken = pushToken;
	}

	public void ActionStart(Context context) {
	}

	public void ActionStop(Context context) {
	}

	/** Answers -1 (not saved) until registration is written. */
	public void setPushSever(List<BeanCollections.DeviceBean> devices, INetResponse response) {
		if (response != null) {
			response.onResult(-1);
		}
	}

	public void AddNewConnection(String ip, int port) {
	}
}
