/*
 * Configures, opens and drives one MQTT connection at a time for the app. A caller fills a
 * Builder, passes it with setBuilder, then calls connectServer, which validates the settings into
 * a ConnectionModel, creates a Connection with MqttConnectOptions, registers the caller's property
 * listener and starts an asynchronous connect. The resulting Connection is kept in mConnection and
 * used by subscribe, unsubscribe, publish and disconnect; each of these attaches an ActionListener
 * that records the outcome on the connection. Incoming messages and lost connections arrive
 * through MqttCallbackHandler, which forwards them to the current mConnection.
 */
package com.wellelio.nutapp.mqtt;

import android.content.Context;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import timber.log.Timber;

public class MQTTConnectionManager {
    private static final int MQTT_QOS_MOST_ONCE = 0;
    private static final int MQTT_QOS_LEASE_ONCE = 1;
    private static final int MQTT_QOS_EXACTLY_ONCE = 2;
    /**
     * QoS used when publishMessage is called without one: 1, which MQTT defines as at-least-once
     * delivery.
     */
    private static final int MQTT_QOS_DEFAULT = 1;

    /**
     * Settings for the next connectServer call; it must be supplied through setBuilder first,
     * otherwise buildConnModel throws IllegalArgumentException.
     */
    protected Builder builder;
    /**
     * The connection made by the latest connectServer; null until then, which subscribe,
     * unsubscribe, publish and listener registration check before use.
     */
    private Connection mConnection;

    private final Context mContext;
    private static final boolean MQTT_RETAIN_DEFAULT = false;
    private static final String MQTT_LWT_TOPLIC = "";
    private static final String MQTT_LWT_MESSAGE = "";
    private static final int MQTT_LWT_QOS = 0;
    private static final boolean MQTT_LWT_RETAIN = false;

    public MQTTConnectionManager(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new Connection and replaces mConnection with it.
     */
    public void connectServer(PropertyChangeListener propertyChangeListener) {
        // Runs first, so a null builder, client id or host name fails here before
        // builder.subscriptions is read below.
        ConnectionModel model = buildConnModel(builder);
        Connection connection = createConnection(mContext, model);

        connection.registerChangeListener(propertyChangeListener);

        // set any subscriptions
        if (builder.subscriptions != null && builder.subscriptions.size() > 0) {
            // The subscriptions are only stored on the connection here; ActionListener sends them
            // once the connect succeeds.
            connection.setSubscriptions(builder.subscriptions);
        }
        mConnection = connection;

        // Asynchronous: the method returns before the connection is up, and the status later moves
        // from CONNECTING to CONNECTED or ERROR in ActionListener.
        connect(connection);
    }

    public void disconnectServer() {
        // disconnect does not check for null, so this guard keeps it from running before
        // connectServer or after the link is down.
        if (isConnected()) {
            disconnect(mConnection);
        }
    }

    public void closeServer() {
        // The disconnect is asynchronous, so the status is forced to DISCONNECTED without waiting
        // and the client's Android resources are released; any exception, including the one raised
        // when no connection was ever made, is ignored by the catch.
        try {
            disconnectServer();
            mConnection.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
            mConnection.getClient().unregisterResources();
        } catch (Exception ignored) {
        }
    }

    public boolean isConnected() {
        if (mConnection != null && mConnection.isConnected()) {
            return true;
        }
        return false;
    }

    public void subscribeMessage(String topic, int qos) {
        if (mConnection != null) {
            subscribe(mConnection, topic, qos);
        } else {
            Timber.e("Subscribe failure, connection is null.");
        }
    }

    /**
     * Has no effect if called before connectServer, since listeners are stored on the Connection
     * object.
     */
    public void addReceivedMessageListener(IReceivedMessageListener listener) {
        if (mConnection != null) {
            mConnection.addReceivedMessageListener(listener);
        }
    }

    public void unsubscribeMessage(String topic) {
        if (mConnection != null) {
            unsubscribe(mConnection, topic);
        } else {
            Timber.e("Unsubscribe failure, connection is null.");
        }
    }

    public void publishMessage(String topic, String message) {
        // The overloads chain down with defaults, e.g. publishMessage("a/b", "on") becomes
        // publishMessage("a/b", "on", 1, false).
        publishMessage(topic, message, MQTT_QOS_DEFAULT);
    }

    public void publishMessage(String topic, String message, int qos) {
        publishMessage(topic, message, qos, MQTT_RETAIN_DEFAULT);
    }

    public void publishMessage(String topic, String message, int qos, boolean retained) {
        if (mConnection != null) {
            publish(mConnection, topic, message, qos, retained);
        } else {
            Timber.e("Publish failure, connection is null.");
        }
    }

    /**
     * Copies the Builder into a ConnectionModel; only a null builder, client id or host name is
     * rejected, the other fields pass through unchecked. Last-will values always come from the
     * class constants, never from the builder.
     */
    private ConnectionModel buildConnModel(Builder builder) {
        if (builder == null || builder.clientId == null || builder.serverHostName == null) {
            throw new IllegalArgumentException("Create connection model fail, parameter is null.");
        }

        ConnectionModel model = new ConnectionModel();
        model.setClientHandle(builder.clientHandle);
        model.setClientId(builder.clientId);
        model.setServerHostName(builder.serverHostName);
        model.setServerPort(builder.serverPort);
        model.setTlsConnection(builder.tlsConnection);
        model.setUsername(builder.username);
        model.setPassword(builder.password);
        model.setTlsServerKey(builder.tlsServerKey);
        model.setTlsClientKey(builder.tlsClientKey);
        model.setTimeout(builder.timeout);
        model.setKeepAlive(builder.keepAlive);
        model.setCleanSession(builder.cleanSession);

        // Last Will and Testament (LWT) Defaults
        model.setLwtTopic(MQTT_LWT_TOPLIC);
        model.setLwtMessage(MQTT_LWT_MESSAGE);
        model.setLwtQos(MQTT_LWT_QOS);
        model.setLwtRetain(MQTT_LWT_RETAIN);
        return model;
    }

    /**
     * Only handle, id, host, port and the TLS flag go to Connection.createConnection; the
     * remaining settings reach it as MqttConnectOptions added below.
     */
    private Connection createConnection(Context context, ConnectionModel model) {
        Connection client = Connection.createConnection(
                context,
                model.getClientHandle(),
                model.getClientId(),
                model.getServerHostName(),
                model.getServerPort(),
                model.isTlsConnection());

        // set the initial connection status
        if (client.isConnected()) {
            // If the client already reports connected the status starts as CONNECTED, otherwise
            // CONNECTING until ActionListener reports the result.
            client.changeConnectionStatus(Connection.ConnectionStatus.CONNECTED);
        } else {
            client.changeConnectionStatus(Connection.ConnectionStatus.CONNECTING);
        }

        // add connect option
        client.addConnectionOptions(optionsFromModel(model));
        return client;
    }

    /**
     * A null connection is ignored. If connect throws, the error is logged and the status is set
     * to ERROR, as for a connect that fails later.
     */
    private void connect(Connection connection) {
        if (connection != null) {
            String actionTaken = String.format("Connect %s:%s",
                    connection.getHostName(), connection.getPort());
            ActionListener listener = new ActionListener(connection, ActionListener.Action.CONNECT, actionTaken);

            // register self callback for receive sub message.
            MqttCallback callbackHandler = new MqttCallbackHandler();
            // Set before connect so that messages and connection loss after connecting reach
            // MqttCallbackHandler.
            connection.getClient().setCallback(callbackHandler);
            // this is for debug to show log.
            MqttTraceHandler traceCallback = new MqttTraceCallback();
            connection.getClient().setTraceCallback(traceCallback);
            try {
                Timber.d("MQTT connect client= %s %s", connection.getHostName(), connection.getPort());
                // The null is the user context; passing the listener makes the result arrive in
                // ActionListener.onSuccess or onFailure.
                connection.getClient().connect(connection.getConnectionOptions(), null, listener);
            } catch (MqttException e) {
                Timber.e("MqttException occurred: " + e.getMessage());
                connection.changeConnectionStatus(Connection.ConnectionStatus.ERROR);
            }
        }
    }

    /**
     * Expects a non-null connection, which disconnectServer ensures by checking isConnected first.
     * Errors thrown by the call are only logged and leave the status unchanged; an asynchronous
     * failure reaches ActionListener, which sets DISCONNECTED.
     */
    private void disconnect(Connection connection) {
        String actionTaken = String.format("Disconnect ID:%s Host:%s",
                connection.getId(), connection.getHostName());
        ActionListener listener = new ActionListener(connection, ActionListener.Action.DISCONNECT, actionTaken);

        try {
            Timber.d("MQTT disconnect client=%s %s", connection.getHostName(), connection.getPort());
            connection.getClient().disconnect(null, listener);
        } catch (MqttException | IllegalArgumentException | NullPointerException exception) {
            Timber.e("MqttException occurred during disconnect: " + exception.getMessage());
        }
    }

    private void subscribe(Connection connection, String topic, int qos) {
        // For topic "a/b" and qos 1 this gives "subscribe a/b qos=1", which ActionListener records
        // as "Action Finish: subscribe a/b qos=1".
        String actionTaken = String.format("subscribe %s qos=%d", topic, qos);
        ActionListener listener = new ActionListener(connection, ActionListener.Action.SUBSCRIBE, actionTaken);

        try {
            connection.getClient().subscribe(topic, qos, null, listener);
        } catch (MqttException | IllegalArgumentException | NullPointerException exception) {
            // Errors thrown here are only logged; nothing is recorded on the connection.
            Timber.e("MqttException subscribe error: %s", exception.getMessage());
        }
    }

    private void unsubscribe(Connection connection, String topic) {
        String actionTaken = String.format("unsubscribe %s", topic);
        ActionListener listener = new ActionListener(connection, ActionListener.Action.UNSUBSCRIBE, actionTaken);

        try {
            connection.getClient().unsubscribe(topic, null, listener);
        } catch (MqttException | IllegalArgumentException | NullPointerException exception) {
            Timber.e("MqttException unsubscribe error: %s", exception.getMessage());
        }
    }

    private void publish(Connection connection, String topic, String message, int qos, boolean retained) {
        // The full payload text goes into the action description, so it appears in the recorded
        // history and the logs.
        String actionTaken = String.format("publish to %s qos=%d retain=%s msg= %s",
                topic, qos, retained, message);
        ActionListener listener = new ActionListener(connection, ActionListener.Action.PUBLISH, actionTaken);

        try {
            // getBytes encodes with the platform default charset, the same default messageArrived
            // uses to decode incoming payloads.
            connection.getClient().publish(topic, message.getBytes(), qos, retained, null, listener);
        } catch (MqttException | IllegalArgumentException | NullPointerException exception) {
            Timber.e("MqttException publish error: %s", exception.getMessage());
        }
    }


    /**
     * Username and password are set only when they differ from ActivityConstants.empty, and the
     * will only when both its topic and its message differ from it.
     */
    private MqttConnectOptions optionsFromModel(ConnectionModel model) {
        MqttConnectOptions options = new MqttConnectOptions();

        options.setCleanSession(model.isCleanSession());
        // MqttConnectOptions takes both values in seconds; the Builder defaults are 30 for the
        // timeout and 60 for keep-alive.
        options.setConnectionTimeout(model.getTimeout());
        options.setKeepAliveInterval(model.getKeepAlive());

        if (!model.getUsername().equals(ActivityConstants.empty)) {
            options.setUserName(model.getUsername());
        }

        if (!model.getPassword().equals(ActivityConstants.empty)) {
            options.setPassword(model.getPassword().toCharArray());
        }

        if (!model.getLwtTopic().equals(ActivityConstants.empty) && !model.getLwtMessage().equals(ActivityConstants.empty)) {
            options.setWill(model.getLwtTopic(), model.getLwtMessage().getBytes(),
                    model.getLwtQos(), model.isLwtRetain());
        }

        return options;
    }

    /**
     * Mutable settings holder with defaults of port 1883, keep-alive 60, timeout 30, clean session
     * on and TLS off; clientId and serverHostName have no default and must be set before
     * connectServer.
     */
    public static class Builder {

        //Handle identifying this connection
        protected String clientHandle = null;
        //ClientId used for the connection
        protected String clientId = null;
        //Host name of server
        protected String serverHostName = null;
        //Port number of server
        protected int serverPort = 1883;
        //Is the connection an SSL connection
        protected boolean tlsConnection = false;
        //User Name for the connection
        protected String username = ActivityConstants.empty;
        //Password for the connection
        protected String password = ActivityConstants.empty;
        //tls信任证书名称
        protected String tlsServerKey = ActivityConstants.empty;
        //tls设备证书文件|设备秘钥文件
        protected String tlsClientKey = ActivityConstants.empty;
        //Keep Alive interval for the connection
        protected int keepAlive = 60;
        //Time to wait before timing out connection
        protected int timeout = 30;
        //Should the connection be started CleanSession
        protected boolean cleanSession = true;
        //The subscriptions for this connection
        protected List<Subscription> subscriptions = new ArrayList<>();

        /**
         * Appends to the existing list rather than replacing it, so two calls keep both lists;
         * null or empty input is ignored.
         */
        public void setSubscriptions(List<Subscription> newSubs) {
            if (newSubs != null && newSubs.size() > 0) {
                subscriptions.addAll(newSubs);
            }
        }

        public void setCleanSession(boolean clean) {
            this.cleanSession = clean;
        }

        public void setClientHandle(String clientHandle) {
            this.clientHandle = clientHandle;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setKeepAlive(int keepAlive) {
            this.keepAlive = keepAlive;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setServerHostName(String serverHostName) {
            this.serverHostName = serverHostName;
        }

        public void setServerPort(int serverPort) {
            this.serverPort = serverPort;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public void setTlsClientKey(String tlsClientKey) {
            this.tlsClientKey = tlsClientKey;
        }

        public void setTlsConnection(boolean tlsConnection) {
            this.tlsConnection = tlsConnection;
        }

        public void setTlsServerKey(String tlsServerKey) {
            this.tlsServerKey = tlsServerKey;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }

    /**
     * As an inner class it reads the manager's current mConnection field each time rather than
     * holding a connection of its own.
     */
    class MqttCallbackHandler implements MqttCallback {

        @Override
        public void connectionLost(Throwable cause) {
            // A null cause is ignored; only a non-null cause records "Connection Lost" and sets
            // DISCONNECTED.
            if (cause != null) {
                Timber.d("MQTT Connection Lost: " + cause.getMessage());

                if (null != mConnection) {
                    String connectionLostMsg = "Connection Lost";
                    mConnection.addAction(connectionLostMsg);
                    mConnection.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
                }
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            if (null != mConnection) {
                // The payload is decoded with the platform default charset for the log and history
                // text, while Connection.messageArrived receives the undecoded MqttMessage.
                String messageString = String.format("Received: %s Topic: %s", new String(message.getPayload()), topic);
                Timber.i(messageString);
                // received message call back
                mConnection.messageArrived(topic, message);
                // record the message as an action
                mConnection.addAction(messageString);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    /**
     * Forwards trace output from the Paho Android service to Timber: debug traces at info level,
     * errors and exceptions at error level.
     */
    class MqttTraceCallback implements MqttTraceHandler {

        @Override
        public void traceDebug(String tag, String message) {
            Timber.i("MQTT TraceCallback arg0=%s arg1=%s", tag, message);
        }

        @Override
        public void traceError(String tag, String message) {
            Timber.e("MQTT TraceCallback arg0=%s arg1=%s", tag, message);
        }

        @Override
        public void traceException(String tag, String message, Exception e) {
            Timber.e("MQTT TraceCallback arg0=%s arg1=%s arg2=%s", tag, message, e);
        }
    }

    /**
     * Returns this for chaining, e.g. new
     * MQTTConnectionManager(ctx).setBuilder(b).connectServer(listener).
     */
    public MQTTConnectionManager setBuilder(Builder builder) {
        this.builder = builder;
        return this;
    }
}
