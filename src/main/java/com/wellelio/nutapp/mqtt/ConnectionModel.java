/*
 * Holds connection settings as private fields behind getters and setters that check nothing, so
 * any value, including null strings, a zero port or an out-of-range QoS, is stored exactly as
 * given.
 */
package com.wellelio.nutapp.mqtt;

/**
 * The settings of one connection, copied from MQTTConnectionManager.Builder: server, login,
 * timing, TLS key names and the Last Will and Testament (LWT).
 */
public class ConnectionModel {
    private String clientHandle;
    private String clientId;
    private String serverHostName;
    private int serverPort;
    private boolean tlsConnection;
    private String username;
    /**
     * Kept in a plain String, as given.
     */
    private String password;
    /**
     * Write-only: neither TLS key name has a getter, so this class never hands them back.
     */
    private String tlsServerKey;
    private String tlsClientKey;
    private int timeout;
    private int keepAlive;
    /**
     * Clean session in the MQTT sense: when true, the broker keeps no subscriptions or queued
     * messages for the client between connections.
     */
    private boolean cleanSession;
    /**
     * In MQTT the broker publishes the will message on this topic when the client drops without a
     * clean disconnect.
     */
    private String lwtTopic;
    private String lwtMessage;
    /**
     * MQTT QoS level for the will, meant to be 0, 1 or 2.
     */
    private int lwtQos;
    /**
     * When true, the broker keeps the will as the retained message of lwtTopic.
     */
    private boolean lwtRetain;

    public String getClientHandle() {
        return clientHandle;
    }

    public void setClientHandle(String clientHandle) {
        this.clientHandle = clientHandle;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getServerHostName() {
        return serverHostName;
    }

    public void setServerHostName(String serverHostName) {
        this.serverHostName = serverHostName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public boolean isTlsConnection() {
        return tlsConnection;
    }

    public void setTlsConnection(boolean tlsConnection) {
        this.tlsConnection = tlsConnection;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTlsServerKey(String tlsServerKey) {
        this.tlsServerKey = tlsServerKey;
    }

    public void setTlsClientKey(String tlsClientKey) {
        this.tlsClientKey = tlsClientKey;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public String getLwtTopic() {
        return lwtTopic;
    }

    public void setLwtTopic(String lwtTopic) {
        this.lwtTopic = lwtTopic;
    }

    public String getLwtMessage() {
        return lwtMessage;
    }

    public void setLwtMessage(String lwtMessage) {
        this.lwtMessage = lwtMessage;
    }

    public int getLwtQos() {
        return lwtQos;
    }

    public void setLwtQos(int lwtQos) {
        this.lwtQos = lwtQos;
    }

    public boolean isLwtRetain() {
        return lwtRetain;
    }

    public void setLwtRetain(boolean lwtRetain) {
        this.lwtRetain = lwtRetain;
    }
}
