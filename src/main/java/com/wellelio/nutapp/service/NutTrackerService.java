/*
 * Runs as the app's long-lived foreground service and links the BLE service, the local database,
 * the server and the home-screen widgets. BLEService sends its messages through the Messenger to
 * IncomingHandler, and handleBleMessage passes them on. Most handlers read the tracker by device
 * id, change it and write it back at once with saveNut. Local broadcasts start syncs with the
 * server through AppRetrofit, whose answers update the database, and onStartCommand takes commands
 * from the app and the widgets. The state the paths share is the BLE Messenger, the lazily built
 * database and MQTT managers, and the device id of the repeating disconnect alert.
 */
package com.wellelio.nutapp.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.appwidget.WidgetAction;
import com.wellelio.nutapp.appwidget.WidgetGridLargeService;
import com.wellelio.nutapp.appwidget.WidgetGridService;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.db.FoundDeviceListDBCallback;
import com.wellelio.nutapp.db.NutListDBCallback;
import com.wellelio.nutapp.db.SilentSceneListDBCallback;
import com.wellelio.nutapp.db.dao.GroupDao;
import com.wellelio.nutapp.db.dao.MemberDao;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.FoundDevice;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.db.entity.SilentScene;
import com.wellelio.nutapp.db.entity.SmartRegionGPS;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.location.DeviceLocationCallback;
import com.wellelio.nutapp.location.DeviceLocationManager;
import com.wellelio.nutapp.location.GeoFenceClientManager;
import com.wellelio.nutapp.location.RecognitionClientManager;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.mqtt.MQTTManager;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.GroupCreateRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.rxApi.model.UploadSyncMsgReqBody;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.DialogContainerActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.CompatibilityUtils;
import com.wellelio.nutapp.util.PrefUtils;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * The app's background service. It runs in the foreground with the ongoing notification, binds
 * BLEService as a client and acts on the tracker events only it handles (alerts, find phone,
 * locations, battery and state), receives the app's local broadcasts (syncs, silence changes, push
 * messages, stop sound), and keeps the home-screen widgets up to date.
 */
public class NutTrackerService extends Service implements DeviceLocationCallback {

    /**
     * Actions received by onStartCommand. ACTION_LOGOUT is also the action that
     * AppRetrofit.handleApiError starts this service with when a token has expired.
     */
    private static final String ACTION_APP_FOREGROUND = "com.wellelio.action.app.foreground";
    private static final String ACTION_APP_BACKGROUND = "com.wellelio.action.app.background";
    private static final String ACTION_LOGOUT = "com.wellelio.action.logout";

    /**
     * Actions of the local broadcasts handled by mLocalReceiver. onCreate registers every one of
     * them, so a new action must be added both to the filter there and to the switch in the
     * receiver.
     */
    private static final String ACTION_SYNC_USER = "com.wellelio.action.sync.user";
    private static final String ACTION_SYNC_NUT = "com.wellelio.action.sync.nut";
    private static final String ACTION_SYNC_GROUP = "com.wellelio.action.sync.group";
    private static final String ACTION_SYNC_MEMBER = "com.wellelio.action.sync.member";
    private static final String ACTION_REQUEST_CREATE_GROUP = "com.wellelio.action.request.create.group";
    private static final String ACTION_SYNC_MEMBER_LOCATION = "com.wellelio.action.sync.member.location";
    private static final String ACTION_SYNC_LATEST_LOCATION = "com.wellelio.action.sync.latest.location";
    private static final String ACTION_PUSH_MESSAGE = "com.wellelio.action.push.message";
    private static final String ACTION_STOP_PLAY_SOUND = "com.wellelio.action.stop.play.sound";
    private static final String ACTION_SILENCE_TIME_CHANGE = "com.wellelio.action.silence.time.change";
    private static final String ACTION_REGION_CHANGE = "com.wellelio.action.region.change";
    private static final String ACTION_ALERT_PERIOD_CHANGE = "com.wellelio.action.alert.period.change";
    private static final String ACTION_GEOFENCE = "com.wellelio.action.geofence.broadcast";
    private static final String ACTION_RECOGNITION = "com.wellelio.action.recognition.broadcast";
    private static final String ACTION_PLAY_ALERT_COMPLETION = "com.wellelio.action.play.alert.completion";

    /**
     * Number of member locations fetched per sync.
     */
    private static final int MEMBER_LOCATION_PAGE_SIZE = 20;

    /**
     * The four alert and notification managers are built in onCreate and used afterwards without
     * null checks. The database and MQTT managers stay null until their getters first build them.
     */
    private AlertManager mAlertManager;
    private AlertNotificationManager mAlertNotificationManager;
    private NutNotificationManager mNutNotificationManager;
    private OngoingNotificationManager mOngoingNotificationManager;
    private DatabaseManager mDatabaseManager;
    /**
     * Null until getMQTTManager first builds it. uploadFoundDevices and onDestroy check the field
     * directly instead of calling the getter, so they never open a broker connection themselves.
     */
    private MQTTManager mMQTTManager;
    /** The trackers, as this service and the screens write them: the widgets reload on each change. */
    private LiveData<List<Nut>> mNuts;
    /**
     * Each emission of the tracker list, including the first one after observeForever, only asks
     * the stored widgets to reload; the list itself is not read here.
     */
    private final androidx.lifecycle.Observer<List<Nut>> mNutsObserver = nuts -> refreshAppWidgets();

    /**
     * Null until the BLE connection is made, and null again after a disconnect or a failed send.
     * sendToBleService drops messages while it is null, so a message sent before
     * onServiceConnected does not reach BLEService.
     */
    private Messenger mBleService;
    /**
     * Set as replyTo on each message sent to BLEService, so that BLEService's events come back to
     * IncomingHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Whether bindService accepted the bind. onDestroy unbinds only when this is true, because
     * unbinding a connection that was never bound throws.
     */
    private boolean isBleServiceBound;

    /**
     * Device id of the tracker whose disconnect alert repeats until the sound is stopped or the
     * tracker connects again; null when none does.
     */
    private String mRepeatAlertDeviceId;

    /**
     * Registers this service with BLEService as soon as the binder arrives. Right after that it
     * pushes the two pieces of state the BLE side starts from.
     */
    private final ServiceConnection mBleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = new Messenger(service);
            sendMsgToBleService(MessageConst.MSG_REGISTER, null);
            // The BLE service starts from the current app state and the user's smart alert choice.
            sendBooleanMsgToBleService(MessageConst.MSG_IS_BACKGROUND_RUNNING, NutTrackerApplication.isBackground());
            sendBooleanMsgToBleService(MessageConst.MSG_UPDATE_SMART_ALERT_SETTING, MyUserManager.getInstance().isSmartAlertOpen());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the Messenger is dropped. isBleServiceBound stays true, because a
            // BIND_AUTO_CREATE binding remains in place and onServiceConnected runs again when the
            // service comes back.
            mBleService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mAlertManager = new AlertManager(this);
        mAlertNotificationManager = new AlertNotificationManager(this);
        mNutNotificationManager = new NutNotificationManager(this);
        mOngoingNotificationManager = new OngoingNotificationManager(this);

        // The ongoing notification makes this a foreground service. When the manager returns no
        // notification, startForeground is skipped and the service goes on without it.
        Notification notification = mOngoingNotificationManager.createForegroundService(
                getString(R.string.app_name), getString(R.string.service_ongoing_desc));
        if (notification != null) {
            startForeground(OngoingNotificationManager.ONGOING_NOTIFICATION_ID, notification);
        }

        // A failed bind leaves isBleServiceBound false, so onDestroy will not unbind.
        try {
            isBleServiceBound = bindService(new Intent(this, BLEService.class), mBleConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(ACTION_SYNC_USER);
        localFilter.addAction(ACTION_SYNC_NUT);
        localFilter.addAction(ACTION_SYNC_GROUP);
        localFilter.addAction(ACTION_SYNC_MEMBER);
        localFilter.addAction(ACTION_REQUEST_CREATE_GROUP);
        localFilter.addAction(ACTION_SYNC_MEMBER_LOCATION);
        localFilter.addAction(ACTION_SYNC_LATEST_LOCATION);
        localFilter.addAction(ACTION_PUSH_MESSAGE);
        localFilter.addAction(ACTION_STOP_PLAY_SOUND);
        localFilter.addAction(ACTION_SILENCE_TIME_CHANGE);
        localFilter.addAction(ACTION_REGION_CHANGE);
        localFilter.addAction(ACTION_ALERT_PERIOD_CHANGE);
        localFilter.addAction(ACTION_GEOFENCE);
        localFilter.addAction(ACTION_RECOGNITION);
        localFilter.addAction(ACTION_PLAY_ALERT_COMPLETION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, localFilter);

        IntentFilter systemFilter = new IntentFilter();
        systemFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        systemFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered as not exported: system broadcasts such as these still arrive, but other apps
        // cannot send to this receiver.
        ContextCompat.registerReceiver(this, mSystemReceiver, systemFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Kept in a field so that onDestroy can remove the same observer from the same LiveData.
        // observeForever has no lifecycle, so only that removal ends the observation.
        mNuts = NutTrackerApplication.getInstance().getRepository().loadNuts();
        mNuts.observeForever(mNutsObserver);

        // Geofences and activity recognition only feed the left-behind check, so they are set up
        // only for a user logged in when the service is created. Both methods are called only
        // here, so a later login does not set them up until the service is created again.
        if (MyUserManager.getInstance().isLogin()) {
            createSilentSceneGeoFences();
            createActivityRecognition();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system can restart the service with a null intent. That case only
        // keeps the service running.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case ACTION_APP_FOREGROUND:
                    sendBooleanMsgToBleService(MessageConst.MSG_IS_BACKGROUND_RUNNING, false);
                    if (MyUserManager.getInstance().isLogin()) {
                        // A new connection replaces the old one without closing it, so only when
                        // there is none.
                        if (!getMQTTManager().isConnected()) {
                            getMQTTManager().connectServer(null);
                        }
                        // Found trackers that the server did not take earlier are sent again on
                        // each return to the foreground.
                        uploadStoredFoundDevices();
                    }
                    break;
                case ACTION_APP_BACKGROUND:
                    Timber.d("App to background from %s", intent.getStringExtra("last_activity"));
                    sendBooleanMsgToBleService(MessageConst.MSG_IS_BACKGROUND_RUNNING, true);
                    break;
                case ACTION_LOGOUT:
                    logout();
                    break;
                // The widget providers pass their widget ids here, and updateAppWidgets rebuilds
                // the views of each widget.
                case WidgetAction.DEVICE_WIDGET_UPDATE:
                    updateAppWidgets(intent.getIntArrayExtra("app_widget_ids"));
                    break;
                case WidgetAction.DEVICE_WIDGET_FIND_DEVICE:
                    // Only an intent carrying action_find_device set to true rings the tracker; an
                    // intent without that extra does nothing.
                    if (intent.getBooleanExtra("action_find_device", false)) {
                        findDeviceFromWidget(intent.getStringExtra("device_id"));
                    }
                    break;
                case WidgetAction.DEVICE_WIDGET_ADD_DEVICE:
                    // A service has no task of its own, so the activity has to be started with
                    // FLAG_ACTIVITY_NEW_TASK.
                    Intent main = new Intent(this, MainActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(main);
                    break;
                default:
                    break;
            }
        }
        // START_STICKY asks the system to create the service again after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to this service; start commands and broadcasts drive it.
        return null;
    }

    @Override
    public void onDestroy() {
        // Teardown releases what onCreate set up: both receivers, the tracker observer, the alert
        // sound, the BLE binding and the broker connection.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        unregisterReceiver(mSystemReceiver);
        mNuts.removeObserver(mNutsObserver);
        mAlertManager.stopAlert();
        if (isBleServiceBound) {
            // The unregister message is sent before unbindService, while the Messenger can still
            // deliver it. It carries this service's Messenger as replyTo, just as MSG_REGISTER
            // did.
            Message msg = Message.obtain(null, MessageConst.MSG_UNREGISTER);
            msg.replyTo = mMessenger;
            sendToBleService(msg);
            unbindService(mBleConnection);
            isBleServiceBound = false;
        }
        if (mMQTTManager != null) {
            mMQTTManager.disconnectServer();
        }
        // true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Built on first use with the application context rather than with this service.
     */
    private DatabaseManager getDatabaseManager() {
        if (mDatabaseManager == null) {
            mDatabaseManager = new DatabaseManager(NutTrackerApplication.getInstance());
        }
        return mDatabaseManager;
    }

    /**
     * The broker's topics carry the user's uuid, as on the MQTT test screen; only for a logged-in
     * user.
     */
    private MQTTManager getMQTTManager() {
        if (mMQTTManager == null) {
            mMQTTManager = new MQTTManager(this, MyUserManager.getInstance().getUser().uuid);
        }
        return mMQTTManager;
    }

    /*BLEService client*/
    private void sendToBleService(Message msg) {
        // A RemoteException means the remote end is gone. The Messenger is then dropped, and later
        // messages are discarded until onServiceConnected sets a new one.
        if (mBleService != null) {
            try {
                mBleService.send(msg);
            } catch (RemoteException e) {
                mBleService = null;
            }
        }
    }

    private void sendMsgToBleService(int what, Bundle data) {
        Message msg = Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        // Each message built here carries replyTo, so BLEService can answer any of them.
        msg.replyTo = mMessenger;
        sendToBleService(msg);
    }

    private void sendBooleanMsgToBleService(int what, boolean state) {
        Bundle data = new Bundle();
        // Wraps a single flag under KEY_EXTRA_STATE. It is used for the background state, the
        // smart alert setting and the Bluetooth state.
        data.putBoolean(MessageConst.KEY_EXTRA_STATE, state);
        sendMsgToBleService(what, data);
    }

    private void sendDeviceCmdToBleService(Bundle cmd) {
        // The commands are bundles built by DeviceCmdFactory, and all of them travel as
        // MSG_DEVICE_CONTROL_REQUEST.
        sendMsgToBleService(MessageConst.MSG_DEVICE_CONTROL_REQUEST, cmd);
    }

    /**
     * Holds the service weakly, like the activities' handlers, so queued messages do not keep it
     * alive.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<NutTrackerService> mReference;

        IncomingHandler(NutTrackerService service) {
            mReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The reference is null once the service has been collected, and the message is then
            // ignored.
            NutTrackerService service = mReference.get();
            if (service != null) {
                service.handleBleMessage(msg);
            }
        }
    }

    /**
     * Acts on the BLE service's messages: 20 connect state, 23 reconnected, 26 disconnect alert,
     * 30 nut state, 31 hardware, 32 firmware, 33 maker, 34 battery, 35 radio settings, 36
     * location update and 50 find phone.
     */
    private void handleBleMessage(Message msg) {
        // Message.getData never returns null, so a message without data gives a null deviceId.
        // queryNut then returns null, and the tracker handlers stop at once.
        Bundle data = msg.getData();
        String deviceId = data.getString(MessageConst.KEY_DEVICE_ID);
        switch (msg.what) {
            case MessageConst.MSG_CONNECT_STATE_CHANGE:
                updateNutConnectState(deviceId, data.getBoolean(MessageConst.KEY_EXTRA_RESULT));
                break;
            case MessageConst.MSG_DEVICE_CONNECTED:
                onNutReconnected(deviceId);
                break;
            case MessageConst.MSG_DEVICE_DISCONNECT:
                onNutDisconnectAlert(deviceId, data.getInt(MessageConst.KEY_EXTRA_VALUE));
                break;
            case MessageConst.MSG_UPDATE_NUT_STATE:
                updateNutState(deviceId, data.getInt(MessageConst.KEY_EXTRA_VALUE));
                break;
            case MessageConst.MSG_UPDATE_DEVICE_HARDWARE:
            // The four device-info messages share one handler, which picks the field to set by
            // msg.what.
            case MessageConst.MSG_UPDATE_DEVICE_FIRMWARE:
            case MessageConst.MSG_UPDATE_DEVICE_MN:
            case MessageConst.MSG_UPDATE_DEVICE_RFCONFIG:
                updateNutInfo(deviceId, msg.what, data.getString(MessageConst.KEY_EXTRA_VALUE));
                break;
            case MessageConst.MSG_UPDATE_DEVICE_BATTERY:
                updateNutBattery(deviceId, data.getInt(MessageConst.KEY_EXTRA_VALUE));
                break;
            case MessageConst.MSG_UPDATE_DEVICE_LOCATION:
                // For this message KEY_EXTRA_RESULT tells whether the trackers are the user's own,
                // and KEY_EXTRA_VALUE holds a list of device ids rather than the single deviceId.
                requestDeviceLocation(data.getBoolean(MessageConst.KEY_EXTRA_RESULT),
                        data.getStringArrayList(MessageConst.KEY_EXTRA_VALUE));
                break;
            case MessageConst.MSG_PHONE_ALERT:
                onFindPhone(deviceId);
                break;
            default:
                break;
        }
    }

    private Nut queryNut(String deviceId) {
        // An empty id never reaches the database. Callers take the null result as an unknown
        // tracker and stop.
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        try {
            // A database failure is logged and also reads as no tracker.
            return getDatabaseManager().queryNutByDeviceId(deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Written at once, on this thread: a nut read back for the next message (a state change
     * followed by its location, say) must already hold the change.
     */
    private void saveNut(Nut nut) {
        try {
            // Each handler writes the tracker back here right after reading it with queryNut. A
            // failure is only logged.
            getDatabaseManager().getNutDao().insertNut(nut);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Online is status 1 and offline 0. A tracker declared lost (2) or in DFU mode (7) keeps its
     * status when it drops; one declared lost that connects again is reported found.
     */
    private void updateNutConnectState(String deviceId, boolean connected) {
        Nut nut = queryNut(deviceId);
        if (nut == null) {
            return;
        }
        // Worked case: a tracker at STATUS_LOSING that connects first gets the found notification
        // and dialog. It then meets the next condition and is saved as STATUS_BINDING, so the
        // found report is made only once.
        if (connected && nut.nutStatus == Nut.STATUS_LOSING) {
            mNutNotificationManager.showDefault(notificationId(nut), null,
                    getString(R.string.nut_state_lost_reconnect, nut.name));
            showAlertDialog(nut, DialogContainerActivity.TYPE_FOUND);
        }
        // STATUS_BINDING is the online state here. A tracker that is already online is not written
        // again, and one in DFU mode keeps that status while it connects.
        if (connected && nut.nutStatus != Nut.STATUS_BINDING && nut.nutStatus != Nut.STATUS_DFU) {
            nut.nutStatus = Nut.STATUS_BINDING;
            saveNut(nut);
        } else if (!connected && nut.nutStatus == Nut.STATUS_BINDING) {
            nut.nutStatus = Nut.STATUS_DISCONNECT;
            saveNut(nut);
        }
    }

    /** What the tracker told of itself: hardware (31), firmware (32), maker (33), radio (35). */
    private void updateNutInfo(String deviceId, int what, String value) {
        Nut nut = queryNut(deviceId);
        // A null value leaves the stored field untouched. Any what other than the first three is
        // taken as the radio settings.
        if (nut == null || value == null) {
            return;
        }
        if (what == MessageConst.MSG_UPDATE_DEVICE_HARDWARE) {
            nut.hardware = value;
        } else if (what == MessageConst.MSG_UPDATE_DEVICE_FIRMWARE) {
            nut.firmware = value;
        } else if (what == MessageConst.MSG_UPDATE_DEVICE_MN) {
            nut.manufactureName = value;
        } else {
            nut.rfConfigs = value;
        }
        saveNut(nut);
    }

    private void updateNutState(String deviceId, int state) {
        Nut nut = queryNut(deviceId);
        // The tracker is saved only when the state differs, so a repeated report writes nothing.
        if (nut != null && nut.nutStatus != state) {
            nut.nutStatus = state;
            saveNut(nut);
        }
    }

    /**
     * Alerts are held back inside a silent period, on a silent Wi-Fi and while the tracker is
     * silenced for a while.
     */
    private boolean isAlertSilenced(Nut nut) {
        // Used by the reconnect alert, the left-behind check and the repeating alert.
        // onNutDisconnectAlert checks the same three conditions itself, because there a safe
        // region still shows a dialog.
        return MyUserManager.getInstance().isInSilenceTime()
                || MyUserManager.getInstance().isInSafeRegion(this)
                || nut.isTempSilentOpen();
    }

    private int notificationId(Nut nut) {
        // All notifications of one tracker use this id. A newer one therefore replaces the older
        // one in the same manager, and onNutReconnected can cancel the disconnect alert by the id.
        return nut.bleDeviceId.hashCode();
    }

    private void showAlertDialog(Nut nut, int type) {
        // Started from a service, so the activity needs FLAG_ACTIVITY_NEW_TASK. The tracker goes
        // as an extra for the dialog to show.
        Intent intent = new Intent(this, DialogContainerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type);
        intent.putExtra("nut", nut);
        // A failure to open the dialog is logged and does not stop the alert that called this
        // method.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Alert level 0 rings and vibrates, level 1 (smart alert) only vibrates. No alert in a silent
     * period or while the tracker is silenced for a while.
     */
    private void onNutDisconnectAlert(String deviceId, int alertLevel) {
        Nut nut = queryNut(deviceId);
        if (nut == null || !nut.isAlertMode() || !nut.isPhoneAlertOpen()) {
            return;
        }
        // The silent period and the temporary silence come before the safe region. They hold back
        // even the dialog, while in a safe region the dialog is still shown.
        if (MyUserManager.getInstance().isInSilenceTime() || nut.isTempSilentOpen()) {
            return;
        }
        if (MyUserManager.getInstance().isInSafeRegion(this)) {
            // In a silent Wi-Fi region the disconnect is only told, without sound.
            showAlertDialog(nut, DialogContainerActivity.TYPE_REGION_DISCONN);
            return;
        }

        // Example: level ALERT_ONLY_VIBRATE picks the smart-disconnect dialog, and in raiseAlarm
        // it gives no sound. Any other level picks the plain disconnect dialog.
        raiseAlarm(nut, alertLevel, getString(R.string.nut_state_disconnect, nut.name),
                alertLevel == AlertManager.ALERT_ONLY_VIBRATE ?
                        DialogContainerActivity.TYPE_SMART_DISCONNECTED : DialogContainerActivity.TYPE_DISCONNECTED);
        // The disconnect alert time is stored only after a real alarm. The safe-region dialog
        // above does not store one.
        DeviceStatus status = getDatabaseManager().retrieveDeviceStatus(deviceId);
        status.disconnectAlertTime = System.currentTimeMillis();
        getDatabaseManager().insertDeviceStatus(status);
    }

    /**
     * The alarm of a tracker that is away: vibration and sound as the user's switches allow (sound
     * only at alert level 0), the alert notification (swiping it away stops the sound) and the
     * dialog.
     */
    private void raiseAlarm(Nut nut, int alertLevel, String message, int dialogType) {
        MyUserManager userManager = MyUserManager.getInstance();
        // Vibration follows only the user's switch, so a vibrate-only alert still vibrates but
        // never rings.
        if (userManager.isPhoneAlertVibrationOpen()) {
            mAlertManager.startVibrator();
        }
        if (alertLevel == AlertManager.ALERT_SOUND_VIBRATE && userManager.isPhoneAlertSoundOpen()) {
            playDisconnectSound(nut);
            // Only a ringing alert can repeat. If the tracker's disconnectRepeatRemind is 1, its
            // id is kept so onPlayAlertCompletion plays again. Otherwise the field is set to null,
            // and a tracker that was repeating before stops repeating.
            mRepeatAlertDeviceId = nut.disconnectRepeatRemind == 1 ? nut.bleDeviceId : null;
        }
        mAlertNotificationManager.showDismissedNotification(notificationId(nut), null, message);
        showAlertDialog(nut, dialogType);
    }

    /**
     * The reconnect alert follows the tracker's setting and the silence rules (a tracker declared
     * lost was reported found when it connected). Either way the tracker's own alert is set again
     * to what the silence rules allow now.
     */
    private void onNutReconnected(String deviceId) {
        Nut nut = queryNut(deviceId);
        if (nut == null) {
            return;
        }
        // Only the repeating tracker stops the sound; another tracker that reconnects leaves it
        // playing. deviceId is not null here, because queryNut returned a tracker.
        if (deviceId.equals(mRepeatAlertDeviceId)) {
            mRepeatAlertDeviceId = null;
            mAlertManager.stopAlert();
        }
        // The tracker's disconnect notification is removed on each reconnect, even when the
        // reconnect alert below is held back.
        mAlertNotificationManager.cancelNotification(notificationId(nut));
        sendDeviceCmdToBleService(DeviceCmdFactory.createDeviceAlarmCmd(nut.bleDeviceId, nut.isDeviceAlertEnable(this)));

        if (nut.isAlertMode() && nut.isReconnectAlertOpen() && !isAlertSilenced(nut)) {
            mAlertManager.playReconnectAlert();
            mAlertNotificationManager.showAlert(notificationId(nut), null,
                    getString(R.string.nut_state_reconnect, nut.name));
            showAlertDialog(nut, DialogContainerActivity.TYPE_CONNECTED);

            // The reconnect alert time is stored only when an alert was actually given.
            DeviceStatus status = getDatabaseManager().retrieveDeviceStatus(deviceId);
            status.connectAlertTime = System.currentTimeMillis();
            getDatabaseManager().insertDeviceStatus(status);
        }
    }

    /**
     * Plays at full volume (40% with a headset), and stops as soon as the user changes a volume.
     */
    private void onFindPhone(String deviceId) {
        Nut nut = queryNut(deviceId);
        if (nut == null || !nut.isFindPhoneAlertOpen()) {
            return;
        }
        // The find-phone sound ignores the silence rules; only the tracker's find-phone switch can
        // hold it back.
        mAlertManager.playFindPhoneAlert(AlertManager.DEFAULT_STREAM_TYPE);
        mAlertManager.setStreamMaxVolume();
        mAlertManager.startMonitorVolume();
        mAlertNotificationManager.showDismissedNotification(notificationId(nut), null,
                getString(R.string.nut_state_call_phone, nut.name));
        showAlertDialog(nut, DialogContainerActivity.TYPE_PHONE_ALERT);
    }

    /**
     * Keeps the level and a battery record; a critically low level is reported at most once a day.
     */
    private void updateNutBattery(String deviceId, int batteryLevel) {
        Nut nut = queryNut(deviceId);
        if (nut == null) {
            return;
        }
        // Each report is saved to the tracker and also added as a battery record, even when the
        // level has not changed.
        nut.batteryLevel = batteryLevel;
        saveNut(nut);

        BatteryRecord record = new BatteryRecord();
        record.createTime = CalendarUtils.getTimestamp();
        record.deviceId = deviceId;
        record.batteryLevel = batteryLevel;
        getDatabaseManager().insertBatteryRecord(record);

        DeviceStatus status = getDatabaseManager().retrieveDeviceStatus(deviceId);
        // A level that is not critically low posts nothing and leaves the device status unwritten.
        if (nut.isCriticallyLowPower() && !status.isPostedAlertLowBattery()) {
            status.lowBatteryAlertTime = System.currentTimeMillis();
            getDatabaseManager().insertDeviceStatus(status);
            mNutNotificationManager.showDefault(notificationId(nut), null,
                    getString(R.string.nut_state_low_battery, nut.name));
            showAlertDialog(nut, DialogContainerActivity.TYPE_POWER_LOW);
        }
    }

    /**
     * The tracker's own alert follows the tracker settings and the silence rules; it is sent again
     * for every tracker when one of those rules changes.
     */
    private void updateDeviceAlerts() {
        getDatabaseManager().loadLocalNuts(new NutListDBCallback() {
            @Override
            public void onNutListLoaded(List<Nut> nuts) {
                // Each stored tracker gets the command, whatever its connection.
                // onDataNotAvailable leaves the trackers as they are.
                for (Nut nut : nuts) {
                    sendDeviceCmdToBleService(DeviceCmdFactory.createDeviceAlarmCmd(nut.bleDeviceId,
                            nut.isDeviceAlertEnable(NutTrackerService.this)));
                }
            }

            @Override
            public void onDataNotAvailable() {
            }
        });
    }

    /**
     * When the user leaves a region or starts moving, each tracker left behind (it dropped within
     * the hour after a long connection) is reported once, with the leave-behind switch on.
     */
    private void checkLeftBehind() {
        getDatabaseManager().loadLocalNuts(new NutListDBCallback() {
            @Override
            public void onNutListLoaded(List<Nut> nuts) {
                for (Nut nut : nuts) {
                    // Skips trackers that are online, not in alert mode, have the switch off, or
                    // are silenced. A silenced tracker gets no alert time either, so it can still
                    // be reported after the silence ends.
                    if (!nut.isAlertMode() || !nut.isPhoneLeftBehindOpen() || nut.isConnectedStatus() || isAlertSilenced(nut)) {
                        continue;
                    }
                    DeviceStatus status = getDatabaseManager().retrieveDeviceStatus(nut.bleDeviceId);
                    if (!status.isPostedAlertLeftBehind()) {
                        status.leftBehindAlertTime = System.currentTimeMillis();
                        getDatabaseManager().insertDeviceStatus(status);
                        // Always raised at the ringing level, and through raiseAlarm, so the
                        // tracker's repeat setting applies here as it does for a disconnect.
                        raiseAlarm(nut, AlertManager.ALERT_SOUND_VIBRATE,
                                getString(R.string.nut_state_out_range, nut.name), DialogContainerActivity.TYPE_BEYOND);
                    }
                }
            }

            @Override
            public void onDataNotAvailable() {
            }
        });
    }

    /*Locations*/
    private void requestDeviceLocation(boolean isMine, List<String> deviceIds) {
        // A null or empty list leaves the location manager untouched.
        if (deviceIds == null || deviceIds.isEmpty()) {
            return;
        }
        DeviceLocationManager manager = DeviceLocationManager.getInstance();
        // The manager is a single shared instance. The ids are added to it with their ownership,
        // and this service becomes its callback, so onLocationResult receives the fix.
        manager.init(getApplicationContext());
        manager.addDeviceIds(deviceIds, isMine);
        manager.setLocationCallback(this);
        manager.requestDefaultLocation(!isMine);
    }

    /**
     * The fix is the phone's latest position, the location of the own trackers that dropped
     * (records, device status, smart region, server) and of the others' trackers found nearby.
     */
    @Override
    public void onLocationResult(Location location) {
        // A missing or invalid fix is dropped before anything is stored, including the app's
        // latest position.
        if (location == null) {
            return;
        }
        Position position = new Position(location);
        if (!position.isValid()) {
            return;
        }
        NutTrackerApplication.getInstance().setLatestPosition(position);
        String userCode = getUserCode();

        List<UploadSyncMsgReqBody> bodies = new ArrayList<>();
        // Each owner device id held by the location manager gets this one fix in four places: a
        // disconnect location record, the device status, a smart-region point and the tracker's
        // own position record.
        for (String deviceId : DeviceLocationManager.getInstance().getOwnerDeviceIds()) {
            getDatabaseManager().insertLocationRecord(new LocationRecord(LocationRecord.TYPE_DISCONNECT, deviceId, position));
            updateDeviceStatusLocation(deviceId, position);
            getDatabaseManager().insertSmartRegionGPS(new SmartRegionGPS(SmartRegionGPS.TYPE_DISCONNECT, "",
                    position.latitude, position.longitude));

            Nut nut = queryNut(deviceId);
            if (nut != null) {
                PositionRecord record = new PositionRecord();
                record.createTime = position.createTime;
                record.latitude = position.latitude;
                record.longitude = position.longitude;
                // The tracker keeps only its latest position. position.createTime is copied as it
                // is here, while updateDeviceStatusLocation multiplies it by 1000.
                nut.positionRecord = record;
                saveNut(nut);
            }
            // One body is made per owned tracker, and all of them go in a single request; a
            // failure is only logged.
            bodies.add(UploadSyncMsgReqBody.createConnectReqBody(userCode, deviceId, position));
        }
        if (!bodies.isEmpty()) {
            uploadSyncMsg(bodies, null);
        }

        // Other people's trackers near this fix become found-device rows for upload. false marks
        // them as fresh, so if the upload fails they are stored for later.
        List<LocationRecord> foundRecords = DeviceLocationManager.getInstance().createFoundLocationRecordList(position);
        if (!foundRecords.isEmpty()) {
            List<FoundDevice> foundDevices = new ArrayList<>();
            for (LocationRecord record : foundRecords) {
                foundDevices.add(new FoundDevice(record));
            }
            uploadFoundDevices(foundDevices, false);
        }
    }

    /**
     * The previous fix moves to the "latest" fields, which the smart alert compares with.
     */
    private void updateDeviceStatusLocation(String deviceId, Position position) {
        DeviceStatus status = getDatabaseManager().retrieveDeviceStatus(deviceId);
        // Example: a status holding fix A receives fix B. The latest fields become A and the
        // current fields B, so the two can be compared. createTime is multiplied by 1000 to match
        // the milliseconds of the other status times.
        status.latestLatLngTime = status.latLngTime;
        status.latestLatitude = status.latitude;
        status.latestLongitude = status.longitude;
        status.latLngTime = position.createTime * 1000;
        status.latitude = position.latitude;
        status.longitude = position.longitude;
        getDatabaseManager().insertDeviceStatus(status);
    }

    private String getUserCode() {
        User user = MyUserManager.getInstance().getUser();
        // Gives an empty user code when no user is set; uploadSyncMsg's login check then holds the
        // sync back.
        return user != null ? user.uuid : "";
    }

    private void uploadSyncMsg(List<UploadSyncMsgReqBody> bodies, ResultCallback callback) {
        // Without a login nothing is sent and the callback is never called, so stored found
        // devices stay stored.
        if (!MyUserManager.getInstance().isLogin()) {
            return;
        }
        // Callbacks run on the main thread, because AppRetrofit posts enqueued answers there.
        AppRetrofit.getSyncApi().uploadSyncMsg(bodies).enqueue(callback != null ? callback : new ResultCallback() {
            @Override
            public void onResult(String response) {
            }

            @Override
            public void onError(ApiError error) {
                Timber.e("Upload sync message failure %d", error.errorCode);
            }
        });
    }

    /**
     * Found trackers go to the broker when it is connected, else to the server. What the server
     * has not taken is kept in the database and sent again when the app comes to the foreground.
     */
    private void uploadFoundDevices(final List<FoundDevice> devices, final boolean isStored) {
        String userCode = getUserCode();
        List<UploadSyncMsgReqBody> bodies = new ArrayList<>();
        for (FoundDevice device : devices) {
            // Each device is rebuilt as a Position from its own time and coordinates, so an upload
            // sends the original fix and not the current one.
            Position position = new Position(device.createTime, device.latitude, device.longitude,
                    device.horizontalAccuracy, device.altitude, device.verticalAccuracy);
            bodies.add(UploadSyncMsgReqBody.createFoundReqBody(userCode, device.deviceId, position));
        }

        // When the broker is connected, stored devices are deleted as soon as publish is called,
        // without waiting for any answer.
        if (mMQTTManager != null && mMQTTManager.isConnected()) {
            mMQTTManager.publish(mMQTTManager.getPubFoundTopic(), GsonHelper.getInstance().toJson(bodies));
            if (isStored) {
                getDatabaseManager().deleteAllFoundDevices();
            }
            return;
        }

        uploadSyncMsg(bodies, new ResultCallback() {
            @Override
            public void onResult(String response) {
                if (isStored) {
                    getDatabaseManager().deleteAllFoundDevices();
                }
            }

            @Override
            public void onError(ApiError error) {
                // Fresh devices that fail to upload go to the database for the next foreground.
                // Stored ones that fail stay where they are, so they are not inserted twice.
                if (!isStored) {
                    getDatabaseManager().insertFoundDevices(devices);
                }
            }
        });
    }

    private void uploadStoredFoundDevices() {
        getDatabaseManager().loadLocalFoundDevices(new FoundDeviceListDBCallback() {
            @Override
            public void onFoundDeviceListLoaded(List<FoundDevice> devices) {
                // An empty table sends nothing.
                if (devices != null && !devices.isEmpty()) {
                    uploadFoundDevices(devices, true);
                }
            }

            @Override
            public void onDataNotAvailable() {
            }
        });
    }

    /**
     * The phone's own position from the map screens: kept when it is the first or it moved
     * enough, and then sent to the server.
     */
    private void syncLatestLocation(Position position) {
        NutTrackerApplication application = NutTrackerApplication.getInstance();
        if (position == null || !position.isValid()) {
            return;
        }
        if (application.getLatestPosition() != null && !application.needUpdateLatestPosition(position)) {
            return;
        }
        application.setLatestPosition(position);
        List<UploadSyncMsgReqBody> bodies = new ArrayList<>();
        // This body is of the member kind, for the user's own phone position, unlike the connect
        // and found bodies sent for trackers.
        bodies.add(UploadSyncMsgReqBody.createMemberReqBody(this, getUserCode(), position));
        uploadSyncMsg(bodies, null);
    }

    /*Sync with the server*/

    /**
     * Reads the user's profile and keeps it, with the token of this login.
     */
    private void syncUser() {
        final User localUser = MyUserManager.getInstance().getUser();
        // Without a stored token there is nothing to authenticate with, so no request is made.
        if (localUser == null || TextUtils.isEmpty(localUser.accessToken)) {
            return;
        }
        // The token goes as a Basic authorization header through the login API, which does not add
        // the token the other syncs send.
        AppRetrofit.getAuthLoginApi().getUser("Basic " + localUser.accessToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StringObserver() {
                    @Override
                    public void onNext(String response) {
                        JSONObject jsonObject = AppRetrofit.parseResponseToJson(response);
                        // handleApiError with true also logs the user out when the token has
                        // expired.
                        if (AppRetrofit.handleApiError(response, true) != null || jsonObject == null) {
                            return;
                        }
                        String userInfo = jsonObject.optString("user");
                        User user = GsonHelper.getClassFromJsonString(userInfo, User.class);
                        // The login is checked again because a logout may have happened while the
                        // request was in flight; in that case the answer is discarded.
                        if (user == null || !MyUserManager.getInstance().isLogin()) {
                            return;
                        }
                        if (user.needInitDefaultValue(userInfo)) {
                            user.initDefaultValue();
                        }
                        // When the profile answer has no token, the token this login used is kept,
                        // so later client calls still carry it.
                        if (TextUtils.isEmpty(user.accessToken)) {
                            user.accessToken = localUser.accessToken;
                        }
                        MyUserManager.getInstance().setUser(user);
                        // After the user is stored, the push client is started and the BLE service
                        // is told the smart alert choice, which may have changed with the profile.
                        NutTrackerApplication.getInstance().startPushClient();
                        sendBooleanMsgToBleService(MessageConst.MSG_UPDATE_SMART_ALERT_SETTING, MyUserManager.getInstance().isSmartAlertOpen());
                    }
                });
    }

    /**
     * Sends the trackers changed here to the server: new ones are bound, changed ones updated and
     * deleted ones removed; each is marked synced (or dropped) once the server has it.
     */
    private void syncNuts() {
        if (!MyUserManager.getInstance().isLogin()) {
            return;
        }
        getDatabaseManager().loadNeedSyncNuts(new NutListDBCallback() {
            @Override
            public void onNutListLoaded(List<Nut> nuts) {
                // Each tracker is its own request. Trackers marked SYNC_STATE_DELETE are deleted,
                // and every other state goes to uploadNut, which chooses between create and
                // update.
                for (Nut nut : nuts) {
                    if (nut.syncServerState == Nut.SYNC_STATE_DELETE) {
                        deleteNutOnServer(nut);
                    } else {
                        uploadNut(nut);
                    }
                }
            }

            @Override
            public void onDataNotAvailable() {
            }
        });
    }

    private void uploadNut(final Nut nut) {
        // Any state other than SYNC_STATE_CREATE is sent as an update.
        String type = nut.syncServerState == Nut.SYNC_STATE_CREATE ? "create" : "update";
        // The UpdateNutRequestBody constructor calls convertToServerStatus on this same nut, so
        // the nut's status fields change before the answer arrives and before the nut is saved.
        AppRetrofit.getNutApi().bindNut("v3", type, new UpdateNutRequestBody(nut))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StringObserver() {
                    @Override
                    public void onNext(String response) {
                        if (AppRetrofit.handleApiError(response, true) != null) {
                            return;
                        }
                        JSONObject jsonObject = AppRetrofit.parseResponseToJson(response);
                        JSONObject data = jsonObject != null ? jsonObject.optJSONObject("data") : null;
                        Nut serverNut = data != null ? GsonHelper.getClassFromJsonString(data.toString(), Nut.class) : null;
                        // The server's uuid and tagId are copied only when the answer holds a
                        // record with a uuid; otherwise the local values stay.
                        if (serverNut != null && !TextUtils.isEmpty(serverNut.uuid)) {
                            nut.uuid = serverNut.uuid;
                            nut.tagId = serverNut.tagId;
                        }
                        // A created tracker first moves to SYNC_STATE_SUCCESS, and
                        // setSyncStateSuccess then runs whatever the state was.
                        if (nut.syncServerState == Nut.SYNC_STATE_CREATE) {
                            nut.syncServerState = Nut.SYNC_STATE_SUCCESS;
                        }
                        nut.setSyncStateSuccess();
                        saveNut(nut);
                    }
                });
    }

    private void deleteNutOnServer(final Nut nut) {
        // The server is given the tracker's tagId. The local row is deleted only in onResult; on
        // error the tracker keeps its delete mark.
        AppRetrofit.getNutApi().deleteNut(AppRetrofit.createSingleRequestBody("tagId", nut.tagId))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        getDatabaseManager().deleteNutFromDB(nut);
                    }

                    @Override
                    public void onError(ApiError error) {
                        Timber.e("Delete nut failure %d", error.errorCode);
                    }
                });
    }

    private void syncGroups() {
        if (!MyUserManager.getInstance().isLogin()) {
            return;
        }
        AppRetrofit.getGroupMemberApi().getGroupList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StringObserver() {
                    @Override
                    public void onNext(String response) {
                        // parseDataList returns null on any failure, including an expired token,
                        // and the sync stops there.
                        List<Group> groups = parseDataList(response, new TypeToken<List<Group>>() {});
                        if (groups == null) {
                            return;
                        }
                        if (groups.isEmpty()) {
                            // A user has at least one group, so one is made when there is none.
                            createGroup();
                            return;
                        }
                        // one transaction: the manager's pool may run a separate delete after the
                        // insert, and another sync's replacement may run between the two
                        GroupDao groupDao = getDatabaseManager().getGroupDao();
                        Schedulers.io().scheduleDirect(() -> NutTrackerApplication.getInstance().getDatabase().runInTransaction(() -> {
                            groupDao.deleteAll();
                            groupDao.insertAll(groups);
                        }));
                        // Members are synced only for the first group of the answer. The write
                        // above is scheduled, so this request may start before the groups are
                        // stored.
                        syncMembers(groups.get(0).groupCode);
                    }
                });
    }

    private void createGroup() {
        if (!MyUserManager.getInstance().isLogin()) {
            return;
        }
        User user = MyUserManager.getInstance().getUser();
        // The new group takes the user's name, and its second field is null. On success the group
        // list is fetched again and its first group's members are synced.
        AppRetrofit.getGroupMemberApi().createGroup(new GroupCreateRequestBody(user.name, null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StringObserver() {
                    @Override
                    public void onNext(String response) {
                        if (AppRetrofit.handleApiError(response, true) == null) {
                            syncGroups();
                        }
                    }
                });
    }

    private void syncMembers() {
        // With no group stored, the groups are synced first, and that sync then syncs the members.
        List<Group> groups = getDatabaseManager().loadGroups();
        if (groups != null && !groups.isEmpty()) {
            syncMembers(groups.get(0).groupCode);
        } else {
            syncGroups();
        }
    }

    /**
     * The members replace the stored ones; each member's latest location is kept for its device.
     */
    private void syncMembers(String groupCode) {
        // An empty group code or a logged-out user sends nothing.
        if (TextUtils.isEmpty(groupCode) || !MyUserManager.getInstance().isLogin()) {
            return;
        }
        AppRetrofit.getGroupMemberApi().getMemberList(groupCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StringObserver() {
                    @Override
                    public void onNext(String response) {
                        List<Member> members = parseDataList(response, new TypeToken<List<Member>>() {});
                        if (members == null) {
                            return;
                        }
                        for (Member member : members) {
                            // Each member's location is saved in preferences under its device code
                            // before the table is replaced.
                            if (member.deviceLocation != null) {
                                PrefUtils.saveMemberLocation(NutTrackerService.this, member.getDeviceCode(),
                                        GsonHelper.getInstance().toJson(member.deviceLocation));
                            }
                        }
                        MemberDao memberDao = getDatabaseManager().getMemberDao();
                        // The delete and the insert run in one transaction on an io thread, so the
                        // table is replaced as a whole, as for the groups.
                        Schedulers.io().scheduleDirect(() -> NutTrackerApplication.getInstance().getDatabase().runInTransaction(() -> {
                            memberDao.deleteAll();
                            memberDao.insertAll(members);
                        }));
                    }
                });
    }

    private void syncMemberLocation(final Member member) {
        if (member == null || !MyUserManager.getInstance().isLogin()) {
            return;
        }
        AppRetrofit.getGroupMemberApi().fetchLocation(member.getDeviceCode(), member.userCode, 1, MEMBER_LOCATION_PAGE_SIZE)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        List<MemberLocation> locations = parseDataList(response, new TypeToken<List<MemberLocation>>() {});
                        if (locations != null && !locations.isEmpty()) {
                            getDatabaseManager().insertMemberLocations(locations);
                            // The first entry of the page becomes the member's stored latest
                            // location.
                            PrefUtils.saveMemberLocation(NutTrackerService.this, member.getDeviceCode(),
                                    GsonHelper.getInstance().toJson(locations.get(0)));
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        Timber.e("Fetch member location failure %d", error.errorCode);
                    }
                });
    }

    /**
     * The list in "data" of a successful answer; null otherwise.
     */
    private <T> List<T> parseDataList(String response, TypeToken<List<T>> typeToken) {
        // The error check logs the user out on an expired token, so each list sync shares that
        // behaviour.
        if (AppRetrofit.handleApiError(response, true) != null) {
            return null;
        }
        JSONObject jsonObject = AppRetrofit.parseResponseToJson(response);
        if (jsonObject == null || jsonObject.optJSONArray("data") == null) {
            return null;
        }
        try {
            // The TypeToken keeps the element type that erasure would otherwise lose. A malformed
            // element makes Gson throw, and the result is null.
            return new Gson().fromJson(jsonObject.optJSONArray("data").toString(), typeToken.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Observer of a single server answer; failures are only logged.
     */
    private abstract static class StringObserver implements Observer<String> {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onError(Throwable e) {
            // Failures of the network and of conversion end here, and the sync is not retried.
            Timber.e(e, "Sync failure");
        }

        @Override
        public void onComplete() {
        }
    }

    /*Push*/

    /**
     * A push message that is a location record of one of the user's trackers found by another
     * user marks that tracker found; any other message is shown as it is.
     */
    private void onPushMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        LocationRecord record = null;
        try {
            // If parsing throws, record stays null and the message is shown as plain text.
            record = GsonHelper.getClassFromJsonString(message, LocationRecord.class);
        } catch (Exception e) {
            Timber.d("Push message is not a location record");
        }
        // Only a found-type record of a tracker stored here counts. A record of another type, or
        // of an unknown device, is shown as text.
        Nut nut = record != null && record.type == LocationRecord.TYPE_FOUND ? queryNut(record.deviceId) : null;
        if (nut == null) {
            mNutNotificationManager.showDefault(null, message);
            return;
        }
        // The record is stored and the tracker is marked as having a new found location before the
        // user is told.
        getDatabaseManager().insertLocationRecord(record);
        PrefUtils.saveDeviceLatestFoundTime(this, nut.bleDeviceId, record.createTime);
        nut.isNewFoundLocation = true;
        saveNut(nut);
        mNutNotificationManager.showDefault(notificationId(nut), null, getString(R.string.nut_state_other_found, nut.name));
        showAlertDialog(nut, DialogContainerActivity.TYPE_OTHERS_FOUND);
    }

    /*Silent scenes*/

    /**
     * Each enabled silent scene with a GPS region is watched as a geofence.
     */
    private void createSilentSceneGeoFences() {
        getDatabaseManager().loadSilentScenes(new SilentSceneListDBCallback() {
            @Override
            public void onListLoaded(List<SilentScene> scenes) {
                // The client is made only when at least one scene qualifies, and createGeoFence is
                // called once, after all fences are added.
                GeoFenceClientApi client = null;
                for (SilentScene scene : scenes) {
                    if (scene.isEnabled() && scene.silentGPSRegion != null && scene.silentGPSRegion.isValid()) {
                        if (client == null) {
                            client = GeoFenceClientManager.createClient(NutTrackerService.this);
                            // Both entering and leaving are watched, though only an exit leads to
                            // the left-behind check in mLocalReceiver.
                            client.initClient(NutTrackerService.this,
                                    GeoFenceClientApi.GEOFENCE_ACTION_ENTER | GeoFenceClientApi.GEOFENCE_ACTION_EXIT);
                        }
                        client.addGeoFence(scene.uuid, scene.silentGPSRegion.latitude,
                                scene.silentGPSRegion.longitude, scene.silentGPSRegion.radius);
                    }
                }
                if (client != null) {
                    client.createGeoFence();
                }
            }

            @Override
            public void onDataNotAvailable() {
            }
        });
    }

    /**
     * The user's activity, where the phone reports it, comes back as the recognition broadcast.
     */
    private void createActivityRecognition() {
        RecognitionClientApi client = RecognitionClientManager.createClient(this);
        // When no client is returned, nothing is set up.
        if (client != null) {
            client.initApi(this);
            client.createRecognition(null);
        }
    }

    /*Logout*/

    /**
     * Everything of the user is dropped: trackers in the BLE service, local data, push and broker
     * connections, alerts and widgets.
     */
    private void logout() {
        sendMsgToBleService(MessageConst.MSG_STOP_BLE_SERVICE, null);
        // The repeating alert is cleared, so that onPlayAlertCompletion cannot play again for a
        // tracker of the logged-out user.
        mRepeatAlertDeviceId = null;
        mAlertManager.stopAlert();
        MyUserManager.getInstance().clearUser();
        DatabaseManager databaseManager = getDatabaseManager();
        databaseManager.deleteAllNuts();
        databaseManager.deleteAllGroups();
        databaseManager.deleteAllMembers();
        databaseManager.deleteAllMemberLocations();
        databaseManager.deleteAllBatteryRecords();
        databaseManager.deleteAllFoundDevices();
        NutTrackerApplication.getInstance().stopPushClient();
        // The broker manager is closed and set to null, so the next login builds a new one with
        // the new user's uuid.
        if (mMQTTManager != null) {
            mMQTTManager.closeServer();
            mMQTTManager.cleanToken(this);
            mMQTTManager = null;
        }
    }

    /*Widgets*/

    /**
     * Each widget shows the tracker grid of WidgetGridService (WidgetGridLargeService for the
     * large widgets). A tap on a tracker comes back here to find it, and the empty view opens the
     * app to add one.
     */
    private void updateAppWidgets(int[] appWidgetIds) {
        // A null or empty id array updates nothing.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        int flag = CompatibilityUtils.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);

        Intent findIntent = new Intent(this, NutTrackerService.class);
        findIntent.setAction(WidgetAction.DEVICE_WIDGET_FIND_DEVICE);
        // The template is filled in by each grid item, so it must stay mutable.
        PendingIntent findPendingIntent = PendingIntent.getService(this, 0, findIntent,
                flag);

        Intent addIntent = new Intent(this, NutTrackerService.class);
        addIntent.setAction(WidgetAction.DEVICE_WIDGET_ADD_DEVICE);
        // The same two PendingIntents serve every widget in the loop below.
        PendingIntent addPendingIntent = PendingIntent.getService(this, 1, addIntent, flag);

        for (int appWidgetId : appWidgetIds) {
            AppWidgetProviderInfo info = manager.getAppWidgetInfo(appWidgetId);
            // The widget's size is read from its provider's class name. A name ending in
            // LargeAppWidgetProvider gets the large grid, and an unknown widget id gets the normal
            // grid.
            boolean isLarge = info != null && info.provider != null
                    && info.provider.getClassName().endsWith("LargeAppWidgetProvider");

            Intent gridIntent = new Intent(this, isLarge ? WidgetGridLargeService.class : WidgetGridService.class);
            gridIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The data makes the intent of each widget distinct, so each gets its own factory.
            gridIntent.setData(Uri.parse(gridIntent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_device_list);
            views.setRemoteAdapter(R.id.gv_widget_device_list, gridIntent);
            views.setEmptyView(R.id.gv_widget_device_list, R.id.tv_widget_add_device);
            views.setPendingIntentTemplate(R.id.gv_widget_device_list, findPendingIntent);
            views.setOnClickPendingIntent(R.id.tv_widget_add_device, addPendingIntent);
            manager.updateAppWidget(appWidgetId, views);
        }
        // Once all the views are set, the grid data of every given widget is reloaded in one call.
        manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.gv_widget_device_list);
    }

    /**
     * The widgets stored by the providers reload their grid.
     */
    private void refreshAppWidgets() {
        int[] appWidgetIds = PrefUtils.getDeviceAppWidgetIds(this);
        // Uses the ids saved by the providers rather than asking AppWidgetManager; an empty array
        // sends nothing.
        if (appWidgetIds.length > 0) {
            AppWidgetManager.getInstance(this).notifyAppWidgetViewDataChanged(appWidgetIds, R.id.gv_widget_device_list);
        }
    }

    /**
     * A tap on a connected tracker rings it, or stops it while it rings.
     */
    private void findDeviceFromWidget(String deviceId) {
        Nut nut = queryNut(deviceId);
        if (nut == null || !nut.isConnectedStatus()) {
            return;
        }
        // The device status tells whether the tracker is ringing now, and the command asks for the
        // opposite. The widgets are told to reload right after the command is sent.
        DeviceStatus status = getDatabaseManager().retrieveDeviceStatus(deviceId);
        sendDeviceCmdToBleService(DeviceCmdFactory.createCallCmd(deviceId, !status.isFindingDeviceAlert()));
        refreshAppWidgets();
    }

    /*Broadcasts*/

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case ACTION_SYNC_USER:
                    syncUser();
                    break;
                case ACTION_SYNC_NUT:
                    syncNuts();
                    break;
                case ACTION_SYNC_GROUP:
                    syncGroups();
                    break;
                case ACTION_SYNC_MEMBER:
                    syncMembers();
                    break;
                case ACTION_REQUEST_CREATE_GROUP:
                    createGroup();
                    break;
                case ACTION_SYNC_MEMBER_LOCATION:
                    // The member arrives as a Parcelable extra. A missing one is null, and
                    // syncMemberLocation returns at once.
                    syncMemberLocation((Member) intent.getParcelableExtra("member"));
                    break;
                case ACTION_SYNC_LATEST_LOCATION:
                    syncLatestLocation((Position) intent.getParcelableExtra("latest_location"));
                    break;
                case ACTION_PUSH_MESSAGE:
                    onPushMessage(intent.getStringExtra("message"));
                    break;
                case ACTION_STOP_PLAY_SOUND:
                    // The repeat id is cleared first, so the completion broadcast of the stopped
                    // sound cannot start it again.
                    mRepeatAlertDeviceId = null;
                    mAlertManager.stopAlert();
                    break;
                case ACTION_SILENCE_TIME_CHANGE:
                case ACTION_REGION_CHANGE:
                case ACTION_ALERT_PERIOD_CHANGE:
                    // A change to any of the three silence rules resends the tracker alarm setting
                    // to every stored tracker.
                    updateDeviceAlerts();
                    break;
                case ACTION_GEOFENCE:
                    // Only an exit counts; an entry or an unknown status does nothing.
                    if (intent.getIntExtra(GeoFenceClientApi.KEY_GEOFENCE_STATUS, GeoFenceClientApi.GEOFENCE_ACTION_UNKNOWN)
                            == GeoFenceClientApi.GEOFENCE_ACTION_EXIT) {
                        checkLeftBehind();
                    }
                    break;
                case ACTION_RECOGNITION:
                    Timber.d("Activity recognition: %s", intent.getStringExtra(RecognitionClientApi.KEY_RECOGNITION_STATUS));
                    // Every recognition result starts the check, whatever activity it reports.
                    checkLeftBehind();
                    break;
                case ACTION_PLAY_ALERT_COMPLETION:
                    onPlayAlertCompletion();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A repeating disconnect alert plays again while its tracker is still away.
     */
    private void onPlayAlertCompletion() {
        // Called when a sound finishes. Without a repeating tracker it does nothing.
        if (mRepeatAlertDeviceId == null) {
            return;
        }
        Nut nut = queryNut(mRepeatAlertDeviceId);
        // The repeat stops once the tracker is unknown, connected again or silenced, and only a
        // new alarm can set it again.
        if (nut == null || nut.isConnectedStatus() || isAlertSilenced(nut)) {
            mRepeatAlertDeviceId = null;
            return;
        }
        playDisconnectSound(nut);
    }

    /**
     * One second of sound per second of the tracker's alert time; with "alert on silent" on the
     * alarm stream, which sounds in silent mode.
     */
    private void playDisconnectSound(Nut nut) {
        int streamType = MyUserManager.getInstance().isPhoneAlertSilentOpen() ?
                AlertManager.STREAM_TYPE_ALARM : AlertManager.DEFAULT_STREAM_TYPE;
        mAlertManager.playDefaultAlert(nut.remindTime, streamType);
    }

    private final BroadcastReceiver mSystemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // A static field of AlertManager, shared by every instance. State 1 means plugged
                // in, and any other value means unplugged.
                AlertManager.isHeadSetPlug = intent.getIntExtra("state", 0) == 1;
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // The turning-on and turning-off states are ignored; only the final on or off
                // state is passed to BLEService.
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    sendBooleanMsgToBleService(MessageConst.MSG_BLUETOOTH_STATE_CHANGED, state == BluetoothAdapter.STATE_ON);
                }
            }
        }
    };
}
