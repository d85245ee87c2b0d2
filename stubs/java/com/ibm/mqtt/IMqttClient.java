// Stands in for the IBM IA92 MQTT client API (com.ibm.mqtt), handing every call on to Eclipse Paho.
package com.ibm.mqtt;

public interface IMqttClient {
	void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException;

	void registerSimpleHandler(MqttSimpleCallback callback);

	boolean isConnected();

	int subscribe(String[] topics, int[] qos) throws MqttException;

	int publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException;

	void disconnect() throws MqttPersistenceException;
}
