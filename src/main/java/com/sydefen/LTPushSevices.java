package com.sydefen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sydefen.net.BeanCollections;
import com.sydefen.net.INetResponse;
import com.sydefen.service.PushServices;
import com.sydefen.utils.LogUtil;
import com.sydefen.utils.ThreadPoolUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The push SDK's entry: it keeps the app's token and the push servers ("ip:port") it was given,
 * starts and stops PushServices, and registers the devices' alarm flags with the push server at
 * the manifest's meta-data "push_register_url".
 */
public class LTPushSevices {
	private static final String TAG = "LTPushSevices";
	private static final LTPushSevices singleton = new LTPushSevices();

	private Context context;
	private String pushToken;
	private final List<String> servers = new ArrayList<String>();

	public static LTPushSevices getSingleton() {
		return singleton;
	}

	public void setDebugMode(boolean debug) {
		LogUtil.setDebug(debug);
	}

	/** Alarms always reach the app as its own broadcast, the mode the app asks for. */
	public void setUserDefinedMode(boolean userDefined) {
	}

	/** From now on the SDK's log is also appended to the file push.log in the app's files. */
	public void startLogSave(Context context) {
		LogUtil.setLogFile(new File(context.getFilesDir(), "push.log"));
	}

	public void PushInit(Context context, String pushToken) {
		this.context = context.getApplicationContext();
		this.pushToken = pushToken;
	}

	public String getPushToken() {
		return pushToken;
	}

	public synchronized List<String> getServers() {
		return new ArrayList<String>(servers);
	}

	public void ActionStart(Context context) {
		context.startService(new Intent(context, PushServices.class));
	}

	public void ActionStop(Context context) {
		context.stopService(new Intent(context, PushServices.class));
	}

	/** Posts the token and the devices' flags on a worker thread; answers 1 when saved, else -1. */
	public void setPushSever(final List<BeanCollections.DeviceBean> devices, final INetResponse response) {
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				int result = register(devices) ? 1 : -1;
				if (response != null) {
					response.onResult(result);
				}
			}
		});
	}

	private boolean register(List<BeanCollections.DeviceBean> devices) {
		try {
			JSONArray list = new JSONArray();
			for (BeanCollections.DeviceBean d : devices) {
				list.put(new JSONObject().put("devno", d.devno).put("devname", d.devname).put("comid", d.comid).put("flag", d.flag));
			}
			byte[] body = new JSONObject().put("token", pushToken).put("devices", list).toString().getBytes("UTF-8");
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			HttpURLConnection http = (HttpURLConnection) new URL(meta.getString("push_register_url")).openConnection();
			http.setConnectTimeout(10000);
			http.setReadTimeout(10000);
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = http.getOutputStream()) {
				out.write(body);
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try (InputStream in = http.getInputStream()) {
				byte[] buf = new byte[1024];
				for (int n; (n = in.read(buf)) > 0; ) {
					reply.write(buf, 0, n);
				}
			}
			return new JSONObject(reply.toString("UTF-8")).optInt("re") == 1;
		} catch (Exception e) {
			LogUtil.print(context, TAG, "推送注册失败:" + e, "push registration failed: " + e);
			return false;
		}
	}

	/** Remembers the server and, while PushServices runs, gives it a client for the server. */
	public void AddNewConnection(String ip, int port) {
		synchronized (this) {
			if (!servers.contains(ip + ":" + port)) {
				servers.add(ip + ":" + port);
			}
		}
		PushServices service = PushServices.getRunning();
		if (service != null) {
			service.connect(ip, port);
		}
	}
}
