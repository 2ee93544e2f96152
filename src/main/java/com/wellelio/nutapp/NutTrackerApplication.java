/*
 * Application object that sets up process-wide services at start and holds state shared across
 * screens. onCreate stores the static instance first, then sets up Firebase, analytics and date
 * handling, registers process and activity lifecycle observers, subscribes to push tokens, starts
 * the push client, and deletes a ZoomTables.data file once. Foreground and background transitions
 * reported by ProcessLifecycleOwner flip a static flag and, for a logged-in user, send an action
 * to NutTrackerService. A token passed to updatePushToken is stored in the push client and
 * published to a LiveData whose observer sends it to the back end. The last valid position is kept
 * in memory and mirrored to the database.
 */
package com.wellelio.nutapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bytedance.boost_multidex.BoostMultiDex;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.wellelio.nutapp.analytics.StatsApi;
import com.wellelio.nutapp.analytics.StatsManager;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.AppLocation;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.push.PushClient;
import com.wellelio.nutapp.push.PushClientFactory;
import com.wellelio.nutapp.push.PushClientManager;
import com.wellelio.nutapp.push.PushMsgUtils;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.MultiLanguageUtils;
import com.wellelio.nutapp.util.PrefUtils;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

import java.io.File;
import java.util.Locale;
import java.util.Stack;

public class NutTrackerApplication extends Application implements LifecycleObserver {
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static NutTrackerApplication sInstance;

    /**
     * Is the application in the background.
     */
    private static volatile boolean sIsInBackground = true;

    private PushClient mPushClient;

    //Simple class names of the created activities, the top one last.
    private Stack<String> mActivityStack = new Stack<String>();
    private AppExecutors mAppExecutors;
    private IWBAPI mWBAPI;
    private StatsApi mStatsApi;
    /**
     * Created lazily by getDatabaseManager; use that method rather than the field.
     */
    private DatabaseManager databaseManager;

    /**
     * A live data to store the push client token.
     */
    private MutableLiveData<String> mPushToken = new MutableLiveData<String>();

    /**
     * Cached last valid position; may be null until one is set or loaded from the database.
     */
    private Position latestPosition;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes from secondary dex files can load when
        // onCreate runs.
        BoostMultiDex.install(base);
        PushClientFactory.loadHMSServicesConfig(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so code started by the following calls can reach the instance through
        // getInstance.
        sInstance = this;

        SdkBuildFlavorUtils.initFirebaseSDK(this);

        mAppExecutors = new AppExecutors();

        mStatsApi = StatsManager.createStatsApi(this);
        mStatsApi.preInitStats(this);

        AndroidThreeTen.init(this);

        listenAppRunningMode();
        listenActivityLifecycle();

        subscribePushToken();
        startPushClient();

        fixGoogleMapBug();
    }

    public static synchronized NutTrackerApplication getInstance() {
        return sInstance;
    }

    public AppDatabase getDatabase() {
        return AppDatabase.getInstance(this, mAppExecutors);
    }

    public DataRepository getRepository() {
        return DataRepository.getInstance(getDatabase());
    }

    /**
     * Get package info in Manifest, mostly its version information.
     *
     * @return Versioning information of the application package.
     */
    public PackageInfo getPackageInfo() {
        // Stays null if the lookup throws, so callers must handle a null result.
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Get the top Activity.
     *
     * @return The simple class name of the top Activity on display.
     */
    public String getTopActivity() {
        // Returns null when no Activity has been created; otherwise returns the name pushed last.
        return mActivityStack.isEmpty() ? null : mActivityStack.peek();
    }

    private void listenActivityLifecycle() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (mActivityStack != null) {
                    // Names are pushed in creation order, so the top of the stack is the most
                    // recently created Activity, not necessarily the one on screen.
                    mActivityStack.push(activity.getClass().getSimpleName());
                }

                String lang = PrefUtils.getAppLanguage(activity);
                String country = PrefUtils.getAppCountry(activity);
                // The stored locale is reapplied only when both language and country are saved and
                // differ from the Activity's current setting.
                if (!TextUtils.isEmpty(lang) && !TextUtils.isEmpty(country)) {
                    if (!MultiLanguageUtils.isSameWithSetting(activity)) {
                        Locale locale = new Locale(lang, country);
                        MultiLanguageUtils.setAppLanguage(activity, locale);
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (mActivityStack != null) {
                    //The destroyed activity is not always the top one.
                    int index = mActivityStack.lastIndexOf(activity.getClass().getSimpleName());
                    if (index >= 0) {
                        mActivityStack.remove(index);
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }
        });
    }


    /**
     * Returns a named subdirectory of the external cache, or null when external storage is
     * unavailable.
     */
    private File getCachePath(String suffix) {

        File file = getExternalCacheDir();
        if (file != null) {
            String myFilePath = file.getPath();
            File targetFile = new File(myFilePath + File.separator + suffix);
            if (!targetFile.exists()) {
                targetFile.mkdir();
            }
            return targetFile;
        } else {
            return null;
        }
    }

    /**
     * Get the path of my file.
     *
     * @return The path of my file.
     */
    public String getMyFileDir() {
        File targetFile = getCachePath("file");
        // An empty string is returned when the cache directory is unavailable.
        String myFilePath = "";
        if (targetFile != null) {
            myFilePath = targetFile.getPath();
        }

        return myFilePath;
    }

    /**
     * Get the path of log file.
     *
     * @return The path of log file.
     */
    public String getLogFileDir() {
        File targetFile = getCachePath("log");
        // Empty when unavailable; LogBuilder appends file names to this path directly.
        String logFilePath = "";
        if (targetFile != null) {
            logFilePath = targetFile.getPath();
        }

        return logFilePath;
    }


    /**
     * Listen to application running mode, foreground or background running.
     */
    private void listenAppRunningMode() {
        // ProcessLifecycleOwner sends ON_START when the first Activity starts and ON_STOP shortly
        // after the last one stops, which drives the two handlers below.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    protected void onAppBackground() {
        changeAppRunningMode(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onAppForeground() {
        changeAppRunningMode(false);
    }

    /**
     * Only real transitions notify. The flag starts true, so the first ON_START sends the
     * foreground action, and a repeated event with the same state does nothing.
     */
    private void changeAppRunningMode(boolean isBackground) {
        if (isBackground) {
            if (!sIsInBackground) {
                sIsInBackground = true;
                notifyBackground();
            }
        } else {
            if (sIsInBackground) {
                sIsInBackground = false;
                notifyForeground();
            }
        }
    }

    private void notifyForeground() {
        // A user who is not logged in gets no service notification, though the flag still changes.
        if (MyUserManager.getInstance().isLogin()) {
            sendActionToNutService("com.wellelio.action.app.foreground");
        }
    }

    private void notifyBackground() {
        if (MyUserManager.getInstance().isLogin()) {
            sendActionToNutService("com.wellelio.action.app.background");
        }
    }


    private void sendActionToNutService(String action) {
        // A failure to start the service, such as the platform refusing a start from the
        // background, is logged and ignored.
        try {
            Intent intent = new Intent(this, NutTrackerService.class);
            intent.setAction(action);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not called from onCreate, so getWeiboAPI returns null until this runs; the init callbacks
     * ignore both success and failure.
     */
    public void initWeiboSDK() {
        // 创建微博 SDK 接口实例
        AuthInfo auth_info = new AuthInfo(this, getString(R.string.auth_key_weibo), "http://www.app-callback.example/weibo/callback",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        mWBAPI = WBAPIFactory.createWBAPI(this);

        // 注册应用
        mWBAPI.registerApp(this, auth_info, new SdkListener() {
            @Override
            public void onInitSuccess() {
            }

            @Override
            public void onInitFailure(Exception e) {
            }
        });

    }

    public void startPushClient() {
        // With push disabled nothing is created or started. The client is created once, and start
        // is called on every invocation.
        boolean pushStatus = MyUserManager.getInstance().isAppPushOpen();
        if (!pushStatus) {
            return;
        }
        if (mPushClient == null) {
            mPushClient = PushClientManager.createClient(this);
        }
        if (mPushClient != null) {
            mPushClient.start(this);
        }
    }

    public void stopPushClient() {
        // Stops without clearing the client, so a later startPushClient reuses it.
        if (mPushClient != null) {
            mPushClient.stop(this);
        }
    }

    /**
     * Update the token of push client.
     *
     * @param token The token of push client.
     */
    public void updatePushToken(final String token) {
        // The work is posted to the main looper because LiveData.setValue must run on the main
        // thread, so this method may be called from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Empty or null tokens are dropped without touching the stored token or sync
                // state.
                if (mPushToken != null && !TextUtils.isEmpty(token)) {
                    if (mPushClient != null) {
                        mPushClient.updateToken(NutTrackerApplication.this, token);
                        //Renew the token that needs to sync to back end.
                        mPushClient.updateSyncState(NutTrackerApplication.this, false);
                    }
                    // Set after the token is stored: the observer sends the stored token.
                    mPushToken.setValue(token);
                }
            }
        });
    }


    /**
     * Check out whether a token need to be synchronize to the back end.
     *
     * @return True if need, otherwise False.
     */
    public boolean isNeedSyncPushToken() {
        // True only when a client exists, its token is marked unsynced, and it holds a non-empty
        // token.
        return mPushClient != null
                && !mPushClient.getSyncState(this)
                && !TextUtils.isEmpty(mPushClient.getToken(this));
    }

    /**
     * Set a push token whether is sync to the back end.
     *
     * @param isSync True if the token is sync to the back end, otherwise False.
     */
    public void setPushTokenSyncState(boolean isSync) {
        if (mPushClient != null) {
            mPushClient.updateSyncState(this, isSync);
        }
    }


    /**
     * Sends the client type and stored token only when a network is connected. It does not mark
     * the token synced; that is left to setPushTokenSyncState.
     */
    public void requestSyncPushToken() {
        if (mPushClient != null) {
            if (GeneralUtil.isConnected(this)) {
                PushMsgUtils.sendTokenToService(mPushClient.getType(), mPushClient.getToken(this));
            }
        }
    }

    private void subscribePushToken() {
        if (mPushToken != null) {
            // observeForever keeps this observer for the life of the process; it fires on each
            // token set by updatePushToken.
            mPushToken.observeForever(new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    requestSyncPushToken();
                }
            });
        }
    }

    private void fixGoogleMapBug() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("google_bug", Context.MODE_PRIVATE);
            // The flag is written whether or not the delete succeeded, so the file is removed at
            // most once per app data.
            if (!sharedPreferences.contains("fixed")) {
                File corruptedZoomTables = new File(getFilesDir(), "ZoomTables.data");
                corruptedZoomTables.delete();
                sharedPreferences.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private DatabaseManager getDatabaseManager() {
        if (databaseManager == null) {
            try {
                // If construction throws, the field stays null, this returns null, and the next
                // call tries again.
                databaseManager = new DatabaseManager(getInstance());
            } catch (Exception exe) {
                exe.printStackTrace();
            }
        }
        return databaseManager;
    }

    public void setLatestPosition(Position latestPosition) {
        // Null and invalid positions are ignored; a valid one replaces the cached value and is
        // inserted into the database.
        if (latestPosition != null && latestPosition.isValid()) {
            this.latestPosition = latestPosition;
            getDatabaseManager().insertAppLocation(new AppLocation(latestPosition));
        }
    }

    public Position getLatestPosition() {
        // Falls back to the newest stored location when the cache is empty or invalid; the result
        // is still null if no valid location is stored.
        if (latestPosition == null || !latestPosition.isValid()) {
            AppLocation appLocation = getDatabaseManager().getAppLocationDao().retrieveLatest();
            if (appLocation != null && appLocation.isValid()) {
                latestPosition = appLocation.toPosition();
            }
        }

        return latestPosition;
    }

    public boolean isValidLatestPosition() {
        // Calls getLatestPosition twice; the second call returns the value cached by the first.
        return getLatestPosition() != null && getLatestPosition().isValid();
    }

    public boolean needUpdateLatestPosition(Position currentPosition) {
        // Reads the field, not getLatestPosition, so the result is false until a position has been
        // set or loaded.
        if(currentPosition == null || latestPosition == null) {
            return false;
        }

        // For example, latest createTime 1000 and current 1250 at geoDistance 100 give 250 <= 300
        // and 100 <= 160, so false; current 1400 gives 400 > 300, so true.
        return (currentPosition.createTime - latestPosition.createTime > 5 * 60) || GeneralUtil.geoDistance(latestPosition, currentPosition) > 160;
    }

    public boolean isSignificantLatestPosition(Position position) {
        // Applies only the distance test of needUpdateLatestPosition, with the same 160 threshold
        // and no time check.
        return position != null && latestPosition != null && GeneralUtil.geoDistance(latestPosition, position) > 160;
    }


    /**
     * Volatile, so any thread reads the latest value; true until the first ON_START.
     */
    public static boolean isBackground() {
        return sIsInBackground;
    }


    public StatsApi getStatsApi() {
        return mStatsApi;
    }


    public IWBAPI getWeiboAPI() {
        return mWBAPI;
    }

}
