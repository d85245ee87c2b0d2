// Stands in for the IBM IA92 MQTT client API (com.ibm.mqtt), handing every call on to Eclipse Paho.
package com.ibm.mqtt;

public class MqttPersistenceException extends MqttException {
	public MqttPersistenceException(Throwable cause) {
		super(cause);
	}
}
