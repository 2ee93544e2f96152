/*
 * Wraps one Paho MqttAndroidClient with its connect options, saved subscriptions and current
 * status. createConnection builds the server URI and the client; callers then attach options and
 * register listeners. changeConnectionStatus and addAction report through one
 * PropertyChangeSupport, while messageArrived wraps each incoming message and hands it to each
 * IReceivedMessageListener in the order they were added.
 */
package com.wellelio.nutapp.mqtt;

import android.content.Context;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * One MQTT connection: the Paho Android client, its connect options and saved subscriptions.
 * Status changes and recorded actions go to the registered PropertyChangeListeners under
 * ActivityConstants.ConnectionStatusProperty and ActivityConstants.HistoryProperty, arrived
 * messages to the IReceivedMessageListeners.
 */
public class Connection {

    public enum ConnectionStatus {
        CONNECTING, CONNECTED, DISCONNECTED, ERROR
    }

    private final String mClientHandle;
    private final String mClientId;
    private final String mHostName;
    private final int mPort;
    private final MqttAndroidClient mClient;

    private MqttConnectOptions mConnectionOptions;
    /**
     * Starts DISCONNECTED and changes only through changeConnectionStatus; isConnected is true
     * only for CONNECTED.
     */
    private ConnectionStatus mStatus = ConnectionStatus.DISCONNECTED;
    private List<Subscription> mSubscriptions = new ArrayList<>();
    /**
     * Listeners are only ever added, never removed.
     */
    private final List<IReceivedMessageListener> mReceivedMessageListeners = new ArrayList<>();
    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);

    private Connection(String clientHandle, String clientId, String hostName, int port,
                       MqttAndroidClient client) {
        mClientHandle = clientHandle;
        mClientId = clientId;
        mHostName = hostName;
        mPort = port;
        mClient = client;
    }

    /**
     * Builds the client for tcp://host:port, or ssl://host:port when tlsConnection is set.
     */
    public static Connection createConnection(Context context, String clientHandle, String clientId,
                                              String hostName, int port, boolean tlsConnection) {
        String uri = (tlsConnection ? "ssl://" : "tcp://") + hostName + ":" + port;
        MqttAndroidClient client = new MqttAndroidClient(context, uri, clientId);
        return new Connection(clientHandle, clientId, hostName, port, client);
    }

    public MqttAndroidClient getClient() {
        return mClient;
    }

    public String handle() {
        return mClientHandle;
    }

    public String getId() {
        return mClientId;
    }

    public String getHostName() {
        return mHostName;
    }

    public int getPort() {
        return mPort;
    }

    public void addConnectionOptions(MqttConnectOptions connectOptions) {
        // The options are only stored here; this class makes no use of them itself.
        mConnectionOptions = connectOptions;
    }

    public MqttConnectOptions getConnectionOptions() {
        return mConnectionOptions;
    }

    public List<Subscription> getSubscriptions() {
        // Hands out the live list, so a caller that changes it changes this connection's
        // subscriptions.
        return mSubscriptions;
    }

    public void setSubscriptions(List<Subscription> subscriptions) {
        mSubscriptions = subscriptions;
    }

    public boolean isConnected() {
        return mStatus == ConnectionStatus.CONNECTED;
    }

    public void changeConnectionStatus(ConnectionStatus connectionStatus) {
        ConnectionStatus oldStatus = mStatus;
        mStatus = connectionStatus;
        // PropertyChangeSupport sends no event when the old and new status are equal, so setting
        // the same status twice notifies no one.
        mChangeSupport.firePropertyChange(ActivityConstants.ConnectionStatusProperty, oldStatus, connectionStatus);
    }

    /**
     * Records an action: the listeners get it as the new value of the history property.
     */
    public void addAction(String action) {
        // The old value is null, so an event fires even when the same action text is recorded
        // twice in a row.
        mChangeSupport.firePropertyChange(ActivityConstants.HistoryProperty, null, action);
    }

    public void registerChangeListener(PropertyChangeListener listener) {
        mChangeSupport.addPropertyChangeListener(listener);
    }

    public void addReceivedMessageListener(IReceivedMessageListener listener) {
        mReceivedMessageListeners.add(listener);
    }

    public void messageArrived(String topic, MqttMessage message) {
        ReceivedMessage receivedMessage = new ReceivedMessage(topic, message);
        // Listeners run one after another on the calling thread; one that throws stops those after
        // it.
        for (IReceivedMessageListener listener : mReceivedMessageListeners) {
            listener.onMessageReceived(receivedMessage);
        }
    }
}
