/*
 * Drives one tracker's settings screens through Robolectric as the user reaches them from the main
 * list, against the server reached through ServerTestBase. startApp stores the user's nuts, builds
 * MainActivity and runs the tracker service. openHub taps a list row found by its name and expects
 * FindSettingActivity to start. openAbout, enterText and pickPhoto go on into AboutNutActivity,
 * its text dialog and the gallery and crop requests it makes, which the test answers itself.
 * Assertions read the stored Nut fields and their sync state, the server's ret codes, the intents
 * and toasts each screen produces, and, for unbinding, the bytes written to the tracker.
 */
package com.wellelio.nutapp.ui.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ServerTestBase;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.DeclareLosingRequestBody;
import com.wellelio.nutapp.rxApi.model.DeleteSharedRequestBody;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.DialogContainerActivity;
import com.wellelio.nutapp.ui.findthing.FindSettingActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BottomListDialog;
import com.wellelio.nutapp.ui.settings.SettingActivity;
import com.wellelio.nutapp.ui.settings.ShortcutSettingActivity;
import com.wellelio.nutapp.util.CalendarUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * A tracker's settings as the user reaches them from the main list: the hub, declaring it
 * lost, about device, battery history, deleting it or leaving a share;
 * alert mode, shortcuts across trackers, temporary silence.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends ServerTestBase {
    private static final String KEYS = "C0:11:22:33:44:55";
    private static final String BAG = "C0:11:22:33:44:66";

    /** The user's trackers stored, the main screen and the service it starts running. */
    private MainActivity startApp(Nut... nuts) {
        // The nuts are stored before the main screen is built and the service is run, so both
        // start with them in the database.
        for (Nut nut : nuts) {
            db().getNutDao().insertNut(nut);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runNutTrackerService();
        return main;
    }

    private static FindSettingActivity openHub(MainActivity main, String name) {
        // Finds the list child whose name view shows this text, taps it, and expects the hub
        // screen to be the one started.
        row(main.findViewById(R.id.rv_list), R.id.tv_list_nut_name, name).performClick();
        return next(main, FindSettingActivity.class);
    }

    @Test
    public void listRowOpensTheTrackersHubWithItsStateAndActions() throws Exception {
        loginNewUser();
        // Only the keys tracker is put in Radio, so the bag stays offline and its hub offers
        // declaring it lost instead of calling.
        Radio.get().add(new Tracker(KEYS, 1)).pairType = 0xFF;
        MainActivity main = startApp(newNut(KEYS, "Keys", 0), newNut(BAG, "Bag", 0));
        pass(10000);

        // a second tap while the first opens is dropped
        RecyclerView list = main.findViewById(R.id.rv_list);
        // This first tap starts the hub; openHub's tap comes before the first screen opens and
        // starts nothing, so next returns the hub from this tap and no later intent is left.
        row(list, R.id.tv_list_nut_name, "Keys").performClick();
        FindSettingActivity keys = openHub(main, "Keys");
        assertNull(shadowOf(main).getNextStartedActivity());

        String online = keys.getString(R.string.home_nut_status_online);
        waitFor(() -> text(keys, R.id.tv_status).startsWith(online));
        // An online tracker's action button calls the device; the tap below starts
        // FindDeviceActivity.
        assertEquals(keys.getString(R.string.home_btn_call_device), text(keys, R.id.bt_action));
        // the firmware read once the screen is bound
        String firmware = keys.getString(R.string.about_device_firmware_version) + " 12";
        // The firmware row is found by its title, and its detail must read the firmware-version
        // label followed by " 12".
        waitFor(() -> firmware.equals(text(row(keys.findViewById(R.id.rv_list), R.id.tv_title,
                keys.getString(R.string.settings_device_firmware_update)), R.id.tv_detail)));
        keys.findViewById(R.id.bt_action).performClick();
        Intent call = shadowOf(keys).getNextStartedActivity();
        assertEquals(FindDeviceActivity.class.getName(), call.getComponent().getClassName());
        keys.finish();

        Thread.sleep(1000); // the list takes one tap a second (real time)
        FindSettingActivity bag = openHub(main, "Bag");
        assertTrue(text(bag, R.id.tv_status).startsWith(bag.getString(R.string.home_nut_status_offline)));
        // The offline bag's hub offers declaring it lost and opens About for the bag, showing its
        // stored name.
        assertEquals(bag.getString(R.string.settings_declare_lost), text(bag, R.id.bt_action));
        row(bag.findViewById(R.id.rv_list), R.id.tv_title, bag.getString(R.string.title_about_nut)).performClick();
        AboutNutActivity about = next(bag, AboutNutActivity.class);
        assertEquals("Bag", text(about, R.id.tv_about_device_name_text));
    }

    /** The server's answer when the user declares the tracker lost from elsewhere. */
    private static int declareOnServer(Nut nut) throws Exception {
        // Calls the declare-lost API with "create" directly, bypassing the app, and returns only
        // the ret code of the parsed response.
        return AppRetrofit.parseResponseToJson(AppRetrofit.getNutApi().declareLosing("create",
                new DeclareLosingRequestBody(nut.tagId, null)).execute().body()).optInt("ret");
    }

    @Test
    public void declaresTheTrackerLostAndCancelsIt() throws Exception {
        loginNewUser();
        Nut bag = newNut(BAG, "Bag", 0);
        // The bag is bound on the server first, so the hub's declare request concerns a binding
        // the server knows.
        bindOnServer("create", bag);
        FindSettingActivity hub = openHub(startApp(bag), "Bag");

        hub.findViewById(R.id.bt_action).performClick();
        // Confirms in the dialog tagged "declare_lost"; the button text then changes to the cancel
        // action once the declaration is saved.
        dialog(hub, "declare_lost").findViewById(R.id.btn_positive).performClick();
        String cancel = hub.getString(R.string.settings_cancel_declare_lost);
        waitFor(() -> cancel.equals(text(hub, R.id.bt_action)));
        assertEquals(hub.getString(R.string.settings_declare_lost_success), toast());
        assertEquals(Nut.STATUS_LOSING, db().getNutDao().queryByDeviceId(bag.bleDeviceId).nutStatus);
        // While the hub's declaration stands, a direct declaration answers 305.
        assertEquals(305, declareOnServer(bag));

        hub.findViewById(R.id.bt_action).performClick();
        dialog(hub, "declare_revoke").findViewById(R.id.btn_positive).performClick();
        String declare = hub.getString(R.string.settings_declare_lost);
        waitFor(() -> declare.equals(text(hub, R.id.bt_action)));
        // After revoking, the stored status goes back to 0 and the button offers declaring again.
        assertEquals(0, db().getNutDao().queryByDeviceId(bag.bleDeviceId).nutStatus);

        // declared lost meanwhile on another phone: the server's refusal shows, nothing changes
        assertEquals(0, declareOnServer(bag));
        hub.findViewById(R.id.bt_action).performClick();
        dialog(hub, "declare_lost").findViewById(R.id.btn_positive).performClick();
        // The server's refusal arrives as the error_device_is_losing toast, and the stored status
        // stays 0.
        waitFor(() -> hub.getString(R.string.error_device_is_losing).equals(toast()));
        assertEquals(0, db().getNutDao().queryByDeviceId(bag.bleDeviceId).nutStatus);
    }

    /**
     * The records are the service's, kept from BLEService's battery reports (message 34); a tracker
     * is read 2 minutes (real time, which Robolectric does not move) after it connects, so the
     * test stores them as the service does.
     */
    @Test
    public void aboutScreensHiddenRowShowsTheTrackersBatteryHistory() {
        loginNewUser();
        Nut keys = newNut(KEYS, "Keys", 0);
        // Two keys readings, one fresh and one two days old, plus one bag reading; the history
        // should list only the keys readings.
        DatabaseManager records = new DatabaseManager(app());
        records.insertBatteryRecord(record(keys, 80, 2 * 86400));
        records.insertBatteryRecord(record(keys, 30, 0));
        records.insertBatteryRecord(record(newNut(BAG, "Bag", 0), 55, 0));
        FindSettingActivity hub = openHub(startApp(keys), "Keys");
        row(hub.findViewById(R.id.rv_list), R.id.tv_title, hub.getString(R.string.title_about_nut)).performClick();
        AboutNutActivity about = next(hub, AboutNutActivity.class);

        // six taps show nothing, the seventh the history
        for (int i = 0; i < 6; i++) {
            // The battery row needs seven taps: after six, no screen has been started.
            about.findViewById(R.id.fl_about_nut_battery).performClick();
        }
        assertNull(shadowOf(about).getNextStartedActivity());
        about.findViewById(R.id.fl_about_nut_battery).performClick();
        RecyclerView list = next(about, BatteryListActivity.class).findViewById(R.id.rv_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3); // with the load-more row
        String level = about.getString(R.string.about_device_battery_level);
        // Both keys readings are looked up by their text; the bag's 55% reading is not among the
        // three rows counted above.
        row(list, R.id.tv_battery_record_text, level + ": 80%");
        row(list, R.id.tv_battery_record_text, level + ": 30%");
    }

    private static BatteryRecord record(Nut nut, int level, long age) {
        BatteryRecord record = new BatteryRecord();
        record.deviceId = nut.bleDeviceId;
        record.batteryLevel = level;
        // createTime is in seconds: the current time in milliseconds divided by 1000, minus age,
        // so 2 * 86400 dates a record two days back.
        record.createTime = System.currentTimeMillis() / 1000 - age;
        return record;
    }

    private static AboutNutActivity openAbout(FindSettingActivity hub) {
        row(hub.findViewById(R.id.rv_list), R.id.tv_title, hub.getString(R.string.title_about_nut)).performClick();
        return next(hub, AboutNutActivity.class);
    }

    private static void enterText(AboutNutActivity about, int row, String text) {
        about.findViewById(row).performClick();
        // Typed text is set in the dialog tagged "input_text" and applied by its positive button.
        View input = dialog(about, "input_text");
        ((EditText) input.findViewById(R.id.et_ui_input_text)).setText(text);
        input.findViewById(R.id.btn_positive).performClick();
    }

    /** Picks a picture in the gallery app, then the crop app answers with resultCode. */
    private void pickPhoto(AboutNutActivity about, int resultCode) {
        about.findViewById(R.id.civ_avatar).performClick();
        dialog(about, BottomListDialog.TAG).findViewById(R.id.tv_gallery).performClick();
        Intent gallery = shadowOf(about).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // An 8-byte stream is registered at the picked URI so the screen can open the picture the
        // gallery result points to.
        shadowOf(app().getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[8]));
        shadowOf(about).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        // Once the gallery answers, the screen starts a crop request whose EXTRA_OUTPUT URI the
        // test sends back as the crop result.
        Intent crop = shadowOf(about).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(about).receiveResult(crop, resultCode, new Intent().setData(output));
    }

    @Test
    public void aboutScreenRenamesRemarksAndTakesAPhoto() throws Exception {
        loginNewUser();
        Nut keys = newNut(KEYS, "Keys", 0);
        FindSettingActivity hub = openHub(startApp(keys), "Keys");
        AboutNutActivity about = openAbout(hub);

        enterText(about, R.id.fl_about_device_name, "Car keys");
        enterText(about, R.id.fl_about_device_remark, "In the blue bag");
        // The remark is waited for because it is saved last; by then the new name is stored too,
        // with the nut marked for a server update.
        waitFor(() -> "In the blue bag".equals(db().getNutDao().queryByDeviceId(keys.bleDeviceId).remark));
        Nut saved = db().getNutDao().queryByDeviceId(keys.bleDeviceId);
        assertEquals("Car keys", saved.name);
        assertEquals(Nut.SYNC_STATE_UPDATE, saved.syncServerState);
        // The renamed nut's title also reaches the hub screen still open underneath.
        waitFor(() -> "Car keys".equals(text(hub, R.id.actionbar_title)));

        // Tapping the MAC row copies the tracker's address to the clipboard.
        about.findViewById(R.id.fl_about_nut_mac).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(KEYS, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the camera asks its permission first
        about.findViewById(R.id.civ_avatar).performClick();
        // The first avatar tap only requests the camera permission; after it is granted, pickPhoto
        // taps again and gets the picture menu.
        assertEquals(Manifest.permission.CAMERA, shadowOf(about).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // a photo whose crop the user backs out of is not taken; the next one is
        pickPhoto(about, Activity.RESULT_CANCELED);
        pickPhoto(about, Activity.RESULT_OK);
        waitFor(() -> db().getNutDao().queryByDeviceId(keys.bleDeviceId).picUrl != null);
        // A picture is stored only after an accepted crop, and its path contains
        // "/Pictures/crop_".
        assertTrue(db().getNutDao().queryByDeviceId(keys.bleDeviceId).picUrl.contains("/Pictures/crop_"));
    }

    @Test
    public void aRemarkAloneIsMarkedForTheServer() {
        loginNewUser();
        Nut keys = newNut(KEYS, "Keys", 0); // in sync with the server
        AboutNutActivity about = openAbout(openHub(startApp(keys), "Keys"));

        enterText(about, R.id.fl_about_device_remark, "In the blue bag");
        waitFor(() -> "In the blue bag".equals(db().getNutDao().queryByDeviceId(keys.bleDeviceId).remark));
        assertEquals(Nut.SYNC_STATE_UPDATE, db().getNutDao().queryByDeviceId(keys.bleDeviceId).syncServerState);
    }

    @Test
    public void ownerUnbindsAConnectedTrackerFromTheAboutScreen() {
        loginNewUser();
        // The connected keys tracker is kept as a variable, so the bytes written to it can be read
        // after unbinding.
        Tracker tracker = Radio.get().add(new Tracker(KEYS, 1));
        tracker.pairType = 0xFF;
        Nut keys = newNut(KEYS, "Keys", 0);
        bindOnServer("create", keys);
        MainActivity main = startApp(keys, newNut(BAG, "Bag", 0));
        pass(10000);
        FindSettingActivity hub = openHub(main, "Keys");
        waitFor(() -> hub.getString(R.string.home_btn_call_device).equals(text(hub, R.id.bt_action)));
        AboutNutActivity about = openAbout(hub);

        about.findViewById(R.id.fl_about_device_delete).performClick();
        dialog(about, "delete").findViewById(R.id.btn_positive).performClick();
        // Polls until the keys nut is deleted from the database; the screen then returns to
        // MainActivity with FLAG_ACTIVITY_CLEAR_TOP set.
        waitFor(() -> db().getNutDao().queryByDeviceId(keys.bleDeviceId) == null);
        Intent back = shadowOf(about).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // its pairing undone (unpair command), then let go
        assertArrayEquals(new byte[]{0x42}, tracker.getWrites(Tracker.COMMAND.toString()).get(0));
        assertFalse(tracker.isConnected());
        // After unbinding, a server update for the keys answers 304, and the bag remains the only
        // stored nut.
        assertEquals(304, bindOnServer("update", keys).optInt("ret"));
        assertEquals(1, db().getNutDao().loadNuts().size());
    }

    @Test
    public void sharesGoBeforeUnbindingAndShareesLeaveTheirs() throws Exception {
        User friend = loginNewUser();
        loginNewUser();
        Nut keys = newNut(KEYS, "Keys", 0);
        keys.uuid = bindOnServer("create", keys).optJSONObject("data").optString("uuid");
        Nut bag = newNut(BAG, "Bag", 0);
        bag.uuid = bindOnServer("create", bag).optJSONObject("data").optString("uuid");
        // Only the keys are shared with the friend on the server; the bag has no share there.
        sServer.addShare(keys.uuid, friend.uuid);

        // the owner of a shared tracker is sent to share management first
        ShareUserInfo share = new ShareUserInfo();
        share.uuid = friend.uuid;
        // The owner's copy lists the friend as a sharee, so deleting it leads through the
        // "master_delete_shared" dialog to share management.
        keys.updateSharedUsers(Collections.singletonList(share));
        AboutNutActivity about = Robolectric.buildActivity(AboutNutActivity.class,
                new Intent(app(), AboutNutActivity.class).putExtra("nut", keys)).setup().get();
        about.findViewById(R.id.fl_about_device_delete).performClick();
        dialog(about, "master_delete_shared").findViewById(R.id.btn_positive).performClick();
        assertEquals(ShareManageActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        // the owner's screen closes before the friend's turn: left open, it would take the
        // service's reply to the friend's delete for its own and go back to the main screen
        about.finish();

        // the friend leaves the share from the hub; the bag's share is gone already: it goes too
        MyUserManager.getInstance().setUser(friend);
        // As the friend, both trackers are stored as not theirs and without a sharee list, which
        // is how a sharee's nut looks.
        for (Nut shared : new Nut[]{keys, bag}) {
            shared.isMine = false;
            shared.updateSharedUsers(null);
        }
        MainActivity main = startApp(keys, bag);
        for (String name : new String[]{"Keys", "Bag"}) {
            FindSettingActivity hub = openHub(main, name);
            row(hub.findViewById(R.id.rv_list), R.id.tv_title, hub.getString(R.string.settings_share_manage)).performClick();
            // A sharee's share row opens the "sub_delete_shared" confirmation instead of share
            // management, and the hub closes once the share is left.
            dialog(hub, "sub_delete_shared").findViewById(R.id.btn_positive).performClick();
            waitFor(hub::isFinishing);
            Thread.sleep(1000); // the list takes one tap a second (real time)
        }
        // Both nuts leave the friend's database, including the bag, for which the server had no
        // share.
        waitFor(() -> db().getNutDao().loadNuts().isEmpty());
        // The server now answers 316 when asked again to leave the keys share.
        assertEquals(316, AppRetrofit.parseResponseToJson(AppRetrofit.getAccountApi()
                .deleteShared(new DeleteSharedRequestBody(keys.uuid, "")).execute().body()).optInt("ret"));
    }

    /** Alert mode settings, opened from the dialog the service shows when a tracker reconnects. */
    @Test
    public void reconnectDialogOpensTheAlertModeSettingsWhichAreSaved() {
        loginNewUser();
        Nut stored = newNut(KEYS, "Keys", 0);
        // The stored 10-second alert time is what the settings screen first shows as "10s".
        stored.remindTime = 10;
        stored.disconnectRingtone = 1;
        db().getNutDao().insertNut(stored);
        Nut keys = db().getNutDao().queryByDeviceId(stored.bleDeviceId); // the service's copy
        DialogContainerActivity alert = Robolectric.buildActivity(DialogContainerActivity.class,
                new Intent(app(), DialogContainerActivity.class).putExtra("nut", keys)
                        .putExtra("type", DialogContainerActivity.TYPE_CONNECTED)).setup().get();
        // The reconnect dialog is tagged with the tracker's bleDeviceId; its positive button opens
        // the alert mode settings.
        dialog(alert, keys.bleDeviceId).findViewById(R.id.btn_positive).performClick();
        AlertModeSettingActivity settings = next(alert, AlertModeSettingActivity.class);
        assertEquals("10s", text(settings, R.id.tv_phone_alert_notice_times));

        // phone alert for 3 s: too short for a ringtone, which goes back to the first
        settings.findViewById(R.id.fl_phone_alert_notice).performClick();
        View picker = dialog(settings, "number_picker_tag_phone_alert");
        NumberPicker seconds = picker.findViewById(R.id.np_number);
        // The picker's listener is called as if its value moved from 4 to 2, which the screen
        // shows as 3s.
        shadowOf(seconds).getOnValueChangeListener().onValueChange(seconds, 4, 2);
        picker.findViewById(R.id.btn_positive).performClick();
        assertEquals("3s", text(settings, R.id.tv_phone_alert_notice_times));

        // out of tracker mode: the connection settings go
        settings.findViewById(R.id.cb_setting_alert_mode).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.ll_alert_mode_setting_container).getVisibility());
        waitFor(() -> !db().getNutDao().queryByDeviceId(keys.bleDeviceId).isAlertMode());
        Nut saved = db().getNutDao().queryByDeviceId(keys.bleDeviceId);
        // The saved nut holds 3 seconds, ringtone 0 and the update sync state.
        assertEquals(3, saved.remindTime);
        assertEquals(0, saved.disconnectRingtone);
        assertEquals(Nut.SYNC_STATE_UPDATE, saved.syncServerState);
        settings.onBackPressed();
        // Going back returns the edited nut in the result intent, with alert mode off.
        assertFalse(((Nut) shadowOf(settings).getResultIntent().getParcelableExtra("nut")).isAlertMode());
    }

    /** The shortcut rows are hidden in this (finder) flavor; their taps are joined all the same. */
    @Test
    public void shortcutListSwitchesTheAlertModeOfOwnTrackersOnly() {
        loginNewUser();
        Nut keys = newNut(KEYS, "Keys", 0);
        Nut bag = newNut(BAG, "Bag", 0);
        bag.isMine = false; // shared with the user: its alert mode is the owner's
        db().getNutDao().insertNut(keys);
        db().getNutDao().insertNut(bag);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tv_app_setting_alert_mode).performClick();
        ShortcutSettingActivity shortcuts = next(settings, ShortcutSettingActivity.class);

        RecyclerView list = shortcuts.findViewById(R.id.rv_list);
        // Both trackers are listed: the user's own with its alert mode box checked, the shared one
        // with its box disabled.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        CheckBox keysMode = row(list, R.id.tv_device_name, "Keys").findViewById(R.id.cb_device_setting);
        CheckBox bagMode = row(list, R.id.tv_device_name, "Bag").findViewById(R.id.cb_device_setting);
        assertTrue(keysMode.isChecked());
        assertFalse(bagMode.isEnabled());
        keysMode.performClick();
        // Only the user's own tracker changes: the shared bag keeps alert mode on in the database.
        waitFor(() -> !db().getNutDao().queryByDeviceId(keys.bleDeviceId).isAlertMode());
        assertTrue(db().getNutDao().queryByDeviceId(bag.bleDeviceId).isAlertMode());
    }

    /** The tracker settings screen of the tracker flavors (this finder flavor does not open it). */
    @Test
    public void silencesATrackerForAWhileAndEndsIt() {
        loginNewUser();
        Nut keys = newNut(KEYS, "Keys", 0);
        db().getNutDao().insertNut(keys);
        NutSettingActivity settings = Robolectric.buildActivity(NutSettingActivity.class,
                new Intent(app(), NutSettingActivity.class).putExtra("nut", keys)).setup().get();

        settings.findViewById(R.id.tv_setting_temp_silent).performClick();
        View picker = dialog(settings, BottomListDialog.TAG);
        ((NumberPicker) picker.findViewById(R.id.np_hour)).setValue(1); // and the preset 45 min
        picker.findViewById(R.id.btn_positive).performClick();
        waitFor(() -> db().getNutDao().queryByDeviceId(keys.bleDeviceId).isTempSilentOpen());
        long left = db().getNutDao().queryByDeviceId(keys.bleDeviceId).tempSilentTime - CalendarUtils.getTimestamp();
        assertTrue(left > 6200 && left <= 6300);
        assertTrue(text(settings, R.id.tv_setting_temp_silent_time).startsWith("01:4"));

        // tapped while silent, it ends
        settings.findViewById(R.id.tv_setting_temp_silent).performClick();
        waitFor(() -> db().getNutDao().queryByDeviceId(keys.bleDeviceId).tempSilentTime == 0);
        assertEquals("", text(settings, R.id.tv_setting_temp_silent_time));
    }
}
