package com.wellelio.nutapp.ui;

import static com.wellelio.nutapp.TestWorld.db;
import static com.wellelio.nutapp.TestWorld.next;
import static com.wellelio.nutapp.TestWorld.nut;
import static com.wellelio.nutapp.TestWorld.pass;
import static com.wellelio.nutapp.TestWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.TestWorld;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ui.device.AboutNutActivity;
import com.wellelio.nutapp.ui.device.AdvancedSettingActivity;
import com.wellelio.nutapp.ui.device.FindDeviceActivity;
import com.wellelio.nutapp.ui.findthing.FindSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * The connection screens as a user reaches them from the main screen, with stand-in trackers:
 * ring a tracker (J16), the advanced connection tools (J32), BLEService's clients (J48).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionScreensTest {
    private static final String KEYS = "C0:11:22:33:44:55";
    private static final String BAG = "C0:11:22:33:44:66";

    private Tracker mKeys;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        TestWorld.bindBleService();
        TestWorld.login("user-1");
        TestWorld.addNut(KEYS, "Keys", 0);
        TestWorld.addNut(BAG, "Bag", 0);
        mKeys = Radio.get().add(new Tracker(KEYS, 1));
        mKeys.pairType = 1;
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestWorld.runNutTrackerService();
        waitFor(() -> nut(KEYS).isConnectedStatus());
    }

    @After
    public void tearDown() {
        TestWorld.reset();
    }

    /** The main list's row of that tracker. */
    private View row(String name) {
        RecyclerView list = TestWorld.layout(mMain.findViewById(R.id.rv_list));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_list_nut_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private long findAlertTime() {
        return db().retrieveDeviceStatus(BleUtil.addressToDeviceId(KEYS)).findDeviceAlertTime;
    }

    @Test
    public void ringsATrackerFromTheListUntilStopped() throws Exception {
        waitFor(() -> row("Keys").findViewById(R.id.iv_list_nut_call).getVisibility() == View.VISIBLE);
        // the bag is away: it has no call button
        assertEquals(View.GONE, row("Bag").findViewById(R.id.iv_list_nut_call).getVisibility());

        row("Keys").findViewById(R.id.iv_list_nut_call).performClick();
        FindDeviceActivity find = next(mMain, FindDeviceActivity.class);
        waitFor(() -> findAlertTime() > 0);
        // it rings again every 20 s, until the user stops it
        pass(20000);
        find.findViewById(R.id.iv_device_ring_status).performClick();
        waitFor(() -> findAlertTime() == 0);

        List<byte[]> rings = mKeys.getWrites(Tracker.COMMAND.toString());
        assertEquals(3, rings.size());
        // what a ring carries is a hidden value of the controller: it stays empty
        assertEquals(0, rings.get(0).length);
    }

    /** J48: each bound screen hears BLEService's answers; one that has stopped no longer does. */
    @Test
    public void boundScreensHearTheServiceUntilTheyStop() throws Exception {
        String near = mMain.getString(R.string.home_nut_status_near);
        String far = mMain.getString(R.string.home_nut_status_far);
        row("Keys").performClick();
        ActivityController<FindSettingActivity> settings = Robolectric.buildActivity(
                FindSettingActivity.class, shadowOf(mMain).getNextStartedActivity()).setup();
        TextView header = settings.get().findViewById(R.id.tv_status);
        TextView listed = row("Keys").findViewById(R.id.tv_list_nut_extra_status);
        waitFor(() -> header.getText().toString().contains(near) && listed.getText().toString().equals(near));

        settings.pause().stop();
        mKeys.rssi = -100;
        // the signal is averaged over the last readings: it takes some rounds of the list's reads
        pass(30000);
        waitFor(() -> ((TextView) row("Keys").findViewById(R.id.tv_list_nut_extra_status)).getText().toString().equals(far));
        assertTrue(header.getText().toString().contains(near));
    }

    @Test
    public void advancedToolsDropAndRestoreTheConnection() throws Exception {
        row("Keys").performClick();
        FindSettingActivity settings = next(mMain, FindSettingActivity.class);
        settings.findViewById(R.id.civ_avatar).performClick();
        AboutNutActivity about = next(settings, AboutNutActivity.class);
        for (int i = 0; i < 7; i++) {
            about.findViewById(R.id.fl_about_nut_product_id).performClick();
        }
        // the entry shows in the official apps only, not in this one
        View entry = about.findViewById(R.id.tv_advanced_setting);
        assertEquals(View.GONE, entry.getVisibility());
        entry.performClick();
        AdvancedSettingActivity advanced = next(about, AdvancedSettingActivity.class);

        advanced.findViewById(R.id.tv_force_disconnect).performClick();
        waitFor(() -> !mKeys.isConnected());
        assertEquals(advanced.getString(R.string.toast_success), TestWorld.toast());
        // re-authenticating needs the connection
        advanced.findViewById(R.id.tv_retry_auth).performClick();
        waitFor(() -> advanced.getString(R.string.toast_fail_retry).equals(TestWorld.toast()));

        advanced.findViewById(R.id.tv_force_connect).performClick();
        waitFor(mKeys::isConnected);
        ShadowToast.reset();
        advanced.findViewById(R.id.tv_request_connection_priority_high).performClick();
        waitFor(() -> advanced.getString(R.string.toast_success).equals(TestWorld.toast()));
    }
}
