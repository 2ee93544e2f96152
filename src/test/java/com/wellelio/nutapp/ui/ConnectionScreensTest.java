/*
 * Walks the connection screens as a user would, starting from MainActivity. setUp logs in user-1
 * with two trackers on the account, but puts only KEYS on the Radio; BAG therefore stays out of
 * reach. Each test follows started intents with next or shadowOf, moves the app's clock with pass
 * and polls with waitFor until the app has caught up. mKeys, mBle and mMain are rebuilt before
 * every test, and some tests stop, destroy or rebind them.
 */
package com.wellelio.nutapp.ui;

import static com.wellelio.nutapp.ServerTestBase.addNut;
import static com.wellelio.nutapp.ServerTestBase.app;
import static com.wellelio.nutapp.ServerTestBase.bindBleService;
import static com.wellelio.nutapp.ServerTestBase.db;
import static com.wellelio.nutapp.ServerTestBase.layout;
import static com.wellelio.nutapp.ServerTestBase.login;
import static com.wellelio.nutapp.ServerTestBase.next;
import static com.wellelio.nutapp.ServerTestBase.nut;
import static com.wellelio.nutapp.ServerTestBase.pass;
import static com.wellelio.nutapp.ServerTestBase.runNutTrackerService;
import static com.wellelio.nutapp.ServerTestBase.toast;
import static com.wellelio.nutapp.ServerTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.DeviceControllerManager;
import com.wellelio.nutapp.ui.device.AboutNutActivity;
import com.wellelio.nutapp.ui.device.AdvancedSettingActivity;
import com.wellelio.nutapp.ui.device.FindDeviceActivity;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.dtm.DeviceTestFragment;
import com.wellelio.nutapp.ui.dtm.DeviceTestModeActivity;
import com.wellelio.nutapp.ui.findthing.FindSettingActivity;
import com.wellelio.nutapp.ui.settings.RepairActivity;
import com.wellelio.nutapp.ui.settings.SettingActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import cn.bingerz.flipble.central.CentralManager;
import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * The connection screens as a user reaches them from the main screen, with stand-in trackers:
 * ring a tracker, the advanced connection tools, repair, the connection doctor,
 * device test mode, BLEService's clients.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionScreensTest {
    /**
     * Both addresses are on the account, but only KEYS gets a Tracker, so list rows, ring buttons
     * and doctor entries differ between the two.
     */
    private static final String KEYS = "C0:11:22:33:44:55";
    private static final String BAG = "C0:11:22:33:44:66";

    private Tracker mKeys;
    private BLEService mBle;
    private ActivityController<MainActivity> mMainController;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // The bound service is kept in mBle so that a test can destroy it and check what happens
        // with a fresh one.
        mBle = bindBleService();
        login("user-1");
        addNut(KEYS, "Keys", 0);
        addNut(BAG, "Bag", 0);
        // Tracker(address, 1) mirrors the runner's "tracker add MAC PRODUCT_ID", so 1 is the
        // product id.
        mKeys = Radio.get().add(new Tracker(KEYS, 1));
        mKeys.pairType = 1;
        // setup() takes the activity through create, start and resume.
        mMainController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mMainController.get();
        runNutTrackerService();
        // Every test starts with Keys linked; until the nut record reports connected, the list and
        // the service tools would act on a disconnected tracker.
        waitFor(() -> nut(KEYS).isConnectedStatus());
    }

    /** The main list's row of that tracker. */
    private View row(String name) {
        // Only rows that have been laid out are children, so a tracker scrolled out of view is not
        // found.
        RecyclerView list = layout(mMain.findViewById(R.id.rv_list));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_list_nut_name)).getText().toString())) {
                return row;
            }
        }
        // Callers use the returned row directly, so a name with no visible row ends the test with
        // an exception.
        return null;
    }

    private long findAlertTime() {
        // Reads the alert time stored for the device id derived from the address. The tests treat
        // a non-zero value as ringing and 0 as stopped.
        return db().retrieveDeviceStatus(BleUtil.addressToDeviceId(KEYS)).findDeviceAlertTime;
    }

    @Test
    public void ringsATrackerFromTheListUntilStopped() throws Exception {
        // The call button shows only after the connection reaches the list, so the test waits for
        // it instead of checking at once.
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
        // The count covers every COMMAND write on Keys from the first tap through the stop.
        assertEquals(3, rings.size());
        // what a ring carries is a hidden value of the controller: it stays empty
        assertEquals(0, rings.get(0).length);
    }

    /** Each bound screen hears BLEService's answers; one that has stopped no longer does. */
    @Test
    public void boundScreensHearTheServiceUntilTheyStop() throws Exception {
        // The texts are read from resources, so the comparisons hold in any locale.
        String near = mMain.getString(R.string.home_nut_status_near);
        String far = mMain.getString(R.string.home_nut_status_far);
        row("Keys").performClick();
        ActivityController<FindSettingActivity> settings = Robolectric.buildActivity(
                FindSettingActivity.class, shadowOf(mMain).getNextStartedActivity()).setup();
        TextView header = settings.get().findViewById(R.id.tv_status);
        TextView listed = row("Keys").findViewById(R.id.tv_list_nut_extra_status);
        // Both the screen header and the list row must show "near" before the signal changes.
        waitFor(() -> header.getText().toString().contains(near) && listed.getText().toString().equals(near));

        settings.pause().stop();
        // A weak RSSI only turns into "far" after several averaged reads, hence the 30 s pass.
        mKeys.rssi = -100;
        // the signal is averaged over the last readings: it takes some rounds of the list's reads
        pass(30000);
        waitFor(() -> ((TextView) row("Keys").findViewById(R.id.tv_list_nut_extra_status)).getText().toString().equals(far));
        // The stopped settings screen no longer receives answers, so its header keeps the old
        // "near".
        assertTrue(header.getText().toString().contains(near));
    }

    /**
     * With the BLE service gone while the main screen was away (repair stops the tracker
     * service), the screen that comes back hands its trackers to the service it binds anew.
     */
    @Test
    public void theMainScreenHandsItsTrackersToANewBleService() throws Exception {
        // Order matters: Main goes away first, the old service is destroyed while Main is stopped,
        // and the new one is bound before Main comes back.
        mMainController.pause().stop();
        mBle.onDestroy();
        BLEService anew = bindBleService();
        mMainController.restart().resume();
        // The device manager is reached by reflection; the check passes once the new service lists
        // Keys as connected.
        waitFor(() -> ((DeviceControllerManager) ReflectionHelpers.callInstanceMethod(anew, "getDeviceManager"))
                .getConnectedDeviceAddress().contains(KEYS));
    }

    @Test
    public void advancedToolsDropAndRestoreTheConnection() throws Exception {
        row("Keys").performClick();
        FindSettingActivity settings = next(mMain, FindSettingActivity.class);
        settings.findViewById(R.id.civ_avatar).performClick();
        AboutNutActivity about = next(settings, AboutNutActivity.class);
        // Seven taps on the product id field open the hidden entry.
        for (int i = 0; i < 7; i++) {
            about.findViewById(R.id.fl_about_nut_product_id).performClick();
        }
        // the entry shows in the official apps only, not in this one
        View entry = about.findViewById(R.id.tv_advanced_setting);
        assertEquals(View.GONE, entry.getVisibility());
        // performClick runs the listener even though the view is GONE, so the advanced screen can
        // be reached in this build.
        entry.performClick();
        AdvancedSettingActivity advanced = next(about, AdvancedSettingActivity.class);

        advanced.findViewById(R.id.tv_force_disconnect).performClick();
        waitFor(() -> !mKeys.isConnected());
        assertEquals(advanced.getString(R.string.toast_success), toast());
        // re-authenticating needs the connection
        advanced.findViewById(R.id.tv_retry_auth).performClick();
        // With the link dropped, re-authenticating fails and shows the retry toast.
        waitFor(() -> advanced.getString(R.string.toast_fail_retry).equals(toast()));

        advanced.findViewById(R.id.tv_force_connect).performClick();
        waitFor(mKeys::isConnected);
        // Clears the earlier success toast; otherwise the next wait would pass at once on the old
        // one.
        ShadowToast.reset();
        advanced.findViewById(R.id.tv_request_connection_priority_high).performClick();
        waitFor(() -> advanced.getString(R.string.toast_success).equals(toast()));
    }

    private SettingActivity openSettings() {
        // Opens settings through Main's options menu, the way a user would.
        shadowOf(mMain).clickMenuItem(R.id.action_main_setting);
        return next(mMain, SettingActivity.class);
    }

    /** A device paired in the phone's Bluetooth settings. */
    private static BluetoothDevice bonded(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The name is set through the shadow, because a real device gets its name from the system.
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void repairRestartsBluetoothAndTheService() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = bonded("00:11:22:33:44:01", "Headset");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(headset)));
        openSettings().findViewById(R.id.tv_app_setting_repair).performClick();
        ActivityController<RepairActivity> repair = Robolectric.buildActivity(RepairActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        View unpair = repair.get().findViewById(R.id.tv_repair_step_setting_paired_btn);
        // a headset paired in the system is no matter; a paired tracker is, once the user is back
        assertEquals(View.GONE, unpair.getVisibility());
        // BAG now also appears as bonded in the system. Pausing and resuming makes repair read the
        // bonded list again, which shows the unpair button.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset, bonded(BAG, "nut"))));
        repair.pause().resume();
        unpair.performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(repair.get()).getNextStartedActivity().getAction());

        repair.get().findViewById(R.id.tv_repair_step_bluetooth_btn).performClick();
        assertEquals(NutTrackerService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // The Bluetooth step has stopped the tracker service and turned the adapter off.
        assertFalse(adapter.isEnabled());
        // the phone tells Bluetooth is off; the user agrees to turn it on again
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Gives the receiver time to run and start the enable request.
        pass(100);
        Intent enable = shadowOf(repair.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        adapter.enable();
        // The adapter is turned on before RESULT_OK is delivered, matching what the system would
        // have done.
        shadowOf(repair.get()).receiveResult(enable, Activity.RESULT_OK, null);

        Intent back = shadowOf(repair.get()).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("restart_service", false));
        Robolectric.buildActivity(MainActivity.class, back).setup();
        // A MainActivity built from the returned intent, which carries restart_service, starts the
        // tracker service again.
        assertNotNull(runNutTrackerService());
    }

    @Test
    public void repairWithBluetoothAlreadyOffAsksAtOnceToTurnItOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        RepairActivity repair = Robolectric.buildActivity(RepairActivity.class).setup().get();
        repair.findViewById(R.id.tv_repair_step_bluetooth_btn).performClick();
        assertEquals(NutTrackerService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // Bluetooth was off already: no STATE_OFF comes to wait for
        ShadowActivity.IntentForResult request = shadowOf(repair).getNextStartedActivityForResult();
        // If repair waited for a broadcast that never comes, no request would exist and this check
        // fails.
        assertNotNull("repair stopped the service and asked for nothing", request);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        adapter.enable();
        shadowOf(repair).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(shadowOf(repair).getNextStartedActivity().getBooleanExtra("restart_service", false));
    }

    @Test
    public void doctorReportCarriesEachTrackersConnection() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                new HashSet<>(Collections.singletonList(bonded(BAG, "nut"))));
        // the link's connected event comes a second after the link itself
        pass(2000);
        SettingActivity settings = openSettings();
        View doctor = settings.findViewById(R.id.tv_app_setting_doctor);
        // shown in the official apps only
        assertEquals(View.GONE, doctor.getVisibility());
        doctor.performClick();
        pass(100);
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(JumpWebViewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("URL");
        // The URL is the template text up to %s, then the report JSON, then "&token=" and the
        // user's token.
        String prefix = Config.URL_NEW_CSDOCTOR.substring(0, Config.URL_NEW_CSDOCTOR.indexOf("%s"));
        assertTrue(url.startsWith(prefix) && url.endsWith("&token=token-user-1"));

        // The report is the text between that prefix and "&token=".
        JSONObject report = new JSONObject(url.substring(prefix.length(), url.indexOf("&token=")));
        assertEquals(BAG, report.getJSONArray("Paired").getString(0));
        JSONArray info = report.getJSONArray("Info");
        // There is one Info entry per tracker on the account: Keys and Bag.
        assertEquals(2, info.length());
        for (int i = 0; i < 2; i++) {
            JSONObject device = info.getJSONObject(i);
            // the bag is away: the app tries to reach it, in vain
            boolean keys = device.getString("Mac").equals(KEYS.replace(":", ""));
            // Keys is both visible and reachable; Bag is neither.
            assertEquals(keys ? "V-true|R-true" : "V-false|R-false", device.getString("State"));
            assertEquals(keys, device.getString("Connected").startsWith("true-"));
            // Only the connected tracker has an authentication result; Bag's entry is empty.
            assertEquals(keys ? "Success(0)" : "", device.getString("OAuth"));
        }
    }

    /**
     * Returns the first DeviceTestFragment, or null until one is added, which is why callers check
     * for null first.
     */
    private static Fragment test(DeviceTestModeActivity dtm) {
        for (Fragment fragment : dtm.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DeviceTestFragment) {
                return fragment;
            }
        }
        return null;
    }

    @Test
    public void deviceTestModeRunsItsCasesOnAPickedTracker() throws Exception {
        // Two fresh trackers for the scan. The test expects sample to be the first row, because
        // that is the one it later sees shut down.
        Tracker sample = Radio.get().add(new Tracker("C0:11:22:33:44:88", 1));
        Radio.get().add(new Tracker("C0:11:22:33:44:99", 1));
        SettingActivity settings = openSettings();
        // the test tools show after tapping the smart alert title 7 times
        for (int i = 0; i < 7; i++) {
            settings.findViewById(R.id.tv_phone_smart_alert).performClick();
        }
        // the screen scans on its own once the service's scan round has ended
        waitFor(() -> !CentralManager.getInstance().isScanning());
        settings.findViewById(R.id.tv_device_test_mode).performClick();
        DeviceTestModeActivity dtm = next(settings, DeviceTestModeActivity.class);
        // The first fragment holds the scan list.
        List<Fragment> fragments = dtm.getSupportFragmentManager().getFragments();
        RecyclerView scanned = fragments.get(0).getView().findViewById(R.id.rv_list);
        // Two items means exactly the two trackers added in this test.
        waitFor(() -> scanned.getAdapter().getItemCount() == 2);

        layout(scanned).getChildAt(0).performClick();
        waitFor(() -> test(dtm) != null && test(dtm).isVisible());
        RecyclerView cases = test(dtm).getView().findViewById(R.id.rv_list);
        // the last case shuts the tracker down
        waitFor(() -> !sample.isInRange());
        // Lays the case list out so that its children exist before they are read.
        layout(cases);
        // a signal of -60 dBm is too weak for the test; every other case passes
        for (int i = 0; i < 6; i++) {
            String result = ((TextView) cases.getChildAt(i).findViewById(R.id.tv_tips)).getText().toString();
            assertEquals(i == 0 ? "测试失败" : "测试通过", result);
        }
        // The second case reports the hardware value as 1.0.
        assertEquals("Hardware Value: 1.0", ((TextView) cases.getChildAt(1).findViewById(R.id.tv_desc)).getText());
        // then back to the scan, without the tracker that was shut down
        waitFor(() -> scanned.isShown() && scanned.getAdapter().getItemCount() == 1);
    }
}
