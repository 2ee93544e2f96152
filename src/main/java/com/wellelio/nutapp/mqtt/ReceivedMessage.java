package com.wellelio.nutapp.mqtt;

import java.util.Date;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A message that arrived on a subscribed topic, with the time it arrived.
 */
public class ReceivedMessage {
    private final String topic;
    private final MqttMessage message;
    private final Date timestamp;

    public ReceivedMessage(String topic, MqttMessage message) {
        this.topic = topic;
        this.message = message;
        this.timestamp = new Date();
    }

    public String getTopic() {
        return topic;
    }

    public MqttMessage getMessage() {
        return message;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
