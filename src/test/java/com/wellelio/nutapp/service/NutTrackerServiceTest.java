/*
 * Runs NutTrackerService against BLEService, a Radio of Tracker objects, the Room database and
 * Robolectric shadows. It checks what reaches the user: alert dialogs, notifications, sounds,
 * widgets, the BLE log file and the server. setUp puts one tracker on the radio, binds BLEService,
 * logs a user in and stores that tracker. startServiceWithTracker then hands BLEService the device
 * cache, creates the service and waits until each stored tracker reads connected. Tests drive
 * events by moving trackers out of or into range, pressing a button or posting location fixes.
 * They run the main looper through idle or ServerTestBase's wait helpers, because results arrive
 * through delayed posts and other threads.
 */
package com.wellelio.nutapp.service;

import static com.wellelio.nutapp.ServerTestBase.bindBleService;
import static com.wellelio.nutapp.ServerTestBase.bindOnServer;
import static com.wellelio.nutapp.ServerTestBase.db;
import static com.wellelio.nutapp.ServerTestBase.login;
import static com.wellelio.nutapp.ServerTestBase.loginNewUser;
import static com.wellelio.nutapp.ServerTestBase.newNut;
import static com.wellelio.nutapp.ServerTestBase.waitFor;
import static com.wellelio.nutapp.ServerTestBase.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViewsService;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.appwidget.DeviceListOneAppWidgetProvider;
import com.wellelio.nutapp.appwidget.WidgetAction;
import com.wellelio.nutapp.appwidget.WidgetGridService;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.RepeatTime;
import com.wellelio.nutapp.entity.Silence;
import com.wellelio.nutapp.entity.SilenceTime;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.start.Host;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.DialogContainerActivity;
import com.wellelio.nutapp.ui.settings.AboutUsActivity;
import com.wellelio.nutapp.util.FileUtils;
import com.wellelio.nutapp.viewmodel.NutListViewModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.ble.Radio;
import standin.ble.Tracker;
import standin.location.ActivityFeed;
import standin.server.StandInNetwork;
import standin.server.StandInServer;

/**
 * The service as the app joins it: BLEService bound as its client, a stand-in tracker on the
 * radio, the tracker in the database.
 */
@RunWith(RobolectricTestRunner.class)
public class NutTrackerServiceTest {
    /**
     * mDeviceId is the id BleUtil derives from this address; the tests use it for database
     * lookups, and its hashCode is the tracker's notification id.
     */
    private static final String MAC = "C0:11:22:33:44:55";

    private NutTrackerApplication mApp;
    private Tracker mTracker;
    private String mDeviceId;
    private DatabaseManager mDatabaseManager;
    private BLEService mBleService;
    private User mUser;

    /**
     * Each test starts from this state: tracker "Keys" on the radio and in the database,
     * BLEService bound and user-1 logged in. NutTrackerService is not created yet, so a test can
     * first change the user's settings or the stored nut.
     */
    @Before
    public void setUp() {
        mApp = (NutTrackerApplication) RuntimeEnvironment.getApplication();
        mTracker = Radio.get().add(new Tracker(MAC, 1));
        mDeviceId = BleUtil.addressToDeviceId(MAC);
        mDatabaseManager = db();
        mBleService = bindBleService();
        mUser = login("user-1");
        insertNut(MAC, "Keys");
        // the sounds' players, as ShadowMediaPlayer needs to know them
        for (int raw : new int[]{R.raw.find_phone, R.raw.alert_defualt_1s}) {
            // Registers one second of playback with no preparing delay for each sound the alerts
            // play; a sound with no such entry cannot be prepared, which
            // alertThatCannotPlayLetsTheNextOnePlay relies on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp,
                    Uri.parse("android.resource://" + mApp.getPackageName() + "/" + raw)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** The user's tracker of this address, stored, alerting when it drops. */
    private Nut insertNut(String address, String name) {
        // newNut's values are changed so that the alerts on dropping and the button's find-phone
        // sound are switched on.
        Nut nut = newNut(address, name, 0);
        nut.mode = Nut.MODE_TRACKER;
        nut.disconnectRemind = 1;
        nut.remindTime = 3;
        nut.findPhone = 1;
        // The tests later call insertNut again with a changed copy of a stored nut to overwrite
        // its row.
        mDatabaseManager.getNutDao().insertNut(nut);
        return nut;
    }

    /** Starts both services as the app does, and connects the stored trackers through BLEService. */
    private NutTrackerService startServiceWithTracker() throws InterruptedException {
        // the device cache of the stored trackers, as the main screen sends it
        List<Nut> nuts = mDatabaseManager.getNutDao().loadNuts();
        // The three arrays are index-aligned: entry i of each describes the same stored tracker.
        String[] ids = new String[nuts.size()];
        int[] productIds = new int[ids.length];
        long[] updateTimes = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = nuts.get(i).bleDeviceId;
            productIds[i] = nuts.get(i).productId;
            updateTimes[i] = nuts.get(i).updateTime;
        }
        Bundle data = new Bundle();
        data.putStringArray("device_id_array", ids);
        data.putIntArray("device_product_id_array", productIds);
        data.putLongArray("device_update_time_array", updateTimes);
        Message msg = Message.obtain(null, MessageConst.MSG_UPDATE_CACHE_CONTROLLER);
        msg.setData(data);
        // handleMessage is called directly on the test thread, so BLEService has the cache before
        // the service is created.
        mBleService.handleMessage(msg);
        // Only create is run, with no start command; the waits below then ensure the tracker
        // events the tests send happen to connected trackers.
        NutTrackerService service = Robolectric.buildService(NutTrackerService.class).create().get();
        for (String id : ids) {
            waitFor(() -> mDatabaseManager.queryNutByDeviceId(id).isConnectedStatus());
        }
        return service;
    }

    /** The phone's position, for the location that the service asks for when a tracker drops. */
    private void simulateFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Any fixed position will do; outOfRangeRaisesDisconnectAlertAndRecordsLocation checks its
        // latitude 31.23 in the disconnect record.
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAccuracy(10);
        // The fix carries the current time rather than the default 0.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Runs the main looper 100 ms on (the radio and the BLE library post with delays). */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void outOfRangeRaisesDisconnectAlertAndRecordsLocation() throws Exception {
        startServiceWithTracker();

        // The tracker drops; the fix is posted only after a looper turn, once the service has
        // handled the drop.
        mTracker.setInRange(false);
        idle();
        simulateFix();

        // The next started activity, or null if none was started while waiting.
        Intent dialog = waitForStartedActivity();
        assertNotNull(dialog);
        assertEquals(DialogContainerActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(DialogContainerActivity.TYPE_DISCONNECTED, dialog.getIntExtra("type", 0));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        // The stored nut loses its connected flag too.
        waitFor(() -> !mDatabaseManager.queryNutByDeviceId(mDeviceId).isConnectedStatus());

        // the record is written on the database's own thread
        waitFor(() -> disconnectLatitude() != 0);
        // The recorded latitude is the simulated fix's, within 1e-6.
        assertEquals(31.23, disconnectLatitude(), 1e-6);
    }

    /** The latitude of the tracker's disconnect record, 0 while there is none. */
    private double disconnectLatitude() {
        try (Cursor cursor = mApp.getDatabase().getOpenHelper().getReadableDatabase().query(
                "SELECT latitude FROM location_record WHERE device_id = ? AND type = ?",
                new Object[]{mDeviceId, LocationRecord.TYPE_DISCONNECT})) {
            // 0 while the record is not written yet, which the wait above loops on.
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        }
    }

    @Test
    public void movingOnHuaweiPhoneRaisesLeftBehindAlert() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        // The tracker is out of range before the service exists, so it never connects here.
        mTracker.setInRange(false);
        Nut nut = mDatabaseManager.queryNutByDeviceId(mDeviceId);
        // leftBehind is switched on and the row overwritten.
        nut.leftBehind = 1;
        mDatabaseManager.getNutDao().insertNut(nut);
        // connected for half an hour until a minute ago
        DeviceStatus status = mDatabaseManager.retrieveDeviceStatus(mDeviceId);
        // Connected from 1,800,000 ms ago until 60,000 ms ago.
        status.connectedTime = System.currentTimeMillis() - 30 * 60 * 1000;
        status.disconnectedTime = System.currentTimeMillis() - 60 * 1000;
        mDatabaseManager.insertDeviceStatus(status);
        // Waits until the stored status shows the disconnect time before the service starts.
        waitFor(() -> mDatabaseManager.retrieveDeviceStatus(mDeviceId).disconnectedTime > 0);
        // The service is created directly because startServiceWithTracker would wait for a
        // connection that never comes.
        Robolectric.buildService(NutTrackerService.class).create();
        idle();

        assertTrue(ActivityFeed.identify(mApp, 107, 80) > 0); // walking
        Intent dialog = waitForStartedActivity();
        assertNotNull(dialog);
        // TYPE_BEYOND is the dialog type the left-behind alert uses.
        assertEquals(DialogContainerActivity.TYPE_BEYOND, dialog.getIntExtra("type", 0));
    }

    @Test
    public void noDisconnectAlertInSilentPeriod() throws Exception {
        RepeatTime everyDay = new RepeatTime();
        everyDay.repeatTime = 127;
        Silence allDay = new Silence();
        allDay.startTime = 0;
        // 24 * 3600 = 86400 seconds, so the silence runs from the start to the end of the day.
        allDay.endTime = 24 * 3600;
        allDay.repeatTimes = new ArrayList<>(Collections.singletonList(everyDay));
        User user = MyUserManager.getInstance().getUser();
        user.silenceTime = new SilenceTime();
        user.silenceTime.silenceOpen = 1;
        user.silenceTime.silences = new ArrayList<>(Collections.singletonList(allDay));
        // The silence is stored before the service starts.
        MyUserManager.getInstance().setUser(user);
        startServiceWithTracker();

        mTracker.setInRange(false);
        // No dialog is started while the tracker drops in the silent period.
        assertNull(waitForStartedActivity());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size()); // the ongoing one only
    }

    @Test
    public void buttonPlaysFindPhoneAndStopStopsIt() throws Exception {
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // Ring volume 2 is the baseline: during the find-phone sound it is raised to the stream's
        // maximum, and stopping restores 2.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        startServiceWithTracker();
        mTracker.pressButton();
        idle();

        Intent dialog = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(dialog);
        assertEquals(DialogContainerActivity.TYPE_PHONE_ALERT, dialog.getIntExtra("type", 0));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        // No audio focus has been given up yet, so the sound is still playing.
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        // a tap on the notification opens the app
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tracker's notification is looked up by mDeviceId.hashCode().
        PendingIntent tap = shadowOf(nm).getNotification(mDeviceId.hashCode()).contentIntent;
        assertTrue(shadowOf(tap).isActivityIntent());
        assertEquals(MainActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());

        // the dialog's stop button
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("com.wellelio.action.stop.play.sound"));
        idle();
        // Stopping gives up the audio focus and puts the ring volume back to 2.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void widgetUpdateFillsGridWithTrackers() {
        NutTrackerService service = Robolectric.buildService(NutTrackerService.class).create().get();
        AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
        // One widget of the device-list provider is placed.
        int[] ids = shadowOf(manager).createWidgets(DeviceListOneAppWidgetProvider.class, R.layout.widget_item_device_gird, 1);
        Intent update = new Intent(mApp, NutTrackerService.class).setAction(WidgetAction.DEVICE_WIDGET_UPDATE)
                .putExtra("app_widget_ids", ids);
        // onStartCommand is called directly with start id 1, with the widget update action and
        // ids.
        service.onStartCommand(update, 0, 1);
        idle();
        // The update put the grid view into the widget.
        assertNotNull(shadowOf(manager).getViewFor(ids[0]).findViewById(R.id.gv_widget_device_list));

        Intent grid = new Intent(mApp, WidgetGridService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(WidgetGridService.class, grid).create().get().onGetViewFactory(grid);
        // onCreate runs before getCount; the count of 1 is the one tracker stored in setUp.
        factory.onCreate();
        assertEquals(1, factory.getCount());
    }

    /**
     * A tracker bound on a screen (written through its view model) reloads the placed widgets'
     * grids, those left after one was removed too.
     */
    @Test
    @Config(shadows = Host.Launcher.class)
    public void bindingOnAScreenReloadsThePlacedWidgets() {
        Robolectric.buildService(NutTrackerService.class).create();
        AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
        // Two widgets are placed and updated, then the second is deleted, so only ids[0] stays
        // placed.
        int[] ids = shadowOf(manager).createWidgets(DeviceListOneAppWidgetProvider.class, R.layout.widget_item_device_gird, 2);
        new DeviceListOneAppWidgetProvider().onUpdate(mApp, manager, ids);
        new DeviceListOneAppWidgetProvider().onDeleted(mApp, new int[]{ids[1]});
        idle();
        // Host.Launcher records the widget ids whose data changed; clearing it leaves only the
        // changes the insert below causes.
        Host.Launcher.sChanged.clear();

        new NutListViewModel(mApp).insertNut(newNut("C0:11:22:33:44:66", "Wallet", 0));
        // Waits until the widget left in place is told to reload.
        waitFor(() -> Host.Launcher.sChanged.contains(ids[0]));
    }

    /** A sound whose player cannot be prepared plays nothing and leaves the next alert free to play. */
    @Test
    public void alertThatCannotPlayLetsTheNextOnePlay() {
        AlertManager alerts = new AlertManager(mApp);
        // no media info for this sound, so its player fails
        assertFalse(alerts.playAlertWithId(3, R.raw.reconnect, AlertManager.DEFAULT_STREAM_TYPE));
        // The default alert with id 1 still plays after that failure.
        assertTrue(alerts.playDefaultAlert(1, AlertManager.DEFAULT_STREAM_TYPE));
    }

    /**
     * The app going to the foreground and back (any screen started, then stopped) tells the
     * service, which tells BLEService; only while a user is logged in.
     */
    @Test
    public void foregroundAndBackgroundReachBleService() throws Exception {
        // the phone installs the app's providers at its start, this one watches the process
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // With no user logged in, the first screen's start and stop must not reach the service.
        MyUserManager.getInstance().clearUser();
        Robolectric.buildActivity(AboutUsActivity.class).setup().pause().stop();
        idle();
        // The process lifecycle reports the app stopped only after a delay, so a full second of
        // the looper is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(nextNutServiceIntent());

        MyUserManager.getInstance().setUser(mUser);
        // setup() starts the screen, which brings the app to the foreground and sends the service
        // the foreground intent.
        ActivityController<AboutUsActivity> screen = Robolectric.buildActivity(AboutUsActivity.class).setup();
        Intent foreground = nextNutServiceIntent();
        assertEquals("com.wellelio.action.app.foreground", foreground.getAction());
        // The service is created with that intent and its start command run, as the system would
        // do.
        NutTrackerService service = Robolectric.buildService(NutTrackerService.class, foreground)
                .create().startCommand(0, 1).get();
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent background = nextNutServiceIntent();
        assertEquals("com.wellelio.action.app.background", background.getAction());
        // The background intent goes to the same service with start id 2.
        service.onStartCommand(background, 0, 2);
        idle();
        String log = FileUtils.getRecord(mApp, FileUtils.BLE_RECORD_FILE);
        // newest record first: foreground, then background
        assertEquals(log.indexOf("BackgroundRun:"), log.indexOf("BackgroundRun:true"));
        assertTrue(log.contains("BackgroundRun:false"));
    }

    /**
     * Drains started-service intents until one aimed at NutTrackerService, dropping the others;
     * null once none are left.
     */
    private Intent nextNutServiceIntent() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null
                && !NutTrackerService.class.getName().equals(intent.getComponent().getClassName())) {
        }
        return intent;
    }

    /**
     * Back in range after the disconnect alert: the reconnect alert, or "found" for a tracker
     * declared lost meanwhile; a critically low battery is told once a day.
     */
    @Test
    public void reconnectFoundAndLowBatteryAlerts() throws Exception {
        // A second tracker, "Wallet", on the radio and in the database, so the two reconnect
        // alerts can be compared.
        Tracker wallet = Radio.get().add(new Tracker("C0:11:22:33:44:66", 1));
        String walletId = insertNut("C0:11:22:33:44:66", "Wallet").bleDeviceId;
        Nut keys = mDatabaseManager.queryNutByDeviceId(mDeviceId);
        // reRemind on Keys asks for the reconnect alert when it comes back.
        keys.reRemind = 1;
        mDatabaseManager.getNutDao().insertNut(keys);
        startServiceWithTracker();

        mTracker.setInRange(false);
        wallet.setInRange(false);
        idle();
        simulateFix();
        // One disconnect dialog for each tracker.
        assertEquals(DialogContainerActivity.TYPE_DISCONNECTED, waitForStartedActivity().getIntExtra("type", 0));
        assertEquals(DialogContainerActivity.TYPE_DISCONNECTED, waitForStartedActivity().getIntExtra("type", 0));
        Nut lost = mDatabaseManager.queryNutByDeviceId(walletId);
        // Wallet is marked as lost while it is away, so its return gives TYPE_FOUND instead of a
        // reconnect alert.
        lost.nutStatus = Nut.STATUS_LOSING;
        mDatabaseManager.getNutDao().insertNut(lost);
        mTracker.setInRange(true);
        wallet.setInRange(true);
        List<String> dialogs = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Intent dialog = waitForStartedActivity();
            dialogs.add(((Nut) dialog.getParcelableExtra("nut")).name + " " + dialog.getIntExtra("type", 0));
        }
        // The two dialogs can come in either order; sorting puts "Keys" before "Wallet".
        Collections.sort(dialogs);
        assertEquals(Arrays.asList("Keys " + DialogContainerActivity.TYPE_CONNECTED,
                "Wallet " + DialogContainerActivity.TYPE_FOUND), dialogs);

        // the tracker's answers to battery reads, as its controller hands them on (BLEService
        // reads the battery of a bound tracker only two minutes after it connected)
        mBleService.onDeviceInfo(MAC, 16, new byte[]{8});
        // The first reading of 8 raises the low-battery dialog.
        assertEquals(DialogContainerActivity.TYPE_POWER_LOW, waitForStartedActivity().getIntExtra("type", 0));
        mBleService.onDeviceInfo(MAC, 16, new byte[]{7});
        // The second low reading of 7 is stored, and the wait makes sure it has been handled
        // before checking that no second dialog came the same day.
        waitFor(() -> mDatabaseManager.queryNutByDeviceId(mDeviceId).batteryLevel == 7);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /**
     * Where the phone is when the user's tracker drops, and where it saw someone else's tracker,
     * reach the server as the trackers' last positions (no broker connected: through the server).
     */
    @Test
    public void droppedAndFoundTrackersPositionsReachTheServer() throws Exception {
        // The network is pointed at a server started for this test only, and stopped in the
        // finally block even when the wait fails.
        StandInServer server = new StandInServer(0).start();
        StandInNetwork.install(server);
        try {
            // The owner logs in and binds the wallet; logging in as me afterwards makes the wallet
            // someone else's tracker to the service.
            User owner = loginNewUser();
            Nut wallet = newNut("C0:11:22:33:44:77", "Wallet", 0);
            bindOnServer("create", wallet);
            Radio.get().add(new Tracker("C0:11:22:33:44:77", 1)); // someone else's, nearby
            User me = loginNewUser();
            Nut keys = newNut(MAC, "Keys", 0);
            bindOnServer("create", keys);
            startServiceWithTracker();

            mTracker.setInRange(false);
            // the phone's position comes while BLEService's scan rounds go on
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                simulateFix();
                return "CONNECT_ARTICLE".equals(lastPositionType(me, keys))
                        && "FOUND_ARTICLE".equals(lastPositionType(owner, wallet));
            });
        } finally {
            server.stop();
        }
    }

    /** The kind of the tracker's last position on the server, as its owner reads it back. */
    private static String lastPositionType(User owner, Nut nut) {
        // Switches to the owner for the update call, which answers with the tracker's data, and
        // then restores the user who was logged in.
        User user = MyUserManager.getInstance().getUser();
        MyUserManager.getInstance().setUser(owner);
        JSONObject record = bindOnServer("update", nut).optJSONObject("data").optJSONObject("lastPositionRecord");
        MyUserManager.getInstance().setUser(user);
        // Null while the server has no last position for the tracker.
        return record == null ? null : record.optString("articleStatus");
    }
}
