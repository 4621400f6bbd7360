/*
 * Stand-in for IBM's MQTT client (com.ibm.mqtt.MqttPersistence, the IA92 wmqtt library): only the
 * type MQTTConstants.USE_PERSISTENCE is declared with (its value is null).
 */
package com.ibm.mqtt;

public interface MqttPersistence {
}
