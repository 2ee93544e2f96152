/*
 * Robolectric tests, extending ServerTestBase, that drive the settings and information screens
 * through taps and menu items and follow each started intent into the next activity. The child
 * helper measures and lays out a list at phone size so its rows exist before a test reads them.
 * The log helpers build a log screen from a file name, read the record row and return the text
 * that the send button passes to the chooser. The tests also change the Bluetooth adapter, granted
 * permissions, battery settings and the phone's maker, because each screen's state depends on
 * them.
 */
package com.wellelio.nutapp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.ServerTestBase;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.SmartRegionWiFi;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.account.LoginActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.device.AlertModeSettingActivity;
import com.wellelio.nutapp.ui.common.MarkdownActivity;
import com.wellelio.nutapp.ui.common.TipsListActivity;
import com.wellelio.nutapp.ui.findthing.ScanFindActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FileUtils;
import com.wellelio.nutapp.util.TargetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Collections;

import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * The information screens: the logs and their sharing, help, web pages and the beginner
 * guide, the permission guide, status and per-vendor help.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest extends ServerTestBase {
    /**
     * Two tracker addresses; the BLE log test binds one nut for each and looks for a discovery
     * entry for each.
     */
    private static final String KEYS = "C0:11:22:33:44:55";
    private static final String BAG = "C0:11:22:33:44:66";

    private final NutTrackerApplication mApp = NutTrackerApplication.getInstance();

    /** Row of a list shown on the screen, laid out as on a phone. */
    private static View child(ViewGroup list, int index) {
        // Measuring and laying out at exactly 1080 by 1920 makes a RecyclerView or ViewPager
        // create its children; without it getChildAt returns null. The index counts laid-out
        // children only.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    private static String record(LogActivity log) {
        RecyclerView list = log.findViewById(R.id.rv_list);
        // A loaded log screen lists two items: row 0 is the row that reloads the file when tapped,
        // and row 1 holds the record text that is read here.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        return text(child(list, 1), R.id.tv_log_type);
    }

    /** The text that the log screen's send button hands to the chooser, or null. */
    private static String send(LogActivity log) {
        // The share intent is wrapped in a chooser whose EXTRA_INTENT holds the text; null means
        // the tap started nothing.
        shadowOf(log).clickMenuItem(R.id.action_send);
        Intent chooser = shadowOf(log).getNextStartedActivity();
        return chooser == null ? null : ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
    }

    private static LogActivity log(String fileName) {
        return Robolectric.buildActivity(LogActivity.class, new Intent().putExtra("fileName", fileName)).setup().get();
    }

    @Test
    public void theBleLogShowsTheServiceRecordNewestFirstAndSendsIt() {
        loginNewUser();
        for (String address : new String[]{KEYS, BAG}) {
            Radio.get().add(new Tracker(address, 1)).pairType = 0xFF;
            Nut nut = new Nut();
            nut.bleDeviceId = BleUtil.addressToDeviceId(address);
            nut.productId = 1;
            nut.isMine = true;
            // bound just now: BLEService connects trackers bound within the last seven days
            nut.updateTime = CalendarUtils.getTimestamp();
            mApp.getDatabase().nutDao().insertNut(nut);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets time pass so the service can start and discover both trackers before the log is
        // read.
        pass(10000);
        shadowOf(main).clickMenuItem(R.id.action_main_setting);
        SettingActivity settings = next(main, SettingActivity.class);
        // the debug rows show from the seventh tap on the smart alert title on
        for (int i = 0; i < 6; i++) {
            settings.findViewById(R.id.tv_phone_smart_alert).performClick();
        }
        // After six taps the BLE log row is still hidden; only the seventh tap shows it.
        assertEquals(View.GONE, settings.findViewById(R.id.tv_ble_log).getVisibility());
        settings.findViewById(R.id.tv_phone_smart_alert).performClick();
        settings.findViewById(R.id.tv_ble_log).performClick();

        LogActivity log = next(settings, LogActivity.class);
        assertEquals(settings.getString(R.string.main_drawer_ble_log), text(log, R.id.actionbar_title));
        String record = record(log);
        // Newest first puts the discovery lines, written after the service was created, before
        // "BleService Create"; indexOf returns -1 for a missing line, which the checks for zero or
        // more catch.
        int keys = record.indexOf("DiscoverService<" + KEYS);
        int bag = record.indexOf("DiscoverService<" + BAG);
        int created = record.indexOf("BleService Create");
        assertTrue(record, keys >= 0 && bag >= 0 && keys < created && bag < created);
        // The record is under the send limit, so the whole of it is shared.
        assertEquals(record, send(log));
    }

    @Test
    public void aLogReloadsFromItsNameRowTheStatusLogEndsWithTheWiFiSharesAndALongLogIsCut() {
        // this week's status log not written yet: nothing loaded, nothing sent
        LogActivity empty = log("app_status_record");
        // The record helper waits for two items even when the file is not there, so the list still
        // has both rows.
        record(empty);
        assertNull(send(empty));

        FileUtils.storeAppStatusRecord(mApp, "PushToken %s.", "Success");
        DatabaseManager db = new DatabaseManager(mApp);
        // Three connects, two named Home and one named Office, give 2 of 3 = 66 and 1 of 3 = 33
        // percent: the fraction is cut, not rounded, as 67 would be.
        db.insertSmartRegionWiFi(Arrays.asList(new SmartRegionWiFi(SmartRegionWiFi.TYPE_CONNECT, "", "Home"),
                new SmartRegionWiFi(SmartRegionWiFi.TYPE_CONNECT, "", "Office"), new SmartRegionWiFi(SmartRegionWiFi.TYPE_CONNECT, "", "Home")));
        // Waits until all three rows read back before the status screen is built, so the
        // percentages include them.
        waitFor(() -> db.loadSmartRegionWiFi().size() == 3);
        LogActivity status = log("app_status_record");
        assertTrue(record(status).endsWith(" PushToken Success.\n"
                + "\nPercent {field='Home', count=2, percent=66}"
                + "\nPercent {field='Office', count=1, percent=33}"));

        // Written after the screen has loaded, so only a reload can show it.
        FileUtils.storeAppStatusRecord(mApp, "PushToken Fail.");
        RecyclerView list = status.findViewById(R.id.rv_list);
        // a tap on the record itself reads nothing again
        child(list, 1).performClick();
        // Gives any reload time to run, so the missing line shows that a tap on the record row
        // reads nothing.
        pass(1000);
        assertFalse(record(status).contains(" PushToken Fail."));
        // Row 0 reloads the file, and the new line appears.
        child(list, 0).performClick();
        waitFor(() -> record(status).contains(" PushToken Fail.\n"));

        // 300 lines, each holding 100 copies of "fix " (400 characters) plus its index, come to
        // more than 120,000 characters, above the 102400-character limit.
        for (int i = 0; i < 300; i++) {
            FileUtils.storeLocationRecord(mApp, "%d %s", i, String.join("", Collections.nCopies(100, "fix ")));
        }
        LogActivity location = log("location_update_record");
        assertTrue(record(location).length() > 102400);
        String sent = send(location);
        // The shared text is cut to exactly 102400 characters and keeps the start of the record,
        // as the prefix check shows.
        assertEquals(102400, sent.length());
        assertTrue(sent.startsWith(record(location).substring(0, 20)));
    }

    @Test
    public void theMainMenuLeadsToTheIntroductionPageAndTheBeginnerGuide() {
        loginNewUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_main_help);
        JumpWebViewActivity web = next(main, JumpWebViewActivity.class);
        assertEquals(main.getString(R.string.more_list_features), text(web, R.id.actionbar_title));
        WebView page = web.findViewById(R.id.wv_jump);
        assertEquals(Config.URL_INTRODUCTION, shadowOf(page).getLastLoadedUrl());
        // The web view's user agent begins with the target name and a slash.
        assertTrue(page.getSettings().getUserAgentString().startsWith(TargetUtils.userAgentTargetName() + "/"));

        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_main_beginner_guide).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_main_beginner_guide);
        BeginnerGuideActivity guide = next(main, BeginnerGuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.lvp_banner);
        // Four pages, of which the first one laid out is read.
        assertEquals(4, pager.getAdapter().getCount());
        View tip = child(pager, 0);
        assertEquals(guide.getString(R.string.beginner_guide_one_tip2_title), text(tip, R.id.tv_beginner_guide_tip_title));
        // an English phone gets the English picture
        assertEquals(R.drawable.img_guideline1_en, shadowOf(((ImageView) tip.findViewById(R.id.iv_beginner_guide_tip))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theHelpCenterListsItsSectionsFromTheHelpHostAndOpensAPageInMarkdown() {
        // The logged-in user's access token is later expected at the end of the feedback URL.
        User user = loginNewUser();
        // the help menu of the tracker flavors opens it
        HelpCenterActivity help = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
        RecyclerView one = help.findViewById(R.id.rv_list_one);
        RecyclerView two = help.findViewById(R.id.rv_list_two);
        // The lists fill from the help host's answer; the third list has no adapter, so only two
        // sections are shown.
        waitFor(() -> two.getAdapter() != null);
        assertNull(((RecyclerView) help.findViewById(R.id.rv_list_three)).getAdapter());
        // Row 0 of each list is the section header and later rows are pages, so row 2 of the first
        // list is a page.
        assertEquals("Getting started", text(child(one, 0), R.id.tv_header_content));
        assertEquals("Alerts", text(child(two, 0), R.id.tv_header_content));
        assertEquals("Find an item", text(child(one, 2), R.id.tv_help_title));

        // a tap on a section's title opens nothing
        child(one, 0).performClick();
        assertNull(shadowOf(help).getNextStartedActivity());
        child(one, 2).performClick();
        MarkdownActivity page = next(help, MarkdownActivity.class);
        // The markdown page loads its text after opening, so the test waits for the page's title.
        waitFor(() -> text(page, R.id.tv_markdown_text).startsWith("Find an item"));

        help.findViewById(R.id.tv_help_center_feedback).performClick();
        JumpWebViewActivity feedback = next(help, JumpWebViewActivity.class);
        assertEquals(help.getString(R.string.about_list_feedback), text(feedback, R.id.actionbar_title));
        // The token is appended to the feedback URL as it is, with no separator.
        assertEquals(Config.URL_FEEDBACK + user.accessToken,
                shadowOf((WebView) feedback.findViewById(R.id.wv_jump)).getLastLoadedUrl());
    }

    @Test
    public void theTipsListTheServersMenuAndTheContactsAreCopiedOnATap() {
        // nothing in this build starts either screen: the tips as a caller would, contact as the
        // about screen of the official flavors does
        Intent tips = new Intent().putExtra("app_client", TargetUtils.headerAppClientType()).putExtra("biz_code", "faq");
        TipsListActivity list = Robolectric.buildActivity(TipsListActivity.class, tips).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_list);
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        assertEquals("faq", text(list, R.id.actionbar_title));
        assertEquals("Left-behind alerts", text(child(rows, 2), R.id.tv_title));
        child(rows, 2).performClick();
        // The page opens in the web screen, which gets the page's address in the "URL" extra.
        assertEquals("https://help.example/help-center/app/left-behind-alert.md",
                next(list, JumpWebViewActivity.class).getIntent().getStringExtra("URL"));

        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        RecyclerView contacts = contact.findViewById(R.id.rv_list);
        assertEquals(4 + 1, contacts.getAdapter().getItemCount());
        // Row 1 is the row whose tap copies the support address to the clipboard.
        child(contacts, 1).performClick();
        ClipboardManager clipboard = (ClipboardManager) contact.getSystemService(Activity.CLIPBOARD_SERVICE);
        assertEquals("support@partner.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theTermsOpenThisFlavorsPageAndAnUnsafePageAsksBeforeGoingOn() {
        // With no user, the main screen goes on to the login screen.
        MyUserManager.getInstance().clearUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = next(main, LoginActivity.class);
        login.findViewById(R.id.tv_register).performClick();
        pass(1000);
        login.findViewById(R.id.tv_privacy_agreement).performClick();
        JumpWebViewActivity web = next(login, JumpWebViewActivity.class);
        assertEquals(login.getString(R.string.privacy_agreement), text(web, R.id.actionbar_title));
        WebView view = web.findViewById(R.id.wv_jump);
        assertEquals("https://partner.example/privacy-policy", shadowOf(view).getLastLoadedUrl());

        // what the page's engine reports of a bad certificate
        boolean[] proceeded = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
                proceeded[1] = true;
            }
        };
        // The same error is reported twice: the negative button answers the first dialog and the
        // positive button the second.
        for (int button : new int[]{R.id.btn_negative, R.id.btn_positive}) {
            shadowOf(view).getWebViewClient().onReceivedSslError(view, handler,
                    new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, shadowOf(view).getLastLoadedUrl()));
            // Idled so the dialog fragment is added before it is looked up by tag.
            shadowOf(Looper.getMainLooper()).idle();
            View dialog = web.getSupportFragmentManager().findFragmentByTag(BaseDialogFragment.TAG).getView();
            // The message names the host of the loaded page.
            assertEquals(web.getString(R.string.dmsg_unsafe_url, "partner.example"), text(dialog, R.id.tv_message));
            dialog.findViewById(button).performClick();
        }
        assertTrue(proceeded[0] && proceeded[1]);
    }

    @Test
    public void addingADeviceWithBluetoothOffGoesThroughThePermissionGuide() {
        loginNewUser();
        // Bluetooth off and the location request declined once send the add-device action to the
        // permission guide.
        BluetoothAdapter.getDefaultAdapter().disable();
        // the location request was turned down once
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_main_add_device);
        // The guide is started for a result, which the main screen later receives.
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(PermissionGuideActivity.class.getName(), request.getComponent().getClassName());
        PermissionGuideActivity guide = Robolectric.buildActivity(PermissionGuideActivity.class, request).setup().get();

        // turning Bluetooth on is declined first: the guide stays on Bluetooth
        for (boolean accept : new boolean[]{false, true}) {
            assertEquals(guide.getString(R.string.permission_setting_bluetooth_title), text(guide, R.id.actionbar_title));
            guide.findViewById(R.id.btn_permission_guide_allow).performClick();
            Intent enable = shadowOf(guide).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
            if (accept) {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
            // Bluetooth is turned on before the accepted result, so the guide then finds it on and
            // moves to location; after the cancel it stays on Bluetooth.
            shadowOf(guide).receiveResult(enable, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        assertEquals(guide.getString(R.string.permission_setting_location_title), text(guide, R.id.actionbar_title));
        guide.findViewById(R.id.btn_permission_guide_allow).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(guide).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granted in the app before the result is delivered, so any check the guide makes also
        // finds the permission granted.
        guide.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(guide.isFinishing());

        // The main screen gets a cancelled result and is paused and resumed, and the scan screen
        // is still expected to open.
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        main.pause().resume();
        next(main.get(), ScanFindActivity.class);
    }

    @Test
    public void theStatusScreenShowsWhatIsOffAndItsRowsOpenTheSettings() {
        // Off before the status screen is built, so the Bluetooth tip shows at first.
        BluetoothAdapter.getDefaultAdapter().disable();
        // a tracker's disconnect dialog opens its alert mode, whose tip leads here
        AlertModeSettingActivity alertMode = Robolectric.buildActivity(AlertModeSettingActivity.class,
                new Intent().putExtra("nut", new Nut())).setup().get();
        alertMode.findViewById(R.id.tv_open_permission_tips).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(alertMode).getNextStartedActivity();
        assertEquals(PermissionStatusActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<PermissionStatusActivity> controller = Robolectric.buildActivity(PermissionStatusActivity.class, open).setup();
        PermissionStatusActivity status = controller.get();
        assertEquals(View.VISIBLE, status.findViewById(R.id.tv_permission_status_bluetooth_tips).getVisibility());
        assertEquals(View.VISIBLE, status.findViewById(R.id.tv_permission_status_whitelist_tips).getVisibility());
        // The background row is hidden on this screen.
        assertEquals(View.GONE, status.findViewById(R.id.fl_permission_status_background).getVisibility());

        status.findViewById(R.id.fl_permission_status_bluetooth).performClick();
        Intent enable = shadowOf(status).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        BluetoothAdapter.getDefaultAdapter().enable();
        // The adapter is turned on before the result arrives, so the recheck after the result
        // hides the Bluetooth tip.
        shadowOf(status).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(View.GONE, status.findViewById(R.id.tv_permission_status_bluetooth_tips).getVisibility());

        status.findViewById(R.id.fl_permission_status_whitelist).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(status).getNextStartedActivity().getAction());
        shadowOf((PowerManager) status.getSystemService(Activity.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(status.getPackageName(), true);
        // Pause and resume make the screen read the new battery state before the check.
        controller.pause().resume();
        assertEquals(View.GONE, status.findViewById(R.id.tv_permission_status_whitelist_tips).getVisibility());

        // this flavor has no notification help to open
        status.findViewById(R.id.fl_permission_status_notification).performClick();
        assertNull(shadowOf(status).getNextStartedActivity());
    }

    @Test
    public void aBluetoothRowTurnedOffWhileTheStatusScreenWasAwayOpensTheRequest() {
        // Bluetooth is on as the screen opens, off when the user comes back to it
        ActivityController<PermissionStatusActivity> controller = Robolectric.buildActivity(PermissionStatusActivity.class).setup();
        PermissionStatusActivity status = controller.get();
        assertEquals(View.GONE, status.findViewById(R.id.tv_permission_status_bluetooth_tips).getVisibility());
        BluetoothAdapter.getDefaultAdapter().disable();
        // Coming back to the screen reads the adapter again, so the tip now shows.
        controller.pause().resume();
        assertEquals(View.VISIBLE, status.findViewById(R.id.tv_permission_status_bluetooth_tips).getVisibility());

        status.findViewById(R.id.fl_permission_status_bluetooth).performClick();
        Intent enable = shadowOf(status).getNextStartedActivity();
        assertNotNull("a tap on the Bluetooth row opened nothing", enable);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
    }

    @Test
    public void thePermissionHelpShowsThePhoneMakersPagesElseTheDefaultOnes() {
        // as the status screen of the official flavors opens it
        Intent intent = new Intent().putExtra("title_name", "Notifications").putExtra("permission_url",
                "https://apps.vendor.example/help-center/permission/app-notification-android-en.json");
        // One run per maker: "Vendor" gets two tabs, any other maker one default page.
        for (String maker : new String[]{"Vendor", "Other"}) {
            // The help screen is built after the maker is set, so it reads the new value.
            ShadowBuild.setManufacturer(maker);
            PermissionHelpActivity help = Robolectric.buildActivity(PermissionHelpActivity.class, intent).setup().get();
            TabLayout tabs = help.findViewById(R.id.tab_title);
            // Tabs are added after the help page loads, so the test waits for them.
            waitFor(() -> tabs.getTabCount() > 0);
            help.findViewById(R.id.btn_shortcut).performClick();
            Intent setup = shadowOf(help).getNextStartedActivity();
            if (maker.equals("Vendor")) {
                assertEquals(2, tabs.getTabCount());
                // The tab selected on opening is not tab 0, and its shortcut opens the maker's own
                // apps screen; after tab 0 is selected, the same button opens the application
                // settings.
                assertEquals("Vendor OS 2", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
                assertEquals("com.vendor.manager.AppsActivity", setup.getComponent().getClassName());
                tabs.getTabAt(0).select();
                help.findViewById(R.id.btn_shortcut).performClick();
                assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(help).getNextStartedActivity().getAction());
            } else {
                assertEquals(1, tabs.getTabCount());
                assertEquals(Settings.ACTION_SETTINGS, setup.getAction());
                help.findViewById(R.id.tv_help_center_more).performClick();
                // The link under the page opens the web screen with the open-permission URL in its
                // "URL" extra.
                assertEquals(Config.URL_OPEN_PERMISSION, shadowOf(help).getNextStartedActivity().getStringExtra("URL"));
            }
        }
    }
}
