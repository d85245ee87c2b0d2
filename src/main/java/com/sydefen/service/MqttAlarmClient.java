package com.sydefen.service;

import android.util.Log;

import com.sydefen.utils.LogUtil;
import com.sydefen.utils.ThreadPoolUtil;
import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttPersistence;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;

/**
 * MQTT客户端
 * 
 */
public class MqttAlarmClient {

	public interface ClientCallBack {

		/**
		 * 
		 * @param pushMessage
		 *            收到的推送消息
		 */
		public void showMessage(String pushMessage);

		/**
		 * 获取最新网络连接是否可用
		 * 
		 * @return true为当前网络可用
		 */
		public boolean getNetworkStatus();
	}

	private static final String TAG = "MqttAlarmClient";

	private IMqttClient mqttClient = null;
	private MqttPersistence MQTT_PERSISTENCE = null; // persistence
														// object

	private short MQTT_KEEP_ALIVE = 60 * 15; // keep alive interval

	private long CONNECT_INTERIVAL = 500;

	/**
	 * One element, left at 0, so the single subscribed topic uses QoS 0.
	 */
	private int[] MQTT_QUALITIES_OF_SERVICE = new int[1]; // qualities
															// of
															// service
															// for
															// subscribed
															// topics

	private String hostName;

	private int PORT;

	private String APPName;

	private String IMEI;

	private PushServices parentService;

	private MqttCallback mqttCallback;

	private ClientCallBack callBack;

	private long createTime = 0;

	private boolean lastConnectFinish = true;;
	private boolean IsClose = false;

	private String clientToken;

	/**
	 * Connecting starts at once on a pool thread, so the client is usually not connected yet when
	 * the constructor returns.
	 */
	public MqttAlarmClient(String hName, int port, String appName, String imei,
			PushServices srv, ClientCallBack clientCallBack) {
		hostName = hName;
		PORT = port;
		APPName = appName;
		IMEI = imei;
		callBack = clientCallBack;
		parentService = srv;

		mqttCallback = new MqttCallback();
		// For example, APPName "demo" and IMEI "123" give "demo/123".
		clientToken = APPName + "/" + IMEI;
		connect();
	}

	public long getCreateTime() {

		return createTime;
	}

	public void setCreateTime(long t) {
		createTime = t;
	}

	/**
	 * 断开mqtt连接
	 */
	private void disconnect() {
		LogUtil.print(
				parentService,
				TAG,
				"断开MQTT的连接:" + hostName + ":" + PORT,
				"disconnected:"+ hostName + ":" + PORT);
		try {

			if (mqttClient != null) {
				mqttClient.disconnect();
			}

		} catch (MqttPersistenceException e) {
			Log.e(TAG, "MqttException" + (e.getMessage() != null ? e.getMessage() : " NULL"), e);
		}
	}

	/**
	 * Send a topic to subscribe to
	 */
	private void subscribeToTopic(String topicName) throws MqttException {

		if ((mqttClient != null) && (mqttClient.isConnected())) {
			String newTopics[] = { topicName };
			this.mqttClient.subscribe(newTopics, MQTT_QUALITIES_OF_SERVICE);

		} else {
			Log.e(TAG, "Connection error ："
					+ "No connection");
		}
	}

	/**
	 * Receives incoming PUBLISH messages
	 * 
	 */
	class MqttCallback implements MqttSimpleCallback {

		@Override
		public void connectionLost() throws Exception {
			LogUtil.print(
					parentService,
					TAG,
					"▲" + hostName + ":" + PORT + "连接丢失.",
					hostName + ":" + PORT + " connection lost");
			// The client is dropped so publish and subscribe see no connection. It reconnects here
			// only if callBack reports the network up; otherwise the next sendKeepAlive triggers
			// reConnect.
			mqttClient = null;
			if (callBack.getNetworkStatus()) {
				// 判断网络是否已连接
				LogUtil.print(parentService, TAG, "进行重连...",
						"start reconnect...");
				reConnect();
			}

		}

		@Override
		public void publishArrived(String topicName, byte[] payload, int qos,
				boolean retained) throws Exception {
			// The payload is decoded with the platform default charset.
			callBack.showMessage(new String(payload));

		}
	}

	/**
	 * Sends a message to the message broker, requesting that it be
	 * published to the specified topic.
	 * 
	 * @throws InterruptedException
	 */
	private void publishToTopic(String topicName, String message)
			throws MqttException, InterruptedException {

		if ((mqttClient != null) && (mqttClient.isConnected())) {

			Log.v(TAG, "start publish...");
			// Published with QoS 0 and the retained flag set.
			int ret = mqttClient.publish(topicName, message.getBytes(), 0,
					true);
			Log.v(TAG, "publish ret = " + ret);
		} else {
			LogUtil.print(
					parentService,
					TAG,
					"MQTT对象 " + hostName + ":" + PORT + " 没有连接...",
					hostName + ":" + PORT + " disconnection");
			LogUtil.print(parentService, TAG, "开始重连...", "reconnect...");
			reConnect();
		}
	}

	/**
	 * Connects to the message broker with the specified connection
	 * parameters and sets up the topic - callback mappings.
	 * 
	 * @throws Exception
	 */
	private void createMQTTConnect() throws Exception {
		LogUtil.print(
				parentService,
				TAG,
				"开始创建MQTT对象:" + hostName + ":" + PORT,
				"start create:" + hostName + ":" + PORT);
		String mqttConnSpec = "tcp://" + hostName + "@" + PORT;
		mqttClient = MqttClient.createMqttClient(mqttConnSpec,
				MQTT_PERSISTENCE);
		// clientToken is both the client id and the only subscribed topic. Clean session is true,
		// so earlier subscriptions are not kept, and keep alive is 900 seconds.
		mqttClient.connect(clientToken, true, MQTT_KEEP_ALIVE);
		// The handler is registered before subscribing, so messages sent right after the
		// subscription reach mqttCallback.
		mqttClient.registerSimpleHandler(mqttCallback);

		subscribeToTopic(clientToken);
		if (mqttClient.isConnected()) {
			LogUtil.print(
					parentService,
					TAG,
					"已经与MQTT对象:" + hostName + ":" + PORT + " 建立连接,token:"
							+ clientToken, "Connection established to "
							+ hostName + " on topic:" + clientToken);
		}

	}

	/**
	 * 销毁对象
	 */
	public synchronized void destoryMqtt() {
		// This is set before disconnecting so that pending reconnect tasks see it and skip
		// connect().
		IsClose = true;
		disconnect();
		mqttClient = null;
	}

	/**
	 * 重新连接
	 */
	private synchronized void reConnect() {
		Log.v(TAG, "on reconnect...");
		// reConnect is synchronized, so a lost connection, a failed keep-alive and a publish on a
		// dead link cannot start two attempts at once. While a connect task is still running
		// (lastConnectFinish false from queueing to its end), the request is dropped rather than
		// queued.
		if (lastConnectFinish) {
			disconnect();
			mqttClient = null;
			lastConnectFinish = false;
			Runnable tk = new Runnable() {
				@Override
				public void run() {

					try {
						// Waits CONNECT_INTERIVAL (500 ms) before connecting; an interrupt cuts
						// the wait short but still connects.
						Thread.sleep(CONNECT_INTERIVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// destoryMqtt sets IsClose, so a reconnect still waiting out its delay does
					// nothing once the client is destroyed.
					if (!IsClose) {
						connect();
					}
				}
			};
			ThreadPoolUtil.getInstance().execute(tk);
		} else {
			Log.v(TAG, "waiting last connect finish...");
		}
	}

	/**
	 * 连接
	 */
	private void connect() {
		LogUtil.print(parentService, TAG, "开始MQTT的连接:" + hostName + ":" + PORT,
				"start mqtt connect:" + hostName + ":" + PORT);
		// The flag is cleared before the task is queued. The finally block sets it again whatever
		// createMQTTConnect throws, so a failed attempt never blocks later reconnects.
		lastConnectFinish = false;
		Runnable tk = new Runnable() {
			@Override
			public void run() {
				try {
					// A client destroyed before or while connecting keeps no connection.
					if (!IsClose) {
						createMQTTConnect();
					}
					if (IsClose) {
						disconnect();
					}
				} catch (MqttException e) {
					LogUtil.print(parentService, TAG, "▲与:" + hostName + ":"
							+ PORT + " 连接失败,请检查网络或服务端是否开启.", "new " + hostName
							+ " err " + e.getMessage());
					e.printStackTrace();
					// Also a failed subscription: dropping the link lets the keep-alive reconnect.
					disconnect();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					lastConnectFinish = true;
				}
			}
		};
		ThreadPoolUtil.getInstance().execute(tk);
	}

	public void sendKeepAlive() {
		LogUtil.print(parentService, TAG, "进入 MqttClient sendKeepAlive 方法",
				"start MqttClient sendKeepAlive");
		try {
			// For example, APPName "demo" publishes to "demo/keepalive". When not connected,
			// publishToTopic reconnects by itself without throwing, so the failure log below only
			// covers thrown errors.
			publishToTopic(APPName + "/keepalive", clientToken);
		} catch (Exception e) {
			LogUtil.print(parentService, TAG, "▲ MQTT心跳失败...",
					"▲ sendKeepAlive failed");
			Log.e(TAG, "on keep alive err \\n" + (e.getMessage() != null ? e.getMessage() : "NULL"));
			reConnect();
			return;
		}
		LogUtil.print(parentService, TAG, "MQTT对象 " + hostName + ":" + PORT
				+ " 保持连接中...", hostName + ":" + PORT + " alive...");
	}

	/**
	 * pushIP must not be null; both host and port have to match.
	 */
	public boolean clientExist(String pushIP, int port) {
		if (pushIP.equals(hostName) && port == PORT) {
			return true;
		}
		return false;
	}

}
