package com.wellelio.nutapp.mqtt;

/**
 * Added through MQTTConnectionManager, which drops it when no connection exists yet.
 */
public interface IReceivedMessageListener {

    /**
     * message event,
     *
     * @param messageBean the arrived message.
     */
    void onMessageReceived(ReceivedMessage messageBean);
}
