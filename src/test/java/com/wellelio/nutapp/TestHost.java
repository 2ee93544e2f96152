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

import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.db.dao.NutDao;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.service.NutTrackerService;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInNetwork;
import standin.server.StandInServer;

/**
 * What the phone and the world around it do for the screen tests (a rule: {@code @Rule public
 * TestHost host = new TestHost();}): a new stand-in server for each test; Bluetooth on with
 * its permissions and BLEService bound for whoever asks (the app's own singletons start anew with
 * each test's app: TestNutTrackerApplication). Also accounts on the server, and the user's taps
 * and waits.
 */
public class TestHost extends ExternalResource {
    private static int sUsers;

    public NutTrackerApplication app;
    public StandInServer server;
    public BLEService ble;

    @Override
    protected void before() throws Exception {
        app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
        server = new StandInServer(0).start();
        StandInNetwork.install(server);
        // the phone creates the providers at the start, Robolectric only the ones asked for
        Robolectric.setupContentProvider(PicassoProvider.class);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(app, BLEService.class);
        ble = Robolectric.buildService(BLEService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BLEService.class), ble.onBind(intent));
    }

    @Override
    protected void after() {
        server.stop();
    }

    public NutDao nuts() {
        return app.getDatabase().nutDao();
    }

    /** A new account on the server, logged in as RegisterActivity does. */
    public static User login() {
        String email = "user" + (++sUsers) + "@test.example";
        String token = AppRetrofit.parseResponseToJson(AppRetrofit.getAuthLoginApi()
                .register("email", RegisterRequestBody.createWithEmail(email, "secret1")).blockingFirst())
                .optString("access_token");
        User user = GsonHelper.getClassFromJsonString(AppRetrofit.parseResponseToJson(
                AppRetrofit.getAuthLoginApi().getUser("Basic " + token).blockingFirst()).optString("user"), User.class);
        MyUserManager.getInstance().setUser(user);
        return user;
    }

    /** The user's own tracker of this address, as the scan screens store it. */
    public static Nut nut(String address, String name) {
        Nut nut = new Nut();
        nut.bleDeviceId = BleUtil.addressToDeviceId(address);
        nut.tagId = nut.bleDeviceId;
        nut.name = name;
        nut.productId = 1;
        nut.isMine = true;
        nut.updateTime = System.currentTimeMillis() / 1000;
        return nut;
    }

    /** The server's answer to the logged-in user's binding call ("create" or "update"). */
    public static JSONObject bindOnServer(String type, Nut nut) {
        return AppRetrofit.parseResponseToJson(AppRetrofit.getNutApi()
                .bindNut("v3", type, new UpdateNutRequestBody(nut)).blockingFirst());
    }

    /** Runs the service that the app asked to start, as the system does. */
    public NutTrackerService runStartedService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!NutTrackerService.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildService(NutTrackerService.class, intent).create().startCommand(0, 1).get();
    }

    /** Runs the main looper on (the radio and the BLE library post with delays). */
    public static void pass(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** Runs the main looper, in real time too (server calls, database threads), until it holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The text of the latest toast (ToastUtils draws its own view). */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null || toast.getView() == null ? null
                : ((TextView) toast.getView().findViewById(R.id.tv_toast_text)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list's row that shows this text under the id, laid out as on a phone, once it shows. */
    public static View row(RecyclerView list, int id, String text) {
        View[] row = new View[1];
        waitFor(() -> (row[0] = shownRow(list, id, text)) != null);
        return row[0];
    }

    private static View shownRow(RecyclerView list, int id, String text) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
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

    /** The screen that the activity started last, built and shown as the system does. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
