/*
 * Drives the settings, hidden app-config and about screens, plus repeated launches of
 * FindDeviceActivity, under Robolectric after logging in a fresh user through ServerTestBase. Each
 * test checks what the screens leave behind: saved prefs, the stored user row from UserDataHelper,
 * started intents and shown dialogs. openSettings and pick are the shared steps: the first reaches
 * SettingActivity through the main menu, the second confirms a number-picker dialog. The helpers
 * next, dialog, text, toast and loginNewUser are inherited from ServerTestBase.
 */
package com.wellelio.nutapp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ServerTestBase;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MultiLanguage;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.provider.UserDataHelper;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.device.FindDeviceActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.BottomListDialog;
import com.wellelio.nutapp.ui.fragment.dialog.NumberPickerDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.UserRatingBLDialog;
import com.wellelio.nutapp.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The settings and about screens as the user reaches them from the main screen's menu: language,
 * map source and alerts, the delay alarm among the hidden tools, no update check
 * in this flavor, rating the app from about and after finding a tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest extends ServerTestBase {
    /**
     * Logs in before building MainActivity, runs it through its full lifecycle, taps the settings
     * menu item and returns the SettingActivity that next resolves from the main screen.
     */
    private static SettingActivity openSettings() {
        loginNewUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_main_setting);
        return next(main, SettingActivity.class);
    }

    /** Scrolls the picker of the dialog shown under the tag to the value (none: -1), then confirms. */
    private static void pick(FragmentActivity activity, String tag, int value) {
        View dialog = dialog(activity, tag);
        NumberPicker picker = dialog.findViewById(R.id.np_number);
        // A negative value skips scrolling, so the picker keeps its initial position and
        // confirming re-selects whatever is already shown.
        if (value >= 0) {
            picker.setValue(value);
            // NumberPicker.setValue does not notify the change listener, so the listener is called
            // by hand (old value 0) for the dialog to register the choice.
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, value);
        }
        dialog.findViewById(R.id.btn_positive).performClick();
    }

    @Test
    public void languageChangeRestartsTheAppInThatLanguage() {
        SettingActivity settings = openSettings();
        // With no saved language the row shows the "auto" label.
        assertEquals(settings.getString(R.string.global_auto), text(settings, R.id.tv_app_setting_language_text));

        // the language in use again changes nothing
        settings.findViewById(R.id.tv_app_setting_language).performClick();
        // Confirming the unchanged picker picks the language in use, so no restart activity may be
        // started.
        pick(settings, BaseDialogFragment.TAG, -1);
        assertNull(shadowOf(settings).getNextStartedActivity());

        settings.findViewById(R.id.tv_app_setting_language).performClick();
        // Picker positions follow MultiLanguage's enum order, so the ordinal selects the language.
        pick(settings, BaseDialogFragment.TAG, MultiLanguage.GERMAN.ordinal());
        assertEquals("de", PrefUtils.getAppLanguage(settings));
        assertEquals("DE", PrefUtils.getAppCountry(settings));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        // New task plus clear task replaces the whole back stack, so the app comes back up as a
        // fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // Feeding the restart intent to a new MainActivity checks that the saved prefs are applied
        // as the de-DE locale.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(Locale.GERMANY, main.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void followingTheSystemForgetsTheSavedLanguage() {
        // Saved before openSettings so the screen reads French when it is created.
        PrefUtils.saveAppLanguage(RuntimeEnvironment.getApplication(), "fr");
        PrefUtils.saveAppCountry(RuntimeEnvironment.getApplication(), "FR");
        SettingActivity settings = openSettings();
        assertEquals(MultiLanguage.FRENCH.getName(), text(settings, R.id.tv_app_setting_language_text));

        settings.findViewById(R.id.tv_app_setting_language).performClick();
        pick(settings, BaseDialogFragment.TAG, MultiLanguage.FOLLOW_SYSTEM.ordinal());
        // Following the system clears the stored language instead of saving one.
        assertEquals("", PrefUtils.getAppLanguage(settings));
        // Even this choice restarts through MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void smartAlertIsRefusedAndMapSourceIsStored() {
        SettingActivity settings = openSettings();
        // this flavor has no smart alert: the box springs back with a warning
        CheckBox smartAlert = settings.findViewById(R.id.cb_phone_smart_alert);
        smartAlert.performClick();
        assertFalse(smartAlert.isChecked());
        assertEquals(settings.getString(R.string.error_version_does_not_support), toast());
        // The member option is hidden as well in this flavor.
        assertEquals(View.GONE, settings.findViewById(R.id.cb_app_setting_member).getVisibility());

        // Each row pairs the option view to tap with the mapSource value expected in the stored
        // user; labels holds the matching row text at the same index.
        int[][] choices = {{R.id.tv_ui_map_source_huawei, 4}, {R.id.tv_ui_map_source_google, 2}};
        String[] labels = {"Huawei Map", "Google"};
        for (int i = 0; i < choices.length; i++) {
            settings.findViewById(R.id.tv_app_setting_map_setting).performClick();
            // The option sits in the BottomListDialog opened by the row; tapping it must update
            // both the label and the stored user.
            dialog(settings, BottomListDialog.TAG).findViewById(choices[i][0]).performClick();
            assertEquals(labels[i], text(settings, R.id.tv_app_setting_map_setting_text));
            assertEquals(choices[i][1], UserDataHelper.getInstance().queryUserInfo().mapSource);
        }
    }

    @Test
    public void hiddenToolsOpenTheDelayAlarmWhichIsKeptOnTheUser() {
        SettingActivity settings = openSettings();
        // The app-config entry is hidden until the smart-alert title has been tapped seven times.
        View appConfig = settings.findViewById(R.id.tv_app_config);
        // six taps on the smart alert title are not yet enough
        for (int i = 0; i < 6; i++) {
            settings.findViewById(R.id.tv_phone_smart_alert).performClick();
        }
        assertEquals(View.GONE, appConfig.getVisibility());
        // The seventh tap reveals it.
        settings.findViewById(R.id.tv_phone_smart_alert).performClick();
        assertEquals(View.VISIBLE, appConfig.getVisibility());

        appConfig.performClick();
        AppConfigActivity config = next(settings, AppConfigActivity.class);
        // A new user starts with a 9 s delay.
        assertEquals("9s", text(config, R.id.tv_delay_alarm));
        // Sets 10 s, then -1, checking both the label and the stored value after each.
        for (int value : new int[]{10, -1}) {
            config.findViewById(R.id.fl_delay_alarm).performClick();
            // the picker counts its entries -1, 0, 3, 5, 10, 15 from 1
            pick(config, NumberPickerDialogFragment.TAG, value == 10 ? 5 : 1);
            assertEquals(value + "s", text(config, R.id.tv_delay_alarm));
            // The choice is written straight to the local user row.
            assertEquals(value, UserDataHelper.getInstance().queryUserInfo().delayAlarm);
        }

        // a user coming back from the server keeps the delay set here
        User user = MyUserManager.getInstance().getUser();
        // Changes the delay only on the in-memory user handed to setUser.
        user.delayAlarm = 3;
        MyUserManager.getInstance().setUser(user);
        // The stored -1 survives, so setUser does not overwrite the delay kept locally.
        assertEquals(-1, UserDataHelper.getInstance().queryUserInfo().delayAlarm);
    }

    @Test
    public void aboutRatesTheAppInTheStoreAndHasNoUpdateCheckHere() {
        // The about screen is reached through the main menu, so a logged-in main screen comes
        // first.
        loginNewUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_main_about);
        AboutUsActivity about = next(main, AboutUsActivity.class);
        // this flavor checks for no new version
        assertEquals(View.GONE, about.findViewById(R.id.tv_new_version).getVisibility());

        about.findViewById(R.id.tv_score).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The link is built from the app's own package name.
        assertEquals("market://details?id=" + about.getPackageName(), store.getDataString());
    }

    @Test
    public void thirdFindOfATrackerAsksOnceForARating() {
        loginNewUser();
        // A Nut carrying only a device id and name is passed as the "nut" extra.
        Nut nut = new Nut();
        nut.bleDeviceId = "C0112233445";
        nut.name = "Keys";
        Intent find = new Intent(RuntimeEnvironment.getApplication(), FindDeviceActivity.class).putExtra("nut", nut);
        // Four launches of the same find intent; only the third may ask for a rating.
        for (int i = 1; i <= 4; i++) {
            FindDeviceActivity activity = Robolectric.buildActivity(FindDeviceActivity.class, find).setup().get();
            // Runs the main looper so a dialog posted during setup is added before the lookup.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment rating = activity.getSupportFragmentManager().findFragmentByTag(BottomListDialog.TAG);
            // On the other launches no fragment under that tag is expected, since the block below
            // would need the rating view.
            assertEquals(i == 3, rating instanceof UserRatingBLDialog);
            if (rating != null) {
                // Tapping "good" must open the store page for the app.
                rating.getView().findViewById(R.id.tv_user_rating_good).performClick();
                assertEquals("market://details?id=" + activity.getPackageName(),
                        shadowOf(activity).getNextStartedActivity().getDataString());
            }
        }
    }
}
