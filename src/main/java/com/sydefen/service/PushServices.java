/*
 * An Android service that opens one MQTT alarm client per configured "host:port" server and relays
 * their messages as broadcasts limited to this package. onCreate builds the clients and a daemon
 * timer that pings each client every four minutes; onDestroy cancels the timer, destroys the
 * clients and empties the list. Client messages arrive through showMessage, which validates them
 * with AlarmMessage, records them in a process-wide list and rebroadcasts the raw text. The client
 * list is guarded by the instance lock, and the timer and the teardown both iterate over copies
 * taken by clientList.
 */
package com.sydefen.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.sydefen.LTPushSevices;
import com.sydefen.utils.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds one MqttAlarmClient per push server, each subscribed to the app's token, and broadcasts
 * every alarm they receive to the app's package with the action {@link #ACTION_ALARM}.
 */
public class PushServices extends Service implements MqttAlarmClient.ClientCallBack {
	public static final String ACTION_ALARM = "com.sydefen.push.ALARM";
	private static final String TAG = "PushServices";
	/**
	 * 4 × 60 × 1000 = 240000 ms between keep-alive rounds, which is also the delay before the
	 * first round.
	 */
	private static final long KEEP_ALIVE_MS = 4 * 60 * 1000;

	/**
	 * Set in onCreate and cleared in onDestroy; volatile, so other threads calling getRunning see
	 * the change.
	 */
	private static volatile PushServices running;
	/**
	 * Static, so recorded alarms outlive a service restart within the same process; it is guarded
	 * by its own monitor because showMessage and getReceivedAlarms may run on different threads.
	 */
	private static final LinkedList<AlarmMessage> received = new LinkedList<AlarmMessage>();

	private final List<MqttAlarmClient> clients = new ArrayList<MqttAlarmClient>();
	private Timer keepAlive;

	/** The running service, or null. */
	public static PushServices getRunning() {
		return running;
	}

	/** The alarms received since the app started, newest first. */
	public static List<AlarmMessage> getReceivedAlarms() {
		synchronized (received) {
			return new ArrayList<AlarmMessage>(received);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		for (String server : LTPushSevices.getSingleton().getServers()) {
			int colon = server.lastIndexOf(':');
			// Each server must be "host:port" and is split at the last colon, so "push.host:1883"
			// gives host "push.host" and port 1883; a server with no colon or a non-numeric port
			// throws here and onCreate fails.
			connect(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
		}
		// A daemon timer thread, so the timer alone never keeps the process alive.
		keepAlive = new Timer("push keep-alive", true);
		keepAlive.schedule(new TimerTask() {
			@Override
			public void run() {
				// Iterates a copy, so connect or onDestroy can change the list while a round runs.
				for (MqttAlarmClient client : clientList()) {
					client.sendKeepAlive();
				}
			}
		}, KEEP_ALIVE_MS, KEEP_ALIVE_MS);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// itself is not read.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = null;
		// The timer is cancelled before the clients are destroyed, so no new keep-alive round
		// starts against a destroyed client.
		keepAlive.cancel();
		for (MqttAlarmClient client : clientList()) {
			client.destoryMqtt();
		}
		// The list is cleared under the same lock that connect and clientList use.
		synchronized (this) {
			clients.clear();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Adds a client for this server unless one exists; it subscribes to the token "APPName/IMEI". */
	public synchronized void connect(String ip, int port) {
		// A server that already has a client is skipped, so two calls for the same host and port
		// keep a single client.
		for (MqttAlarmClient client : clients) {
			if (client.clientExist(ip, port)) {
				return;
			}
		}
		String token = LTPushSevices.getSingleton().getPushToken();
		// The token must contain a slash, and the parts before and after it go to the client
		// separately: "App/12345" gives "App" and "12345". A null token or one without a slash
		// adds no client.
		int slash = token == null ? -1 : token.indexOf('/');
		if (slash < 0) {
			LogUtil.print(this, TAG, "推送标识无效:" + token, "no push token: " + token);
			return;
		}
		// The service is passed both as the context and as the callback that receives messages and
		// answers network status.
		clients.add(new MqttAlarmClient(ip, port, token.substring(0, slash), token.substring(slash + 1), this, this));
	}

	/**
	 * Takes a snapshot under the instance lock, so callers can iterate without holding the lock.
	 */
	private synchronized List<MqttAlarmClient> clientList() {
		return new ArrayList<MqttAlarmClient>(clients);
	}

	@Override
	public void showMessage(String pushMessage) {
		AlarmMessage alarm = AlarmMessage.fromPayload(pushMessage);
		if (alarm == null) {
			LogUtil.print(this, TAG, "不是报警消息:" + pushMessage, "not an alarm: " + pushMessage);
			return;
		}
		synchronized (received) {
			// addFirst keeps the newest alarm at index 0, which is the order getReceivedAlarms
			// returns.
			received.addFirst(alarm);
		}
		LogUtil.print(this, TAG, "收到报警:" + pushMessage, "alarm: " + pushMessage);
		// The raw payload travels in the extra, not the parsed object, and setPackage limits
		// delivery to this app; receivers parse it again through AlarmMessage.getAlarmMessage.
		sendBroadcast(new Intent(ACTION_ALARM).setPackage(getPackageName()).putExtra(AlarmMessage.EXTRA_PAYLOAD, pushMessage));
	}

	@Override
	public boolean getNetworkStatus() {
		// Reports connected only when there is an active network and it is connected; having no
		// active network counts as offline.
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
