/*
 * Turns the asynchronous results of MQTT client calls into state on a Connection. The manager
 * creates one listener per call, fixing the kind of action and a text describing it; the client
 * later calls onSuccess or onFailure, which dispatch on that kind. Connect and disconnect outcomes
 * change the connection status, while every outcome is recorded with addAction when a connection
 * is present, and logged. A successful connect also sends the connection's saved subscriptions.
 */
package com.wellelio.nutapp.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

import timber.log.Timber;

/**
 * This Action Listener class to receive the mqtt connect or disconnect result.
 */
public class ActionListener implements IMqttActionListener {
    /**
     * The kind of call this listener reports on; it selects the branch in both onSuccess and
     * onFailure.
     */
    enum Action {
        CONNECT, DISCONNECT, SUBSCRIBE, UNSUBSCRIBE, PUBLISH
    }

    /**
     * Connection whose status and action history are updated; it may be null, in which case each
     * handler checks it and does nothing beyond the final log line.
     */
    private final Connection mConnection;
    private final Action action;
    /**
     * Description built by the caller, such as "subscribe a/b qos=1"; it is embedded in the
     * recorded "Action Finish: ..." or "Action Failure: ..." text and in log lines.
     */
    private final String actionTaken;

    /**
     * Constructor for the listener, used to create listeners for different types of actions
     *
     * @param mConnection mqtt connection info
     * @param action      Type of connect action (see {@link Action}
     * @param actionTaken Additional parameters associated with this action
     */
    public ActionListener(Connection mConnection, Action action, String actionTaken) {
        this.mConnection = mConnection;
        this.action = action;
        this.actionTaken = actionTaken;
    }


    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        // Each Action constant has its own case, so every success reaches exactly one helper
        // before the finish is logged.
        switch (action) {
            case CONNECT:
                connect();
                break;
            case DISCONNECT:
                disconnect();
                break;
            case SUBSCRIBE:
                subscribe();
                break;
            case UNSUBSCRIBE:
                unsubscribe();
                break;
            case PUBLISH:
                publish();
                break;
        }
        Timber.d("MQTT Action Finish: %s", actionTaken);
    }

    /**
     * on success connect mqtt server, subscribe mqtt channel.
     */
    private void connect() {
        // The status is set to CONNECTED and the action recorded before any saved subscription is
        // sent.
        if (null != mConnection) {
            String connectedMsg = "Client Connected";
            mConnection.changeConnectionStatus(Connection.ConnectionStatus.CONNECTED);
            mConnection.addAction(connectedMsg);
            Timber.i("MQTT %s connected.", mConnection.handle());

            // The try wraps the whole loop, so the first exception ends it and later saved
            // subscriptions are not sent; the status stays CONNECTED.
            try {
                // subscribe all saved subscriptions.
                for (Subscription sub : mConnection.getSubscriptions()) {
                    Timber.i("MQTT Auto-Subscribe: " + sub.getTopic() + " QOS: " + sub.getQos());
                    // These subscribe calls pass no listener, so their individual results are not
                    // recorded as actions.
                    mConnection.getClient().subscribe(sub.getTopic(), sub.getQos());
                }
            } catch (MqttException | IllegalArgumentException | NullPointerException exception) {
                Timber.e("MQTT Failed to Auto-Subscribe: " + exception.getMessage());
            }
        }
    }

    private void disconnect() {
        if (null != mConnection) {
            String disconnectedMsg = "Disconnected";
            // A successful disconnect sets DISCONNECTED and records "Disconnected" in the history.
            mConnection.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
            mConnection.addAction(disconnectedMsg);
            Timber.i("MQTT %s disconnected.", mConnection.handle());
        }
    }

    private void subscribe() {
        String message = String.format("Action Finish: %s", actionTaken);
        if (null != mConnection) {
            mConnection.addAction(message);
        }
    }

    private void unsubscribe() {
        String message = String.format("Action Finish: %s", actionTaken);
        if (null != mConnection) {
            mConnection.addAction(message);
        }
    }

    private void publish() {
        String message = String.format("Action Finish: %s", actionTaken);
        if (null != mConnection) {
            mConnection.addAction(message);
        }
    }


    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        switch (action) {
            case CONNECT:
                connect(exception);
                break;
            case DISCONNECT:
                disconnect(exception);
                break;
            case SUBSCRIBE:
                subscribe(exception);
                break;
            case UNSUBSCRIBE:
                unsubscribe(exception);
                break;
            case PUBLISH:
                publish(exception);
                break;
        }
        // A null exception is logged as "nothing" so the message can always be formatted.
        String message = exception != null ? exception.getMessage() : "nothing";
        Timber.e("MQTT Action error action=%s error=%s", actionTaken, message);
    }

    /**
     * A failed connect sets status ERROR and records "Action Failure: <actionTaken>"; the error
     * text itself is only logged by onFailure.
     */
    private void connect(Throwable exception) {
        String message = String.format("Action Failure: %s", actionTaken);
        if (null != mConnection) {
            mConnection.changeConnectionStatus(Connection.ConnectionStatus.ERROR);
            mConnection.addAction(message);
        }
    }

    /**
     * Even a failed disconnect leaves the status DISCONNECTED.
     */
    private void disconnect(Throwable exception) {
        String message = String.format("Action Failure: %s", actionTaken);
        if (null != mConnection) {
            mConnection.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
            mConnection.addAction(message);
        }
    }

    /**
     * Failed subscribe, unsubscribe and publish only record the failure text; the connection
     * status is left as it was.
     */
    private void subscribe(Throwable exception) {
        String message = String.format("Action Failure: %s", actionTaken);
        if (null != mConnection) {
            mConnection.addAction(message);
        }
    }

    private void unsubscribe(Throwable exception) {
        String message = String.format("Action Failure: %s", actionTaken);
        if (null != mConnection) {
            mConnection.addAction(message);
        }
    }

    private void publish(Throwable exception) {
        String message = String.format("Action Failure: %s", actionTaken);
        if (null != mConnection) {
            mConnection.addAction(message);
        }
    }
}
