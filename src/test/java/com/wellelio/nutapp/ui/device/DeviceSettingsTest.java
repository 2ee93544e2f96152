package com.wellelio.nutapp.ui.device;

import static com.wellelio.nutapp.TestHost.dialog;
import static com.wellelio.nutapp.TestHost.next;
import static com.wellelio.nutapp.TestHost.nut;
import static com.wellelio.nutapp.TestHost.pass;
import static com.wellelio.nutapp.TestHost.row;
import static com.wellelio.nutapp.TestHost.text;
import static com.wellelio.nutapp.TestHost.toast;
import static com.wellelio.nutapp.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.TestHost;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.DeclareLosingRequestBody;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.findthing.FindSettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * A tracker's settings as the user reaches them from the main list: the hub (J25), declaring it
 * lost (J28), about device (J31), battery history (J29), deleting it or leaving a share (J33).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    private static final String KEYS = "C0:11:22:33:44:55";
    private static final String BAG = "C0:11:22:33:44:66";

    @Rule
    public final TestHost host = new TestHost();

    /** The user's trackers stored, the main screen and the service it starts running. */
    private MainActivity startApp(Nut... nuts) {
        for (Nut nut : nuts) {
            host.nuts().insertNut(nut);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.runStartedService();
        return main;
    }

    private static FindSettingActivity openHub(MainActivity main, String name) {
        row(main.findViewById(R.id.rv_list), R.id.tv_list_nut_name, name).performClick();
        return next(main, FindSettingActivity.class);
    }

    @Test
    public void listRowOpensTheTrackersHubWithItsStateAndActions() throws Exception {
        TestHost.login();
        Radio.get().add(new Tracker(KEYS, 1)).pairType = 0xFF;
        MainActivity main = startApp(nut(KEYS, "Keys"), nut(BAG, "Bag"));
        pass(10);

        // a second tap while the first opens is dropped
        RecyclerView list = main.findViewById(R.id.rv_list);
        row(list, R.id.tv_list_nut_name, "Keys").performClick();
        FindSettingActivity keys = openHub(main, "Keys");
        assertNull(shadowOf(main).getNextStartedActivity());

        String online = keys.getString(R.string.home_nut_status_online);
        waitFor(() -> text(keys, R.id.tv_status).startsWith(online));
        assertEquals(keys.getString(R.string.home_btn_call_device), text(keys, R.id.bt_action));
        // the firmware read once the screen is bound
        String firmware = keys.getString(R.string.about_device_firmware_version) + " 1.0.0";
        waitFor(() -> firmware.equals(text(row(keys.findViewById(R.id.rv_list), R.id.tv_title,
                keys.getString(R.string.settings_device_firmware_update)), R.id.tv_detail)));
        keys.findViewById(R.id.bt_action).performClick();
        Intent call = shadowOf(keys).getNextStartedActivity();
        assertEquals(FindDeviceActivity.class.getName(), call.getComponent().getClassName());
        keys.finish();

        Thread.sleep(1000); // the list takes one tap a second (real time)
        FindSettingActivity bag = openHub(main, "Bag");
        assertTrue(text(bag, R.id.tv_status).startsWith(bag.getString(R.string.home_nut_status_offline)));
        assertEquals(bag.getString(R.string.settings_declare_lost), text(bag, R.id.bt_action));
        row(bag.findViewById(R.id.rv_list), R.id.tv_title, bag.getString(R.string.title_about_nut)).performClick();
        AboutNutActivity about = next(bag, AboutNutActivity.class);
        assertEquals("Bag", text(about, R.id.tv_about_device_name_text));
    }

    /** The server's answer when the user declares the tracker lost from elsewhere. */
    private static int declareOnServer(Nut nut) throws Exception {
        return AppRetrofit.parseResponseToJson(AppRetrofit.getNutApi().declareLosing("create",
                new DeclareLosingRequestBody(nut.tagId, null)).execute().body()).optInt("ret");
    }

    @Test
    public void declaresTheTrackerLostAndCancelsIt() throws Exception {
        TestHost.login();
        Nut bag = nut(BAG, "Bag");
        TestHost.bindOnServer("create", bag);
        FindSettingActivity hub = openHub(startApp(bag), "Bag");

        hub.findViewById(R.id.bt_action).performClick();
        dialog(hub, "declare_lost").findViewById(R.id.btn_positive).performClick();
        String cancel = hub.getString(R.string.settings_cancel_declare_lost);
        waitFor(() -> cancel.equals(text(hub, R.id.bt_action)));
        assertEquals(hub.getString(R.string.settings_declare_lost_success), toast());
        assertEquals(Nut.STATUS_LOSING, host.nuts().queryByDeviceId(bag.bleDeviceId).nutStatus);
        assertEquals(305, declareOnServer(bag));

        hub.findViewById(R.id.bt_action).performClick();
        dialog(hub, "declare_revoke").findViewById(R.id.btn_positive).performClick();
        String declare = hub.getString(R.string.settings_declare_lost);
        waitFor(() -> declare.equals(text(hub, R.id.bt_action)));
        assertEquals(0, host.nuts().queryByDeviceId(bag.bleDeviceId).nutStatus);

        // declared lost meanwhile on another phone: the server's refusal shows, nothing changes
        assertEquals(0, declareOnServer(bag));
        hub.findViewById(R.id.bt_action).performClick();
        dialog(hub, "declare_lost").findViewById(R.id.btn_positive).performClick();
        waitFor(() -> hub.getString(R.string.error_device_is_losing).equals(toast()));
        assertEquals(0, host.nuts().queryByDeviceId(bag.bleDeviceId).nutStatus);
    }

    /**
     * The records are the service's, kept from BLEService's battery reports (message 34); a tracker
     * is read 2 minutes (real time, which Robolectric does not move) after it connects, so the
     * test stores them as the service does.
     */
    @Test
    public void aboutScreensHiddenRowShowsTheTrackersBatteryHistory() {
        TestHost.login();
        Nut keys = nut(KEYS, "Keys");
        DatabaseManager records = new DatabaseManager(host.app);
        records.insertBatteryRecord(record(keys, 80, 2 * 86400));
        records.insertBatteryRecord(record(keys, 30, 0));
        records.insertBatteryRecord(record(nut(BAG, "Bag"), 55, 0));
        FindSettingActivity hub = openHub(startApp(keys), "Keys");
        row(hub.findViewById(R.id.rv_list), R.id.tv_title, hub.getString(R.string.title_about_nut)).performClick();
        AboutNutActivity about = next(hub, AboutNutActivity.class);

        // six taps show nothing, the seventh the history
        for (int i = 0; i < 6; i++) {
            about.findViewById(R.id.fl_about_nut_battery).performClick();
        }
        assertNull(shadowOf(about).getNextStartedActivity());
        about.findViewById(R.id.fl_about_nut_battery).performClick();
        RecyclerView list = next(about, BatteryListActivity.class).findViewById(R.id.rv_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3); // with the load-more row
        String level = about.getString(R.string.about_device_battery_level);
        row(list, R.id.tv_battery_record_text, level + ": 80%");
        row(list, R.id.tv_battery_record_text, level + ": 30%");
    }

    private static BatteryRecord record(Nut nut, int level, long age) {
        BatteryRecord record = new BatteryRecord();
        record.deviceId = nut.bleDeviceId;
        record.batteryLevel = level;
        record.createTime = System.currentTimeMillis() / 1000 - age;
        return record;
    }
}
