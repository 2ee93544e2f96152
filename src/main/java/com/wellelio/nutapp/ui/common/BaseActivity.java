/*
 * Base activity that the app's screens can build on, bundling Messenger-based binding to a
 * Bluetooth service, toolbar setup, slide transitions between activities, fragment switching,
 * local sync broadcasts, ViewModel lookup and an app-update check. For the service link,
 * initMessenger must run before bindBleService: the intent and reply messenger it creates are used
 * by the bind, by every message sent and by unregistering. Replies come back through
 * IncomingHandler to the overridable handleMessage. An activity opened with showActivity or
 * pushActivity carries an animation type extra that its own onCreate reads to pick enter and exit
 * transitions. The update check saves the server response in preferences, and
 * updateAppVersionDialog reads it back from there.
 */
package com.wellelio.nutapp.ui.common;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.TransitionRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.DownloadAsyncTask;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.SdkBuildFlavorUtils;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.location.DeviceLocationCallback;
import com.wellelio.nutapp.location.DeviceLocationManager;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.viewmodel.GroupListViewModel;
import com.wellelio.nutapp.viewmodel.MemberLocationViewModel;
import com.wellelio.nutapp.viewmodel.MemberViewModel;
import com.wellelio.nutapp.viewmodel.NutListViewModel;
import com.wellelio.nutapp.viewmodel.NutViewModel;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BaseActivity extends AppCompatActivity {
    /**
     * Intent extra key that carries the chosen slide direction from the starting activity to the
     * started one, where onCreate reads it back.
     */
    private static final String KEY_SCENE_ANIMATION_TYPE =
            "activity_scene_transition_animation_type";
    /**
     * Only LEFT, RIGHT and BOTTOM have a case in setActivitySceneTransitionAnimation, so any other
     * value, including the default 0, leaves the window transitions unchanged.
     */
    private static final int TYPE_SCENE_ANIMATION_TOP = 1;
    private static final int TYPE_SCENE_ANIMATION_BOTTOM = 2;
    private static final int TYPE_SCENE_ANIMATION_LEFT = 3;
    private static final int TYPE_SCENE_ANIMATION_RIGHT = 4;

    /**
     * Filled lazily by getToolbar; stays null while the layout has no R.id.toolbar view, so the
     * lookup is retried on each call.
     */
    private Toolbar mToolbar;
    private FragmentManager mFragmentManager;

    /**
     * Null until initMessenger runs; while null, bindBleService does nothing.
     */
    private Intent mServiceIntent;
    private Messenger mService; // 消息服务对象
    /**
     * Set as replyTo on every outgoing message so the service can answer; it is null if
     * initMessenger was never called.
     */
    private Messenger mMessenger;

    /**
     * Once connected, the activity registers itself with the service before the serviceConnected
     * hook runs, so a subclass hook can already expect replies.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            sendMsgToService(MessageConst.MSG_REGISTER); // 向服务注册
            serviceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later sends become no-ops until the service connects again.
            mService = null;
        }
    };

    /**
     * Holds the activity only weakly so a queued message does not keep a destroyed activity in
     * memory; messages arriving after it is collected are ignored.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<BaseActivity> mReference;

        public IncomingHandler(BaseActivity activity) {
            mReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseActivity activity = mReference.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    // 子类可重写覆盖
    protected void serviceConnected() {
    }

    // 子类可重写覆盖
    public void handleMessage(Message msg) {
    }

    /**
     * Must be called before bindBleService, otherwise the bind is skipped and outgoing messages
     * carry a null replyTo.
     */
    public void initMessenger() {
        // 初始化服务信使器
        mMessenger = new Messenger(new IncomingHandler(this));
        mServiceIntent = new Intent(this, BLEService.class);
    }

    /**
     * Exceptions from bindService are printed and swallowed, so a failed bind only shows up as
     * serviceConnected never being called.
     */
    public void bindBleService() {
        // 启动服务
        if (mServiceIntent != null) {
            try {
                bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the service never connected, this only unbinds; unbindService throws when nothing is
     * bound, which the catch absorbs.
     */
    public void unBindBleService() {
        if (mService == null) {
            try {
                unbindService(mConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Sends MSG_UNREGISTER with this activity's messenger so the service can drop it, then
        // unbinds in the finally block even if that send failed.
        try {
            // 发消息给服务，注销
            Message msg = Message.obtain(null, MessageConst.MSG_UNREGISTER);
            if (msg != null) {
                msg.replyTo = mMessenger;

                if (mService != null)
                    mService.send(msg);
            }
        } catch (RemoteException e) {
            mService = null;
        } finally {
            try {
                unbindService(mConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Unbound: until the next binding, messages are dropped rather than sent to a service
            // that may be gone.
            mService = null;
        }
    }

    /**
     * 发送消息给服务
     */
    public void sendMsgToService(int what) {
        sendMsgToService(what, null);
    }

    public void sendMsgToService(int what, Bundle bundle) {
        try {
            Message msg = Message.obtain(null, what);
            if (msg != null) {
                if (bundle != null) {
                    msg.setData(bundle);
                }
                msg.replyTo = mMessenger;
                // With no connected service, the message is obtained but silently dropped.
                if (mService != null)
                    mService.send(msg);
            }
        } catch (RemoteException e) {
            // A RemoteException means the service side is gone, so the reference is cleared and
            // later sends are dropped until a reconnect.
            mService = null;
        }
    }

    /**
     * Wraps a device command bundle in MSG_DEVICE_CONTROL_REQUEST; the bundle's keys are whatever
     * the service expects.
     */
    public void sendDeviceCmdMsgToService(Bundle bundle) {
        sendMsgToService(MessageConst.MSG_DEVICE_CONTROL_REQUEST, bundle); // 设备指令消息
    }

    /**
     * Delivers the action as a startService intent to NutTrackerService; a failure to start is
     * only printed.
     */
    protected void sendActionToNutService(String action) {
        try {
            Intent intent = new Intent(this, NutTrackerService.class);
            intent.setAction(action);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查是否非空
     * reference 待检查对象引用
     */
    public <T> T checkNotNull(final T reference) {
        // finish() does not stop this method, so the null is still returned and the caller must
        // still handle it.
        if (reference == null) {
            finish();
        }
        return reference;
    }

    public int getResColor(@ColorRes int color) {
        return ContextCompat.getColor(this, color);
    }

    public Drawable getResDrawable(@DrawableRes int drawable) {
        return ContextCompat.getDrawable(this, drawable);
    }

    /**
     * Used to mirror the horizontal slide: right-to-left layouts slide new screens in from the
     * left.
     */
    protected boolean isRTLLayout() {
        Configuration configuration = getResources().getConfiguration();
        if (configuration == null)
            return false;

        return configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the animation type extra set by the caller's startActivityWithTransition.
        setActivitySceneTransitionAnimation();
    }

    /**
     * Each layout set through this method also gets its R.id.toolbar installed as the support
     * action bar.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResId) {
        super.setContentView(layoutResId);
        getToolbar();
    }

    /**
     * Get actionbar in the activity
     * @return Toolbar
     */
    @Nullable
    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setupActionBar(mToolbar);
            }
        }

        return mToolbar;
    }

    /**
     * Installs the toolbar as action bar, so getSupportActionBar is expected to be non-null right
     * after; the exception below covers the case where it is not.
     */
    private void setupActionBar(Toolbar toolbar) {
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);
        // Set navigation icon
        int navigationIcon = provideNavigationIcon();
        // A subclass returning 0 or a negative value from provideNavigationIcon gets no navigation
        // icon at all.
        if (navigationIcon > 0) {
            toolbar.setNavigationIcon(navigationIcon);
        } else {
            toolbar.setNavigationIcon(null);
        }

        // Clear navigation icon tint
        Drawable drawable = toolbar.getNavigationIcon();
        // Clearing the color filter keeps the drawable's own colors instead of any tint the
        // toolbar theme applies.
        if (drawable != null) {
            drawable.clearColorFilter();
        }

        // The navigation icon behaves like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar == null) {
            throw new RuntimeException("actionbar not found, have you called setSupportActionBar method");
        }

        // The built-in title is hidden and custom views are enabled, so titles are shown through
        // R.id.actionbar_title or setActionBarCustomView.
        supportActionBar.setDisplayShowTitleEnabled(false);
        supportActionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Inflates with a null parent, so layout parameters come from the LayoutParams set in the View
     * overload, not from the layout's root.
     */
    protected void setActionBarCustomView(@LayoutRes int resId) {
        setActionBarCustomView(getLayoutInflater().inflate(resId, null));
    }

    /**
     * 设置ActionBar自定义标题栏布局
     * @param customView 自定义标题栏布局
     */
    protected void setActionBarCustomView(View customView) {
        // Requires that a toolbar has been installed, usually through setContentView; otherwise it
        // throws.
        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar == null) {
            throw new RuntimeException("actionbar not found, have you called setSupportActionBar method");
        }

        // The custom view is wrapped to its content and centered in the action bar.
        supportActionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    protected void setDefaultTitle(@StringRes int resid) {
        setDefaultTitle(getString(resid));
    }

    protected void setDefaultTitle(String title) {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            // Assumes the toolbar layout contains R.id.actionbar_title; without it findViewById
            // returns null and setText throws.
            TextView textView = toolbar.findViewById(R.id.actionbar_title);
            textView.setText(title);
        }
    }

    protected void setDefaultTitleColor(@ColorInt int color) {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            TextView textView = toolbar.findViewById(R.id.actionbar_title);
            textView.setTextColor(color);
        }
    }

    /**
     * Provide actionbar navigation icon
     * @return Navigation icon res
     */
    @DrawableRes
    protected int provideNavigationIcon() {
        // Default back arrow; subclasses override provideNavigationIcon to change it or return 0
        // to remove it.
        return R.drawable.ic_actionbar_back_dark;
    }

    protected void startActivityCompat(Intent intent) {
        startActivityCompat(intent, null);
    }

    protected void startActivityCompat(Intent intent, @Nullable Bundle options) {
        ActivityCompat.startActivity(this,intent, options);
    }

    protected void startActivityForResultCompat(Intent intent, int requestCode) {
        startActivityForResultCompat(intent, requestCode, null);
    }

    protected void startActivityForResultCompat(Intent intent, int requestCode, @Nullable Bundle options) {
        ActivityCompat.startActivityForResult(this, intent, requestCode, options);
    }

    /**
     * A null intent throws IllegalArgumentException before anything starts.
     */
    protected void startActivityWithTransition(Intent intent, int animationType) {
        if (intent == null)
            throw new IllegalArgumentException("Invalid intent.");

        // When this check fails, the activity starts with no animation extra, so the target keeps
        // its default transitions.
        if (GeneralUtil.isGreaterOrEqual5_0()) {
            try {
                // The type travels inside the intent because the started activity picks its own
                // enter transition in its onCreate.
                intent.putExtra(KEY_SCENE_ANIMATION_TYPE, animationType);
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this);
                startActivityCompat(intent, options.toBundle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Plain start with no scene-transition options.
            startActivity(intent);
        }
    }

    /**
     * Same flow as startActivityWithTransition, with the result delivered to onActivityResult
     * under requestCode.
     */
    protected void startActivityForResultWithTransition(Intent intent, int animationType, int requestCode) {
        if (intent == null)
            throw new IllegalArgumentException("Invalid intent.");

        if (GeneralUtil.isGreaterOrEqual5_0()) {
            try {
                intent.putExtra(KEY_SCENE_ANIMATION_TYPE, animationType);
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this);
                startActivityForResultCompat(intent, requestCode, options.toBundle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startActivityForResult(intent, requestCode);
        }
    }
    /**
     * Horizontal slide: for example, with a right-to-left layout the type is
     * TYPE_SCENE_ANIMATION_LEFT, which onCreate maps to slide_from_left.
     */
    public void showActivity(Intent intent) {
        startActivityWithTransition(intent, isRTLLayout() ?
                TYPE_SCENE_ANIMATION_LEFT : TYPE_SCENE_ANIMATION_RIGHT);
    }

    public void showActivityForResult(Intent intent, int requestCode) {
        startActivityForResultWithTransition(intent,
                isRTLLayout() ? TYPE_SCENE_ANIMATION_LEFT : TYPE_SCENE_ANIMATION_RIGHT,
                requestCode);
    }

    /**
     * Slides the new screen up from the bottom.
     */
    public void pushActivity(Intent intent) {
        startActivityWithTransition(intent, TYPE_SCENE_ANIMATION_BOTTOM);
    }

    public void pushActivityForResult(Intent intent, int requestCode) {
        startActivityForResultWithTransition(intent, TYPE_SCENE_ANIMATION_BOTTOM, requestCode);
    }

    /**
     * Maps the extra to an enter slide, always paired with a fade exit transition.
     */
    private void setActivitySceneTransitionAnimation() {
        Intent intent = getIntent();
        if (intent != null) {
            int animType = intent.getIntExtra(KEY_SCENE_ANIMATION_TYPE, 0);
            switch (animType) {
                case TYPE_SCENE_ANIMATION_LEFT:
                    setEnterExitTransition(R.transition.slide_from_left, R.transition.fade);
                    break;
                case TYPE_SCENE_ANIMATION_RIGHT:
                    setEnterExitTransition(R.transition.slide_from_right, R.transition.fade);
                    break;
                case TYPE_SCENE_ANIMATION_BOTTOM:
                    setEnterExitTransition(R.transition.slide_from_bottom, R.transition.fade);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing when GeneralUtil.isGreaterOrEqual5_0() is false.
     */
    private void setEnterExitTransition(@TransitionRes int inRes, @TransitionRes int outRes) {
        if (GeneralUtil.isGreaterOrEqual5_0()) {
            Transition enterTransition = TransitionInflater.from(this).
                    inflateTransition(inRes);
            getWindow().setEnterTransition(enterTransition);
            Transition exitTransition = TransitionInflater.from(this).inflateTransition(outRes);
            getWindow().setExitTransition(exitTransition);
        }
    }

    /**
     * Cached on first use; every fragment helper below goes through this.
     */
    public FragmentManager getFragmentMgr() {
        if (mFragmentManager == null) {
            mFragmentManager = getSupportFragmentManager();
        }

        return mFragmentManager;
    }

    /**
     * Returns the first fragment in the manager's list order that is visible, or null if none is.
     */
    public Fragment getVisibleFragment() {
        for (Fragment f : getFragmentMgr().getFragments()) {
            if (f.isVisible())
                return f;
        }

        return null;
    }

    public void addFragment(@IdRes int frameId, Fragment fragment) {
        addFragment(frameId, fragment, null);
    }

    public void addFragment(@IdRes int frameId, Fragment fragment, String tag) {
        // Showing an already-added fragment avoids adding the same instance twice, which
        // FragmentManager rejects.
        if (fragment.isAdded()) {
            getFragmentMgr().beginTransaction().show(fragment).commit();
        } else {
            getFragmentMgr().beginTransaction().add(frameId, fragment, tag).commit();
        }
    }

    /**
     * Every other fragment that is not hidden is hidden in its own animated transaction before the
     * target is shown or added.
     */
    public void switchFragment(Fragment showFragment) {
        for (Fragment hideFragment : getFragmentMgr().getFragments()) {
            if (!hideFragment.equals(showFragment) && !hideFragment.isHidden()) {
                FragmentTransaction transaction = getFragmentMgr().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                transaction.hide(hideFragment).commit();
            }
        }

        if (showFragment.isAdded()) {
            FragmentTransaction transaction = getFragmentMgr().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.show(showFragment).commit();
        } else {
            FragmentTransaction transaction = getFragmentMgr().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
            // New fragments always go into R.id.fl_frame_container, so the layout of any activity
            // using this must have that container.
            transaction.add(R.id.fl_frame_container, showFragment).commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable open menu
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Consuming the menu key stops the options menu from opening.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Needs a focused view for its window token; with no focus there is nothing to hide and it
     * returns.
     */
    public void hideSoftInput() {
        View focusView = getCurrentFocus();
        if (focusView == null) return;

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The service is always told to log out, but navigation to MainActivity happens only when the
     * session was not expired.
     */
    protected void logout(boolean isExpired) {
        sendActionToNutService("com.wellelio.action.logout");
        if (!isExpired) gotoMainActivityAfterLogout();
    }

    protected void gotoMainActivityAfterLogout() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.wellelio.action.logout");
        startActivity(intent);
    }

    /**
     * Reads login state from MyUserManager; when not logged in it also sends the user to
     * MainActivity with the logout action.
     */
    protected boolean checkUserTokenValid() {
        boolean isLogin = MyUserManager.getInstance().isLogin();
        if (!isLogin) {
            gotoMainActivityAfterLogout();
        }

        return isLogin;
    }

    /**
     * 谷歌应用商店评分或弹出基本Dialog二选一
     */
    public void showReviewAppDialog() {
        // Uses the in-store review flow only when Google Play is both installed and available;
        // otherwise the app's own rating dialog is shown.
        if (GeneralUtil.isGooglePlayInstalled(this) && GeneralUtil.isGooglePlayAvailable(this)) {
            SdkBuildFlavorUtils.showGooglePlayReviewAppDialog(this);
        } else {
            SdkBuildFlavorUtils.showUserRatingDialog(getSupportFragmentManager());
        }
    }

    /**
     * The positive button has no listener here, so tapping it runs no extra code.
     */
    protected void showDefaultDialog(String title, String msg, String positiveBtnText) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(positiveBtnText, null);
        builder.create().show(this);
    }

    /**
     * Sets the callback before requesting the location so the result has a handler; any exception
     * from the manager is printed and swallowed.
     */
    public void updateUserLatestLocation() {
        try {
            DeviceLocationManager manager = DeviceLocationManager.getInstance();
            manager.init(this);
            manager.setLocationCallback(new DeviceLocationCallback() {
                @Override
                public void onLocationResult(@Nullable Location location) {
                    // A null location leaves the stored user position unchanged.
                    if (location == null)
                        return;

                    MyUserManager.getInstance().updateLocation(location.getTime(),
                            location.getLatitude(), location.getLongitude());
                }
            });
            manager.requestDefaultLocation(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These sync messages go through LocalBroadcastManager, so only receivers registered in this
     * app process receive them.
     */
    public void sendSyncUserMsg() {
        Intent intent = new Intent("com.wellelio.action.sync.user");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void sendSyncNutMsg() {
        Intent intent = new Intent("com.wellelio.action.sync.nut");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void sendRequestCreateGroupMsg() {
        Intent intent = new Intent("com.wellelio.action.request.create.group");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void sendSyncGroupMsg() {
        Intent intent = new Intent("com.wellelio.action.sync.group");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void sendSyncMemberMsg() {
        Intent intent = new Intent("com.wellelio.action.sync.member");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A null member sends nothing; otherwise the member travels under the "member" extra.
     */
    public void sendSyncMemberLocationMsg(Member member) {
        if (member != null) {
            Intent intent = new Intent("com.wellelio.action.sync.member.location");
            intent.putExtra("member", member);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public void sendSyncLatestLocationMsg(long timestamp, double latitude, double longitude) {
        Position position = new Position(timestamp, latitude, longitude);
        // source is set before isValid is checked, and only a valid position is broadcast, under
        // the "latest_location" extra.
        position.source = 1;
        if (position.isValid()) {
            Intent intent = new Intent("com.wellelio.action.sync.latest.location");
            intent.putExtra("latest_location", position);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /*DB local*/
    public void insertNutToDB(Nut nut) {
        if (nut != null) {
            // Fills the nut's default info, passing its own isMine flag, before the insert.
            nut.initDefaultInfo(nut.isMine);
            getNutListVM().insertNut(nut);
        }
    }

    /**
     * The update and delete go through the ViewModel keyed by the nut's bleDeviceId.
     */
    public void updateNutToDB(Nut nut) {
        if (nut != null) {
            NutViewModel nutVM = getNutVM(nut.bleDeviceId);
            if (nutVM != null)
                nutVM.updateNut(nut);
        }
    }

    public void deleteNutFromDB(Nut nut) {
        if (nut != null) {
            NutViewModel nutVM = getNutVM(nut.bleDeviceId);
            if (nutVM != null)
                nutVM.deleteNut(nut);
        }
    }

    public void updateMemberToDB(Member member) {
        if (member != null) {
            MemberViewModel memberVM = getMemberVM(member.memberCode);
            if (memberVM != null)
                memberVM.updateMember(member);
        }
    }

    public NutViewModel getNutVM(String bleDeviceId) {
        NutViewModel.Factory factory = new NutViewModel.Factory(getApplication(), bleDeviceId);
        // The key includes the device id, so each device gets its own instance in this activity's
        // store; for example ids "A" and "B" give keys ending in ":A" and ":B".
        return new ViewModelProvider(this, factory).get(
                NutViewModel.class.getCanonicalName() + ":" + bleDeviceId, NutViewModel.class);
    }

    public NutListViewModel getNutListVM() {
        return new ViewModelProvider(this).get(NutListViewModel.class);
    }

    public GroupListViewModel getGroupListVM() {
        return new ViewModelProvider(this).get(GroupListViewModel.class);
    }

    public MemberViewModel getMemberVM(String memberCode) {
        MemberViewModel.Factory factory = new MemberViewModel.Factory(getApplication(), memberCode);
        return new ViewModelProvider(this, factory).get(MemberViewModel.class);
    }

    public MemberLocationViewModel getMemberLocationVM(String memberCode, int limit) {
        MemberLocationViewModel.Factory factory =
                new MemberLocationViewModel.Factory(getApplication(), memberCode, limit);
        return new ViewModelProvider(this, factory).get(MemberLocationViewModel.class);
    }

    protected void requestEnableLocationDialog(int requestCode) {
        // A finishing activity gets no dialog.
        if (isFinishing())
            return;

        // Confirming opens the system location settings, and the return comes back to
        // onActivityResult with requestCode.
        EasyDialog.forceDefaultCancel(this, R.string.app_name, R.string.request_location_setting,
                        R.string.dbtn_confirm,
                        ((fragment, which) -> {
                            try {
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                        requestCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }))
                .show(this);
    }

    /**
     * Confirming opens this app's settings screen so the user can grant location permission.
     */
    protected void requestGrantLocationDialog() {
        EasyDialog.defaultCancel(this, R.string.app_name, R.string.request_grant_location_setting,
                        R.string.dbtn_confirm,
                        ((fragment, which) -> {
                            try {
                                GeneralUtil.openAppSetting(this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }))
                .show(this);
    }

    /**
     * Foreground checks always query the server and report the outcome; background checks run only
     * on Wi-Fi and at most every few days.
     */
    public void executeCheckAppNewVersion(final boolean isForegroundCheck) {
        // Nothing runs while TargetUtils disables update checks.
        if (!TargetUtils.isEnableCheckUpdate())
            return;

        if (!isForegroundCheck &&  !GeneralUtil.isConnectedWifi(this))
            return;

        // The saved day is written only when the user postpones an update in
        // updateAppVersionDialog; 0 is the default.
        int time = PrefUtils.getIntValue(this, "update_new_version_time", 0);
        int date = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Compares day-of-year numbers: saved 100 and today 103 gives 3, under 5, so the
        // background check is skipped; today 106 gives 6 and it proceeds.
        if (!isForegroundCheck && Math.abs((date - time)) < 5)
            return;

        // The loading dialog is hidden again in both onResult and onError for foreground checks.
        if (isForegroundCheck) LoadingDialogFragment.show(this);

        AppRetrofit.getAccountApi().appVersion().enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                if (isForegroundCheck) LoadingDialogFragment.hide(BaseActivity.this);

                try {
                    JSONObject object = AppRetrofit.parseResponseToJson(response);
                    String versionName = object.optString("versionName");
                    int versionCode = object.optInt("versionCode", 0);
                    boolean forceUpdate = object.optBoolean("forceUpdate");
                    boolean noticeEnable = object.optBoolean("noticeEnable");
                    int appVersionCode = GeneralUtil.getAppVersionCode();
                    // Prompts only when the server enables the notice and its versionCode is
                    // higher than the installed one; for example 42 against 41 prompts, and 41
                    // against 41 does not.
                    if (noticeEnable && versionCode > appVersionCode) {
                        Timber.i("versionName is %s Code is %s", versionName, versionCode);
                        // The raw response is saved before the dialog because
                        // updateAppVersionDialog reads its fields back from this preference.
                        PrefUtils.saveStringValue(BaseActivity.this, "version_info", response);
                        updateAppVersionDialog(forceUpdate, true);
                    } else if (isForegroundCheck) {
                        ToastUtils.show(BaseActivity.this, R.string.is_new_version);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Background failures are silent; only foreground checks show the error.
            @Override
            public void onError(ApiError error) {
                if (isForegroundCheck) {
                    LoadingDialogFragment.hide(BaseActivity.this);
                    HandleErrorHelper.showApiErrorMsg(BaseActivity.this, error.errorCode, error.errorMsg);
                }
            }

            @Override
            public boolean handleTokenExpired() {
                return false;
            }
        });
    }

    /**
     * 非强制升级,且不需要后续更新，在一定时间后会再次弹出询问
     * @param forceUpdate 是否强制更新
     * @param gotoStore 谷歌版跳转到谷歌市场，国内版跳转到应用市场
     */
    protected void updateAppVersionDialog(final boolean forceUpdate, final boolean gotoStore) {
        String downloadUrl = "";
        String description = "";
        String appType = "";
        String versionName = "";
        boolean betaTest;
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        // Expects the JSON saved by executeCheckAppNewVersion; an empty or missing value makes the
        // JSONObject constructor throw, which the catch logs.
        String jsonVersion = PrefUtils.getStringValue(this, "version_info", "");
        // All four reads share one try, so the first missing key leaves it and the later fields
        // keep their empty defaults.
        try {
            JSONObject object = new JSONObject(jsonVersion);
            appType = object.getString("appType");
            versionName = object.getString("versionName");
            description = object.getString("description");
            downloadUrl = object.getString("downloadUrl");
        } catch (JSONException je) {
            Timber.e(je, "dialog download new version");
        }

        final String url = downloadUrl; // apk下载链接地址
        // With no version name or description there is nothing to show, so no dialog appears.
        if (TextUtils.isEmpty(versionName) || TextUtils.isEmpty(description)) {
            Timber.e("versionName or description is null.");
            return;
        }

        // apptype判断是否为beta测试版
        betaTest = !TextUtils.isEmpty(appType) && (appType.equals("Beta"));

        final boolean isBetaVer = betaTest;
        // Beta builds get the beta label and a colon before the version name; other builds get the
        // new-version label.
        builder.setTitle((betaTest ? getString(R.string.about_list_beta_version) + ":" :
                          getString(R.string.have_new_ver)) + versionName);
        builder.setMessage(description);
        // A forced update cannot be dismissed by tapping outside or pressing back, and gets no
        // postpone button.
        builder.setCancelableOutside(!forceUpdate);
        builder.setCancelable(!forceUpdate);
        // The store route needs a non-beta release, gotoStore, and either Google Play available on
        // the googleplay channel or one of the listed store channels; all other cases download the
        // APK from the saved URL.
        builder.setPositiveButton(R.string.dbtn_download, ((fragment, which) -> {
                    BaseActivity activity = this;
                    int googleupdate = GeneralUtil.isGooglePlayAvailable(activity) &&
                            GeneralUtil.isUMChannel(activity, "googleplay") ? 1 : 0; // 是否为谷歌升级
                    boolean isHuaWei = GeneralUtil.isUMChannel(activity, "huawei"); // 华为用户，跳转到华为应用
                    boolean isMiUi = GeneralUtil.isUMChannel(activity, "xiaomi"); // 小米应用
                    boolean isOppo = GeneralUtil.isUMChannel(activity, "oppo"); // oppo应用
                    boolean isVivo = GeneralUtil.isUMChannel(activity, "vivo");
                    if (!isBetaVer && gotoStore && (googleupdate != 0 || isHuaWei || isMiUi || isOppo || isVivo)) {
                        // 进入google play or 国内应用市场下载
                        GeneralUtil.openNutAppStoreDetail(activity);
                    } else {
                        // apk下载
                        new DownloadAsyncTask(activity).execute(url);
                    }
                }));

        // Postponing stores today's day of year, which executeCheckAppNewVersion compares to pause
        // background checks for a few days.
        if (!forceUpdate) {
            builder.setNegativeButton(R.string.dbtn_putoff_download, ((fragment, which) ->
                    PrefUtils.saveIntValue(this, "update_new_version_time",
                            Calendar.getInstance().get(Calendar.DAY_OF_YEAR))));
        }

        // Built and shown on every call that gets past the empty-field check, including for forced
        // updates.
        builder.create().show(this);
    }
}
