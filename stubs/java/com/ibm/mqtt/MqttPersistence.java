// Stands in for the IBM IA92 MQTT client API (com.ibm.mqtt), handing every call on to Eclipse Paho.
package com.ibm.mqtt;

// Only a type here: Paho keeps in-flight messages in memory.
public interface MqttPersistence {
}
