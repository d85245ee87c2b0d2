// Stands in for the IBM IA92 MQTT client API (com.ibm.mqtt), handing every call on to Eclipse Paho.
package com.ibm.mqtt;

public class MqttException extends Exception {
	public MqttException(Throwable cause) {
		super(cause);
	}
}
