/*
 * Shows the user's Nut devices as a list, keeps each row's status current, and routes taps to the
 * device's detail, find, pairing and firmware-update screens. A NutListViewModel observer refills
 * the shared mNutList and refreshes the adapter. Local broadcasts from the host MainActivity
 * update a row's rssi or online state in that same list. While resumed, a main-thread Handler loop
 * sends a read-RSSI command for each device in turn. Service binding, broadcast registration and
 * the RSSI loop are started and stopped in matching lifecycle callbacks, and every action that
 * needs the activity goes through MainActivity, doing nothing when the fragment is detached.
 */
package com.wellelio.nutapp.ui.findthing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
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
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.account.BindEmailActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.EmptyWrapper;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.wellelio.nutapp.ui.common.widget.TrickCircleImageView;
import com.wellelio.nutapp.ui.device.FindDeviceActivity;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.UIUtils;
import com.wellelio.nutapp.viewmodel.NutListViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Fragment hosted only by MainActivity, since every getActivity() result is cast to it; it also
 * serves as the button listener for firmware download and update dialogs.
 */
public class FindListFragment extends BaseFragment
        implements BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

    public static final String TAG = "FindListFragment";

    private static final int REQUEST_LOCATION_PERMISSION = 111;

    private View mView;
    private RecyclerView mRecyclerView;
    private HeaderAndFooterWrapper<Nut> mHeaderFooterAdapter;

    /**
     * Single backing list shared with the CommonAdapter, which is built over this same instance,
     * so every clear, add or field change here must be followed by an adapter notify to reach the
     * screen.
     */
    private ArrayList<Nut> mNutList = new ArrayList<>();

    /**
     * Index of the last tapped row, or -1 before any tap; the dialog callback reads it to decide
     * which device a firmware action applies to.
     */
    private int mClickedPosition = -1;

    /**
     * Bound to the main looper, so the RSSI runnables run on the same thread as the observer and
     * broadcast callbacks that change mNutList.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Handles three local actions: "nearby" sets rssi only on devices not yet online, "rssi" also
     * marks the device online, and "pair" opens the scan screen; a missing rssi extra reads as 0.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.wellelio.action.fragment.update.nearby".equals(action)){
                String nutDeviceId = intent.getStringExtra("device_id");
                int rssi = intent.getIntExtra("device_rssi", 0);
                updateNearbyStateByDeviceId(nutDeviceId, rssi);
            }else if("com.wellelio.action.fragment.update.rssi".equals(action)){
                String nutDeviceId = intent.getStringExtra("device_id");
                int rssi = intent.getIntExtra("device_rssi", 0);
                updateRSSIByDeviceId(nutDeviceId, rssi);
            }else if("com.wellelio.action.fragment.pair.device".equals(action)){
                gotoPairDeviceActivity();
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so row updates only arrive while the
     * fragment is in the foreground.
     */
    private void registerLocalBroadcast(){
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null){
            activity.registerLocalBroadcast(mLocalBroadcastReceiver);
        }
    }

    private void unregisterLocalBroadcast(){
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null){
            activity.unregisterLocalBroadcast(mLocalBroadcastReceiver);
        }
    }

    /**
     * Posts the loop with no delay, so the first round of reads begins as soon as the fragment
     * resumes.
     */
    private void startReadRSSIHandler(){
        try {
            mHandler.post(mReadRSSIRunnable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes only pending posts of mReadRSSIRunnable; per-device runnables already queued by
     * delayReadNutRSSI are separate objects and still run, each checking getActivity() itself.
     */
    private void stopReadRSSIHandler(){
        try {
            mHandler.removeCallbacks(mReadRSSIRunnable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 读取Nut的信号强度
     * **/
    private Runnable mReadRSSIRunnable = new Runnable() {
        @Override
        public void run() {
            // Queues one read per device and then schedules the next round to begin once the last
            // read is due, e.g. 3 devices read at 0, 3500 and 7000 ms and the next round starts at
            // 10500 ms.
            readNutListRSSI();
            // With an empty list the multiplier stays 1, so the loop keeps polling every 3500 ms
            // and picks up devices added later.
            long delayMillis = 1;
            if(mNutList != null && mNutList.size() > 0) {
                delayMillis = mNutList.size();
            }
            // 每个Nut间隔3500毫秒，读取完一轮后再次读取
            mHandler.postDelayed(mReadRSSIRunnable, delayMillis * 3500);
        }
    };

    /**
     * Spaces the commands by list index, so device i is read i × 3500 ms after the round starts,
     * one device at a time.
     */
    private void readNutListRSSI(){
        List<String> nutListDeviceIds = getNutListDeviceIds();
        if(nutListDeviceIds != null && !nutListDeviceIds.isEmpty()){
            for (int i = 0; i < nutListDeviceIds.size(); i++) {
                final long delayMills = i * 3500;
                delayReadNutRSSI(nutListDeviceIds.get(i), delayMills);
            }
        }
    }

    /**
     * The activity is looked up when the runnable fires rather than when it is queued, so a read
     * due after detach sends nothing.
     */
    private void delayReadNutRSSI(final String bleDeviceId, final long delayMills){
        if(mHandler != null){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = (MainActivity) getActivity();
                    if(activity != null){
                        activity.sendDeviceCmdMsgToService(DeviceCmdFactory.createReadRSSICmd(bleDeviceId));
                    }
                }
            }, delayMills);
        }
    }

    public FindListFragment() {
        super();
    }

    public static FindListFragment newInstance() {
        return new FindListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout holds the status banner (fl_home_status with tv_home_status) and the device
        // RecyclerView.
        mView = inflater.inflate(R.layout.fragment_find_list, container, false);

        // The banner's action is chosen by comparing its current text with string resources, so
        // its wording and updateNutStatus must stay in step; any other text makes the tap do
        // nothing.
        mView.findViewById(R.id.fl_home_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView homeStatus = mView.findViewById(R.id.tv_home_status);
                if(homeStatus != null){
                    MainActivity activity = (MainActivity) getActivity();
                    if(activity == null){
                        return;
                    }
                    String value = homeStatus.getText().toString();
                    if(value.equals(getString(R.string.home_subtitle_bluetooth_off))){
                        activity.requestGrantBluetooth();
                    }else if(value.equals(getString(R.string.home_subtitle_location_off))){
                        activity.requestGrantLocation();
                    }else if(value.equals(getString(R.string.home_email_not_verify))){
                        Intent verifyIntent = new Intent();
                        verifyIntent.setClass(activity, BindEmailActivity.class);
                        verifyIntent.putExtra("bind_type", 102);
                        showActivity(verifyIntent);
                    }
                }
            }
        });

        // 获取RecyclerView
        mRecyclerView = mView.findViewById(R.id.rv_list);
        // 创建布局管理

        int layoutId = R.layout.item_find_list;
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        // A null item animator drops change animations, which matters because rssi and address
        // updates call notifyItemChanged on rows repeatedly.
        mRecyclerView.setItemAnimator(null);
        // Rows bind straight from mNutList; convert runs again on every notify, so all row state
        // is recomputed from the Nut each time.
        CommonAdapter<Nut> adapter = new CommonAdapter<Nut>(getActivity(), layoutId, mNutList) {
            @Override
            protected void convert(ViewHolder holder, Nut item, int position) {
                MyImageLoader.loadNutAvatar((TrickCircleImageView) holder.getView(R.id.civ_list_nut_avatar), item);
                holder.setText(R.id.tv_list_nut_name, item.name);
                // The share icon appears only for the user's own devices that have at least one
                // shared user.
                holder.setVisible(R.id.iv_list_nut_share_mode,
                        item.isMine && item.sharedUsers != null && !item.sharedUsers.isEmpty());
                setFindStatus(holder, item);
            }
        };

        // Taps are debounced by OnMultiItemClickListener; the chosen device goes to
        // FindSettingActivity with request code 100, which onActivityResult matches to refresh
        // every row.
        adapter.setOnItemClickListener(new OnMultiItemClickListener() {
            @Override
            public void onMultiItemClick(View view, int position) {
                if (position < 0 || position >= mNutList.size()){
                    return;
                }
                mClickedPosition = position;
                Nut nut = mNutList.get(position);
                Intent intent = new Intent(getContext(), FindSettingActivity.class);
                intent.putExtra("nut", nut);
                showActivityForResult(intent, 100);
            }
        });

        // The adapter is wrapped twice, first with an empty view whose two controls both start
        // adding a device, then with HeaderAndFooterWrapper; notifies go to the outermost wrapper,
        // which is the one set on the RecyclerView.
        EmptyWrapper<Nut> emptyWrapper = new EmptyWrapper<>(adapter);
        View emptyView = View.inflate(getActivity(), R.layout.include_bind_find, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        emptyView.setLayoutParams(params);
        emptyView.findViewById(R.id.btn_add_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAddDeviceActivity();
            }
        });
        emptyView.findViewById(R.id.tv_add_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAddDeviceActivity();
            }
        });
        emptyWrapper.setEmptyView(emptyView);
        mHeaderFooterAdapter = new HeaderAndFooterWrapper<>(emptyWrapper);
        mRecyclerView.setAdapter(mHeaderFooterAdapter);

        return mView;
    }

    /**
     * Takes an index into mNutList and notifies that position on the outer wrapper; a no-op before
     * onCreateView has set the adapter.
     */
    private void adapterNotifyChanged(int position){
        if(mHeaderFooterAdapter != null){
            mHeaderFooterAdapter.notifyItemChanged(position);
        }
    }

    private void adapterNotifyChanged(){
        if(mHeaderFooterAdapter != null){
            mHeaderFooterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs after onCreateView, so getViewLifecycleOwner() in subscribeUi is already valid; the
     * service is started and messaging set up before the device list begins arriving.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null){
            activity.initMessenger();
            activity.startNutTrackerService();
            activity.executeCheckAppNewVersion(false);
        }
        subscribeUi(getNutListVM());
    }

    /**
     * Paired with unBindBleService in onStart and onStop respectively.
     */
    private void bindBleService(){
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null){
            activity.bindBleService();
        }
    }

    private void unBindBleService(){
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null){
            activity.unBindBleService();
        }
    }

    /**
     * Only the first device is checked, and the find-button guide is requested only if that device
     * is connected.
     */
    private void showGuideViewWithFindButton(List<Nut> nutList){
        if(nutList != null && nutList.size() > 0){
            Nut nut = nutList.get(0);
            MainActivity activity = (MainActivity) getActivity();
            if(activity != null && nut.isConnectedStatus()){
                activity.showGuideViewWithFindButton(R.layout.view_guide_find_list_find);
            }
        }
    }

    private void subscribeUi(NutListViewModel viewModel){
        if(viewModel != null){
            // Observing with the view lifecycle owner ties the observer to the view, so a
            // recreated view subscribes afresh without a duplicate observer.
            viewModel.getNuts().observe(this.getViewLifecycleOwner(), new Observer<List<Nut>>() {
                @Override
                public void onChanged(@Nullable List<Nut> nutList) {

                    // remove old nutList.
                    mNutList.clear();
                    // A null or empty result leaves mNutList empty; the permission check and
                    // device-cache message are sent only when there is at least one device.
                    if(nutList != null && nutList.size() > 0){

                        MainActivity activity = (MainActivity) getActivity();
                        if(activity != null){
                            activity.checkPermission();
                            activity.sendUpdateDeviceCacheMsg(nutList);
                        }

                        // add newest nutList.
                        mNutList.addAll(nutList);
                    }
                    // Notifying before the banner and guide updates means rows already reflect the
                    // new list when the guide is positioned.
                    adapterNotifyChanged();

                    updateNutStatus();

                    showGuideViewWithFindButton(mNutList);
                }
            });
        }
    }

    /**
     * 将设备与位置记录相关联，并设置状态。
     **/
    private void setFindStatus(ViewHolder holder, Nut nut){
        if(nut == null){
            return;
        }
        PositionRecord positionRecord = nut.positionRecord;
        int nutStatus = nut.nutStatus;
        int statusImageId;
        String statusTitle;
        String statusDesc;
        int statusDescColor;
        String trackTime = "";
        boolean isShowCallUp = false;
        // For an online device the default text is near or far by signal strength; critically low
        // power then overrides it, and only otherwise does a pending local firmware update replace
        // it.
        if(nutStatus == Nut.STATUS_BINDING){
            statusTitle = getString(R.string.home_nut_status_online);
            statusDesc = getString(nut.isSignalStrong() ? R.string.home_nut_status_near : R.string.home_nut_status_far);
            statusDescColor = R.color.c2;
            if(nut.isCriticallyLowPower()){
                statusDesc = getString(R.string.nut_detail_status_low_power);
                statusDescColor = R.color.c15;
            }else if(nut.isDfuEnabled() && nut.hasNewFirmwareLocally()){
                statusDesc = getString(R.string.settings_device_firmware_update);
                statusDescColor = R.color.c11;
            }
            statusImageId = R.drawable.shape_circle_c8;
            isShowCallUp = true;
        }else{
            // Offline, not losing: shows a "view on map" prompt until a cached address for the
            // latest position is available.
            if(nutStatus != Nut.STATUS_LOSING){
                statusTitle = getString(R.string.home_nut_status_offline);
                statusDesc = getString(R.string.location_record_view_on_map);
                statusDescColor = R.color.c2;
                statusImageId = R.drawable.shape_circle_gray;

                MixAddress mixAddress = PrefAddressUtils.getAddress(getActivity(), nut.bleDeviceId);
                // The cached address is used only when its createTime equals the position
                // record's, so a newer record starts a fresh lookup whose callback caches the
                // result and re-binds the row, and the next bind uses the address.
                if(mixAddress == null || positionRecord == null || mixAddress.createTime != positionRecord.createTime){
                    reGeocodeAddress(nut);
                }else{
                    statusDesc = mixAddress.getSimpleFormatAddress();
                }

                if(positionRecord != null){
                    // A createTime of 0 is replaced with the current timestamp before formatting,
                    // so the time line still shows a value.
                    long createTime = positionRecord.createTime == 0 ? CalendarUtils.getTimestamp() : positionRecord.createTime;
                    trackTime = FormatUtils.formatPositionTime(getActivity(), createTime);
                }

            }else{
                statusTitle = getString(R.string.home_nut_status_offline);
                statusDescColor = R.color.c2;
                statusImageId = R.drawable.shape_circle_gray;
                // A losing device can show the found title and icon instead of offline; the
                // description follows the same cached-address rule as above.
                if (nut.isFoundStatus(getActivity())) {
                    statusTitle = getString(R.string.nut_state_found_title);
                    statusImageId = R.drawable.shape_circle_c11;
                }
                statusDesc = getString(R.string.location_record_view_on_map);

                MixAddress mixAddress = PrefAddressUtils.getAddress(getActivity(), nut.bleDeviceId);
                if(mixAddress == null || positionRecord == null || mixAddress.createTime != positionRecord.createTime){
                    reGeocodeAddress(nut);
                }else{
                    statusDesc = mixAddress.getSimpleFormatAddress();
                }

                if(positionRecord != null){
                    long createTime = positionRecord.createTime == 0 ? CalendarUtils.getTimestamp() : positionRecord.createTime;
                    trackTime = FormatUtils.formatPositionTime(getActivity(), createTime);
                }
            }
            // For any device that is not online, a valid rssi replaces the title and description
            // with the nearby label and signal distance, while the icon, colour and time line are
            // kept.
            if(nut.isValidRSSI()){
                statusTitle = getString(R.string.home_nut_status_nearby);
                statusDesc = nut.getSignalDistance();
            }
        }

        holder.setImageResource(R.id.iv_list_nut_status, statusImageId);
        holder.setText(R.id.tv_list_nut_status, statusTitle);
        holder.setText(R.id.tv_list_nut_extra_status, statusDesc);
        holder.setTextColorRes(R.id.tv_list_nut_extra_status, statusDescColor);
        // The time line is hidden for online devices and for any device without a position record;
        // otherwise it is prefixed with the location distance when there is one.
        if(TextUtils.isEmpty(trackTime)){
            holder.setVisible(R.id.tv_list_nut_time, false);
        }else{
            String prefixDistance = prefixDistance(nut);
            if(!TextUtils.isEmpty(prefixDistance)){
                trackTime = prefixDistance + trackTime;
            }
            holder.setText(R.id.tv_list_nut_time, trackTime);
            holder.setVisible(R.id.tv_list_nut_time, true);
        }
        holder.setVisible(R.id.iv_list_nut_call, isShowCallUp);
        // The listener is cleared first because view holders are recycled, so a holder last bound
        // to an online device must not keep a listener holding that earlier device.
        holder.setOnClickListener(R.id.iv_list_nut_call, null);
        if(isShowCallUp){
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), FindDeviceActivity.class);
                    intent.putExtra("nut", nut);
                    pushActivity(intent);
                }
            };
            holder.setOnClickListener(R.id.iv_list_nut_call, clickListener);
        }
    }

    /**
     * Returns "" when no distance is known; otherwise the label and distance joined by a space,
     * then "｜", e.g. label L and distance D give "L D｜", which the caller puts before the time.
     */
    private String prefixDistance(@NonNull Nut nut){
        if(nut != null){
            String distance = nut.getLocationDistance(getActivity());
            if(!TextUtils.isEmpty(distance)){
                String suffix = getString(R.string.nut_detail_status_distance);
                // Locale.ENGLISH keeps the format from using locale-specific rules; only the label
                // text itself is localised.
                return String.format(Locale.ENGLISH, "%s %s｜", suffix, distance);
            }
        }
        return "";
    }

    /**
     * 根据经纬度，反向解析地址
     **/
    private void reGeocodeAddress(final Nut nut){
        try {
            double latitude = nut.positionRecord.latitude;
            double longitude = nut.positionRecord.longitude;
            GeocodeClientManager.getGeocoderClient(latitude, longitude)
                    .reGeocoder(getActivity(), latitude, longitude, (address, code) -> {
                // Only result code 0 is stored; the address is stamped with the record's
                // createTime so the equality check in setFindStatus matches on the next bind.
                if(code == 0){
                    address.createTime = nut.positionRecord.createTime;
                    PrefAddressUtils.setAddress(getActivity(), nut.bleDeviceId, address);
                    // indexOf gives the device's current row, or -1 if the list was refilled with
                    // other objects before the callback arrived.
                    adapterNotifyChanged(mNutList.indexOf(nut));
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bindBleService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is refreshed on each resume because Bluetooth or location may have been
        // changed while the fragment was in the background.
        updateNutStatus();
        startReadRSSIHandler();
        if(NutTrackerApplication.getInstance().isNeedSyncPushToken()){
            NutTrackerApplication.getInstance().requestSyncPushToken();
        }
        // 注册广播
        registerLocalBroadcast();

        // 上报页面启动埋点记录
        NutTrackerApplication.getInstance().getStatsApi().logPageBegin("page_device_list");
    }

    @Override
    public void onPause() {
        // Undoes onResume's registration and RSSI loop before the superclass pauses; the page-end
        // event is logged afterwards.
        unregisterLocalBroadcast();
        stopReadRSSIHandler();
        super.onPause();

        NutTrackerApplication.getInstance().getStatsApi().logPageEnd("page_device_list");
    }

    @Override
    public void onStop() {
        // Unbinds the BLE service bound in onStart.
        unBindBleService();
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Empties the shared list so no stale devices remain if the fragment is attached again; it
        // is refilled by the observer.
        mNutList.clear();
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the settings screen, including cancel, re-binds every row, since the
        // device may have been edited there.
        if(requestCode == 100){
            adapterNotifyChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(DialogFragment dialog, int which) {
        // Guards against a dialog callback arriving before any row tap or after the list has
        // shrunk below the remembered index.
        if(mClickedPosition < 0 || mClickedPosition >= mNutList.size()){
            return;
        }
        Nut nut = mNutList.get(mClickedPosition);
        // Both actions need the product's firmware, so a device whose product or firmware is
        // unknown is ignored.
        Product product = ProductDataHelper.getInstance().getProductById(nut.productId);
        if(product == null || product.firmware == null){
            return;
        }
        // The dialog's tag selects the action: retry the firmware download with this fragment as
        // the dialog listener, or open the update screen; other tags do nothing.
        switch (dialog.getTag()){
            case "download_failed":
                DfuHelper.downloadFirmware(getActivity(), product.productId, product.firmware, this);
                break;
            case "dfu":
                gotoDfuActivity(nut);
                break;
            default:
                break;
        }
    }

    /**
     * These helpers forward navigation to MainActivity and do nothing when the fragment is
     * detached.
     */
    private void showActivity(Intent intent){
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null){
            activity.showActivity(intent);
        }
    }

    private void showActivityForResult(Intent intent, int requestCode){
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null){
            activity.showActivityForResult(intent, requestCode);
        }
    }

    private void pushActivity(Intent intent){
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null){
            activity.pushActivity(intent);
        }
    }

    private void pushActivityForResult(Intent intent, int requestCode){
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null){
            activity.pushActivityForResult(intent, requestCode);
        }
    }

    public void gotoAddDeviceActivity(){
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null){
            activity.prepareAddDeviceActivity();
        }
    }

    /**
     * Sends the current device list to the scan screen as a parcelable list.
     */
    public void gotoPairDeviceActivity(){
        Intent intent = new Intent(getActivity(), ScanFindActivity.class);
        intent.putParcelableArrayListExtra("nuts", mNutList);
        pushActivity(intent);
    }

    private void gotoDfuActivity(@NonNull Nut nut){
        Intent dfuIntent = new Intent(getContext(), DfuActivity.class);
        dfuIntent.putExtra("nut", nut);
        pushActivity(dfuIntent);
    }

    /**
     * Does nothing when no user is logged in; otherwise needs mView, so it must run after
     * onCreateView.
     */
    public void updateNutStatus(){
        if(!MyUserManager.getInstance().isLogin()){
            return;
        }
        TextView text = mView.findViewById(R.id.tv_home_status);

        int res = R.color.c4;
        int visibility = View.GONE;
        int iconId = 0;
        String desc = "";

        // Bluetooth is checked before location, so at most one warning is shown, Bluetooth first;
        // with both on the banner is hidden.
        if(!GeneralUtil.isBluetoothEnabled(getActivity())) {
            res = R.color.c13;
            visibility = View.VISIBLE;
            iconId = R.drawable.ic_list_warning_bluetooth;
            desc = getString(R.string.home_subtitle_bluetooth_off);
        }else if (!GeneralUtil.isLocationEnabled(getActivity())) {
            res = R.color.c13;
            visibility = View.VISIBLE;
            iconId = R.drawable.ic_list_warning_location;
            desc = getString(R.string.home_subtitle_location_off);
        }

        if(visibility == View.VISIBLE){
            mView.findViewById(R.id.fl_home_status).setVisibility(visibility);
            mView.findViewById(R.id.fl_home_status).setBackgroundColor(ContextCompat.getColor(getContext(), res));
            // The text is set only when a warning applies, which is also the only case in which
            // the banner is shown.
            if(!TextUtils.isEmpty(desc)) {
                text.setText(desc);
            }
            text.setTextColor(ContextCompat.getColor(getContext(), R.color.c1));
            UIUtils.setCompoundDrawable(text, iconId, true);
        }else{
            mView.findViewById(R.id.fl_home_status).setVisibility(visibility);
        }
    }

    /**
     * Returns a new list in the same order as mNutList, so index i matches the read delay given to
     * that device.
     */
    public List<String> getNutListDeviceIds(){
        List<String> list = new ArrayList<>();
        if(mNutList != null && !mNutList.isEmpty()){
            for (Nut nut : mNutList){
                list.add(nut.bleDeviceId);
            }
        }
        return list;
    }

    /**
     * Updates only the first device with the given id, and only if it is not yet online; online
     * devices get rssi through updateRSSIByDeviceId instead.
     */
    public void updateNearbyStateByDeviceId(String deviceId, int rssi){
        if(mNutList.isEmpty()){
            return;
        }
        for (int i = 0; i < mNutList.size(); i++) {
            Nut nut = mNutList.get(i);
            if(nut.bleDeviceId.equals(deviceId)){
                if(nut.nutStatus != Nut.STATUS_BINDING){
                    nut.rssi = rssi;
                    adapterNotifyChanged(i);
                }
                break;
            }
        }
    }

    /**
     * An rssi report marks a device online and saves it through MainActivity once, on the change;
     * rssi is set and the row refreshed on every report.
     */
    public void updateRSSIByDeviceId(String deviceId, int rssi){
        if(mNutList.isEmpty()){
            return;
        }
        for (int i = 0; i < mNutList.size(); i++) {
            Nut nut = mNutList.get(i);
            if(nut.bleDeviceId.equals(deviceId)){
                if(nut.nutStatus != Nut.STATUS_BINDING){
                    nut.nutStatus = Nut.STATUS_BINDING;
                    MainActivity activity = (MainActivity) getActivity();
                    if(activity != null){
                        activity.updateNutToDB(nut);
                    }
                }
                nut.rssi = rssi;
                adapterNotifyChanged(i);
                // Breaking on a match lets checkDfuUpdate below run after this nut is updated.
                break;
            }
        }
        // Runs on every report, including an id with no matching device, so a newly online device
        // can trigger the update dialog.
        checkDfuUpdate();
    }

    /**
     * Groups connected, update-ready devices by productId and shows one dialog per product that
     * has firmware; the preference is cleared as soon as any device qualifies, even if no product
     * lookup then succeeds.
     */
    private void checkDfuUpdate(){
        if(mNutList.isEmpty() || !PrefUtils.isShowDfuDialog(getContext())){
            return;
        }
        SparseArray<StringBuilder> textArray = new SparseArray<>();
        for (Nut nut : mNutList) {
            if(nut.isDfuEnabled() && nut.hasNewFirmwareLocally() && nut.isConnectedStatus()) {
                // Names are quoted and joined with "、", e.g. devices A and B of product 5 plus C
                // of product 7 give "A"、"B" for 5 and "C" for 7, so two dialogs are shown.
                if (textArray.indexOfKey(nut.productId) >= 0 ){
                    StringBuilder text = textArray.get(nut.productId);
                    text.append("、\"").append(nut.name).append("\"");
                }else{
                    StringBuilder text = new StringBuilder().append("\"").append(nut.name).append("\"");
                    textArray.put(nut.productId, text);
                }
            }
        }
        if(textArray.size() > 0){
            PrefUtils.setShowDfuDialog(getContext(), false);
            int size = textArray.size();
            for (int i = 0; i < size; i++) {
                int key = textArray.keyAt(i);
                Product product = ProductDataHelper.getInstance().getProductById(key);
                if(product != null && product.firmware != null){
                    Firmware firmware = product.firmware;
                    showDfuUpdateDialog(firmware, textArray.get(key).toString());
                }
            }
        }
    }

    /**
     * A single acknowledge button with a null listener, so this dialog only informs; the update
     * itself starts from another screen.
     */
    private void showDfuUpdateDialog(@NonNull Firmware firmware, String deviceNames){
        String title = getString(R.string.dfu_title);
        String content = getString(R.string.dmsg_dfu_update_tips, deviceNames, firmware.description);
        EasyDialog.singleRightBtn(getActivity(), title, content
                , R.string.dbtn_iknow, null)
                .show(getActivity());
    }

    /**
     * Passes a tap on only if more than 1000 ms have passed since the last accepted tap; ignored
     * taps do not reset the timer, e.g. taps at T, T+600 and T+1001 give two accepted taps.
     */
    private abstract class OnMultiItemClickListener implements MultiItemTypeAdapter.OnItemClickListener{

        private long lastClickTime = 0;
        private static final int MIN_CLICK_DELAY_TIME = 1000;

        @Override
        public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onMultiItemClick(view, position);
            }
        }

        @Override
        public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
            // Returning false leaves long presses unhandled by this listener.
            return false;
        }

        public abstract void onMultiItemClick(View view, int position);
    }
}
