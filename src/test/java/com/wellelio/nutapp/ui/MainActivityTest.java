package com.wellelio.nutapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.account.LoginActivity;
import com.wellelio.nutapp.ui.findthing.ScanFindActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.bingerz.flipble.central.CentralManager;
import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * The main screen's list (J02): a logged-in user's trackers from the database, a tracker in range
 * connected with its signal, and an empty list that leads to adding a device; logging out from its
 * menu (J12).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String KEYS = "C0:11:22:33:44:55";
    private static final String BAG = "C0:11:22:33:44:66";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // The host binds BLEService for whoever asks.
        Intent intent = new Intent(mApp, BLEService.class);
        BLEService service = Robolectric.buildService(BLEService.class, intent).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(mApp, BLEService.class), service.onBind(intent));
        User user = new User();
        user.uuid = "user-1";
        MyUserManager.getInstance().setUser(user);
    }

    @After
    public void tearDown() {
        NutTrackerApplication.getInstance().getDatabase().nutDao().deleteAll();
        Radio.get().clear();
        CentralManager.getInstance().destroy();
    }

    private void pass(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private static Nut nut(String address, String name) {
        Nut nut = new Nut();
        nut.bleDeviceId = BleUtil.addressToDeviceId(address);
        nut.name = name;
        nut.productId = 1;
        nut.updateTime = System.currentTimeMillis() / 1000;
        return nut;
    }

    /** The status texts of the row that shows this name. */
    private static String statusOf(RecyclerView list, String name) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_list_nut_name)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.tv_list_nut_status)).getText() + " "
                        + ((TextView) row.findViewById(R.id.tv_list_nut_extra_status)).getText();
            }
        }
        return null;
    }

    @Test
    public void listsTheTrackersAndOneInRangeShowsConnectedWithItsSignal() {
        Radio.get().add(new Tracker(KEYS, 1)).pairType = 0xFF;
        NutTrackerApplication.getInstance().getDatabase().nutDao().insertNut(nut(KEYS, "Keys"));
        NutTrackerApplication.getInstance().getDatabase().nutDao().insertNut(nut(BAG, "Bag"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(10);

        RecyclerView list = activity.findViewById(R.id.rv_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.home_nut_status_online) + " "
                + activity.getString(R.string.home_nut_status_near), statusOf(list, "Keys"));
        assertTrue(statusOf(list, "Bag").startsWith(activity.getString(R.string.home_nut_status_offline)));
    }

    @Test
    public void anEmptyListLeadsToAddingADevice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(1);
        RecyclerView list = activity.findViewById(R.id.rv_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.btn_add_find).performClick();
        pass(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanFindActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loggingOutFromTheMenuDropsTheUsersTrackersAndOpensLogIn() throws InterruptedException {
        NutTrackerApplication.getInstance().getDatabase().nutDao().insertNut(nut(KEYS, "Keys"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        pass(1);
        shadowOf(main.get()).clickMenuItem(R.id.action_main_logout);

        Intent logout;
        do {
            logout = shadowOf(mApp).getNextStartedService();
        } while (!"com.wellelio.action.logout".equals(logout.getAction()));
        Robolectric.buildService(NutTrackerService.class, logout).create().startCommand(0, 1);
        assertFalse(MyUserManager.getInstance().isLogin());
        waitFor(() -> NutTrackerApplication.getInstance().getDatabase().nutDao().loadNuts().isEmpty());

        Intent again = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        main.newIntent(again);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Time passes, in real time too (the database deletes on its own threads), until it holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            pass(1);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
