package com.wellelio.nutapp.mqtt;

/**
 * A topic filter and its QoS, subscribed again each time the connection of clientHandle connects.
 */
public class Subscription {
    private final String topic;
    private final int qos;
    private final String clientHandle;

    public Subscription(String topic, int qos, String clientHandle) {
        this.topic = topic;
        this.qos = qos;
        this.clientHandle = clientHandle;
    }

    public String getTopic() {
        return topic;
    }

    public int getQos() {
        return qos;
    }
}
