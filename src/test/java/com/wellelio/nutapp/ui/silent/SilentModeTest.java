/*
 * Configures silence through the silent-mode screens, then checks whether a tracker's disconnect
 * still raises the alert dialog. setUp logs in, registers a Tracker with Radio and inserts a
 * tracker-mode Nut with disconnect reminding on, then opens SilentModeSettingsActivity. Child
 * screens are built by hand from the intents settings started for result, and their results are
 * handed back with receiveResult. Tests save their setting first and only then call
 * disconnectAlert, which starts NutTrackerService, connects the tracker through the inherited
 * mBleService, drops it out of range and returns the dialog intent that follows.
 */
package com.wellelio.nutapp.ui.silent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ServerTestBase;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.db.dao.SilentSceneDao;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.db.entity.SilentScene;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.common.DialogContainerActivity;
import com.wellelio.nutapp.ui.fragment.dialog.TimePickerDialogFragment;
import com.wellelio.nutapp.util.CalendarUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Calendar;

import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * Silent periods and silent Wi-Fi set through their screens, and sent to the server, hold back a
 * tracker's disconnect alert (stand-in tracker and server, BLEService and NutTrackerService as the
 * app joins them).
 */
@RunWith(RobolectricTestRunner.class)
public class SilentModeTest extends ServerTestBase {
    /**
     * The tracker's address; mDeviceId is derived from it and used in the service bundle and the
     * database queries.
     */
    private static final String MAC = "C0:11:22:33:44:66";

    private NutTrackerApplication mApp;
    private Tracker mTracker;
    private String mDeviceId;
    private SilentModeSettingsActivity mSettings;
    /**
     * Authorization header for reading the user back from the server.
     */
    private String mToken;

    @Before
    public void setUp() {
        mApp = (NutTrackerApplication) RuntimeEnvironment.getApplication();
        // Keeps the registered tracker so disconnectAlert can take it out of range later.
        mTracker = Radio.get().add(new Tracker(MAC, 1));
        mDeviceId = BleUtil.addressToDeviceId(MAC);
        mToken = "Basic " + loginNewUser().accessToken;

        Nut nut = newNut(MAC, "Keys", 0);
        nut.mode = Nut.MODE_TRACKER;
        // Reminding on disconnect must be on, or no alert could be held back or shown.
        nut.disconnectRemind = 1;
        nut.remindTime = 3;
        db().getNutDao().insertNut(nut);

        // Built last so the screen sees the logged-in user and the stored Nut.
        mSettings = Robolectric.buildActivity(SilentModeSettingsActivity.class).setup().get();
    }

    @Test
    public void periodCoveringNowHoldsTheAlertBack() throws Exception {
        // The period runs from hour+23 to hour+1, which savePeriod reduces mod 24: at 14 it is
        // 13:00 to 15:00, at 0 it is 23:00 to 01:00 across midnight, so it always covers now.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        savePeriod(mSettings.findViewById(R.id.tv_add_silence_time), hour + 23, hour + 1);
        // Saving a period turns the silence switch on.
        assertTrue(((CheckBox) mSettings.findViewById(R.id.cb_silence_switch)).isChecked());

        // Silence must keep the disconnect from starting any dialog.
        assertNull(disconnectAlert());
    }

    @Test
    public void periodEditedToAnotherTimeLetsTheAlertCome() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        savePeriod(mSettings.findViewById(R.id.tv_add_silence_time), hour + 23, hour + 1);
        // The container's first child is the period just saved, so opening it edits that period
        // instead of adding one.
        View item = ((ViewGroup) mSettings.findViewById(R.id.ll_silence_time_container)).getChildAt(0);
        // hour+2 to hour+3 leaves now outside: at 14 it becomes 16:00 to 17:00, at 22 it becomes
        // 00:00 to 01:00.
        savePeriod(item, hour + 2, hour + 3);
        // Still one period, so the edit replaced it rather than adding a second.
        assertEquals(1, MyUserManager.getInstance().getUser().silenceTime.silences.size());

        Intent dialog = disconnectAlert();
        assertNotNull(dialog);
        // Outside any silence the normal disconnect dialog type is started.
        assertEquals(DialogContainerActivity.TYPE_DISCONNECTED, dialog.getIntExtra("type", 0));
    }

    @Test
    public void currentWiFiAsHomeHoldsTheAlertBack() throws Exception {
        // The shadow WifiManager reports a current connection to "HomeNet", which the select
        // screen lists.
        WifiManager wifiManager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("HomeNet");
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        // Wi-Fi do-not-disturb is already checked before any network is chosen.
        assertTrue(((CheckBox) mSettings.findViewById(R.id.cb_not_disturb)).isChecked());

        ShadowActivity.IntentForResult started = click(mSettings.findViewById(R.id.rl_not_disturb_home));
        SelectWiFiActivity select = Robolectric.buildActivity(SelectWiFiActivity.class, started.intent).setup().get();
        RecyclerView list = select.findViewById(R.id.rv_list);
        // The current network is the first row.
        assertEquals("HomeNet", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        select.finish();
        // The status shows as added even after a cancelled result with no data, so the choice is
        // stored by the select screen itself.
        shadowOf(mSettings).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(mApp.getString(R.string.not_disturb_tap_added),
                ((TextView) mSettings.findViewById(R.id.tv_home_wifi_status)).getText().toString());

        // Waits until the user record read back from the server mentions the network.
        waitFor(() -> AppRetrofit.getAuthLoginApi().getUser(mToken).blockingFirst().contains("HomeNet"));
        // only told, with no alarm
        assertEquals(DialogContainerActivity.TYPE_REGION_DISCONN, disconnectAlert().getIntExtra("type", 0));
    }

    /** A scene's row opens its GPS region on the map; a new radius is saved to the scene. */
    @Test
    public void sceneRegionChangedOnTheMapIsSaved() throws Exception {
        // The map source is set on the user before the map screen opens.
        User user = MyUserManager.getInstance().getUser();
        user.mapSource = User.MAP_SOURCE_HWMAP;
        MyUserManager.getInstance().setUser(user);
        SilentScene scene = new SilentScene();
        scene.uuid = "scene-1";
        scene.silentOpen = 1;
        scene.silentGPSRegion = new SilentGPSRegion();
        scene.silentGPSRegion.latitude = 39.9087;
        scene.silentGPSRegion.longitude = 116.3975;
        scene.silentGPSRegion.radius = 200;
        SilentSceneDao dao = mApp.getDatabase().silentSceneDao();
        // The scene is inserted straight into the DAO, so the list must load it itself.
        dao.insert(scene);

        SilentModeListActivity list = Robolectric.buildActivity(SilentModeListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_list);
        // The list fills asynchronously; waits for the single row.
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        SilentSceneRegionActivity map = Robolectric.buildActivity(SilentSceneRegionActivity.class, started.intent).setup().get();
        // Lets the map screen finish the work posted during setup before the radius is moved.
        idle();
        ((SeekBar) map.findViewById(R.id.sb_region_radius)).setProgress(250);
        // The Menu.FIRST item saves; its result code and intent are then forwarded to the list by
        // hand.
        shadowOf(map).clickMenuItem(Menu.FIRST);
        shadowOf(list).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        waitFor(() -> dao.queryByUUID("scene-1").silentGPSRegion.radius == 350);
        // Only the radius changes; the centre keeps its latitude.
        assertEquals(39.9087, dao.queryByUUID("scene-1").silentGPSRegion.latitude, 1e-6);
    }

    /** Start and end times equal are refused: the picker stays open and the period keeps its time. */
    @Test
    public void periodOfNoLengthIsRefused() {
        ShadowActivity.IntentForResult started = click(mSettings.findViewById(R.id.tv_add_silence_time));
        SilenceAddOrEditActivity edit = Robolectric.buildActivity(SilenceAddOrEditActivity.class, started.intent).setup().get();
        // Start and end both 08:00, a period of no length.
        TimePickerDialogFragment picker = pickTime(edit, 8, 8);

        // The picker still being added shows the confirmation was refused.
        assertTrue(picker.isAdded());
        // A new period's default time is kept.
        assertEquals("22:00--07:00", ((TextView) edit.findViewById(R.id.tv_silence_time)).getText().toString());
    }

    /**
     * Clicks, lets posted work run, then returns the next for-result intent of mSettings, so the
     * view must trigger a start from the settings screen.
     */
    private ShadowActivity.IntentForResult click(View view) {
        view.performClick();
        idle();
        return shadowOf(mSettings).getNextStartedActivityForResult();
    }

    /** Opens the period screen from the view, sets the hours (mod 24) and saves. */
    private void savePeriod(View from, int startHour, int endHour) {
        ShadowActivity.IntentForResult started = click(from);
        SilenceAddOrEditActivity edit = Robolectric.buildActivity(SilenceAddOrEditActivity.class, started.intent).setup().get();
        // Hours are reduced mod 24, so callers may pass values such as hour+23: 14+23 = 37 gives
        // 13.
        pickTime(edit, startHour % 24, endHour % 24);
        edit.findViewById(R.id.btn_silence_save).performClick();
        // Hands the edit screen's result back to settings by hand, as the two activities are built
        // separately.
        shadowOf(mSettings).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }

    private TimePickerDialogFragment pickTime(SilenceAddOrEditActivity edit, int startHour, int endHour) {
        // The time row opens the TimePickerDialogFragment looked up by its tag below.
        edit.findViewById(R.id.fl_silence_time).performClick();
        idle();
        TimePickerDialogFragment picker = (TimePickerDialogFragment) edit.getSupportFragmentManager()
                .findFragmentByTag(TimePickerDialogFragment.TAG);
        View content = picker.getView();
        ((NumberPicker) content.findViewById(R.id.np_start_hour)).setValue(startHour);
        ((NumberPicker) content.findViewById(R.id.np_start_minute)).setValue(0);
        ((NumberPicker) content.findViewById(R.id.np_end_hour)).setValue(endHour);
        ((NumberPicker) content.findViewById(R.id.np_end_minute)).setValue(0);
        content.findViewById(R.id.btn_positive).performClick();
        idle();
        // Returned so a caller can check whether the picker stayed open.
        return picker;
    }

    /**
     * Starts the service, connects the tracker, takes it out of range and waits up to 10 s (real
     * time: BLEService delays the alert on its own threads) for the alert dialog.
     */
    private Intent disconnectAlert() throws InterruptedException {
        // Creates the service on every call; tests call this once each.
        Robolectric.buildService(NutTrackerService.class).create();
        Bundle data = new Bundle();
        // Tells BLEService to manage just this device id, with product id 1 and an update time of
        // now.
        data.putStringArray("device_id_array", new String[]{mDeviceId});
        data.putIntArray("device_product_id_array", new int[]{1});
        data.putLongArray("device_update_time_array", new long[]{CalendarUtils.getTimestamp()});
        Message msg = Message.obtain(null, MessageConst.MSG_UPDATE_CACHE_CONTROLLER);
        msg.setData(data);
        mBleService.handleMessage(msg);
        DatabaseManager db = new DatabaseManager(mApp);
        // Waits for the connection first, or dropping out of range would have nothing to
        // disconnect.
        waitFor(() -> db.queryNutByDeviceId(mDeviceId).isConnectedStatus());
        // Clears earlier starts so the intent returned is one started after the disconnect.
        shadowOf(mApp).clearNextStartedActivities();
        mTracker.setInRange(false);
        // The stored Nut must show disconnected before the wait for a started activity begins.
        waitFor(() -> !db.queryNutByDeviceId(mDeviceId).isConnectedStatus());
        return waitForStartedActivity();
    }

    private void idle() {
        // Advances the main looper 100 ms of scheduled time, so delayed posts due within that time
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
