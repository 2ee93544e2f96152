package com.wellelio.nutapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.util.CalendarUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInNetwork;
import standin.server.StandInServer;

/**
 * What the phone and the world around it do for the tests (TestNutTrackerApplication starts each
 * test's app anew). Extended, each test gets a new stand-in server with the app pointed at it, the
 * providers the phone creates at the start, and BLEService bound for whoever asks. Its static
 * parts serve the tests that run without the server too: Bluetooth and BLEService, the services the
 * app starts, a logged-in user, trackers in the database, time passing, the user's taps and what
 * the screens show.
 */
public abstract class ServerTestBase {
    protected static StandInServer sServer;
    private static int sUsers;

    protected BLEService mBleService;

    /** Started inside the test's sandbox, so that the TLS listener of the fixed https hosts runs on the app's security provider. */
    @Before
    public void startServer() throws Exception {
        sServer = new StandInServer(0).start();
        StandInNetwork.install(sServer);
        // the phone creates the providers at the start, Robolectric only the ones asked for
        Robolectric.setupContentProvider(PicassoProvider.class);
        mBleService = bindBleService();
    }

    @After
    public void stopServer() {
        sServer.stop();
    }

    public static NutTrackerApplication app() {
        return (NutTrackerApplication) RuntimeEnvironment.getApplication();
    }

    public static DatabaseManager db() {
        return new DatabaseManager(app());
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

    /** A logged-in user of the app alone (no server account), as the account screens leave one. */
    public static User login(String uuid) {
        User user = new User();
        user.uuid = uuid;
        user.accessToken = "token-" + uuid;
        user.initDefaultValue();
        MyUserManager.getInstance().setUser(user);
        return user;
    }

    /** A new e-mail account on the server, now the app's user: its profile with the token, default switches. */
    public static User loginNewUser() {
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

    /** The server's answer to the logged-in user's binding call ("create" or "update"). */
    public static JSONObject bindOnServer(String type, Nut nut) {
        return AppRetrofit.parseResponseToJson(AppRetrofit.getNutApi()
                .bindNut("v3", type, new UpdateNutRequestBody(nut)).blockingFirst());
    }

    /** The user's own tracker of this address, as the scan screens make it; updated daysAgo days ago. */
    public static Nut newNut(String address, String name, int daysAgo) {
        Nut nut = new Nut();
        nut.bleDeviceId = BleUtil.addressToDeviceId(address);
        nut.tagId = nut.bleDeviceId;
        nut.name = name;
        nut.isMine = true;
        nut.productId = 1;
        nut.updateTime = CalendarUtils.getTimestamp() - daysAgo * 24 * 3600L;
        return nut;
    }

    /** The same, stored. */
    public static Nut addNut(String address, String name, int daysAgo) {
        Nut nut = newNut(address, name, daysAgo);
        db().getNutDao().insertNut(nut);
        return nut;
    }

    /** The stored tracker of this address. */
    public static Nut nut(String address) {
        return db().queryNutByDeviceId(BleUtil.addressToDeviceId(address));
    }

    /** Time passes on the main looper (the radio and the BLE library post with delays). */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass, in real time too (server calls, database threads), until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            pass(100);
            sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The next activity the app starts within 10 s (real time too: BLEService delays its alerts on
     * its own threads), or null.
     */
    public static Intent waitForStartedActivity() {
        for (int i = 0; i < 100; i++) {
            pass(100);
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            sleep(100);
        }
        return null;
    }

    /** The screen that the activity started last, built and shown as the system does. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lays the list out as on a phone screen, so that its rows exist. */
    public static RecyclerView layout(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The list's row that shows this text under the id, laid out as on a phone, once it shows. */
    public static View row(RecyclerView list, int id, String text) {
        View[] row = new View[1];
        waitFor(() -> (row[0] = shownRow(layout(list), id, text)) != null);
        return row[0];
    }

    private static View shownRow(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && text.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The view of the dialog shown under this tag. */
    public static View dialog(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast (ToastUtils draws its own view). */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null || toast.getView() == null ? null
                : ((TextView) toast.getView().findViewById(R.id.tv_toast_text)).getText().toString();
    }
}
