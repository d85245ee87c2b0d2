// Stands in for the IBM IA92 MQTT client API (com.ibm.mqtt), handing every call on to Eclipse Paho.
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient implements IMqttClient {
	private final String uri;
	private org.eclipse.paho.client.mqttv3.MqttClient paho;
	private MqttSimpleCallback handler;

	/** connSpec is "tcp://host@port"; persistence is not used (Paho keeps messages in memory). */
	public static IMqttClient createMqttClient(String connSpec, MqttPersistence persistence) {
		return new MqttClient(connSpec);
	}

	private MqttClient(String connSpec) {
		int at = connSpec.lastIndexOf('@');
		uri = at < 0 ? connSpec : connSpec.substring(0, at) + ":" + connSpec.substring(at + 1);
	}

	public void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(cleanStart);
		options.setKeepAliveInterval(keepAlive);
		try {
			paho = new org.eclipse.paho.client.mqttv3.MqttClient(uri, clientId, new MemoryPersistence());
			setPahoCallback();
			paho.connect(options);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	public void registerSimpleHandler(MqttSimpleCallback callback) {
		handler = callback;
		if (paho != null) {
			setPahoCallback();
		}
	}

	private void setPahoCallback() {
		paho.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
				if (handler != null) {
					try {
						handler.connectionLost();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			public void messageArrived(String topic, MqttMessage message) throws Exception {
				if (handler != null) {
					handler.publishArrived(topic, message.getPayload(), message.getQos(), message.isRetained());
				}
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
	}

	public boolean isConnected() {
		return paho != null && paho.isConnected();
	}

	public int subscribe(String[] topics, int[] qos) throws MqttException {
		try {
			paho.subscribe(topics, qos);
			// This stub returns 0 for every subscribe and publish, where the IBM client returns
			// the message id of the request.
			return 0;
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	public int publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
		try {
			paho.publish(topic, payload, qos, retained);
			return 0;
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	public void disconnect() throws MqttPersistenceException {
		if (paho == null) {
			return;
		}
		try {
			if (paho.isConnected()) {
				paho.disconnect();
			}
			paho.close();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttPersistenceException(e);
		}
	}
}
