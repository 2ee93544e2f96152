package com.wellelio.nutapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageService;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * The device's part for the start (Runner) and its test, under Robolectric: installs the app's
 * content providers and launches the app from its launcher entry; starts each activity the app starts, with its intent, and delivers results
 * back; creates, starts and binds the app's services (binding through Robolectric's real bound
 * services, a started service on the same instance); shows the system's permission and Bluetooth
 * prompts and its screens outside the app; tells the app when Bluetooth goes on or off and gives it
 * the phone's location and the places its geocoder knows; plays the launcher for the app's home-screen
 * widgets and Umeng's channel for its push messages; lets time pass on the main looper and in real
 * time alike; takes a user's taps, typing (a picker turned to a value), back, menu choices and
 * swipes, scrolling a view into sight first; prints the screen and draws it to a PNG.
 */
public final class Host {
    /** The phone's geocoder: a reverse lookup answers the known place nearest the point, within 1 km. */
    @Implements(Geocoder.class)
    public static class Places {
        static final List<Address> sPlaces = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address nearest = null;
            float[] distance = new float[1];
            float best = 1000;
            for (Address place : sPlaces) {
                Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), distance);
                if (distance[0] <= best) {
                    best = distance[0];
                    nearest = place;
                }
            }
            return nearest == null ? Collections.emptyList() : Collections.singletonList(nearest);
        }
    }

    /** AppWidgetManager as the launcher hears it: the widgets whose collection the app says changed. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        public static final Set<Integer> sChanged = new HashSet<>();

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
            for (int id : appWidgetIds) {
                sChanged.add(id);
            }
        }
    }

    /** Binding as the phone does it: an intent that resolves to no service of the app binds nothing (false, no callback). */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binding extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            Application app = RuntimeEnvironment.getApplication();
            ResolveInfo info = app.getPackageManager().resolveService(service, 0);
            return info != null && app.getPackageName().equals(info.serviceInfo.packageName)
                    && super.bindService(service, connection, flags);
        }
    }

    /** A widget's collection as the launcher shows it: the rows of the app's RemoteViewsService factory. */
    private final class Rows extends BaseAdapter {
        final Intent intent;
        final RemoteViewsService.RemoteViewsFactory factory;

        Rows(Intent intent) throws Exception {
            this.intent = intent;
            RemoteViewsService service = (RemoteViewsService) Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
            factory = service.onGetViewFactory(intent);
            factory.onCreate();
        }

        @Override
        public int getCount() {
            return factory.getCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return factory.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RemoteViews row = factory.getViewAt(position);
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the system's RemoteViewsAdapter marks it
            return row.apply(mApp, parent);
        }
    }

    /** A screen of the task: an app activity, or (controller null) a screen or prompt of the system. */
    private static final class Screen {
        final Intent intent;
        final Activity caller;
        final int requestCode;
        ActivityController<? extends Activity> controller;
        Activity activity;
        boolean paused;
        boolean stopped;

        Screen(Intent intent, Activity caller, int requestCode) {
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Object mInstrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
    private final List<Screen> mTask = new ArrayList<>();
    private final PrintStream mOut;
    private int mStartId;
    private int mToasts;
    private String mNotifications = "";
    private String mServices = "[]";
    private boolean mBluetoothOn = BluetoothAdapter.getDefaultAdapter().isEnabled();
    /** The phone's position (latitude, longitude), reported each second once set; null before. */
    private double[] mFix;
    private long mSinceFixMs;
    /** The widgets placed on the home screen, by id: their kind (one, four-large, ...). */
    private final Map<Integer, String> mWidgets = new TreeMap<>();

    Host(PrintStream out) {
        mOut = out;
        // the phone plays the sounds the app gives it (Robolectric's MediaPlayer knows none)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // a bound service of the app is created and bound for real (see RealBoundServices)
        System.setProperty("robolectric.bindRealServices", "true");
    }

    void close() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Installs the app's content providers, as at the process's start, and opens it as the launcher does. */
    void launch() throws Exception {
        PackageManager pm = mApp.getPackageManager();
        for (ProviderInfo info : pm.getPackageInfo(mApp.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        open(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()), null, -1);
        settle();
    }

    // ---- time and the host's work -------------------------------------------------------------

    /** Lets seconds pass on the main looper and in real time, doing the host's part as the app asks. */
    void waitSeconds(double seconds) {
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            step(100, 100);
        }
        settle();
    }

    /** What follows a user's step: a short while for the app to answer. */
    void settle() {
        for (int i = 0; i < 20; i++) {
            step(20, 20);
        }
    }

    private void step(long fakeMs, long realMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fakeMs));
        mSinceFixMs += fakeMs;
        if (mFix != null && mSinceFixMs >= 1000) {
            reportFix();
        }
        while (pump()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            Thread.sleep(realMs); // background threads (network, broker) answer in real time
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Does one thing the app asked the device for; false when there was nothing. */
    private boolean pump() {
        if (reportBluetooth()) {
            return true;
        }
        Intent service = shadowOf(mApp).getNextStartedService();
        if (service != null) {
            startService(service);
            return true;
        }
        Intent stopped = shadowOf(mApp).getNextStoppedService();
        if (stopped != null) {
            stopService(stopped.getComponent());
            return true;
        }
        ShadowActivity.IntentForResult started =
                ReflectionHelpers.callInstanceMethod(mInstrumentation, "getNextStartedActivityForResult");
        if (started != null) {
            Screen top = top();
            open(started.intent, started.requestCode >= 0 && top != null ? top.activity : null, started.requestCode);
            return true;
        }
        for (Screen s : mTask) {
            if (s.activity != null && s.activity.isFinishing()) {
                ShadowActivity shadow = shadowOf(s.activity);
                close(s, shadow.getResultCode(), shadow.getResultIntent());
                return true;
            }
        }
        for (Object record : records().values().toArray()) {
            Service s = ReflectionHelpers.getField(record, "service");
            if (s != null && shadowOf(s).isStoppedBySelf() && stopService(new ComponentName(s, s.getClass()))) {
                return true;
            }
        }
        return false;
    }

    // ---- activities ---------------------------------------------------------------------------

    private Screen top() {
        return mTask.isEmpty() ? null : mTask.get(mTask.size() - 1);
    }

    private void open(Intent intent, Activity caller, int requestCode) {
        Screen screen = new Screen(intent, caller, requestCode);
        Screen top = top();
        ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !mApp.getPackageName().equals(info.activityInfo.packageName)) {
            // the system's screen (settings, browser, ...) or its prompt (a permission, Bluetooth)
            cover(top, prompt(intent) != null);
            mTask.add(screen);
            if (permissions(intent) != null && granted(permissions(intent))) {
                answer(screen, true);
            }
            return;
        }
        ActivityInfo activityInfo = info.activityInfo;
        for (Screen old : new ArrayList<>(mTask)) {
            if (old.activity != null && old.activity.getClass().getName().equals(activityInfo.name)
                    && (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || (old == top && (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)))) {
                // the running instance comes to the front with the new intent
                while (top() != old) {
                    Screen above = top();
                    mTask.remove(above);
                    destroy(above);
                }
                pause(old);
                if (old.stopped) {
                    old.controller.restart();
                    old.stopped = false;
                }
                old.controller.newIntent(intent);
                resume(old);
                return;
            }
        }
        try {
            Class<? extends Activity> type = Class.forName(activityInfo.name).asSubclass(Activity.class);
            if (top != null) {
                pause(top);
            }
            screen.controller = Robolectric.buildActivity(type, intent);
            screen.activity = screen.controller.get();
            mTask.add(screen);
            screen.controller.setup();
            if (top != null && !translucent(screen.activity)) {
                stop(top);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean translucent(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = a.getBoolean(0, false);
        a.recycle();
        return translucent;
    }

    private void cover(Screen screen, boolean dialog) {
        if (screen != null) {
            pause(screen);
            if (!dialog) {
                stop(screen);
            }
        }
    }

    private void pause(Screen s) {
        if (s.controller != null && !s.paused) {
            s.controller.pause();
        }
        s.paused = true;
    }

    private void stop(Screen s) {
        if (s.controller != null && !s.stopped) {
            s.controller.stop();
        }
        s.stopped = true;
    }

    private void destroy(Screen s) {
        if (s.controller != null) {
            pause(s);
            stop(s);
            s.controller.destroy();
        }
    }

    /** Takes a screen off the task and hands its result to the activity that asked for it. */
    private void close(Screen s, int resultCode, Intent data) {
        boolean wasTop = s == top();
        mTask.remove(s);
        destroy(s);
        Screen top = top();
        if (wasTop && top != null && top.controller != null && top.stopped) {
            top.controller.restart();
            top.stopped = false;
        }
        if (s.requestCode >= 0 && s.caller != null && !s.caller.isDestroyed()) {
            shadowOf(s.caller).receiveResult(s.intent, resultCode, data);
        }
        if (wasTop && top != null) {
            resume(top);
        }
    }

    private void resume(Screen s) {
        if (s.controller != null && s.paused) {
            s.controller.resume();
        }
        s.paused = false;
        s.stopped = false;
    }

    // ---- the system's prompts -----------------------------------------------------------------

    private boolean granted(String[] permissions) {
        for (String p : permissions) {
            if (mApp.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static String[] permissions(Intent intent) {
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())
                ? intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) : null;
    }

    /** The system's prompt that intent opens, or null for a screen. */
    private static String prompt(Intent intent) {
        if (permissions(intent) != null) {
            return "permission request " + Arrays.toString(permissions(intent));
        }
        return BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction()) ? "turn Bluetooth on" : null;
    }

    /** The user answers the system's prompt on top: a permission request or Bluetooth's. */
    void answer(boolean allow) {
        Screen s = top();
        if (s == null || s.controller != null || prompt(s.intent) == null) {
            throw new IllegalStateException("no prompt of the system on the screen");
        }
        answer(s, allow);
        settle();
    }

    private void answer(Screen s, boolean allow) {
        String[] permissions = permissions(s.intent);
        if (permissions == null) {
            if (allow) {
                setBluetooth(true);
            }
            close(s, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            return;
        }
        int[] results = new int[permissions.length];
        if (allow) {
            shadowOf(mApp).grantPermissions(permissions);
        } else {
            shadowOf(mApp).denyPermissions(permissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        close(s, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The phone's Bluetooth switch; the system tells the apps. */
    void setBluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (on) {
            adapter.enable();
        } else {
            adapter.disable();
        }
        reportBluetooth();
    }

    /**
     * When Bluetooth went on or off (by the switch or by the app), tells the apps as the system
     * does, and when off drops the links the apps still hold; false when nothing changed.
     */
    private boolean reportBluetooth() {
        boolean on = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (on == mBluetoothOn) {
            return false;
        }
        mBluetoothOn = on;
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        if (!on) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Tracker tracker : Radio.get().getTrackers()) {
                tracker.dropLink();
            }
        }
        return true;
    }

    /**
     * The phone's location, from now on reported each second as its GPS and network providers do;
     * with an address (comma-separated parts, street to country), the geocoder knows that place there.
     */
    void setLocation(double latitude, double longitude, String address) {
        mFix = new double[]{latitude, longitude};
        if (address != null) {
            String[] parts = address.split("\\s*,\\s*");
            Address place = new Address(Locale.getDefault());
            place.setLatitude(latitude);
            place.setLongitude(longitude);
            place.setAddressLine(0, address);
            place.setFeatureName(parts[0]);
            place.setThoroughfare(parts[0]);
            // between street and country: district, city, province; one part is the city
            int middle = Math.max(parts.length - 2, 0);
            if (middle == 1) {
                place.setLocality(parts[1]);
            } else if (middle > 1) {
                place.setSubLocality(parts[1]);
                place.setLocality(parts[2]);
                place.setAdminArea(middle > 2 ? parts[3] : null);
            }
            place.setCountryName(parts.length > 1 ? parts[parts.length - 1] : null);
            Places.sPlaces.add(place);
        }
        reportFix();
    }

    private void reportFix() {
        mSinceFixMs = 0;
        LocationManager lm = (LocationManager) mApp.getSystemService(Application.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(mFix[0]);
            fix.setLongitude(mFix[1]);
            fix.setAccuracy(LocationManager.GPS_PROVIDER.equals(provider) ? 10 : 30);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        }
    }

    // ---- services -----------------------------------------------------------------------------

    private Map<ComponentName, Object> records() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(mInstrumentation, "realBoundServices"), "records");
    }

    private void startService(Intent intent) {
        ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            mOut.println("host: no service for " + intent);
            return;
        }
        ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        Object record = records().get(name);
        if (record == null) {
            // created as a bound one would be, so that a later bind reaches the same service
            record = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    "org.robolectric.shadows.RealBoundServices$ServiceRecord"), ClassParameter.from(ComponentName.class, name));
            ReflectionHelpers.callInstanceMethod(record, "create");
            records().put(name, record);
        }
        Service service = ReflectionHelpers.getField(record, "service");
        service.onStartCommand(intent, 0, ++mStartId);
    }

    /** Destroys the started service unless a client is bound to it; false when it stays. */
    private boolean stopService(ComponentName name) {
        Object record = name == null ? null : records().get(name);
        Set<?> connections = record == null ? null : ReflectionHelpers.getField(record, "connections");
        if (connections == null || !connections.isEmpty()) {
            return false;
        }
        records().remove(name);
        ReflectionHelpers.callInstanceMethod(record, "unbindAndDestroy");
        return true;
    }

    // ---- the home screen's widgets, the launcher's part ----------------------------------------

    /**
     * Places a widget of that kind (one, one-large, four, four-large): binds a widget id to the app's
     * provider for it and sends the provider its update, as the launcher and the system do.
     */
    void addWidget(String kind) throws Exception {
        StringBuilder name = new StringBuilder();
        for (String word : kind.split("-")) {
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        ComponentName provider = new ComponentName(mApp, "com.wellelio.nutapp.appwidget.DeviceList" + name + "AppWidgetProvider");
        mApp.getPackageManager().getReceiverInfo(provider, 0); // no such widget: NameNotFoundException
        AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        shadowOf(manager).addInstalledProvider(info);
        int id = mWidgets.size() + 1;
        shadowOf(manager).bindAppWidgetId(id, provider);
        mWidgets.put(id, kind);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        // to that provider alone (Robolectric's sendBroadcast matches a manifest receiver by action only)
        for (ShadowApplication.Wrapper receiver : shadowOf(mApp).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver.getClass().getName().equals(provider.getClassName())) {
                receiver.broadcastReceiver.onReceive(receiver.context, update);
            }
        }
        settle();
    }

    /** Taps the view of a placed widget, or of a row of its collection, with that id name or text. */
    void tapWidget(String key) throws Exception {
        for (int id : mWidgets.keySet()) {
            View view = widgetView(id);
            View v = view == null ? null : find(view, key, false);
            if (v != null) {
                click(v, key);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("nothing on the widgets to tap: " + key);
    }

    /**
     * The widget's views as the home screen shows them, laid out in a cell as wide as the screen,
     * its collection bound to the app's RemoteViewsService and reloaded when the app said its data
     * changed; null before the app's first update.
     */
    private View widgetView(int id) throws Exception {
        View view = shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(id);
        if (view == null) {
            return null;
        }
        AbsListView collection = first(view, AbsListView.class, false);
        Object remote = collection == null ? null : ReflectionHelpers.getField(collection, "mRemoteAdapter");
        if (remote != null) {
            Intent intent = ReflectionHelpers.callInstanceMethod(remote, "getRemoteViewsServiceIntent");
            if (!(collection.getAdapter() instanceof Rows) || !((Rows) collection.getAdapter()).intent.filterEquals(intent)) {
                collection.setAdapter(new Rows(intent));
            }
            if (Launcher.sChanged.remove(id)) {
                Rows rows = (Rows) collection.getAdapter();
                rows.factory.onDataSetChanged();
                rows.notifyDataSetChanged();
            }
        }
        int width = mApp.getResources().getDisplayMetrics().widthPixels;
        int height = (int) (200 * mApp.getResources().getDisplayMetrics().density);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    // ---- push through Umeng's channel ---------------------------------------------------------

    /**
     * Umeng's channel hands message to the app's UmengMessageService, as the custom field of the
     * message JSON in extra "body"; false when the app has not started its Umeng push.
     */
    boolean pushUmeng(String message) throws Exception {
        PushAgent agent = ReflectionHelpers.getStaticField(PushAgent.class, "singleton");
        String name = agent == null || agent.getRegisterCallback() == null ? null : agent.getPushIntentServiceClass();
        if (name == null || name.isEmpty()) {
            return false;
        }
        JSONObject body = new JSONObject().put("msg_id", UUID.randomUUID().toString()).put("display_type", "custom")
                .put("body", new JSONObject().put("custom", message));
        Intent intent = new Intent().setClassName(mApp, name).putExtra("body", body.toString());
        UmengMessageService service = (UmengMessageService) Robolectric.buildService(
                Class.forName(name).asSubclass(Service.class), intent).create().get();
        service.onMessage(service, intent);
        service.onDestroy();
        settle();
        return true;
    }

    // ---- the user's steps ---------------------------------------------------------------------

    /**
     * Taps the view with that id name or text (a link in a text too), in the top window first; in
     * the top window alone when dialog is set.
     */
    void tap(String key, boolean dialog) {
        List<View> windows = windows();
        if (dialog && windows.size() < 2) {
            throw new IllegalStateException("no dialog on the screen");
        }
        for (View root : dialog ? windows.subList(0, 1) : windows) {
            View v = find(root, key, false);
            if (v != null) {
                bringIntoView(v);
                click(v, key);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("nothing to tap: " + key);
    }

    private void click(View v, String key) {
        ClickableSpan link = v instanceof TextView ? link(((TextView) v).getText(), key) : null;
        if (link != null) {
            link.onClick(v);
            return;
        }
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (!c.isEnabled()) {
                mOut.println("host: " + key + " is disabled");
                return;
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                list.performItemClick(c, position, list.getItemIdAtPosition(position));
                return;
            }
            if (c.isClickable()) {
                c.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("not clickable: " + key);
    }

    /**
     * Types text into the field with that id name (or text or hint); in a picker, turns it to the
     * value shown as that text.
     */
    void type(String key, String value) {
        for (View root : windows()) {
            View v = find(root, key, false);
            if (v != null && v.getParent() instanceof NumberPicker) {
                v = (View) v.getParent();
            }
            if (v instanceof NumberPicker) {
                bringIntoView(v);
                pick((NumberPicker) v, value);
                settle();
                return;
            }
            if (v instanceof TextView) {
                bringIntoView(v);
                v.requestFocus();
                ((TextView) v).setText(value);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no field: " + key);
    }

    /** The back key, to the top window: a prompt or screen of the system, a dialog or the activity. */
    void back() {
        Screen top = top();
        if (top != null && top.controller == null) {
            close(top, Activity.RESULT_CANCELED, null);
        } else if (top != null) {
            List<View> windows = windows();
            View root = windows.get(0);
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    /** Chooses the item with that id name or title in the top activity's options menu. */
    void menu(String key) {
        Activity activity = top().activity;
        for (MenuItem item : options(activity)) {
            if (key.equals(idName(item.getItemId())) || key.equals(String.valueOf(item.getTitle()))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no menu item: " + key);
    }

    private static List<MenuItem> options(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        List<MenuItem> items = new ArrayList<>();
        if (activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
                && activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    items.add(menu.getItem(i));
                }
            }
        }
        return items;
    }

    /** Swipes the pager on the screen to the next (left) or previous (right) page. */
    void swipe(boolean left) {
        for (View root : windows()) {
            ViewPager pager = first(root, ViewPager.class, true);
            if (pager != null) {
                pager.setCurrentItem(pager.getCurrentItem() + (left ? 1 : -1), false);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no pages to swipe");
    }

    /** The first view of that type in the tree (a shown one when shownOnly), or null. */
    private static <T extends View> T first(View v, Class<T> type, boolean shownOnly) {
        if (type.isInstance(v) && (!shownOnly || shown(v))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type, shownOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- what is on the screen ----------------------------------------------------------------

    /**
     * The windows of the top activity, the top one first: its popups and dialogs (those on its
     * token or its window's), in the order they opened, then its own.
     */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        Screen top = top();
        if (top == null || top.activity == null) {
            return windows;
        }
        View decor = top.activity.getWindow().getDecorView();
        IBinder token = top.activity.getWindow().getAttributes().token;
        windows.add(decor);
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            IBinder owner = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
            if (root != decor && root.getVisibility() == View.VISIBLE
                    && (owner == token || owner == decor.getWindowToken())) {
                windows.add(0, root);
            }
        }
        return windows;
    }

    /** Turns the picker to the value shown as text, as the user's wheel does (its listener told). */
    private static void pick(NumberPicker picker, String text) {
        String[] shown = picker.getDisplayedValues();
        for (int value = picker.getMinValue(); value <= picker.getMaxValue(); value++) {
            String label = shown != null ? shown[value - picker.getMinValue()] : String.valueOf(value);
            if (label.equals(text)) {
                ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                        ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
                return;
            }
        }
        throw new IllegalArgumentException("no value " + text + " in the picker");
    }

    /** Scrolls the view's scrolling parents until it is in sight, as a user would. */
    private static void bringIntoView(View v) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
    }

    /**
     * The shown view with that id name, text, hint or link; inScroller, it may lie outside the
     * sight of a scrolling parent, which brings it in.
     */
    private View find(View v, String key, boolean inScroller) {
        if (inScroller ? v.getVisibility() != View.VISIBLE : !shown(v)) {
            return null;
        }
        if (key.equals(idName(v.getId())) || key.equals(text(v))
                || (v instanceof TextView && ((TextView) v).getHint() != null && key.equals(((TextView) v).getHint().toString()))
                || (v instanceof TextView && link(((TextView) v).getText(), key) != null)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            boolean scrolls = inScroller || v.canScrollVertically(1) || v.canScrollVertically(-1)
                    || v.canScrollHorizontally(1) || v.canScrollHorizontally(-1);
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), key, scrolls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The link in text whose words are key, or null. */
    private static ClickableSpan link(CharSequence text, String key) {
        if (text instanceof Spanned) {
            Spanned s = (Spanned) text;
            for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
                if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(key)) {
                    return span;
                }
            }
        }
        return null;
    }

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(new Rect());
    }

    private String idName(int id) {
        if (id == View.NO_ID || (id >>> 24) <= 0x01) {
            return null; // none, not a resource's (a menu's own), or the framework's own
        }
        try {
            return mApp.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(View v) {
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        return text == null ? "" : text.toString();
    }

    /** Prints the foreground screen, its dialogs and menu, new toasts and changed notifications. */
    void show() throws Exception {
        Screen top = top();
        if (top == null) {
            mOut.println("screen: (home screen: the app has no activity left)");
        } else if (top.controller == null) {
            String prompt = prompt(top.intent);
            mOut.println("screen: (system) " + (prompt != null ? prompt + ": allow | deny"
                    : top.intent.getAction() + (top.intent.getData() != null ? " " + top.intent.getData() : "") + ": back to return"));
        } else {
            StringBuilder line = new StringBuilder("screen: ").append(top.activity.getClass().getSimpleName());
            if (top.activity instanceof FragmentActivity) {
                fragments(((FragmentActivity) top.activity).getSupportFragmentManager().getFragments(), line);
            }
            for (int i = mTask.size() - 2; i >= 0; i--) {
                Screen below = mTask.get(i);
                line.append(i == mTask.size() - 2 ? ", over " : " < ")
                        .append(below.activity != null ? below.activity.getClass().getSimpleName() : "(system)");
            }
            mOut.println(line);
            List<View> windows = windows();
            for (int i = windows.size() - 1; i >= 0; i--) {
                if (i < windows.size() - 1) {
                    mOut.println("dialog:");
                }
                View content = windows.get(i).findViewById(android.R.id.content);
                print(content != null ? content : windows.get(i), "  ");
            }
            List<String> titles = new ArrayList<>();
            for (MenuItem item : options(top.activity)) {
                titles.add(item.getTitle() + (idName(item.getItemId()) != null ? " #" + idName(item.getItemId()) : ""));
            }
            if (!titles.isEmpty()) {
                mOut.println("menu: " + String.join(" | ", titles));
            }
        }
        for (Map.Entry<Integer, String> widget : mWidgets.entrySet()) {
            View view = widgetView(widget.getKey());
            mOut.println("widget " + widget.getKey() + " (" + widget.getValue() + ")" + (view == null ? ": nothing shown yet" : ":"));
            if (view != null) {
                print(view, "  ");
            }
        }
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            Toast toast = toasts.get(mToasts);
            String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            mOut.print("toast: " + (text != null ? text + "\n" : "\n"));
            if (toast.getView() != null) {
                print(toast.getView(), "  ");
            }
        }
        StringBuilder notifications = new StringBuilder();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            notifications.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(text != null ? " | " + text : "").append('\n');
        }
        if (!notifications.toString().equals(mNotifications)) {
            mNotifications = notifications.toString();
            mOut.print(mNotifications.isEmpty() ? "notifications: none\n" : mNotifications);
        }
        List<String> services = new ArrayList<>();
        for (ComponentName name : records().keySet()) {
            services.add(name.getClassName().substring(name.getClassName().lastIndexOf('.') + 1));
        }
        Collections.sort(services);
        if (!services.toString().equals(mServices)) {
            mServices = services.toString();
            mOut.println("services: " + String.join(", ", services));
        }
    }

    private static void fragments(List<Fragment> fragments, StringBuilder line) {
        for (Fragment f : fragments) {
            if (f.isVisible()) {
                line.append(' ').append(f.getClass().getSimpleName());
                fragments(f.getChildFragmentManager().getFragments(), line);
            }
        }
    }

    private void print(View v, String indent) {
        // a toast's view is in no window here
        if (v.isAttachedToWindow() ? !shown(v) : v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v.getId());
        String text = text(v);
        if (text.isEmpty() && v instanceof TextView && ((TextView) v).getHint() != null) {
            text = "hint: " + ((TextView) v).getHint();
        }
        if (id != null || !text.isEmpty()) {
            int image = v instanceof ImageView ? (int) ReflectionHelpers.getField(v, "mResource") : 0;
            mOut.println(indent + v.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text.isEmpty() ? "" : " \"" + text.replace("\n", "\\n") + "\"")
                    + (image != 0 ? " (" + mApp.getResources().getResourceEntryName(image) + ")" : "")
                    + (v instanceof Checkable ? (((Checkable) v).isChecked() ? " [x]" : " [ ]") : "")
                    + (v.isEnabled() ? "" : " (disabled)"));
            indent += "  ";
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }

    /** Draws the top activity's window and the dialogs above it to a PNG file. */
    void png(String file) throws Exception {
        List<View> windows = windows();
        View screen = windows.get(windows.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect frame = new Rect(0, 0, screen.getWidth(), screen.getHeight());
        for (int i = windows.size() - 1; i >= 0; i--) {
            View w = windows.get(i);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor((int) (lp.dimAmount * 255) << 24);
            }
            Rect at = new Rect();
            Gravity.apply(lp.gravity, w.getWidth(), w.getHeight(), frame, lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            w.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mOut.println("png: " + file);
    }
}
