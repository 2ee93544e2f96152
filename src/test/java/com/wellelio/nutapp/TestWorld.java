package com.wellelio.nutapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.util.CalendarUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;


/**
 * Shared test setup, the part of the phone and the world that a test plays: Bluetooth on and its
 * permissions granted, BLEService bound for whoever asks, the services the app starts run, a
 * logged-in user, trackers in the database, time passing (TestNutTrackerApplication starts each
 * test anew).
 */
public final class TestWorld {

    private TestWorld() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static DatabaseManager db() {
        return new DatabaseManager(NutTrackerApplication.getInstance());
    }

    /** Bluetooth on, its permissions granted, and BLEService bound for whoever binds it. */
    public static BLEService bindBleService() {
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(app(), BLEService.class);
        BLEService service = Robolectric.buildService(BLEService.class, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), BLEService.class), service.onBind(intent));
        return service;
    }

    /** Runs NutTrackerService when the app has started it, as the system would. */
    public static NutTrackerService runNutTrackerService() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (NutTrackerService.class.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildService(NutTrackerService.class, intent).create().startCommand(0, 1).get();
            }
        }
        return null;
    }

    /** A logged-in user, as the account screens leave one. */
    public static User login(String uuid) {
        User user = new User();
        user.uuid = uuid;
        user.accessToken = "token-" + uuid;
        user.initDefaultValue();
        MyUserManager.getInstance().setUser(user);
        return user;
    }

    /** One of the user's trackers, stored; updated daysAgo days ago. */
    public static Nut addNut(String address, String name, int daysAgo) {
        Nut nut = newNut(address, name, daysAgo);
        db().getNutDao().insertNut(nut);
        return nut;
    }

    public static Nut newNut(String address, String name, int daysAgo) {
        Nut nut = new Nut();
        nut.bleDeviceId = BleUtil.addressToDeviceId(address);
        nut.name = name;
        nut.isMine = true;
        nut.productId = 1;
        nut.updateTime = CalendarUtils.getTimestamp() - daysAgo * 24 * 3600L;
        return nut;
    }

    public static Nut nut(String address) {
        return db().queryNutByDeviceId(BleUtil.addressToDeviceId(address));
    }

    /** Time passes on the main looper. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Lets time pass, in real time too (database writes run on their own threads), until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            pass(200);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The activity the app started from this one, created and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent != null && screen.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lays the list out as on a phone screen, so that its rows exist. */
    public static RecyclerView layout(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The text of the latest toast (ToastUtils draws its own view). */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null || toast.getView() == null ? null
                : ((TextView) toast.getView().findViewById(R.id.tv_toast_text)).getText().toString();
    }
}
