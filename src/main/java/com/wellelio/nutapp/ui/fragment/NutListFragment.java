/*
 * Shows the user's tracker devices (Nut objects) in a RecyclerView, with a status banner above the
 * list and an optional tips header that can be dismissed. A LiveData observer from
 * NutListViewModel refills mNutList. Each row is then built by four binder methods: the notice
 * badge, the avatar ring and mode icons, the status and location text, and the overflow menu.
 * While the fragment is resumed, it polls RSSI by posting one read command per device through
 * MainActivity. Local broadcasts carrying the results update the matching row, can promote a
 * device to STATUS_BINDING, and may raise a one-time firmware update dialog. Nearly every action
 * is forwarded to the host cast to MainActivity, so the fragment only works inside that activity.
 */
package com.wellelio.nutapp.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.dfu.DfuActivity;
import com.wellelio.nutapp.dfu.DfuHelper;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.PrefAddressUtils;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.share.WechatShareUtils;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.account.BindEmailActivity;
import com.wellelio.nutapp.ui.common.MarkdownActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.EmptyWrapper;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.wellelio.nutapp.ui.common.widget.TrickCircleImageView;
import com.wellelio.nutapp.ui.device.AboutNutActivity;
import com.wellelio.nutapp.ui.device.AlertModeSettingActivity;
import com.wellelio.nutapp.ui.device.FindDeviceActivity;
import com.wellelio.nutapp.ui.device.MapLocationActivity;
import com.wellelio.nutapp.ui.device.NutSettingActivity;
import com.wellelio.nutapp.ui.device.ScanDeviceActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.settings.BeginnerGuideActivity;
import com.wellelio.nutapp.ui.settings.PermissionStatusActivity;
import com.wellelio.nutapp.ui.silent.SilentModeSettingsActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.UIUtils;
import com.wellelio.nutapp.viewmodel.NutListViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Also serves as the dialog button listener: onClick below handles the "download_failed" and "dfu"
 * tags, and this fragment is passed to DfuHelper.downloadFirmware as the callback.
 */
public class NutListFragment extends BaseFragment implements BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

    public static final String TAG = NutListFragment.class.getSimpleName();

    /**
     * Root of the inflated layout. updateNutStatus and the banner click handler find their views
     * through it, so neither may run before onCreateView has assigned it.
     */
    private View mView;
    private RecyclerView mRecyclerView;
    /**
     * Outermost adapter: a header wrapper around an EmptyWrapper around the CommonAdapter. Adapter
     * positions therefore include header rows, and an empty list shows the bind-a-device view.
     */
    private HeaderAndFooterWrapper<Nut> mHeaderFooterAdapter;
    private View mHeaderHomeTips;
    /**
     * Data behind the rows. The field is never reassigned; it is only cleared and refilled in
     * place by the observer, and cleared in onDetach.
     */
    private List<Nut> mNutList = new ArrayList<>();
    /**
     * Data index of the last row tapped, -1 until a tap happens. The dialog callback and
     * gotoAlertModeActivity read it to choose a nut.
     */
    private int mClickedPosition = -1;
    /**
     * Main-looper handler for both the repeating poll and the per-device delayed reads, so all of
     * them run on the UI thread next to the adapter updates.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private DatabaseManager databaseManager;

    /**
     * Registration goes through MainActivity's own helper. It is called from onResume and undone
     * in onPause, so broadcasts are only handled while the fragment is resumed.
     */
    private void registerLocalBroadcast() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.registerLocalBroadcast(mLocalBroadcastReceiver);
        }
    }

    private void unregisterLocalBroadcast() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.unregisterLocalBroadcast(mLocalBroadcastReceiver);
        }
    }

    /**
     * Handles three local actions. The two RSSI actions read the extras device_id and device_rssi,
     * with the RSSI falling back to 0 when the extra is absent. The pair action opens the scan
     * screen with the current list.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The nearby path only touches nuts that are not in STATUS_BINDING, while the rssi
            // path below can promote a nut to STATUS_BINDING and then runs the firmware check.
            if ("com.wellelio.action.fragment.update.nearby".equals(action)) {
                // 离线时显示到附近
                String deviceId = intent.getStringExtra("device_id");
                int rssi = intent.getIntExtra("device_rssi", 0);
                updateNearbyStateByDeviceId(deviceId, rssi);
            } else if ("com.wellelio.action.fragment.update.rssi".equals(action)) {
                // 在线时显示信号强度
                String deviceId = intent.getStringExtra("device_id");
                int rssi = intent.getIntExtra("device_rssi", 0);
                updateRSSIByDeviceId(deviceId, rssi);
            } else if ("com.wellelio.action.fragment.pair.device".equals(action)) {
                gotoPairDeviceActivity();
            }
        }
    };

    /**
     * One post starts an endless cycle, because the runnable reschedules itself; only
     * stopReadRSSIHandler ends it.
     */
    private void startReadRSSIHandler() {
        try {
            mHandler.post(mReadRSSIRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the pending repeating runnable. Per-device read runnables already queued by
     * delayReadNutRSSI are separate objects and still fire.
     */
    private void stopReadRSSIHandler() {
        try {
            mHandler.removeCallbacks(mReadRSSIRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One polling round. The staggered reads are queued first, then the next round is scheduled
     * size × 3500 ms later, after the last read of this round. With 3 nuts, reads go out at 0,
     * 3500 and 7000 ms and the next round starts at 10500 ms. With an empty list, size counts as
     * 1, so it simply re-checks every 3500 ms.
     */
    private Runnable mReadRSSIRunnable = new Runnable() {
        @Override
        public void run() {
            readNutListRSSI();
            int size = mNutList != null && mNutList.size() > 0 ? mNutList.size() : 1;
            mHandler.postDelayed(mReadRSSIRunnable, size * 3500);
        }
    };

    /**
     * Spaces the reads by list index, so device i is read at i × 3500 ms. The ids are copied out
     * of mNutList now, so list changes during the round do not change which devices are read.
     */
    private void readNutListRSSI() {
        List<String> nutListDeviceIds = getNutListDeviceIds();
        if (nutListDeviceIds != null && !nutListDeviceIds.isEmpty()) {
            for (int i = 0; i < nutListDeviceIds.size(); i++) {
                delayReadNutRSSI(nutListDeviceIds.get(i), i * 3500);
            }
        }
    }

    /**
     * Each delayed read fetches the activity when it fires rather than when it is queued. A read
     * that fires after the fragment has lost its activity is therefore skipped by the null check.
     */
    private void delayReadNutRSSI(final String deviceId, long rssiDelayTime) {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.sendDeviceCmdMsgToService(DeviceCmdFactory.createReadRSSICmd(deviceId));
                    }
                }
            }, rssiDelayTime);
        }
    }

    /**
     * Creates the database helper lazily on first use, with the application instance. If
     * construction throws, the exception is logged, null is returned, and the next call tries
     * again.
     */
    private DatabaseManager getDatabaseManager() {
        if (databaseManager == null) {
            try {
                databaseManager = new DatabaseManager(NutTrackerApplication.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return databaseManager;
    }

    public static NutListFragment newInstance() {
        return new NutListFragment();
    }

    /**
     * Builds the banner click handling and the three-layer adapter. The adapter reads rows from
     * mNutList, which stays empty until the observer set up in onActivityCreated delivers data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_nut_list, container, false);
        // The banner's click action depends on the text updateNutStatus last wrote into
        // tv_home_status. The bluetooth-off and location-off texts ask MainActivity to request
        // those, and the email-not-verified text opens BindEmailActivity with bind_type 102. Any
        // other text does nothing.
        mView.findViewById(R.id.fl_home_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView statusTextView = mView.findViewById(R.id.tv_home_status);
                if (statusTextView != null) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        String status = statusTextView.getText().toString();
                        if (status.equals(getString(R.string.home_subtitle_bluetooth_off))) {
                            activity.requestGrantBluetooth();
                        } else if (status.equals(getString(R.string.home_subtitle_location_off))) {
                            activity.requestGrantLocation();
                        } else if (status.equals(getString(R.string.home_email_not_verify))) {
                            Intent intent = new Intent();
                            intent.setClass(activity, BindEmailActivity.class);
                            intent.putExtra("bind_type", 102);
                            showActivity(intent);
                        }
                    }
                }
            }
        });


        mRecyclerView = mView.findViewById(R.id.rv_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setItemAnimator(null);//取消item更新时候的闪烁效果。
        // Each row is bound in four steps. Every binder sets, or hides, each view it touches,
        // because ViewHolders are recycled between different nuts.
        CommonAdapter<Nut> commonAdapter = new CommonAdapter<Nut>(getActivity(), R.layout.item_nut_list, mNutList) {
            @Override
            protected void convert(ViewHolder holder, Nut nut, int position) {
                setDeviceNotifyStatus(holder, nut);
                setDeviceAvatarAndName(holder, nut);
                setDeviceStatusAndLocation(holder, nut);
                setDeviceMoreTip(holder, nut);
            }
        };
        // A tap opens NutSettingActivity with request code 100, which onActivityResult uses to
        // redraw the list. The bounds check drops positions outside the current list, and
        // mClickedPosition is kept for later dialog and alert-mode actions.
        commonAdapter.setOnItemClickListener(new OnMultiItemClickListener() {
            @Override
            public void onMultiItemClick(View view, int position) {
                if (position >= 0 && position < mNutList.size()) {
                    mClickedPosition = position;
                    Nut nut = mNutList.get(position);
                    Intent intent = new Intent(getContext(), NutSettingActivity.class);
                    intent.putExtra("nut", nut);
                    showActivityForResult(intent, 100);
                }
            }
        });
        // When the list is empty, the wrapper shows include_bind_nut instead of rows. Its banner
        // image opens the beginner guide and its button starts the add-device flow.
        EmptyWrapper emptyWrapper = new EmptyWrapper(commonAdapter);
        View emptyView = View.inflate(getActivity(), R.layout.include_bind_nut, null);
        // MATCH_PARENT in both directions lets the empty view fill the list area rather than
        // wrapping its content.
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        emptyView.findViewById(R.id.iv_banner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoBeginnerGuideActivity();
            }
        });
        emptyView.findViewById(R.id.btn_add_nut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoAddDeviceActivity();
            }
        });
        emptyWrapper.setEmptyView(emptyView);
        // Headers sit outside the empty wrapper, so the tips header can appear above either the
        // device rows or the empty view.
        mHeaderFooterAdapter = new HeaderAndFooterWrapper<>(emptyWrapper);
        mRecyclerView.setAdapter(mHeaderFooterAdapter);
        return mView;
    }

    // 初始化HeaderTips控件
    private void inflateHeaderViewHomeTips() {
        // Inflated once and then reused, so the same view object is what isContainsHeaderView
        // checks for in addHeaderViewHomeTips. The FrameLayout params give it full width and
        // wrap-content height.
        if (mHeaderHomeTips == null) {
            mHeaderHomeTips = View.inflate(getActivity(), R.layout.view_header_home_tips, null);
            if (mHeaderHomeTips instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) mHeaderHomeTips;
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Skips the add when this view is already a header, so repeated updateNutTips calls still
     * leave a single tips header. The whole adapter is refreshed because every row's adapter
     * position shifts by one.
     */
    private void addHeaderViewHomeTips() {
        if (mHeaderFooterAdapter != null && !mHeaderFooterAdapter.isContainsHeaderView(mHeaderHomeTips)) {
            mHeaderFooterAdapter.addHeaderView(mHeaderHomeTips);
            adapterNotifyChanged();
        }
    }

    /**
     * Drops every header, not only the tips view, and refreshes all rows because their adapter
     * positions move back by the removed header count.
     */
    private void removeHeaderViewHomeTips() {
        if (mHeaderFooterAdapter != null) {
            mHeaderFooterAdapter.removeHeaderViews();
            adapterNotifyChanged();
        }
    }

    /**
     * Converts a data index into an adapter position by adding the header count. With the tips
     * header showing, nut index 2 is notified at adapter position 3.
     */
    private void adapterNotifyChanged(int position) {
        if (mHeaderFooterAdapter != null) {
            mHeaderFooterAdapter.notifyItemChanged(position + mHeaderFooterAdapter.getHeadersCount());
        }
    }

    private void adapterNotifyChanged() {
        if (mHeaderFooterAdapter != null) {
            mHeaderFooterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Initializes the host's messenger first, then starts the tracker service, then runs the app
     * version check with false. After that it observes the nut list; the observer is tied to the
     * view lifecycle, so it goes away when the view is destroyed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // 初始化自定义信使
            activity.initMessenger();
            activity.startNutTrackerService();
            activity.executeCheckAppNewVersion(false);
        }

        subscribeUi(getNutListVM());
    }

    /**
     * Paired with unBindBleService in onStop. Both do nothing when the fragment has no activity.
     */
    private void bindBleService() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.bindBleService();
        }
    }

    private void unBindBleService() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.unBindBleService();
        }
    }

    // 显示Find按钮的引导
    private void showGuideViewWithFindButton(List<Nut> nutList) {
        // Only the first nut in the list decides whether the find-button guide appears, and only
        // when isConnectedStatus is true for it.
        if (nutList == null || nutList.size() <= 0) {
            return;
        }

        Nut nut = nutList.get(0);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (nut.isConnectedStatus()) {
                activity.showGuideViewWithFindButton(R.layout.view_guide_nut_list_find);
            }
        }
    }

    /**
     * subscribe data from viewModel
     */
    private void subscribeUi(NutListViewModel viewModel) {
        // A null view model leaves the list empty, and nothing is observed.
        if (viewModel != null) {
            viewModel.getNuts().observe(getViewLifecycleOwner(), new Observer<List<Nut>>() {
                @Override
                public void onChanged(List<Nut> nuts) {
                    // The list is cleared even when the new value is null or empty. That way the
                    // empty view appears after the last device is removed.
                    mNutList.clear();
                    if (nuts != null && nuts.size() > 0) {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            // The permission check and the device-cache message to MainActivity
                            // happen only when at least one nut arrived.
                            activity.checkPermission();
                            activity.sendUpdateDeviceCacheMsg(nuts);
                        }
                        mNutList.addAll(nuts);
                        // The find-button guide is shown only when updateNutTips did not put up a
                        // tips header, so the two never appear together from one update.
                        if (!updateNutTips()) {
                            showGuideViewWithFindButton(mNutList);
                        }
                    }
                    // Rows and banner are refreshed in both the empty and non-empty cases; the
                    // banner hides itself when there are no nuts.
                    adapterNotifyChanged();
                    updateNutStatus();
                }
            });
        }
    }

    /**
     * Hides all three icon slots first, so a recycled row never keeps another nut's icons. Icons
     * then fill the slots in list order, and any entry past the third is ignored. A null or empty
     * list leaves all slots hidden.
     */
    private void setModeStatusImageList(ViewHolder holder, List<Integer> imageList) {
        if (holder != null) {
            holder.setVisible(R.id.iv_list_nut_mode_status_1, false);
            holder.setVisible(R.id.iv_list_nut_mode_status_2, false);
            holder.setVisible(R.id.iv_list_nut_mode_status_3, false);
            if (imageList == null || imageList.isEmpty()) {
                return;
            }
            for (int i = 0; i < imageList.size(); i++) {
                switch (i) {
                    case 0:
                        holder.setImageResource(R.id.iv_list_nut_mode_status_1, imageList.get(i));
                        holder.setVisible(R.id.iv_list_nut_mode_status_1, true);
                        break;
                    case 1:
                        holder.setImageResource(R.id.iv_list_nut_mode_status_2, imageList.get(i));
                        holder.setVisible(R.id.iv_list_nut_mode_status_2, true);
                        break;
                    case 2:
                        holder.setImageResource(R.id.iv_list_nut_mode_status_3, imageList.get(i));
                        holder.setVisible(R.id.iv_list_nut_mode_status_3, true);
                        break;
                }
            }
        }
    }

    /**
     * 设置设备通知状态
     */
    private void setDeviceNotifyStatus(ViewHolder holder, Nut nut) {
        // Shows at most one notice badge. For a nut in STATUS_BINDING, critically low power wins
        // over an available firmware update. The not-mine check runs last and overwrites either,
        // so a nut shared with the user always shows the shared badge. With no match the text view
        // is hidden, which also clears a badge left on a recycled holder.
        if (holder != null) {
            if (nut != null) {
                int visibility = View.GONE;
                int resId = 0;
                int imgResId = 0;
                if (nut.nutStatus == Nut.STATUS_BINDING) {
                    if (nut.isCriticallyLowPower()) {
                        visibility = View.VISIBLE;
                        resId = R.string.nut_detail_status_low_power;
                        imgResId = R.drawable.ic_list_notice_low_power;
                    } else if (nut.isDfuEnabled() && nut.hasNewFirmwareLocally()) {
                        visibility = View.VISIBLE;
                        resId = R.string.settings_device_firmware_update;
                        imgResId = R.drawable.ic_list_notice_update;
                    }
                }
                if (!nut.isMine) {
                    visibility = View.VISIBLE;
                    resId = R.string.nut_detail_status_share;
                    imgResId = R.drawable.ic_list_notice_shared;
                }
                TextView tv_list_title_notice = holder.getView(R.id.tv_list_nut_notice_status);
                if (visibility == View.VISIBLE) {
                    tv_list_title_notice.setText(resId);
                    UIUtils.setCompoundDrawable(tv_list_title_notice, imgResId, true);
                    tv_list_title_notice.setVisibility(visibility);
                } else {
                    tv_list_title_notice.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * 设备头像和名称
     */
    private void setDeviceAvatarAndName(ViewHolder holder, Nut nut) {
        // Ring style for the avatar: STATUS_BINDING gets the linear colour ring, and a losing nut
        // that isFoundStatus reports as found gets orange. A disconnected nut with a valid RSSI
        // gets the rotating arc, and every other case gets grey.
        if (holder != null && nut != null) {
            TrickCircleImageView tciv_list_nut_avatar = holder.getView(R.id.civ_list_nut_avatar);
            MyImageLoader.loadNutAvatar(tciv_list_nut_avatar, nut);

            if (nut.nutStatus == Nut.STATUS_BINDING) {
                tciv_list_nut_avatar.setTrickType(TrickCircleImageView.TYPE_RING_COLORS_LINEAR);
            } else if (nut.nutStatus == Nut.STATUS_LOSING && nut.isFoundStatus(getActivity())) {
                tciv_list_nut_avatar.setTrickType(TrickCircleImageView.TYPE_RING_ORANGE);
            } else if (nut.nutStatus == Nut.STATUS_DISCONNECT && nut.isValidRSSI()) {
                tciv_list_nut_avatar.setTrickType(TrickCircleImageView.TYPE_ARC_ROTATE);
            } else {
                tciv_list_nut_avatar.setTrickType(TrickCircleImageView.TYPE_RING_GREY);
            }

            // 设置设备名称
            holder.setText(R.id.tv_list_nut_name, nut.name);

            // Mode icons are built only for the user's own nuts. Temporary silence shows only the
            // mute icon and skips the alert icons. In alert mode, the phone and/or device icons
            // appear, or the generic alert icon when neither alert is open. The share icon always
            // comes last, so at most three icons result (phone, device, share), matching the three
            // slots.
            if (nut.isMine) {
                List<Integer> imageList = new ArrayList<>();
                boolean isSharing = !(nut.sharedUsers == null || nut.sharedUsers.isEmpty());
                if (nut.isTempSilentOpen()) {
                    imageList.add(R.drawable.ic_list_mute);
                } else if (nut.isAlertMode()) {
                    if (nut.isPhoneAlertOpen() || nut.isDeviceAlertOpen()) {
                        // 手机报警
                        if (nut.isPhoneAlertOpen()) {
                            imageList.add(R.drawable.ic_list_alert_mode_phone);
                        }
                        // 设备报警
                        if (nut.isDeviceAlertOpen()) {
                            imageList.add(R.drawable.ic_list_alert_mode_nut);
                        }
                    } else {
                        imageList.add(R.drawable.ic_list_alert_mode);
                    }
                }

                // 最后添加共享标志
                if (isSharing) {
                    imageList.add(R.drawable.ic_list_share);
                }
                setModeStatusImageList(holder, imageList);
            } else {
                // Nuts shared with the user show no mode icons; passing null hides every slot.
                setModeStatusImageList(holder, null);
            }
        }
    }


    /**
     * 设置设备状态和位置信息
     */
    private void setDeviceStatusAndLocation(ViewHolder holder, final Nut nut) {
        // Builds the row's two text lines in three cases. STATUS_BINDING shows status with signal
        // distance, and the current time with the with-you label. STATUS_LOSING shows a nearby,
        // found or offline status over the last position. Any other status shows nearby or
        // offline, and the position time, prefixed by the last-seen label when the disconnect came
        // more than an hour after the position fix.
        if (holder != null && nut != null) {
            boolean isVisibleIvNutFind = false;

            String nutStatus = "";
            String nutTime = "";

            PositionRecord positionRecord = nut.positionRecord;
            if (nut.nutStatus == Nut.STATUS_BINDING) {
                // The full-width bar "｜" separates the parts of every status and time line built
                // here.
                nutStatus = getString(R.string.home_nut_status_online) + "｜" + getString(R.string.nut_detail_status_distance) + " " + nut.getSignalDistance();
                nutTime = FormatUtils.formatPositionTime(getActivity(), CalendarUtils.getTimestamp()) + "｜" + getString(R.string.home_nut_status_withyou);
            } else if (nut.nutStatus != Nut.STATUS_LOSING) {
                // 第一行设备状态
                StringBuilder sb = new StringBuilder();
                // A valid RSSI means the device is heard even though it is not in STATUS_BINDING.
                // It is then shown as nearby with signal distance rather than offline.
                if (nut.isValidRSSI()) {
                    sb.append(getString(R.string.home_nut_status_nearby));
                    sb.append("｜");
                    sb.append(getString(R.string.nut_detail_status_distance));
                    sb.append(" ");
                    sb.append(nut.getSignalDistance());
                } else {
                    sb.append(getString(R.string.home_nut_status_offline));

                    // 离线距离
                    String locationDistance = nut.getLocationDistance(getActivity());
                    if (!TextUtils.isEmpty(locationDistance)) {
                        sb.append("｜");
                        sb.append(getString(R.string.nut_detail_status_distance));
                        sb.append(" ");
                        sb.append(locationDistance);
                    }
                }
                nutStatus = sb.toString();

                // 第二行位置和时间
                long createTime = positionRecord.createTime == 0 ? CalendarUtils.getTimestamp() : positionRecord.createTime;
                StringBuilder nutTimeBuilder = new StringBuilder();
                DeviceStatus deviceStatus = getDatabaseManager().retrieveDeviceStatus(nut.bleDeviceId);
                // 断开时间比定位时间晚一个小时以上时，在时间前加上最后在线标签
                if (deviceStatus != null && deviceStatus.disconnectedTime > 0 && (deviceStatus.disconnectedTime / 1000 - createTime) > 3600) {
                    nutTimeBuilder.append(getString(R.string.nut_detail_status_last_seen));
                    nutTimeBuilder.append(" ");
                }

                nutTimeBuilder.append(FormatUtils.formatPositionTime(getActivity(), createTime));
                nutTimeBuilder.append("｜");
                // The cached address is used only when it was resolved for this exact position,
                // with a createTime matching the record. Otherwise a reverse geocode starts and a
                // view-on-map placeholder is shown until the callback refreshes the row.
                MixAddress address = PrefAddressUtils.getAddress(getActivity(), nut.bleDeviceId);
                if (address != null && address.createTime == positionRecord.createTime) {
                    nutTimeBuilder.append(address.getSimpleFormatAddress());
                } else {
                    reGeocodeAddress(nut);
                    nutTimeBuilder.append(getString(R.string.location_record_view_on_map));
                }

                nutTime = nutTimeBuilder.toString();
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                // Same zero-time substitution as the default branch. The losing case never adds
                // the last-seen prefix.
                long foundTimeMillis = positionRecord.createTime == 0 ? CalendarUtils.getTimestamp() : positionRecord.createTime;
                if (nut.isValidRSSI()) {
                    stringBuilder.append(getString(R.string.home_nut_status_nearby));
                    stringBuilder.append("｜");
                    stringBuilder.append(getString(R.string.nut_detail_status_distance));
                    stringBuilder.append(" ");
                    stringBuilder.append(nut.getSignalDistance());
                } else {
                    // Without a valid RSSI, a losing nut reads as found when isFoundStatus says
                    // so, and offline otherwise.
                    if (nut.isFoundStatus(getActivity())) {
                        stringBuilder.append(getString(R.string.nut_state_found_title));
                    } else {
                        stringBuilder.append(getString(R.string.home_nut_status_offline));
                    }

                    // 显示离线距离
                    String locationDistance = nut.getLocationDistance(getActivity());
                    if (!TextUtils.isEmpty(locationDistance)) {
                        stringBuilder.append("｜");
                        stringBuilder.append(getString(R.string.nut_detail_status_distance));
                        stringBuilder.append(" ");
                        stringBuilder.append(locationDistance);
                    }
                }
                nutStatus = stringBuilder.toString();

                StringBuilder foundTimeBuilder = new StringBuilder();
                foundTimeBuilder.append(FormatUtils.formatPositionTime(getActivity(), foundTimeMillis));
                foundTimeBuilder.append("｜");

                MixAddress address = PrefAddressUtils.getAddress(getActivity(), nut.bleDeviceId);
                if (address != null && address.createTime == positionRecord.createTime) {
                    foundTimeBuilder.append(address.getSimpleFormatAddress());
                } else {
                    reGeocodeAddress(nut);
                    foundTimeBuilder.append(getString(R.string.location_record_view_on_map));
                }
                nutTime = foundTimeBuilder.toString();
            }

            // Only nuts in STATUS_BINDING get the find button.
            isVisibleIvNutFind = nut.nutStatus == Nut.STATUS_BINDING;

            holder.setText(R.id.tv_list_nut_status, nutStatus);
            holder.setText(R.id.tv_list_nut_time, nutTime);
            holder.setVisible(R.id.iv_list_nut_find, isVisibleIvNutFind);
            // The listener is cleared before the optional new one is set, so a recycled holder
            // never keeps a find action bound to a different nut.
            holder.setOnClickListener(R.id.iv_list_nut_find, null);

            if (isVisibleIvNutFind) {
                holder.setOnClickListener(R.id.iv_list_nut_find, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), FindDeviceActivity.class);
                        intent.putExtra("nut", nut);
                        pushActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * 设置更多提示
     */
    private void setDeviceMoreTip(ViewHolder holder, final Nut nut) {
        // The overflow button is always visible. Owners get menu_list_more, and nuts shared with
        // the user get menu_list_shared_more.
        if (holder != null && nut != null) {
            holder.setVisible(R.id.iv_list_nut_more, true);
            holder.setOnClickListener(R.id.iv_list_nut_more, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (nut.isMine) {
                        showNutOwnerListMore(view, nut);
                    } else {
                        showNutSharedListMore(view, nut);
                    }
                }
            });
        }
    }

    /**
     * 显示设备所有者的更多
     *
     * @param view 点击的view
     * @param nut  设备
     */
    private void showNutOwnerListMore(View view, final Nut nut) {
        // Each item opens a screen for this nut. Only the more entry opens NutSettingActivity for
        // result 100, like a row tap, so onActivityResult redraws the list on return. Unknown item
        // ids return false, leaving them unhandled.
        PopupMenu popupMenu = new PopupMenu(getActivity(), view, Gravity.END, 0, R.style.ListPopupMenu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_more_location_record:
                        Intent intent = new Intent(getActivity(), MapLocationActivity.class);
                        intent.putExtra("nut", nut);
                        showActivity(intent);
                        return true;
                    case R.id.action_more_alert_mode:
                        Intent alertModeIntent = new Intent(getActivity(), AlertModeSettingActivity.class);
                        alertModeIntent.putExtra("nut", nut);
                        showActivity(alertModeIntent);
                        return true;
                    case R.id.action_more_about_nut:
                        Intent aboutNutIntent = new Intent(getActivity(), AboutNutActivity.class);
                        aboutNutIntent.putExtra("nut", nut);
                        showActivity(aboutNutIntent);
                        return true;
                    case R.id.action_more_more:
                        Intent settingIntent = new Intent(getActivity(), NutSettingActivity.class);
                        settingIntent.putExtra("nut", nut);
                        showActivityForResult(settingIntent, 100);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.inflate(R.menu.menu_list_more);
        popupMenu.show();
    }

    /**
     * 显示被共享所有者的更多
     *
     * @param view 点击的view
     * @param nut  设备
     */
    private void showNutSharedListMore(View view, final Nut nut) {
        // Same handling as the owner menu, without the alert-mode entry.
        PopupMenu popupMenu = new PopupMenu(getActivity(), view, Gravity.END, 0, R.style.ListPopupMenu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_more_location_record:
                        Intent intent = new Intent(getActivity(), MapLocationActivity.class);
                        intent.putExtra("nut", nut);
                        showActivity(intent);
                        return true;
                    case R.id.action_more_about_nut:
                        Intent aboutNutIntent = new Intent(getActivity(), AboutNutActivity.class);
                        aboutNutIntent.putExtra("nut", nut);
                        showActivity(aboutNutIntent);
                        return true;
                    case R.id.action_more_more:
                        Intent settingIntent = new Intent(getActivity(), NutSettingActivity.class);
                        settingIntent.putExtra("nut", nut);
                        showActivityForResult(settingIntent, 100);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.inflate(R.menu.menu_list_shared_more);
        popupMenu.show();
    }

    /**
     * Resolves the nut's last position to an address, using the client GeocodeClientManager picks
     * for those coordinates. On errorCode 0, the address is stamped with the position's createTime
     * and stored per device id; that stamp is what lets setDeviceStatusAndLocation accept it as
     * current on the next bind. The row is then redrawn by its index in mNutList. Any other code
     * leaves the placeholder, and exceptions thrown while starting the request are logged and
     * swallowed.
     */
    private void reGeocodeAddress(final Nut nut) {
        try {
            double latitude = nut.positionRecord.latitude;
            double longitude = nut.positionRecord.longitude;
            GeocodeClientManager.getGeocoderClient(latitude, longitude)
                    .reGeocoder(getActivity(), latitude, longitude, (address, errorCode) -> {
                if (errorCode == 0) {
                    address.createTime = nut.positionRecord.createTime;
                    PrefAddressUtils.setAddress(getActivity(), nut.bleDeviceId, address);

                    // 更新UI
                    adapterNotifyChanged(mNutList.indexOf(nut));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * BLE service binding spans onStart to onStop, a wider window than the onResume to onPause
     * span used for polling and broadcasts.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindBleService();
    }

    /**
     * Refreshes the banner so it reflects the current bluetooth and location state on each return,
     * and restarts RSSI polling. It syncs the push token only when the application reports one is
     * needed, then registers the receiver. logPageBegin pairs with logPageEnd in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateNutStatus();
        startReadRSSIHandler();
        if (NutTrackerApplication.getInstance().isNeedSyncPushToken()) {
            NutTrackerApplication.getInstance().requestSyncPushToken();
        }
        registerLocalBroadcast();

        // 统计埋点
        NutTrackerApplication.getInstance().getStatsApi().logPageBegin("page_device_list");
    }

    /**
     * Undoes onResume: broadcasts stop arriving first, then no new polling round is scheduled.
     */
    @Override
    public void onPause() {
        unregisterLocalBroadcast();
        stopReadRSSIHandler();
        super.onPause();

        // 统计埋点
        NutTrackerApplication.getInstance().getStatsApi().logPageEnd("page_device_list");
    }

    @Override
    public void onStop() {
        unBindBleService();
        super.onStop();
    }

    /**
     * Drops the fragment's copy of the nuts when it leaves its activity; the observer refills the
     * list on its next change.
     */
    @Override
    public void onDetach() {
        mNutList.clear();
        super.onDetach();
    }

    /**
     * Any return from request 100, from a row tap or the more menu, redraws all rows. The result
     * code and data are not read.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            adapterNotifyChanged();
        }
    }

    // 对话框按钮回调
    @Override
    public void onClick(DialogFragment dialog, int which) {
        // Acts on the nut from the last row tap, and only while that index still fits the list and
        // the nut's product has firmware data. The "download_failed" tag retries the firmware
        // download with this fragment as listener, "dfu" opens DfuActivity for the nut, and other
        // tags are ignored.
        if (mClickedPosition >= 0 && mClickedPosition < mNutList.size()) {
            Nut nut = mNutList.get(mClickedPosition);
            Product product = ProductDataHelper.getInstance().getProductById(nut.productId);
            if (product != null && product.firmware != null) {
                switch (dialog.getTag()) {
                    case "download_failed":
                        DfuHelper.downloadFirmware(getActivity(), product.productId, product.firmware, this);
                        break;
                    case "dfu": {
                        gotoDfuActivity(nut);
                    }
                    break;
                }
            }
        }
    }

    /**
     * This and the next three wrappers forward navigation to MainActivity's helpers and silently
     * do nothing when the fragment has no activity.
     */
    private void showActivity(Intent intent) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showActivity(intent);
        }
    }

    private void showActivityForResult(Intent intent, int requestCode) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showActivityForResult(intent, requestCode);
        }
    }

    private void pushActivity(Intent intent) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.pushActivity(intent);
        }
    }

    private void pushActivityForResult(Intent intent, int requestCode) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.pushActivityForResult(intent, requestCode);
        }
    }

    /**
     * Opened from the permission tip's go-to button with home_tips set to true, the same extra the
     * silent-mode and alert-mode screens receive.
     */
    public void gotoPermissionActivity() {
        Intent intent = new Intent(getActivity(), PermissionStatusActivity.class);
        intent.putExtra("home_tips", true);
        showActivity(intent);
    }

    public void gotoSilentModeActivity() {
        Intent intent = new Intent(getActivity(), SilentModeSettingsActivity.class);
        intent.putExtra("home_tips", true);
        showActivity(intent);
    }

    /**
     * Targets the last tapped nut, falling back to the first nut when none was tapped or the index
     * no longer fits. For example, mClickedPosition 4 with three nuts is reset to 0 and stays 0
     * afterwards. An empty list does nothing.
     */
    public void gotoAlertModeActivity() {
        if (mNutList == null || mNutList.isEmpty()) {
            return;
        }
        if (mClickedPosition < 0 || mClickedPosition >= mNutList.size()) {
            mClickedPosition = 0;
        }
        Nut nut = mNutList.get(mClickedPosition);
        if (nut != null) {
            Intent intent = new Intent(getActivity(), AlertModeSettingActivity.class);
            intent.putExtra("nut", nut);
            intent.putExtra("home_tips", true);
            showActivity(intent);
        }
    }

    public void gotoBeginnerGuideActivity() {
        Intent intent = new Intent(getActivity(), BeginnerGuideActivity.class);
        showActivity(intent);
    }

    /**
     * Picks the Chinese or English release-note asset according to GeneralUtil.isChinese, and
     * shows it in MarkdownActivity under the release-note title.
     */
    public void gotoReleaseNoteActivity() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            String mdName = GeneralUtil.isChinese(activity) ? "releaseNoteCN.md" : "releaseNoteEN.md";
            Intent intent = new Intent(activity, MarkdownActivity.class);
            intent.putExtra("title_name", getString(R.string.about_list_release_note));
            intent.putExtra("asset_res_name", mdName);
            showActivity(intent);
        }
    }

    /**
     * MainActivity prepares the add-device flow; this fragment only triggers it.
     */
    public void gotoAddDeviceActivity() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.prepareAddDeviceActivity();
        }
    }

    /**
     * Passes a new ArrayList copy of the current nuts, so a later clear or addAll on mNutList does
     * not alter the list handed over.
     */
    public void gotoPairDeviceActivity() {
        Intent intent = new Intent(getActivity(), ScanDeviceActivity.class);
        intent.putParcelableArrayListExtra("nuts", new ArrayList<Nut>(mNutList));
        pushActivity(intent);
    }

    private void gotoDfuActivity(Nut nut) {
        Intent intent = new Intent(getContext(), DfuActivity.class);
        intent.putExtra("nut", nut);
        pushActivity(intent);
    }

    /**
     * Chooses the banner above the list, checked in priority order: bluetooth off, location off,
     * inside a safe region, inside silence time, then a phone-alert summary. The first two use
     * warning background c13; the rest keep c4 and switch the text to c2. With no nuts the banner
     * is hidden. It reads mView, so it must run after onCreateView.
     */
    public void updateNutStatus() {
        TextView textView = mView.findViewById(R.id.tv_home_status);
        String statusText = "";
        int bgColorResId = R.color.c4;
        int textColorResId = R.color.c1;
        int visibility = View.GONE;
        int iconResId = 0;
        if (mNutList != null && !mNutList.isEmpty()) {
            visibility = View.VISIBLE;
            if (!GeneralUtil.isBluetoothEnabled(getActivity())) {
                statusText = getString(R.string.home_subtitle_bluetooth_off);
                bgColorResId = R.color.c13;
                iconResId = R.drawable.ic_list_warning_bluetooth;
            } else if (!GeneralUtil.isLocationEnabled(getActivity())) {
                statusText = getString(R.string.home_subtitle_location_off);
                bgColorResId = R.color.c13;
                iconResId = R.drawable.ic_list_warning_location;
            } else if (MyUserManager.getInstance().isInSafeRegion(getContext())) {
                statusText = getString(R.string.home_subtitle_region_inner);
                textColorResId = R.color.c2;
                iconResId = R.drawable.ic_list_warning_disturb_loaction;
            } else if (MyUserManager.getInstance().isInSilenceTime()) {
                textColorResId = R.color.c2;
                statusText = getString(R.string.home_subtitle_in_silence_time);
                iconResId = R.drawable.ic_list_warning_disturb_sleep;
            } else {
                // 只有存在已连接且处于报警模式的设备，并且开启了手机报警方式时才显示
                visibility = View.GONE;
                // isMatchRegion turns true at the first nut that is both connected and in alert
                // mode, and the loop stops there.
                boolean isMatchRegion = false;
                for (Nut nut : mNutList) {
                    if (nut.isConnectedStatus() && nut.isAlertMode()) {
                        isMatchRegion = true;
                        break;
                    }
                }
                if (isMatchRegion) {
                    boolean isSmartAlert = MyUserManager.getInstance().isSmartAlertOpen();
                    boolean isPhoneAlertSound = MyUserManager.getInstance().isPhoneAlertSoundOpen();
                    boolean isPhoneAlertVibration = MyUserManager.getInstance().isPhoneAlertVibrationOpen();

                    String phoneAlert = getString(R.string.settings_phone_alert);
                    String phoneAlertSound = getString(R.string.app_setting_phone_alert_sound);
                    String phoneAlertVibration = getString(R.string.app_setting_phone_alert_vibration);

                    // Smart alert wins over sound and vibration. With both sound and vibration on,
                    // the text reads like "Phone alert: Sound + Vibration" with the shake-ring
                    // icon. Only one of them gives just that item with its own icon, and none
                    // leaves the banner hidden.
                    if (isSmartAlert) {
                        visibility = View.VISIBLE;
                        statusText = getString(R.string.app_setting_phone_smart_alert);
                        iconResId = R.drawable.ic_list_phone_shake_ring;
                    } else if (isPhoneAlertSound && isPhoneAlertVibration) {
                        visibility = View.VISIBLE;
                        statusText = String.format("%s: %s + %s", phoneAlert, phoneAlertSound, phoneAlertVibration);
                        iconResId = R.drawable.ic_list_phone_shake_ring;
                    } else if (isPhoneAlertSound) {
                        visibility = View.VISIBLE;
                        statusText = String.format("%s: %s", phoneAlert, phoneAlertSound);
                        iconResId = R.drawable.ic_list_phone_ring;
                    } else if (isPhoneAlertVibration) {
                        visibility = View.VISIBLE;
                        statusText = String.format("%s: %s", phoneAlert, phoneAlertVibration);
                        iconResId = R.drawable.ic_list_phone_shake;
                    }
                    // The text colour is set even when no alert branch matched; it only matters if
                    // the banner ends up visible.
                    textColorResId = R.color.c2;
                }
            }
        }

        if (visibility == View.VISIBLE) {
            mView.findViewById(R.id.fl_home_status).setVisibility(visibility);
            mView.findViewById(R.id.fl_home_status).setBackgroundColor(ContextCompat.getColor(getContext(), bgColorResId));
            // Empty text keeps the previous text. The banner click handler matches this text
            // against the resource strings, so it must be set from exactly those strings.
            if (!TextUtils.isEmpty(statusText)) {
                textView.setText(statusText);
            }
            textView.setTextColor(ContextCompat.getColor(getContext(), textColorResId));
            UIUtils.setCompoundDrawable(textView, iconResId, true);
        } else {
            mView.findViewById(R.id.fl_home_status).setVisibility(visibility);
        }
    }

    /**
     * Fills the tips header's background, icon, title, description and both click handlers. Each
     * child is looked up by id and simply skipped when missing.
     */
    private void setTipsHeaderView(FrameLayout headerView, Drawable drawable, int iconResId, String titleStr, String descStr,
                                   View.OnClickListener closeOnClickListener, View.OnClickListener gotoOnClickListener) {
        if (headerView != null) {
            FrameLayout fl_bg_tips = headerView.findViewById(R.id.fl_device_list_tips_bg);
            ImageView iv_icon_tips = headerView.findViewById(R.id.iv_device_list_tips_icon);
            TextView tv_title_tips = headerView.findViewById(R.id.tv_device_list_tips_title);
            TextView tv_description_tips = headerView.findViewById(R.id.tv_device_list_tips_description);
            ImageView iv_close_tips = headerView.findViewById(R.id.iv_device_list_tips_close);
            Button btn_goto_tips = headerView.findViewById(R.id.btn_device_list_tips_goto);
            if (fl_bg_tips != null) {
                fl_bg_tips.setBackground(drawable);
            }
            if (iv_icon_tips != null) {
                iv_icon_tips.setImageResource(iconResId);
            }
            if (tv_title_tips != null) {
                tv_title_tips.setText(titleStr);
            }
            if (tv_description_tips != null) {
                tv_description_tips.setText(descStr);
            }
            if (iv_close_tips != null) {
                iv_close_tips.setOnClickListener(closeOnClickListener);
            }
            if (btn_goto_tips != null) {
                btn_goto_tips.setOnClickListener(gotoOnClickListener);
            }
        }
    }

    /**
     * Shows at most one tip: the first unseen one in this order. The order is permission, silent
     * mode, alert mode, mini program (only when TargetUtils.isEnableWXMiniProgram allows it), then
     * release notes (only when isShowOfficialApp). A tip stays unseen while PrefUtils reports its
     * versioned key as not shown; both its close and go-to buttons save that key. Returns true
     * only when the header was added, and false when no tip qualifies or an exception occurs.
     */
    public boolean updateNutTips() {
        String titleStr = "";
        String descStr = "";
        int bgResId = 0;
        int iconResId = 0;
        int visibility = View.GONE;

        MainActivity activity = (MainActivity) getActivity();
        // Without an activity nothing changes and false is returned.
        if (activity == null) {
            return false;
        }
        if (!PrefUtils.isShowTipsFeature(activity, getTipsFeaturePermissionVersion())) {
            bgResId = R.drawable.bg_tips_feature_header;
            visibility = View.VISIBLE;
            iconResId = R.drawable.ic_list_tips_feature;
            titleStr = getString(R.string.permission_setting_title);
            descStr = getString(R.string.permission_status_background_desc);
        } else if (!PrefUtils.isShowTipsFeature(activity, getTipsFeatureSilentModeVersion())) {
            bgResId = R.drawable.bg_tips_feature_header;
            visibility = View.VISIBLE;
            iconResId = R.drawable.ic_list_tips_feature;
            titleStr = getString(R.string.silent_mode_setting_title);
            descStr = getString(R.string.silence_tips);
        } else if (!PrefUtils.isShowTipsFeature(activity, getTipsFeatureAlertModeVersion())) {
            bgResId = R.drawable.bg_tips_feature_header;
            visibility = View.VISIBLE;
            iconResId = R.drawable.ic_list_tips_feature;
            titleStr = getString(R.string.settings_tab_text_mode_tracker);
            descStr = getString(R.string.settings_tracker_mode_tips);
        } else if (!PrefUtils.isShowTipsNotification(activity, getTipsNotificationVersion()) && TargetUtils.isEnableWXMiniProgram(activity)) {
            bgResId = R.drawable.bg_tips_notification_header;
            visibility = View.VISIBLE;
            iconResId = R.drawable.ic_list_tips_notification;
            titleStr = getString(R.string.about_list_wechat_miniprogram);
            descStr = getString(R.string.wechat_miniprogram_tips);
        } else if (!PrefUtils.isShowTipsNotification(activity, getTipsVersionVersion()) && TargetUtils.isShowOfficialApp()) {
            bgResId = R.drawable.bg_tips_notification_header;
            visibility = View.VISIBLE;
            iconResId = R.drawable.ic_list_tips_version;
            titleStr = getString(R.string.about_list_release_note);
            // Builds the description from app name, version and title. For example, "App", "2.0"
            // and "Release notes" give "App v2.0 Release notes".
            descStr = String.format("%s v%s %s", getString(R.string.app_name), GeneralUtil.getAppVersionName(), titleStr);
        }

        try {
            // A tip is applied only when both drawable ids were set; otherwise the else branch
            // removes the header.
            if (visibility == View.VISIBLE && bgResId != 0 && iconResId != 0) {
                inflateHeaderViewHomeTips();
                Drawable drawable = ContextCompat.getDrawable(getActivity(), bgResId);
                // Copied into a local for the click listeners to capture. They work out which tip
                // was shown by comparing it with the title strings, so each tip's title has to
                // differ from the others.
                String titleText = titleStr;
                setTipsHeaderView((FrameLayout) mHeaderHomeTips, drawable, iconResId, titleStr, descStr, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Close only records the tip as seen for its key, then removes the header.
                        if (titleText.equals(getString(R.string.permission_setting_title))) {
                            PrefUtils.saveShowedTipsFeature(activity, getTipsFeaturePermissionVersion());
                        } else if (titleText.equals(getString(R.string.silent_mode_setting_title))) {
                            PrefUtils.saveShowedTipsFeature(activity, getTipsFeatureSilentModeVersion());
                        } else if (titleText.equals(getString(R.string.settings_tab_text_mode_tracker))) {
                            PrefUtils.saveShowedTipsFeature(activity, getTipsFeatureAlertModeVersion());
                        } else if (titleText.equals(getString(R.string.about_list_wechat_miniprogram))) {
                            PrefUtils.saveShowedTipsNotification(activity, getTipsNotificationVersion());
                        } else if (titleText.equals(getString(R.string.about_list_release_note))) {
                            PrefUtils.saveShowedTipsNotification(activity, getTipsVersionVersion());
                        }
                        removeHeaderViewHomeTips();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Go-to records the tip as seen before navigating. The silent-mode tip
                        // also sets a default silent period named by the more_list_silence_time
                        // string before opening its screen.
                        if (titleText.equals(getString(R.string.permission_setting_title))) {
                            PrefUtils.saveShowedTipsFeature(activity, getTipsFeaturePermissionVersion());
                            gotoPermissionActivity();
                        } else if (titleText.equals(getString(R.string.silent_mode_setting_title))) {
                            PrefUtils.saveShowedTipsFeature(activity, getTipsFeatureSilentModeVersion());
                            MyUserManager.getInstance().setDefaultSilentPeriod(getString(R.string.more_list_silence_time));
                            gotoSilentModeActivity();
                        } else if (titleText.equals(getString(R.string.settings_tab_text_mode_tracker))) {
                            PrefUtils.saveShowedTipsFeature(activity, getTipsFeatureAlertModeVersion());
                            gotoAlertModeActivity();
                        } else if (titleText.equals(getString(R.string.about_list_wechat_miniprogram))) {
                            PrefUtils.saveShowedTipsNotification(activity, getTipsNotificationVersion());
                            WechatShareUtils.launchMiniProgram(activity, WechatShareUtils.MP_HOME_PATH);
                        } else if (titleText.equals(getString(R.string.about_list_release_note))) {
                            PrefUtils.saveShowedTipsNotification(activity, getTipsVersionVersion());
                            gotoReleaseNoteActivity();
                        }
                        removeHeaderViewHomeTips();
                    }
                });
                // Added only after setTipsHeaderView has filled it. A header that is already
                // attached is refilled in place and not added twice.
                addHeaderViewHomeTips();
                return true;
            } else {
                // Removes any header left from an earlier call when no tip qualifies now.
                removeHeaderViewHomeTips();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a fresh list of device ids in mNutList order, empty when there are no nuts; the RSSI
     * poll staggers its reads by this order.
     */
    public List<String> getNutListDeviceIds() {
        List<String> deviceIds = new ArrayList<>();
        if (mNutList != null && !mNutList.isEmpty()) {
            for (Nut nut : mNutList) {
                deviceIds.add(nut.bleDeviceId);
            }
        }
        return deviceIds;
    }

    /**
     * Stores the RSSI on the first nut with this device id, but only when it is not in
     * STATUS_BINDING, and redraws just that row. Nuts in STATUS_BINDING and unknown ids leave
     * everything unchanged.
     */
    public void updateNearbyStateByDeviceId(String deviceId, int rssi) {
        if (mNutList.isEmpty()) {
            return;
        }
        int size = mNutList.size();
        for (int i = 0; i < size; i++) {
            Nut nut = mNutList.get(i);
            if (nut.bleDeviceId.equals(deviceId)) {
                if (nut.nutStatus != Nut.STATUS_BINDING) {
                    // 离线时才显示附近
                    nut.rssi = rssi;
                    adapterNotifyChanged(i);
                }
                return;
            }
        }
    }

    /**
     * For a nut not yet in STATUS_BINDING, the status is promoted and saved through
     * MainActivity.updateNutToDB. The RSSI is then stored and only that row redrawn.
     */
    public void updateRSSIByDeviceId(String deviceId, int rssi) {
        if (mNutList.isEmpty()) {
            return;
        }
        int size = mNutList.size();
        for (int i = 0; i < size; i++) {
            Nut nut = mNutList.get(i);
            if (nut.bleDeviceId.equals(deviceId)) {
                if (nut.nutStatus != Nut.STATUS_BINDING) {
                    nut.nutStatus = Nut.STATUS_BINDING;

                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.updateNutToDB(nut);
                    }
                }
                // 显示信号强度
                nut.rssi = rssi;
                adapterNotifyChanged(i);
                break;
            }
        }

        // Reached after the matching nut is updated, or when no nut in the list has this deviceId.
        checkDfuUpdate();
    }

    /**
     * Offers firmware updates only while the PrefUtils flag allows it. Connected, DFU-enabled nuts
     * with new firmware are grouped by productId, and each group's names are quoted and joined
     * with "、"; for example, nuts Keys and Bag of one product become "Keys"、"Bag". The flag is
     * cleared before the dialogs open, so later RSSI updates do not repeat them. Products without
     * firmware data get no dialog.
     */
    private void checkDfuUpdate() {
        if (mNutList.isEmpty()) {
            return;
        }

        if (!PrefUtils.isShowDfuDialog(getContext())) {
            return;
        }

        SparseArray<StringBuilder> sparseArray = new SparseArray<>();
        for (Nut nut : mNutList) {
            if (nut.isDfuEnabled() && nut.hasNewFirmwareLocally() && nut.isConnectedStatus()) {
                // indexOfKey distinguishes a productId already seen from a new one; the first name
                // starts the group's builder and later names are appended to it.
                if (sparseArray.indexOfKey(nut.productId) >= 0) {
                    sparseArray.get(nut.productId)
                            .append("、").append("\"")
                            .append(nut.name)
                            .append("\"");

                } else {
                    StringBuilder stringBuilder = new StringBuilder("\"");
                    stringBuilder.append(nut.name).append("\"");
                    sparseArray.put(nut.productId, stringBuilder);
                }
            }
        }
        if (sparseArray.size() > 0) {
            PrefUtils.setShowDfuDialog(getContext(), false);
            int len = sparseArray.size();
            for (int i = 0; i < len; i++) {
                int productId = sparseArray.keyAt(i);
                Product product = ProductDataHelper.getInstance().getProductById(productId);
                if (product != null && product.firmware != null) {
                    showDfuUpdateDialog(product.firmware, sparseArray.get(productId).toString());
                }
            }
        }
    }

    /**
     * Single-button dialog filled with the device names and the firmware description; null is
     * passed as the button listener.
     */
    private void showDfuUpdateDialog(Firmware firmware, String devNames) {
        EasyDialog dialog = EasyDialog.singleRightBtn(getActivity(),
                getString(R.string.dfu_title),
                getString(R.string.dmsg_dfu_update_tips, devNames, firmware.description),
                R.string.dbtn_iknow, null);
        dialog.show(getActivity());
    }

    /**
     * Debounces row taps against the last accepted tap: a tap counts only when more than 1000 ms
     * have passed. With taps at t, t+600 and t+1200, the second is dropped and the third accepted.
     * The adapter position goes through adjustPosition before reaching onMultiItemClick.
     */
    private abstract class OnMultiItemClickListener implements MultiItemTypeAdapter.OnItemClickListener {
        private static final int MIN_CLICK_DELAY_TIME = 1000;
        private long lastClickTime = 0;

        public abstract void onMultiItemClick(View view, int position);

        @Override
        public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
            long curClickTime = Calendar.getInstance().getTimeInMillis();
            if ((curClickTime - lastClickTime) > MIN_CLICK_DELAY_TIME) {
                lastClickTime = curClickTime;
                onMultiItemClick(view, mHeaderFooterAdapter.adjustPosition(position));
            }
        }

        @Override
        public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
            // Returning false leaves long presses unconsumed.
            return false;
        }
    }

    /**
     * Versioned keys passed to PrefUtils to record which tips were seen. The three feature keys go
     * through the feature calls, and the notification and release-note keys go through the
     * notification calls.
     */
    public static String getTipsFeatureAlertModeVersion() {
        return "tips_feature_alert_mode_1";
    }

    public static String getTipsFeaturePermissionVersion() {
        return "tips_feature_permission_1";
    }

    public static String getTipsFeatureSilentModeVersion() {
        return "tips_feature_silent_mode_1";
    }

    public static String getTipsNotificationVersion() {
        return "tips_notification_1";
    }

    public static String getTipsVersionVersion() {
        return "tips_version_v3.11.78";
    }
}
