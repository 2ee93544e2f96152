/*
 * Drives the MQTT tool screen: its connect checkbox, subscribe button and publish button, using a
 * token fetched from the test server after login. It then uses MQTTManager directly, where a
 * stored token must be replaced. The screen's status and message TextViews are polled with
 * MqttServiceHost.idleUntil and then asserted again, with the text as the failure message, so a
 * timeout shows what the screen held. The logged-in user's uuid is part of the topic the published
 * message arrives on.
 */
package com.wellelio.nutapp.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ServerTestBase;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.PrefUtils;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The MQTT tool screen and MQTTManager against the stand-in server, whose token answer points
 * at the local mosquitto broker (system property standin.mqtt.port; .ci/run starts it).
 */
@RunWith(RobolectricTestRunner.class)
public class MQTTTestActivityTest extends ServerTestBase {
    private Application mApp;
    private User mUser;

    @Before
    public void registerAndLogin() {
        mApp = RuntimeEnvironment.getApplication();
        MqttServiceHost.bind(mApp);
        // The user's uuid appears in the topic expected below.
        mUser = loginNewUser();
    }

    @Test
    public void connectSubscribeAndPublishShowsTheMessage() throws Exception {
        MQTTTestActivity activity = Robolectric.buildActivity(MQTTTestActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.tv_mqtt_connect);
        activity.findViewById(R.id.cb_mqtt_connect).performClick();
        MqttServiceHost.idleUntil(() -> status.getText().toString().endsWith("Status: CONNECTED"));
        assertTrue(status.getText().toString(), status.getText().toString().endsWith("Status: CONNECTED"));
        // Connecting stores the fetched token in preferences.
        assertFalse(PrefUtils.getMQTTToken(mApp).isEmpty());

        activity.findViewById(R.id.bt_mqtt_subscribe).performClick();
        activity.findViewById(R.id.bt_mqtt_publish).performClick();
        TextView messages = activity.findViewById(R.id.tv_mqtt_message);
        // The subscribe listener's line: the arrival time, then the text.
        MqttServiceHost.idleUntil(() -> Arrays.stream(messages.getText().toString().split("\n"))
                .anyMatch(line -> line.endsWith(" Hi I'm Nut Client") && !line.startsWith("Action")));
        assertTrue(messages.getText().toString(), Arrays.stream(messages.getText().toString().split("\n"))
                .anyMatch(line -> line.endsWith(" Hi I'm Nut Client") && !line.startsWith("Action")));
        // The history line names the full topic, TRACKER/NUT/<user uuid>/app_test.
        assertTrue(messages.getText().toString().contains("Received: Hi I'm Nut Client Topic: TRACKER/NUT/"
                + mUser.uuid + "/app_test"));
        activity.finish();
    }

    @Test
    public void expiredStoredTokenFetchesANewOne() throws Exception {
        // The stored info points at port 1 with token "old". The asserts below expect a connection
        // on the broker's port with a different token, so neither stored value may end up in use.
        PrefUtils.saveMQTTInfo(mApp, "{\"token\":\"old\",\"expire_time\":" + (CalendarUtils.getTimestamp() + 3600)
                + ",\"host\":\"127.0.0.1\",\"port\":1,\"client_id\":\"old\",\"username\":\"\",\"password\":\"\","
                + "\"keepalive\":60,\"connect_timeout\":30,\"clean\":true,\"subscribe\":[]}");
        MQTTManager manager = new MQTTManager(mApp, mUser.uuid);
        manager.connectServer(evt -> { });
        MqttServiceHost.idleUntil(manager::isConnected);
        assertTrue(manager.isConnected());
        assertNotEquals("old", PrefUtils.getMQTTToken(mApp));
        // The port the manager reports must be the broker's, taken from the system property with
        // the same 1883 default.
        assertEquals(Integer.getInteger("standin.mqtt.port", 1883).intValue(), manager.getPort());
        manager.closeServer();
    }
}
