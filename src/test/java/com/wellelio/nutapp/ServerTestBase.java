package com.wellelio.nutapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;

import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInNetwork;
import standin.server.StandInServer;

/**
 * Base of the tests that run the app against the stand-in server: one server per test class, the
 * app pointed at it, and new accounts on it logged in as the account screens log in; and what the
 * phone does for the screens: BLEService bound, time passing, the next screen shown.
 */
public abstract class ServerTestBase {
    protected static StandInServer sServer;
    private static int sUsers;

    /**
     * Started before the class's first test, inside its sandbox, so that the TLS listener of the
     * fixed https hosts runs on the app's security provider.
     */
    @Before
    public void startServer() throws Exception {
        if (sServer == null) {
            sServer = new StandInServer(0).start();
            StandInNetwork.install(sServer);
        }
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
        sServer = null;
    }

    /** A new e-mail account, now the app's user: its profile with the token, default switches. */
    protected static User loginNewUser() {
        String email = "user" + (++sUsers) + "@test.example";
        String token = AppRetrofit.parseResponseToJson(AppRetrofit.getAuthLoginApi()
                .register("email", RegisterRequestBody.createWithEmail(email, "secret1")).blockingFirst())
                .optString("access_token");
        User user = GsonHelper.getClassFromJsonString(AppRetrofit.parseResponseToJson(
                AppRetrofit.getAuthLoginApi().getUser("Basic " + token).blockingFirst()).optString("user"), User.class);
        user.initDefaultValue();
        MyUserManager.getInstance().setUser(user);
        return user;
    }

    /**
     * The phone's part for the screens that talk to trackers: Bluetooth on with its permissions,
     * BLEService bound for whoever asks.
     */
    protected static BLEService bindBleService() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(app, BLEService.class);
        BLEService service = Robolectric.buildService(BLEService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BLEService.class), service.onBind(intent));
        return service;
    }

    /** Runs the main looper, in real time too (server calls, database threads), until it holds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The screen that the activity started last, built and shown as the system does. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
