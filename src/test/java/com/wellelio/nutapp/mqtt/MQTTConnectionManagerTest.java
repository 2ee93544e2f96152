/*
 * Connects an MQTTConnectionManager with one saved subscription through the bound Paho service and
 * records each property-change event it fires as a "name value" string in mEvents. The tests
 * assert on those strings, on isConnected and on received messages. In one case a message
 * published to a topic the manager's own wildcard subscription matches must come back, both to a
 * message listener and as a history event, and closing must report DISCONNECTED. In the other, a
 * connection to port 1 must fail with ERROR as the very first event.
 */
package com.wellelio.nutapp.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Connection through MQTTConnectionManager and Paho's MqttService to the local mosquitto broker
 * (127.0.0.1, port from system property standin.mqtt.port, default 1883; .ci/run starts it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MQTTConnectionManagerTest {
    /**
     * Integer.getInteger falls back to 1883 when the property is unset or not a number.
     */
    private static final int BROKER_PORT = Integer.getInteger("standin.mqtt.port", 1883);

    private Application mApp;
    /**
     * JUnit makes a new instance per test, so each test starts with an empty event list.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void bindMqttService() {
        mApp = RuntimeEnvironment.getApplication();
        MqttServiceHost.bind(mApp);
    }

    private MQTTConnectionManager connect(int port, String topicFilter) {
        MQTTConnectionManager.Builder builder = new MQTTConnectionManager.Builder();
        builder.setClientHandle("handle");
        // The port is part of the client id, so the two tests connect under different ids.
        builder.setClientId("test-" + port);
        builder.setServerHostName("127.0.0.1");
        builder.setServerPort(port);
        builder.setUsername("user");
        builder.setPassword("secret");
        // QoS 1, tied to the same client handle that the builder sets above.
        builder.setSubscriptions(Collections.singletonList(new Subscription(topicFilter, 1, "handle")));
        MQTTConnectionManager manager = new MQTTConnectionManager(mApp).setBuilder(builder);
        manager.connectServer(evt -> mEvents.add(evt.getPropertyName() + " " + evt.getNewValue()));
        return manager;
    }

    @Test
    public void savedSubscriptionReceivesPublishedMessage() throws Exception {
        // "+" matches exactly one topic level, so "TRACKER/NUT/u1/app_test" is delivered back to
        // this subscription.
        MQTTConnectionManager manager = connect(BROKER_PORT, "TRACKER/NUT/u1/+");
        MqttServiceHost.idleUntil(manager::isConnected);
        assertTrue(mEvents.toString(), manager.isConnected());

        List<String> received = new ArrayList<>();
        manager.addReceivedMessageListener(msg ->
                received.add(msg.getTopic() + " " + new String(msg.getMessage().getPayload())));
        manager.publishMessage("TRACKER/NUT/u1/app_test", "hello");
        MqttServiceHost.idleUntil(() -> !received.isEmpty());
        assertEquals(Collections.singletonList("TRACKER/NUT/u1/app_test hello"), received);
        assertTrue(mEvents.contains("history Received: hello Topic: TRACKER/NUT/u1/app_test"));

        manager.closeServer();
        // Checked with no wait, so closeServer must already have fired the DISCONNECTED event when
        // it returns.
        assertTrue(mEvents.contains("connectionStatus DISCONNECTED"));
    }

    @Test
    public void refusedConnectionEndsInError() throws Exception {
        MQTTConnectionManager manager = connect(1, "TRACKER/NUT/u1/+");
        MqttServiceHost.idleUntil(() -> mEvents.contains("connectionStatus ERROR"));
        // ERROR must be the first event recorded, with no CONNECTED before it.
        assertEquals("connectionStatus ERROR", mEvents.get(0));
        assertFalse(manager.isConnected());
    }
}
