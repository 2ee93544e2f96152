package com.wellelio.nutapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.ServerTestBase;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.push.receiver.UmengPushIntentService;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.util.PrefUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Push on the client this build picks, Umeng push: its token stored and synced to the
 * server, and a message the SDK hands to the app's push service sent on as the app's broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTestBase {
    private final NutTrackerApplication mApp = NutTrackerApplication.getInstance();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void tokenIsStoredAndSyncedToTheServer() throws Exception {
        // Vendor push is off in this flavor, so a Huawei phone gets Umeng too.
        ShadowBuild.setManufacturer("HUAWEI");
        User user = loginNewUser();
        // as NutTrackerService does once the user's profile is synced
        mApp.startPushClient();
        // what Umeng's register callback hands on
        mApp.updatePushToken("umeng-token-1");
        idle();
        for (int i = 0; i < 50 && mApp.isNeedSyncPushToken(); i++) {
            Thread.sleep(100);
            idle();
        }

        assertFalse(mApp.isNeedSyncPushToken());
        assertEquals("umeng-token-1", PrefUtils.getStringValue(mApp, "push_token", ""));
        JSONObject profile = AppRetrofit.parseResponseToJson(AppRetrofit.getAuthLoginApi()
                .getUser("Basic " + user.accessToken).blockingFirst()).getJSONObject("user");
        assertEquals("4", profile.getString("pushTokenType"));
        assertEquals("umeng-token-1", profile.getString("deviceToken"));
    }

    @Test
    public void messageToThePushServiceBecomesTheAppsBroadcastOnceLoggedIn() throws Exception {
        final List<String> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.wellelio.action.push.message"));
        JSONObject body = new JSONObject().put("msg_id", "m1").put("display_type", "custom")
                .put("body", new JSONObject().put("custom", "{\"type\":1}"));
        Intent intent = new Intent(mApp, UmengPushIntentService.class).putExtra("body", body.toString());
        // Umeng hands a message to the service as JobScheduler work, which Robolectric does not
        // run: the service gets it as the SDK passes it on.
        UmengPushIntentService service = Robolectric.buildService(UmengPushIntentService.class, intent).create().get();

        MyUserManager.getInstance().clearUser();
        service.onMessage(service, intent);
        loginNewUser();
        service.onMessage(service, intent);
        idle();

        assertEquals("[{\"type\":1}]", messages.toString());
    }
}
