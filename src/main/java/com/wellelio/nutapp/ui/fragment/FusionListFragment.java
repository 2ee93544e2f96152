/*
 * Shows the home list that merges the user's tracker devices (Nut) and, when logged in, group
 * members into one RecyclerView, with a status banner and a dismissible tips header above it.
 * LiveData observers on the nut, group and member view models refill mNutList and mMemberList.
 * updateFusionDataList then rebuilds mFusionDataList, a flat list of type-plus-id entries that the
 * adapter resolves back to a live Nut or Member on every bind. The adapter stack is CommonAdapter
 * inside EmptyWrapper, inside SectionedWrapper, inside HeaderAndFooterWrapper, so a raw list index
 * must be shifted for header and section rows before a single row is notified. While the fragment
 * is resumed, a main-thread handler polls each device's RSSI and a local broadcast receiver writes
 * RSSI, nearby and pair events onto the cached Nut objects.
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
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.dfu.DfuActivity;
import com.wellelio.nutapp.dfu.DfuHelper;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.PrefAddressUtils;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.share.WechatShareUtils;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.MemberLocationActivity;
import com.wellelio.nutapp.ui.account.BindEmailActivity;
import com.wellelio.nutapp.ui.common.MarkdownActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.EmptyWrapper;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.SectionedWrapper;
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
import com.wellelio.nutapp.viewmodel.GroupListViewModel;
import com.wellelio.nutapp.viewmodel.MemberListViewModel;
import com.wellelio.nutapp.viewmodel.NutListViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

/**
 * DfuHelper.downloadFirmware is given this fragment as its dialog listener, so that dialog's
 * button presses come back through onClick with the dialog's tag.
 */
public class FusionListFragment extends BaseFragment implements BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {
    public static final String TAG = "FusionListFragment";

    /**
     * Stored in FusionData.type; it selects both the bind branch in convert and the click branch
     * in the item listener.
     */
    private static final int TYPE_DEVICE = 0;
    private static final int TYPE_MEMBER = 1;

    private View mView;
    private RecyclerView mRecyclerView;
    /**
     * Middle adapter layer: it inserts section title rows and converts between data indexes and
     * positions that include those rows.
     */
    private SectionedWrapper<FusionData> mSectionAdapter;
    /**
     * Outermost adapter, the one set on the RecyclerView. Its positions include header views, so
     * the header count is added whenever a single row is notified.
     */
    private HeaderAndFooterWrapper<FusionData> mHeaderFooterAdapter;
    /**
     * Tips header view, inflated once and then reused. isContainsHeaderView checks this same
     * instance, which keeps the header from being added twice.
     */
    private View mHeaderHomeTips;

    /**
     * Cached Nut objects from the view model. RSSI and status updates are written straight onto
     * these objects, and the rows read them back on the next bind.
     */
    private List<Nut> mNutList = new ArrayList<>();
    /**
     * Members from the view model. They reach the list only when the user is logged in, as
     * updateFusionDataList decides.
     */
    private List<Member> mMemberList = new ArrayList<>();
    /**
     * The adapter was built with this exact list instance, so it is always cleared and refilled in
     * place and never reassigned.
     */
    private List<FusionData> mFusionDataList = new ArrayList<>();
    /**
     * Index into mFusionDataList of the last tapped row. It is -1 until the first click and is
     * read later by onClick and gotoAlertModeActivity.
     */
    private int mClickedPosition = -1;

    /**
     * Created lazily by getDatabaseManager; use that getter instead of this field.
     */
    private DatabaseManager databaseManager;

    /**
     * Bound to the main looper, so the posted RSSI runnables run on the UI thread and can read the
     * lists and touch views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Registered with MainActivity in onResume and unregistered in onPause, so events arrive only
     * while the list is in the foreground.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For nearby events, a missing RSSI extra becomes 0. updateNearbyStateByDeviceId
            // ignores devices that are already connected.
            if ("com.wellelio.action.fragment.update.nearby".equals(action)) {
                String deviceId = intent.getStringExtra("device_id");
                int newRSSI = intent.getIntExtra("device_rssi", 0);
                updateNearbyStateByDeviceId(deviceId, newRSSI);
            } else if ("com.wellelio.action.fragment.update.rssi".equals(action)) {
                String deviceId = intent.getStringExtra("device_id");
                int newRSSI = intent.getIntExtra("device_rssi", 0);
                updateRSSIByDeviceId(deviceId, newRSSI);
            } else if ("com.wellelio.action.fragment.pair.device".equals(action)) {
                gotoPairDeviceActivity();
            }
        }
    };

    /**
     * MainActivity owns the registration. Nothing happens if the fragment is already detached.
     */
    private void registerLocalBroadcast() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.registerLocalBroadcast(mLocalBroadcastReceiver);
        }
    }

    private void unregisterLocalBroadcast() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.unregisterLocalBroadcast(mLocalBroadcastReceiver);
        }
    }

    /**
     * Self-rescheduling poll. Its period grows with the device count so that one staggered round
     * of reads ends before the next round starts. With 3 nuts, reads go out at 0, 3500 and 7000
     * ms, and the next round begins at 10500 ms.
     */
    private Runnable mReadRSSIRunnable = new Runnable() {
        @Override
        public void run() {
            readNutListRSSI();
            // With no devices it still reschedules every 3500 ms, so polling picks up devices that
            // arrive later without needing a restart.
            int delayTimes = 1;
            if (mNutList != null && mNutList.size() > 0) {
                delayTimes = mNutList.size();
            }
            mHandler.postDelayed(mReadRSSIRunnable, delayTimes * 3500);
        }
    };

    /**
     * Posting without a delay runs the first round of reads at once. onPause removes the runnable
     * again.
     */
    private void startReadRSSIHandler() {
        try {
            mHandler.post(mReadRSSIRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the polling runnable is removed. Per-device read runnables already posted by
     * delayReadNutRSSI are separate instances and still fire, and each one checks getActivity()
     * before sending.
     */
    private void stopReadRSSIHandler() {
        try {
            mHandler.removeCallbacks(mReadRSSIRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the id list from mNutList at call time. Devices added during a round are read in the
     * next round.
     */
    private void readNutListRSSI() {
        List<String> idList = getNutListDeviceIds();
        if (idList == null || idList.isEmpty()) return;
        // Stagger the reads so each device gets its own slot
        for (int i = 0; i < idList.size(); i++) {
            // The i-th device is read i * 3500 ms after the round starts, so commands go to the
            // service one at a time.
            int delayMills = i * 3500;
            delayReadNutRSSI(idList.get(i), delayMills);
        }
    }

    /**
     * The activity is looked up when the runnable runs, not when it is posted, because the
     * fragment may have detached by then. In that case the read is skipped.
     */
    private void delayReadNutRSSI(String deviceId, long delayMills) {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        // MainActivity forwards the read-RSSI command for this one device to the
                        // tracker service.
                        mainActivity.sendDeviceCmdMsgToService(DeviceCmdFactory.createReadRSSICmd(deviceId));
                    }
                }
            }, delayMills);
        }
    }

    /**
     * Built on first use with the application instance. If construction throws, the field stays
     * null and the next call tries again.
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

    /**
     * No arguments; all state comes from view models and MainActivity once the view exists.
     */
    public static FusionListFragment newInstance() {
        return new FusionListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_nut_list, container, false);

        // The banner tap is dispatched by comparing its current text with the strings that set it.
        // The displayed text therefore doubles as the banner state, and any change to those
        // strings must match the comparisons here.
        mView.findViewById(R.id.fl_home_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView statusTV = mView.findViewById(R.id.tv_home_status);
                if (statusTV != null) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        String statusContent = statusTV.getText().toString();
                        if (statusContent.equals(getString(R.string.home_subtitle_bluetooth_off))) {
                            activity.requestGrantBluetooth();
                        } else if (statusContent.equals(getString(R.string.home_subtitle_location_off))) {
                            activity.requestGrantLocation();
                        } else if (statusContent.equals(getString(R.string.home_email_not_verify))) {
                            Intent intent = new Intent();
                            intent.setClass(activity, BindEmailActivity.class);
                            // The bind_type value 102 is passed unchanged to BindEmailActivity,
                            // which reads it.
                            intent.putExtra("bind_type", 102);
                            showActivity(intent);
                        }
                    }
                }
            }
        });

        mRecyclerView = mView.findViewById(R.id.rv_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With no item animator, the frequent notifyItemChanged calls from RSSI updates redraw
        // rows in place, without the default change animation.
        mRecyclerView.setItemAnimator(null);
        // Both row types share one layout. convert looks up the live object by uuid on each bind,
        // so a row always shows the latest RSSI and status written onto that object.
        CommonAdapter<FusionData> commonAdapter = new CommonAdapter<FusionData>(getActivity(),
                R.layout.item_nut_list, mFusionDataList) {
            @Override
            protected void convert(ViewHolder holder, FusionData data, int position) {
                switch (data.type) {
                    case TYPE_DEVICE:
                        // If no Nut matches, nothing is set, and a recycled row keeps whatever its
                        // previous bind left in it.
                        Nut nut = findDeviceForNutList(data.uuid);
                        if (nut != null) {
                            setDeviceNotifyStatus(holder, nut);
                            setDeviceAvatarAndName(holder, nut);
                            setDeviceStatusAndLocation(holder, nut);
                            setDeviceMoreTip(holder, nut);
                        }
                        break;
                    case TYPE_MEMBER:
                        Member member = findMemberForNutList(data.uuid);
                        if (member != null) {
                            setMemberAvatarAndName(holder, member);
                            setMemberStatusAndLocation(holder, member);
                        }
                        // Member rows always hide the notice label, which a device row bound
                        // earlier to the same holder may have made visible.
                        holder.getView(R.id.tv_list_nut_notice_status).setVisibility(View.GONE);
                        break;
                }
            }
        };
        // OnMultiItemClickListener debounces taps and turns adapter positions into mFusionDataList
        // indexes before calling onMultiItemClick.
        commonAdapter.setOnItemClickListener(new OnMultiItemClickListener() {
            @Override
            public void onMultiItemClick(View view, int position) {
                // Guards against a stale position after the list shrank between layout and click.
                if (position < 0 || position >= mFusionDataList.size()) return;
                mClickedPosition = position;
                FusionData data = mFusionDataList.get(position);
                switch (data.type) {
                    case TYPE_DEVICE:
                        Nut nut = findDeviceForNutList(data.uuid);
                        if (nut != null) {
                            Intent intent = new Intent(getContext(), NutSettingActivity.class);
                            intent.putExtra("nut", nut);
                            // Request code 100 makes onActivityResult refresh the whole list when
                            // the settings screen returns.
                            showActivityForResult(intent, 100);
                        }
                        break;
                    case TYPE_MEMBER:
                        Member member = findMemberForNutList(data.uuid);
                        if (member != null) {
                            Intent intent = new Intent(getContext(), MemberLocationActivity.class);
                            intent.putExtra("member", member);
                            showActivity(intent);
                        }
                        break;
                }
            }
        });

        // bind nut tips
        EmptyWrapper<FusionData> emptyWrapper = new EmptyWrapper<>(commonAdapter);
        // Shown by EmptyWrapper when mFusionDataList is empty: a banner that opens the beginner
        // guide and a button that starts adding a device.
        View emptyView = View.inflate(getActivity(), R.layout.include_bind_nut, null);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.findViewById(R.id.iv_banner).setOnClickListener((View v) -> {
            gotoBeginnerGuideActivity();
        });
        emptyView.findViewById(R.id.btn_add_nut).setOnClickListener((View v) -> {
            gotoAddDeviceActivity();
        });
        emptyWrapper.setEmptyView(emptyView);

        // Sections wrap the empty wrapper, and the header wrapper is outermost. The click handler
        // undoes the position shifts in the reverse order: headers first, then sections.
        mSectionAdapter = new SectionedWrapper<>(emptyWrapper);

        mHeaderFooterAdapter = new HeaderAndFooterWrapper<>(mSectionAdapter);
        mRecyclerView.setAdapter(mHeaderFooterAdapter);
        return mView;
    }

    /**
     * The layout params are set only when the root is a FrameLayout, because setTipsHeaderView
     * later casts the view to FrameLayout.
     */
    private void inflateHeaderViewHomeTips() {
        if (mHeaderHomeTips == null) {
            mHeaderHomeTips = View.inflate(getActivity(), R.layout.view_header_home_tips, null);
            if (mHeaderHomeTips instanceof FrameLayout) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((FrameLayout) mHeaderHomeTips).setLayoutParams(params);
            }
        }
    }

    /**
     * Adds the header only if it is not already present, so repeated updateNutTips calls do not
     * stack copies. A full refresh follows because every row position shifts.
     */
    private void addHeaderViewHomeTips() {
        if (mHeaderFooterAdapter != null
                && !mHeaderFooterAdapter.isContainsHeaderView(mHeaderHomeTips)) {
            mHeaderFooterAdapter.addHeaderView(mHeaderHomeTips);
            adapterNotifyChanged();
        }
    }

    /**
     * Removes every header view. The tips view is the only header this fragment adds.
     */
    private void removeHeaderViewHomeTips() {
        if (mHeaderFooterAdapter != null) {
            mHeaderFooterAdapter.removeHeaderViews();
            adapterNotifyChanged();
        }
    }

    /**
     * A section row is placed before the given data index and uses the section layout, with its
     * title shown in tv_section_text.
     */
    private SectionedWrapper.Section createSection(int index, String title) {
        return new SectionedWrapper.Section(index, title,
                R.layout.item_section_nut_list, R.id.tv_section_text);
    }

    /**
     * An index below 0 or empty text skips that section. If both are skipped, the adapter gets an
     * empty array.
     */
    private void setSectionView(int deviceSectionIndex, String deviceSectionText,
                                int memberSectionIndex, String memberSectionText) {
        List<SectionedWrapper.Section> sectionList = new ArrayList<>();
        if (deviceSectionIndex >= 0 && !TextUtils.isEmpty(deviceSectionText)) {
            sectionList.add(createSection(deviceSectionIndex, deviceSectionText));
        }
        if (memberSectionIndex >= 0 && !TextUtils.isEmpty(memberSectionText)) {
            sectionList.add(createSection(memberSectionIndex, memberSectionText));
        }
        // toArray fills this exactly sized array and returns it.
        SectionedWrapper.Section[] sections = new SectionedWrapper.Section[sectionList.size()];
        if (mSectionAdapter != null) {
            mSectionAdapter.setSections(sectionList.toArray(sections));
        }
    }

    /**
     * Section indexes are positions in mFusionDataList. Devices start at 0 and members start right
     * after all devices, so 2 nuts and 3 members give titles before index 0 and before index 2.
     * This relies on the device-then-member order built in updateFusionDataList.
     */
    private void updateSectionTitle() {
        boolean isNutListValid = mNutList != null && !mNutList.isEmpty();
        boolean isMemberListValid = mMemberList != null && !mMemberList.isEmpty();

        if (isNutListValid && isMemberListValid) {
            setSectionView(0, getString(R.string.global_device), mNutList.size(), getString(R.string.global_people));
        } else if (isNutListValid) {
            setSectionView(0, getString(R.string.global_device), -1, "");
        } else if (isMemberListValid) {
            setSectionView(-1, "",0, getString(R.string.global_people));
        } else {
            removeSectionView();
        }
    }

    private void removeSectionView() {
        if (mSectionAdapter != null) {
            mSectionAdapter.removeSections();
        }
    }

    /**
     * Maps a data index to an adapter position: the header count plus the position after section
     * rows are inserted. Nothing happens when the uuid is not in mFusionDataList.
     */
    private void adapterNotifyChanged(String uuid) {
        int index = indexOfFusionList(uuid);
        if (index >= 0 && mHeaderFooterAdapter != null) {
            mHeaderFooterAdapter.notifyItemChanged(mHeaderFooterAdapter.getHeadersCount()
                    + mSectionAdapter.positionToSectionedPosition(index));
        }
    }

    /**
     * Used when the list shape or the headers change and single-row updates would not be enough.
     */
    private void adapterNotifyChanged() {
        if (mHeaderFooterAdapter != null) {
            mHeaderFooterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks MainActivity to set up its messenger, start the tracker service and run an update check
     * with false as its flag. It then subscribes to the view models. Groups and members are
     * observed only for a logged-in user who did not just register.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.initMessenger();
            mainActivity.startNutTrackerService();
            mainActivity.executeCheckAppNewVersion(false);
        }
        // Observers are tied to the view lifecycle, so they stop when the view is destroyed and
        // resubscribe with a new view.
        subscribeNutListVM(getNutListVM());

        if (MyUserManager.getInstance().isLogin() && !MyUserManager.getInstance().isJustRegister()) {
            subscribeGroupListVM(getGroupListVM());
            subscribeMemberListVM(getMemberListVM());
        }
    }

    private void bindBleService() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.bindBleService();
        }
    }

    private void unBindBleService() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.unBindBleService();
        }
    }

    /**
     * Looks only at the first device. The find-button guide appears only when that device is
     * connected.
     */
    private void showGuideViewWithFindButton(List<Nut> nutList) {
        if (nutList != null && nutList.size() > 0) {
            Nut nut = nutList.get(0);
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                if (nut.isConnectedStatus()) {
                    mainActivity.showGuideViewWithFindButton(R.layout.view_guide_nut_list_find);
                }
            }
        }
    }

    /**
     * Each emission replaces the contents of mNutList. A null or empty emission leaves the list
     * empty, and the fusion list and banner are still rebuilt, so removed devices disappear from
     * view.
     */
    private void subscribeNutListVM(NutListViewModel nutListVM) {
        if (nutListVM != null) {
            nutListVM.getNuts().observe(getViewLifecycleOwner(), new Observer<List<Nut>>() {
                @Override
                public void onChanged(List<Nut> nuts) {
                    mNutList.clear();
                    if (nuts != null && nuts.size() > 0) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null) {
                            mainActivity.checkPermission();
                            // When there are devices, MainActivity checks permissions and receives
                            // the new list to refresh its device cache.
                            mainActivity.sendUpdateDeviceCacheMsg(nuts);
                        }
                        mNutList.addAll(nuts);
                        // The find-button guide is tried only when updateNutTips did not add a
                        // tips header, so the two never show together.
                        if (!updateNutTips()) {
                            showGuideViewWithFindButton(mNutList);
                        }
                    }
                    updateFusionDataList();
                    updateNutStatus();
                }
            });
        }
    }

    /**
     * There are three fixed icon slots. All are hidden first so a recycled row does not keep old
     * icons, and entries after the third are ignored.
     */
    private void setModeStatusImageList(ViewHolder holder, List<Integer> imageResIdList) {
        if (holder != null) {
            holder.setVisible(R.id.iv_list_nut_mode_status_1, false);
            holder.setVisible(R.id.iv_list_nut_mode_status_2, false);
            holder.setVisible(R.id.iv_list_nut_mode_status_3, false);
            if (imageResIdList != null && !imageResIdList.isEmpty()) {
                for (int i = 0; i < imageResIdList.size(); i++) {
                    switch (i) {
                        case 0:
                            holder.setImageResource(R.id.iv_list_nut_mode_status_1, imageResIdList.get(i));
                            holder.setVisible(R.id.iv_list_nut_mode_status_1, true);
                            break;
                        case 1:
                            holder.setImageResource(R.id.iv_list_nut_mode_status_2, imageResIdList.get(i));
                            holder.setVisible(R.id.iv_list_nut_mode_status_2, true);
                            break;
                        case 2:
                            holder.setImageResource(R.id.iv_list_nut_mode_status_3, imageResIdList.get(i));
                            holder.setVisible(R.id.iv_list_nut_mode_status_3, true);
                            break;
                    }
                }
            }
        }
    }

    /**
     * For a connected (binding) device, low power takes priority over a pending firmware update. A
     * device that is not the user's own always shows the shared label, which overrides both.
     */
    private void setDeviceNotifyStatus(ViewHolder holder, Nut nut) {
        if (holder != null && nut != null) {
            int statusTextResId = 0;
            int drawableResId = 0;
            boolean isVisible = false;
            if (nut.nutStatus == Nut.STATUS_BINDING) {
                if (nut.isCriticallyLowPower()) {
                    statusTextResId = R.string.nut_detail_status_low_power;
                    drawableResId = R.drawable.ic_list_notice_low_power;
                    isVisible = true;
                } else if (nut.isDfuEnabled() && nut.hasNewFirmwareLocally()) {
                    statusTextResId = R.string.settings_device_firmware_update;
                    drawableResId = R.drawable.ic_list_notice_update;
                    isVisible = true;
                }
            }

            if (!nut.isMine) {
                statusTextResId = R.string.nut_detail_status_share;
                drawableResId = R.drawable.ic_list_notice_shared;
                isVisible = true;
            }

            TextView statusTV = (TextView) holder.getView(R.id.tv_list_nut_notice_status);
            // Text and icon are set only when the label will be visible; otherwise the view is
            // just hidden.
            if (isVisible) {
                statusTV.setText(statusTextResId);
                UIUtils.setCompoundDrawable(statusTV, drawableResId, true);
            }
            statusTV.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The avatar ring shows the state: binding is the colored ring, losing and found is orange,
     * disconnected but with a valid RSSI (nearby) is a rotating arc, and anything else is grey.
     */
    private void setDeviceAvatarAndName(ViewHolder holder, Nut nut) {
        if (holder != null && nut != null) {
            TrickCircleImageView imageView = holder.getView(R.id.civ_list_nut_avatar);
            MyImageLoader.loadNutAvatar(imageView, nut);
            if (nut.nutStatus == Nut.STATUS_BINDING) { // 在线
                imageView.setTrickType(TrickCircleImageView.TYPE_RING_COLORS_LINEAR);
            } else if (nut.nutStatus == Nut.STATUS_LOSING && nut.isFoundStatus(getActivity())) { // Nut丢失
                imageView.setTrickType(TrickCircleImageView.TYPE_RING_ORANGE);
            } else if (nut.nutStatus == Nut.STATUS_DISCONNECT && nut.isValidRSSI()) {  // 离线，但RSSI有效：附近
                imageView.setTrickType(TrickCircleImageView.TYPE_ARC_ROTATE);
            } else {
                imageView.setTrickType(TrickCircleImageView.TYPE_RING_GREY);
            }

            holder.setText(R.id.tv_list_nut_name, nut.name);

            // Owners see icons in this order: mute, or alert-mode icons, then share. For example,
            // alert mode with both phone and device alerts on plus shared users gives phone, nut
            // and share, which fills all three slots. Temporary silence replaces the alert icons.
            if (nut.isMine) {
                boolean isShared = true;
                List<Integer> imageResIdList = new ArrayList<>();
                if (nut.sharedUsers == null || nut.sharedUsers.isEmpty()) {
                    isShared = false;
                }
                if (nut.isTempSilentOpen()) {
                    imageResIdList.add(R.drawable.ic_list_mute);
                } else if (nut.isAlertMode()) {
                    if (nut.isPhoneAlertOpen() || nut.isDeviceAlertOpen()) {
                        if (nut.isPhoneAlertOpen()) {
                            imageResIdList.add(R.drawable.ic_list_alert_mode_phone);
                        }
                        if (nut.isDeviceAlertOpen()) {
                            imageResIdList.add(R.drawable.ic_list_alert_mode_nut);
                        }
                    } else {
                        imageResIdList.add(R.drawable.ic_list_alert_mode);
                    }
                }
                if (isShared) {
                    imageResIdList.add(R.drawable.ic_list_share);
                }
                setModeStatusImageList(holder, imageResIdList);
            } else {
                setModeStatusImageList(holder, null);
            }
        }
    }

    /**
     * Builds two text lines per state, a status line and a time-and-address line. The find button
     * appears only for a connected device.
     */
    private void setDeviceStatusAndLocation(ViewHolder holder, Nut nut) {
        if (holder != null && nut != null) {
            PositionRecord model = nut.positionRecord;
            String status = "";
            String time = "";
            boolean isFindBtnVisible = false;
            if (nut.nutStatus == Nut.STATUS_BINDING) {
                isFindBtnVisible = true;
                // A connected device shows its signal-based distance and the current time, since
                // it is with the user right now.
                status = getString(R.string.home_nut_status_online) + "｜" + getString(R.string.nut_detail_status_distance) + " " + nut.getSignalDistance();

                time = FormatUtils.formatPositionTime(getActivity(), CalendarUtils.getTimestamp())
                        + "｜" + getString(R.string.home_nut_status_withyou);
            } else if (nut.nutStatus == Nut.STATUS_LOSING) {
                StringBuilder statusSB = new StringBuilder();

                // A createTime of 0 is treated as no recorded time, and the current time is shown
                // in its place.
                long timestamp = model.createTime == 0 ? CalendarUtils.getTimestamp() : model.createTime;
                // A valid RSSI means the device is within radio range though not connected, so the
                // distance comes from the signal rather than from the stored location.
                if (nut.isValidRSSI()) {
                    statusSB.append(getString(R.string.home_nut_status_nearby))
                            .append("｜").append(getString(R.string.nut_detail_status_distance))
                            .append(" ").append(nut.getSignalDistance());
                } else {
                    if (nut.isFoundStatus(getActivity())) {
                        statusSB.append(getString(R.string.nut_state_found_title));
                    } else {
                        statusSB.append(getString(R.string.home_nut_status_offline));
                    }
                    statusSB.append("｜");
                    String locationDistance = nut.getLocationDistance(getActivity());
                    if (TextUtils.isEmpty(locationDistance)) {
                        statusSB.append(getString(R.string.global_address_unavailable));
                    } else {
                        statusSB.append(getString(R.string.nut_detail_status_distance))
                                .append(" ").append(locationDistance);
                    }
                }

                status = statusSB.toString();

                StringBuilder timeSB = new StringBuilder();
                timeSB.append(FormatUtils.formatPositionTime(getActivity(), timestamp)).append("｜");
                // 地址
                MixAddress address = PrefAddressUtils.getAddress(getActivity(), nut.bleDeviceId);
                if (address != null && address.createTime == model.createTime) {
                    timeSB.append(address.getSimpleFormatAddress());
                } else {
                    reGeocodeAddress(nut);
                    timeSB.append(getString(R.string.location_record_view_on_map));
                }
                time = timeSB.toString();
            } else {
                StringBuilder statusSB = new StringBuilder();
                long timestamp = model.createTime == 0 ? CalendarUtils.getTimestamp() : model.createTime;
                if (nut.isValidRSSI()) {
                    statusSB.append(getString(R.string.home_nut_status_nearby))
                            .append("｜").append(getString(R.string.nut_detail_status_distance))
                            .append(" ").append(nut.getSignalDistance());
                } else {
                    statusSB.append(getString(R.string.home_nut_status_offline));
                    statusSB.append("｜");
                    String locationDistance = nut.getLocationDistance(getActivity());
                    if (TextUtils.isEmpty(locationDistance)) {
                        statusSB.append(getString(R.string.global_address_unavailable));
                    } else {
                        statusSB.append(getString(R.string.nut_detail_status_distance))
                                .append(" ").append(locationDistance);
                    }
                }

                status = statusSB.toString();

                StringBuilder timeSB = new StringBuilder();
                // 日期
                DeviceStatus deviceStatus = getDatabaseManager().retrieveDeviceStatus(nut.bleDeviceId);
                // A last-seen prefix is added when disconnectedTime / 1000 exceeds the position
                // timestamp by more than 3600. For example, 7,300,000 / 1000 = 7300, and 7300 -
                // 3000 = 4300 adds the prefix.
                if (deviceStatus != null && deviceStatus.disconnectedTime > 0) {
                    if (deviceStatus.disconnectedTime / 1000 - timestamp > 3600) {
                        timeSB.append(getString(R.string.nut_detail_status_last_seen)).append(" ");
                    }
                }
                timeSB.append(FormatUtils.formatPositionTime(getActivity(), timestamp)).append("｜");

                // 地址
                MixAddress address = PrefAddressUtils.getAddress(getActivity(), nut.bleDeviceId);
                if (address != null && address.createTime == model.createTime) {
                    timeSB.append(address.getSimpleFormatAddress());
                } else {
                    reGeocodeAddress(nut);
                    timeSB.append(getString(R.string.location_record_view_on_map));
                }

                time = timeSB.toString();
            }

            holder.setText(R.id.tv_list_nut_status, status);
            holder.setText(R.id.tv_list_nut_time, time);
            holder.setVisible(R.id.iv_list_nut_find, isFindBtnVisible);
            // The listener is cleared before it is set conditionally, so a recycled row cannot
            // keep the previous device's find action.
            holder.setOnClickListener(R.id.iv_list_nut_find, null);

            if (isFindBtnVisible) {
                holder.setOnClickListener(R.id.iv_list_nut_find, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), FindDeviceActivity.class);
                        intent.putExtra("nut", nut);
                        pushActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * The more icon is always shown on device rows, and member rows hide it. The menu is chosen
     * when tapped, by ownership.
     */
    private void setDeviceMoreTip(ViewHolder holder, final Nut nut) {
        if (holder != null && nut!= null) {
            holder.setVisible(R.id.iv_list_nut_more, true);
            holder.setOnClickListener(R.id.iv_list_nut_more, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nut.isMine) {
                        showNutOwnerListMore(v, nut);
                    } else {
                        showNutSharedListMore(v, nut);
                    }
                }
            });
        }
    }

    /**
     * The owner menu adds alert-mode settings to the items the shared menu offers. Item handlers
     * return true only for the ids they handle.
     */
    private void showNutOwnerListMore(View v, final Nut nut) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v, Gravity.END,
                0, R.style.ListPopupMenu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_more_about_nut:
                        // 关于Nut
                        Intent aboutIntent = new Intent(getActivity(), AboutNutActivity.class);
                        aboutIntent.putExtra("nut", nut);
                        showActivity(aboutIntent);
                        return true;
                    case R.id.action_more_more:
                        // 更多设置
                        Intent intent = new Intent(getActivity(), NutSettingActivity.class);
                        intent.putExtra("nut", nut);
                        // Uses request code 100, the same as a row tap, so closing settings
                        // refreshes the list.
                        showActivityForResult(intent, 100);
                        return true;
                    case R.id.action_more_location_record:
                        // 地址记录
                        Intent locationIntent = new Intent(getActivity(), MapLocationActivity.class);
                        locationIntent.putExtra("nut", nut);
                        showActivity(locationIntent);
                        return true;
                    case R.id.action_more_alert_mode:
                        // Alert Mode
                        Intent alertIntent = new Intent(getActivity(), AlertModeSettingActivity.class);
                        alertIntent.putExtra("nut", nut);
                        showActivity(alertIntent);
                        return true;
                }
                return false;
            }
        });
        // Inflate menu
        popupMenu.inflate(R.menu.menu_list_more);
        popupMenu.show();
    }

    /**
     * The menu for a device shared with the user has no alert-mode entry.
     */
    private void showNutSharedListMore(View v, final Nut nut) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v, Gravity.END,
                0, R.style.ListPopupMenu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_more_about_nut:
                        // 关于Nut
                        Intent aboutIntent = new Intent(getActivity(), AboutNutActivity.class);
                        aboutIntent.putExtra("nut", nut);
                        showActivity(aboutIntent);
                        return true;
                    case R.id.action_more_more:
                        // 更多设置
                        Intent intent = new Intent(getActivity(), NutSettingActivity.class);
                        intent.putExtra("nut", nut);
                        showActivityForResult(intent, 100);
                        return true;
                    case R.id.action_more_location_record:
                        // 地址记录
                        Intent locationIntent = new Intent(getActivity(), MapLocationActivity.class);
                        locationIntent.putExtra("nut", nut);
                        showActivity(locationIntent);
                        return true;
                }
                return false;
            }
        });
        // Inflate menu
        popupMenu.inflate(R.menu.menu_list_shared_more);
        popupMenu.show();
    }

    /**
     * Reverse-geocodes the device's last recorded coordinates. On errorCode 0 it stamps the
     * address with the record's createTime, so the cache check in setDeviceStatusAndLocation
     * matches, stores the address under the device id and refreshes the row. Exceptions are
     * printed and the row keeps its placeholder.
     */
    private void reGeocodeAddress(final Nut nut) {
        try {
            double longitude = nut.positionRecord.longitude;
            double latitude = nut.positionRecord.latitude;
            GeocodeClientManager.getGeocoderClient(latitude, longitude)
                    .reGeocoder(getActivity(), latitude, longitude, (address, errorCode) -> {
                if (errorCode == 0) {
                    address.createTime = nut.positionRecord.createTime;
                    PrefAddressUtils.setAddress(getActivity(), nut.bleDeviceId, address);
                    adapterNotifyChanged(nut.uuid);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only for a logged-in user. If the first group has a code, members are synced. With no
     * groups, a group sync is requested. If the first group has no code, nothing happens.
     */
    private void subscribeGroupListVM(GroupListViewModel groupListVM) {
        if (groupListVM != null) {
            groupListVM.getGroups().observe(getViewLifecycleOwner(), new Observer<List<Group>>() {
                @Override
                public void onChanged(List<Group> groups) {
                    if (MyUserManager.getInstance().isLogin()) {
                        if (groups != null && groups.size() > 0) {
                            Group group = groups.get(0);
                            if (group != null && !TextUtils.isEmpty(group.groupCode)) {
                                MainActivity mainActivity = (MainActivity) getActivity();
                                if (mainActivity != null) {
                                    mainActivity.sendSyncMemberMsg();
                                }
                            }
                        } else {
                            // 无group，请求同步
                            MainActivity mainActivity = (MainActivity) getActivity();
                            if (mainActivity != null) {
                                mainActivity.sendSyncGroupMsg();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Follows the same replace-then-rebuild pattern as the nut observer. Members appear only if
     * updateFusionDataList sees a logged-in user.
     */
    private void subscribeMemberListVM(MemberListViewModel memberListVM) {
        if (memberListVM != null) {
            memberListVM.getMembers().observe(getViewLifecycleOwner(), new Observer<List<Member>>() {
                @Override
                public void onChanged(List<Member> members) {
                    mMemberList.clear();
                    if (members != null && members.size() > 0) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null) {
                            mainActivity.checkPermission();
                        }
                        mMemberList.addAll(members);
                    }
                    updateFusionDataList();
                    updateNutStatus();
                }
            });
        }
    }

    /**
     * A member avatar always uses the grey ring. A warning icon appears for other members whose
     * device location is disabled.
     */
    private void setMemberAvatarAndName(ViewHolder holder, Member member) {
        if (holder != null && member != null) {
            TrickCircleImageView imageView = holder.getView(R.id.civ_list_nut_avatar);
            MyImageLoader.loadMemberAvatar(imageView, member);
            imageView.setTrickType(TrickCircleImageView.TYPE_RING_GREY);
            holder.setText(R.id.tv_list_nut_name, member.getMemberName(getActivity()));
            // Show Mode Status
            List<Integer> imageResIdList = new ArrayList<>();
            if (!member.isMyself() && !member.isEnableDeviceLocation()) {
                imageResIdList.add(R.drawable.img_list_toast_warn2);
            }
            setModeStatusImageList(holder, imageResIdList);
        }
    }

    /**
     * When a member has no latest position, both text lines are blank. The address cache is keyed
     * by the member's device code and checked against the position's createTime.
     */
    private void setMemberStatusAndLocation(ViewHolder holder, Member member) {
        if (holder != null && member != null) {
            Position position = member.getLatestPosition(getActivity());
            String status = "";
            String time = "";
            if (position != null) {
                StringBuilder statusSB = new StringBuilder();
                String locationDistance = member.getLocationDistance(getActivity());
                if (TextUtils.isEmpty(locationDistance)) {
                    statusSB.append(getString(R.string.global_address_unavailable));
                } else {
                    statusSB.append(getString(R.string.nut_detail_status_distance))
                            .append(" ").append(locationDistance);
                }

                status = statusSB.toString();

                StringBuilder timeSB = new StringBuilder();
                timeSB.append(FormatUtils.formatPositionTime(getActivity(), position.createTime)).append("｜");

                // 地址
                MixAddress address = PrefAddressUtils.getAddress(getActivity(), member.getDeviceCode());
                if (address != null && address.createTime == position.createTime) {
                    timeSB.append(address.getSimpleFormatAddress());
                } else {
                    reGeocodeAddress(member, position.createTime, position.latitude, position.longitude);
                    timeSB.append(getString(R.string.location_record_view_on_map));
                }

                time = timeSB.toString();
            }

            holder.setText(R.id.tv_list_nut_status, status);
            holder.setText(R.id.tv_list_nut_time, time);
            // Hides the more and find icons, which a device row bound earlier to the same holder
            // may have shown.
            holder.setVisible(R.id.iv_list_nut_more, false);
            holder.setVisible(R.id.iv_list_nut_find, false);
        }
    }

    /**
     * The member version stores the address under the device code and refreshes the row by
     * userCode, which is the id member entries carry in mFusionDataList.
     */
    private void reGeocodeAddress(final Member member, final long createTime,
                                  double latitude, double longitude) {
        try {
            GeocodeClientManager.getGeocoderClient(latitude, longitude)
                    .reGeocoder(getActivity(), latitude, longitude, (address, errorCode) -> {
                if (errorCode == 0) {
                    address.createTime = createTime;
                    PrefAddressUtils.setAddress(getActivity(), member.getDeviceCode(), address);
                    adapterNotifyChanged(member.userCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binding in onStart is matched by unbinding in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindBleService();
    }

    /**
     * The banner is refreshed here because Bluetooth or location may have been toggled while
     * paused. RSSI polling and the receiver run only while resumed.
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
        NutTrackerApplication.getInstance().getStatsApi().logPageBegin("page_device_list");
    }

    @Override
    public void onPause() {
        // The receiver and polling stop before super.onPause, matching the order they started in
        // onResume.
        unregisterLocalBroadcast();
        stopReadRSSIHandler();
        super.onPause();
        NutTrackerApplication.getInstance().getStatsApi().logPageEnd("page_device_list");
    }

    @Override
    public void onStop() {
        unBindBleService();
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Drops the cached devices once the fragment leaves its activity.
        mNutList.clear();
        super.onDetach();
    }

    /**
     * Only request code 100, used by the device settings launches, triggers a full list refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                adapterNotifyChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Acts on the row at mClickedPosition, and only on device rows. The dialog tag chooses the
     * action: "dfu" opens the update screen, "download_failed" retries the firmware download with
     * this fragment as listener again, and other tags are ignored.
     */
    @Override
    public void onClick(DialogFragment dialog, int which) {
        if (mClickedPosition < 0 || mClickedPosition >= mFusionDataList.size()) return;
        FusionData data = mFusionDataList.get(mClickedPosition);
        if (data.type == TYPE_DEVICE) {
            Nut nut = findDeviceForNutList(data.uuid);
            Product product = ProductDataHelper.getInstance().getProductById(nut.productId);
            if (product != null && product.firmware != null) {
                String tag = dialog.getTag();
                switch (tag) {
                    case "dfu":
                        gotoDfuActivity(nut);
                        break;
                    case "download_failed":
                        DfuHelper.downloadFirmware(getActivity(), product.productId, product.firmware, this);
                        break;
                }
            }
        }
    }

    /**
     * The navigation helpers in this group do nothing when the fragment is detached.
     */
    private void showActivity(Intent intent) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.showActivity(intent);
    }

    private void showActivityForResult(final Intent intent, final int requestCode) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.showActivityForResult(intent, requestCode);
    }

    private void pushActivity(final Intent intent) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.pushActivity(intent);
    }

    private void pushActivityForResult(final Intent intent, final int requestCode) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.pushActivityForResult(intent, requestCode);
    }

    /**
     * The home_tips extra tells the target screen it was opened from the tips header.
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
     * Uses the device at mClickedPosition when that index fits mNutList; otherwise it uses the
     * first device and stores 0 back. Does nothing when there are no devices.
     */
    public void gotoAlertModeActivity() {
        if (mNutList != null && !mNutList.isEmpty()) {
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
    }

    public void gotoBeginnerGuideActivity() {
        Intent intent = new Intent(getActivity(), BeginnerGuideActivity.class);
        showActivity(intent);
    }

    /**
     * Opens the Chinese release-note asset when GeneralUtil.isChinese is true, and the English one
     * otherwise.
     */
    public void gotoReleaseNoteActivity() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            String assetResName = "releaseNoteEN.md";
            if (GeneralUtil.isChinese(mainActivity)) {
                assetResName = "releaseNoteCN.md";
            }
            Intent intent = new Intent(mainActivity, MarkdownActivity.class);
            intent.putExtra("title_name", getString(R.string.about_list_release_note));
            intent.putExtra("asset_res_name", assetResName);
            showActivity(intent);
        }
    }

    /**
     * MainActivity prepares and starts the add-device flow.
     */
    public void gotoAddDeviceActivity() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.prepareAddDeviceActivity();
        }
    }

    public void gotoPairDeviceActivity() {
        Intent intent = new Intent(getActivity(), ScanDeviceActivity.class);
        // Passes a new ArrayList holding the current devices as parcelables.
        intent.putParcelableArrayListExtra("nuts", new ArrayList<>(mNutList));
        pushActivity(intent);
    }

    /**
     * The banner appears only when there are devices. Priority order is Bluetooth off, location
     * off, inside the safe region, silence time, and then the phone alert settings of the first
     * connected nut in alert mode. Warning states use background c13; the rest keep c4.
     */
    public void updateNutStatus() {
        TextView statusView = mView.findViewById(R.id.tv_home_status);
        String content = "";
        int backgroundColor = R.color.c4; // default background color
        int textColor = R.color.c1; // default text color
        int resId = 0;
        boolean isShow = false;
        if (mNutList != null && !mNutList.isEmpty()) {
            if (!GeneralUtil.isBluetoothEnabled(getActivity())) {
                content = getString(R.string.home_subtitle_bluetooth_off);
                resId = R.drawable.ic_list_warning_bluetooth;
                backgroundColor = R.color.c13; // warning background color
                isShow = true;
            } else if (!GeneralUtil.isLocationEnabled(getActivity())) {
                content = getString(R.string.home_subtitle_location_off);
                resId = R.drawable.ic_list_warning_location;
                backgroundColor = R.color.c13; // warning background color
                isShow = true;
            } else {
                if (MyUserManager.getInstance().isInSafeRegion(getContext())) {
                    content = getString(R.string.home_subtitle_region_inner);
                    resId = R.drawable.ic_list_warning_disturb_loaction;
                    textColor = R.color.c2;
                    isShow = true;
                } else if (MyUserManager.getInstance().isInSilenceTime()) {
                    content = getString(R.string.home_subtitle_in_silence_time);
                    resId = R.drawable.ic_list_warning_disturb_sleep;
                    textColor = R.color.c2;
                    isShow = true;
                } else {
                    // Only the first connected nut in alert mode matters; the loop breaks after it
                    // whatever the alert settings are.
                    for (Nut nut : mNutList) {
                        if (nut.isConnectedStatus() && nut.isAlertMode()) {
                            String smartAlert =
                                    getString(R.string.app_setting_phone_smart_alert);
                            String phoneAlertSound =
                                    getString(R.string.app_setting_phone_alert_sound);
                            String phoneAlertVibration =
                                    getString(R.string.app_setting_phone_alert_vibration);
                            String phoneAlertStatus = "";
                            String settings_phone_alert = getString(R.string.settings_phone_alert);
                            if (MyUserManager.getInstance().isSmartAlertOpen()) {
                                phoneAlertStatus = smartAlert;
                                resId = R.drawable.ic_list_phone_shake_ring;
                                isShow = true;
                            } else {
                                // Sound alone, sound plus vibration and vibration alone each get
                                // their own text and icon. With neither of them and no smart
                                // alert, content stays empty and the banner stays hidden.
                                if (MyUserManager.getInstance().isPhoneAlertSoundOpen()) {
                                    if (!MyUserManager.getInstance().isPhoneAlertVibrationOpen()) {
                                        phoneAlertStatus = String.format("%s: %s",
                                                settings_phone_alert, phoneAlertSound);
                                        resId = R.drawable.ic_list_phone_ring;
                                        isShow = true;
                                    } else {
                                        phoneAlertStatus = String.format("%s: %s + %s",
                                                settings_phone_alert, phoneAlertSound, phoneAlertVibration);
                                        resId = R.drawable.ic_list_phone_shake_ring;
                                        isShow = true;
                                    }
                                } else {
                                    if (MyUserManager.getInstance().isPhoneAlertVibrationOpen()) {
                                        phoneAlertStatus = String.format("%s: %s",
                                                settings_phone_alert, phoneAlertVibration);
                                        resId = R.drawable.ic_list_phone_shake;
                                        isShow = true;
                                    }
                                }
                            }
                            textColor = R.color.c2;
                            content = phoneAlertStatus;
                            break;
                        }
                    }
                }
            }
        }

        if (isShow) {
            mView.findViewById(R.id.fl_home_status).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.fl_home_status).setBackgroundColor(ContextCompat.getColor(getContext(), backgroundColor));
            // Empty content leaves the previous text in place.
            if (!TextUtils.isEmpty(content)) {
                statusView.setText(content);
            }
            statusView.setTextColor(ContextCompat.getColor(getContext(), textColor));
            // Every branch that sets isShow also sets resId, so the icon here is always a real
            // resource.
            UIUtils.setCompoundDrawable(statusView, resId, true);
        } else {
            mView.findViewById(R.id.fl_home_status).setVisibility(View.GONE);
        }
    }

    /**
     * Each child view is null-checked, so a header layout without some of them still binds the
     * rest.
     */
    private void setTipsHeaderView(FrameLayout headerView, Drawable headerBackground,
                                   int iconResId, String title, String description,
                                   View.OnClickListener closeListener, View.OnClickListener btnListener) {
        if (headerView != null) {
            FrameLayout headerBg = headerView.findViewById(R.id.fl_device_list_tips_bg);
            ImageView iconIV = headerView.findViewById(R.id.iv_device_list_tips_icon);
            TextView titleTV = headerView.findViewById(R.id.tv_device_list_tips_title);
            TextView descTV = headerView.findViewById(R.id.tv_device_list_tips_description);
            ImageView closeIV = headerView.findViewById(R.id.iv_device_list_tips_close);
            Button button = headerView.findViewById(R.id.btn_device_list_tips_goto);

            if (headerBg != null) {
                headerBg.setBackground(headerBackground);
            }

            if (iconIV != null) {
                iconIV.setImageResource(iconResId);
            }

            if (titleTV != null) {
                titleTV.setText(title);
            }

            if (descTV != null) {
                descTV.setText(description);
            }

            if (closeIV != null) {
                closeIV.setOnClickListener(closeListener);
            }

            if (button != null) {
                button.setOnClickListener(btnListener);
            }
        }
    }

    /**
     * Returns true only if the tips header was added. Priority: the permission, silent-mode and
     * alert-mode features, then the mini-program notice (only where enabled), then the release
     * note. Each tip is checked against its own key, and the first unshown one wins.
     */
    public boolean updateNutTips() {
        // Do show flag
        boolean needShowTips = false;
        // Home tips Background
        int headerBackgroundResId = R.drawable.bg_tips_feature_header;
        // Home tips default
        int headerIconResId = R.drawable.ic_list_tips_feature;// 提示
        String headerTitle = "";
        String headerDescription = "";

        MainActivity mainActivity = (MainActivity) getActivity();
        // With no activity there is nothing to show, so the caller may try the find guide.
        if (mainActivity == null) return false;

        if (!PrefUtils.isShowTipsFeature(mainActivity, getTipsFeaturePermissionVersion())) { // 优先显示 Permission Feature
            headerIconResId = R.drawable.ic_list_tips_feature;
            headerTitle = getString(R.string.permission_setting_title);// 权限授权状态
            headerDescription = getString(R.string.permission_status_background_desc);
            needShowTips = true;
        } else if (!PrefUtils.isShowTipsFeature(mainActivity, getTipsFeatureSilentModeVersion())) { // 免打扰模式
            headerIconResId = R.drawable.ic_list_tips_feature;
            headerTitle = getString(R.string.silent_mode_setting_title);// 免打扰模式
            headerDescription = getString(R.string.silence_tips);
            needShowTips = true;
        } else if (!PrefUtils.isShowTipsFeature(mainActivity, getTipsFeatureAlertModeVersion())) { // 跟踪模式
            headerIconResId = R.drawable.ic_list_tips_feature;
            headerTitle = getString(R.string.settings_tab_text_mode_tracker);// 跟踪模式
            headerDescription = getString(R.string.settings_tracker_mode_tips);
            needShowTips = true;
        } else if (!PrefUtils.isShowTipsNotification(mainActivity, getTipsNotificationVersion())
                && TargetUtils.isEnableWXMiniProgram(mainActivity)) { // 小程序
            // Both notification-type tips use the notification background instead of the feature
            // one.
            headerBackgroundResId = R.drawable.bg_tips_notification_header; // 注意这里是Notification的样式
            headerIconResId = R.drawable.ic_list_tips_notification;
            // Wechat MP流程
            headerTitle = getString(R.string.about_list_wechat_miniprogram);
            headerDescription = getString(R.string.wechat_miniprogram_tips);
            needShowTips = true;
        } else if (!PrefUtils.isShowTipsNotification(mainActivity, getTipsVersionVersion())) { // 升级提示
            headerBackgroundResId = R.drawable.bg_tips_notification_header; // 注意这里是Notification的样式
            headerIconResId = R.drawable.ic_list_tips_version;
            headerTitle = getString(R.string.about_list_release_note);// 更新日志
            headerDescription = String.format("%s v%s %s",
                    getString(R.string.app_name),
                    GeneralUtil.getAppVersionName(),
                    headerTitle);
            needShowTips = true;
        }

        try {
            if (!needShowTips || headerBackgroundResId == 0 || headerIconResId == 0) {
                removeHeaderViewHomeTips();
                return false;
            }
            inflateHeaderViewHomeTips();
            final Drawable headerBackground = ContextCompat.getDrawable(mainActivity, headerBackgroundResId);
            // The listeners tell which tip is showing by comparing this captured title with the
            // strings, so the five titles must stay distinct.
            final String titleName = headerTitle;
            setTipsHeaderView((FrameLayout) mHeaderHomeTips, headerBackground,
                    headerIconResId, headerTitle, headerDescription,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (titleName.equals(getString(R.string.permission_setting_title))) {
                        PrefUtils.saveShowedTipsFeature(mainActivity, getTipsFeaturePermissionVersion());
                    } else if (titleName.equals(getString(R.string.silent_mode_setting_title))) {
                        PrefUtils.saveShowedTipsFeature(mainActivity, getTipsFeatureSilentModeVersion());
                    } else if (titleName.equals(getString(R.string.settings_tab_text_mode_tracker))) {
                        PrefUtils.saveShowedTipsFeature(mainActivity, getTipsFeatureAlertModeVersion());
                    } else if (titleName.equals(getString(R.string.about_list_wechat_miniprogram))) {
                        PrefUtils.saveShowedTipsNotification(mainActivity, getTipsNotificationVersion());
                    } else if (titleName.equals(getString(R.string.about_list_release_note))) {
                        PrefUtils.saveShowedTipsNotification(mainActivity, getTipsVersionVersion());
                    }
                    removeHeaderViewHomeTips();
                }
            },
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (titleName.equals(getString(R.string.permission_setting_title))) {
                        PrefUtils.saveShowedTipsFeature(mainActivity, getTipsFeaturePermissionVersion());
                        gotoPermissionActivity();
                    } else if (titleName.equals(getString(R.string.silent_mode_setting_title))) {
                        PrefUtils.saveShowedTipsFeature(mainActivity, getTipsFeatureSilentModeVersion());
                        // 设置默认时间段
                        MyUserManager.getInstance().setDefaultSilentPeriod(getString(R.string.more_list_silence_time));
                        gotoSilentModeActivity();
                    } else if (titleName.equals(getString(R.string.settings_tab_text_mode_tracker))) {
                        PrefUtils.saveShowedTipsFeature(mainActivity, getTipsFeatureAlertModeVersion());
                        gotoAlertModeActivity();
                    } else if (titleName.equals(getString(R.string.about_list_wechat_miniprogram))) {
                        PrefUtils.saveShowedTipsNotification(mainActivity, getTipsNotificationVersion());
                        // 跳转到小程序
                        WechatShareUtils.launchMiniProgram(mainActivity, WechatShareUtils.MP_HOME_PATH);
                    } else if (titleName.equals(getString(R.string.about_list_release_note))) {
                        PrefUtils.saveShowedTipsNotification(mainActivity, getTipsVersionVersion());
                        gotoReleaseNoteActivity();
                    }
                    removeHeaderViewHomeTips();
                }
            });
            addHeaderViewHomeTips();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Device ids in mNutList order. Empty, never null, when there are no devices.
     */
    public List<String> getNutListDeviceIds() {
        List<String> uuidList = new ArrayList<>();
        if (mNutList != null && !mNutList.isEmpty()) {
            for (Nut nut : mNutList) {
                uuidList.add(nut.bleDeviceId);
            }
        }
        return uuidList;
    }

    /**
     * Updates only devices that are not connected. It stores the RSSI and refreshes that row;
     * status is not changed.
     */
    public void updateNearbyStateByDeviceId(String deviceId, int newRssi) {
        if (mNutList.isEmpty()) {
            return;
        }
        int size = mNutList.size();
        for (int i = 0; i < size; i++) {
            Nut nut = mNutList.get(i);
            if (nut.bleDeviceId.equals(deviceId)) {
                if (nut.nutStatus == Nut.STATUS_BINDING) {
                    // 已连接状态，不处理
                    return;
                }
                nut.rssi = newRssi;
                adapterNotifyChanged(nut.bleDeviceId);
                return;
            }
        }
    }

    /**
     * The first RSSI from a device that is not binding marks it binding and persists it through
     * MainActivity. Every RSSI event also runs checkDfuUpdate, even for an id not in mNutList.
     */
    public void updateRSSIByDeviceId(String deviceId, int newRssi) {
        if (mNutList.isEmpty()) {
            return;
        }
        int size = mNutList.size();
        for (int i = 0; i < size; i++) {
            Nut nut = mNutList.get(i);
            if (nut.bleDeviceId.equals(deviceId)) {
                if (nut.nutStatus != Nut.STATUS_BINDING) {
                    // 更新设备在线状态：在线
                    nut.nutStatus = Nut.STATUS_BINDING;
                    // update to DB
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.updateNutToDB(nut);
                    }
                }
                nut.rssi = newRssi;
                adapterNotifyChanged(nut.bleDeviceId);
                checkDfuUpdate();
                return;
            }
        }

        checkDfuUpdate();
    }

    /**
     * Gated by a preference flag. Connected devices with a pending firmware are grouped by
     * productId with their names joined; two product-7 devices named A and B give "\"A\"、\"B\"".
     * The flag is cleared before the dialogs show, so only one round appears until the flag is set
     * again.
     */
    private void checkDfuUpdate() {
        if (!mNutList.isEmpty() && PrefUtils.isShowDfuDialog(getContext())) {
            SparseArray<StringBuilder> nutSA = new SparseArray<>(); // 提示内容
            for (Nut nut : mNutList) {
                if (nut.isDfuEnabled() && nut.hasNewFirmwareLocally() && nut.isConnectedStatus()) {
                    if (nutSA.indexOfKey(nut.productId) >= 0) {
                        StringBuilder sb = nutSA.get(nut.productId);
                        sb.append("、\"").append(nut.name).append("\"");
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append("\"").append(nut.name).append("\"");
                        nutSA.put(nut.productId, sb);
                    }
                }
            }
            if (nutSA.size() > 0) {
                PrefUtils.setShowDfuDialog(getContext(), false); // 重置DFU提醒Flag
                // Show DFU Update Dialog
                final int size = nutSA.size();
                // One dialog per product group whose Product has firmware, listing that group's
                // device names.
                for (int index = 0; index < size; index++) {
                    int key = nutSA.keyAt(index);
                    Product product = ProductDataHelper.getInstance().getProductById(key);
                    if (product.firmware != null) {
                        showDfuUpdateDialog(product.firmware, nutSA.get(key).toString());
                    }
                }
            }
        }
    }

    /**
     * An information dialog with a single button and a null listener, so dismissing it does
     * nothing else.
     */
    private void showDfuUpdateDialog(Firmware firmware, String deviceName) {
        EasyDialog.singleRightBtn(getActivity(),
                getString(R.string.dfu_title),
                getString(R.string.dmsg_dfu_update_tips, deviceName, firmware.description),
                R.string.dbtn_iknow, null)
                .show(getActivity());
    }

    private void gotoDfuActivity(Nut nut) {
        Intent intent = new Intent(getContext(), DfuActivity.class);
        intent.putExtra("nut", nut);
        pushActivity(intent);
    }

    /**
     * A lightweight row key; the adapter resolves it to a Nut or Member on each bind.
     */
    private class FusionData {
        int type; // 0: device, 1: member
        /**
         * bleDeviceId for devices and userCode for members; the lookups and indexOfFusionList
         * match on it.
         */
        String uuid;
    }

    /**
     * Devices first, then members for a logged-in user. This order matches the section indexes
     * computed in updateSectionTitle, which runs next, followed by a full refresh.
     */
    private void updateFusionDataList() {
        mFusionDataList.clear();
        if (mNutList != null && !mNutList.isEmpty()) {
            for (Nut nut : mNutList) {
                FusionData data = new FusionData();
                data.type = TYPE_DEVICE;
                data.uuid = nut.bleDeviceId;
                mFusionDataList.add(data);
            }
        }
        if (MyUserManager.getInstance().isLogin()) {
            if (mMemberList != null && !mMemberList.isEmpty()) {
                for (Member member : mMemberList) {
                    FusionData data = new FusionData();
                    data.type = TYPE_MEMBER;
                    data.uuid = member.userCode;
                    mFusionDataList.add(data);
                }
            }
        }
        updateSectionTitle();
        adapterNotifyChanged();
    }

    /**
     * Linear search by bleDeviceId. Returns null and logs when the id is empty or not found.
     */
    private Nut findDeviceForNutList(String uuid) {
        if (TextUtils.isEmpty(uuid) || mNutList == null || mNutList.isEmpty()) {
            Timber.e("findDeviceForNutList fail, parameter is invalid");
            return null;
        }
        for (Nut nut : mNutList) {
            if (!TextUtils.isEmpty(nut.bleDeviceId) && nut.bleDeviceId.equals(uuid)) {
                return nut;
            }
        }
        Timber.e("findDeviceForNutList fail, nut not exist");
        return null;
    }

    /**
     * Linear search by userCode, with the same null and logging behavior as the device lookup.
     */
    private Member findMemberForNutList(String uuid) {
        if (TextUtils.isEmpty(uuid) || mMemberList == null || mMemberList.isEmpty()) {
            Timber.e("findMemberForNutList fail, parameter is invalid");
            return null;
        }
        for (Member member : mMemberList) {
            if (!TextUtils.isEmpty(member.userCode) && member.userCode.equals(uuid)) {
                return member;
            }
        }
        Timber.e("findMemberForNutList fail, member not exist");
        return null;
    }

    /**
     * Returns the index of the first entry with this uuid, or -1 when the uuid is empty, the list
     * is empty or there is no match.
     */
    private int indexOfFusionList(String uuid) {
        if (TextUtils.isEmpty(uuid) || mFusionDataList == null || mFusionDataList.isEmpty()) {
            Timber.e("indexOfFusionList fail, parameter is invalid");
            return -1;
        }
        for (FusionData data : mFusionDataList) {
            if (!TextUtils.isEmpty(data.uuid) && data.uuid.equals(uuid)) {
                return mFusionDataList.indexOf(data);
            }
        }
        return -1;
    }

    /**
     * The returned string is the key passed to PrefUtils both when checking a tip and when saving
     * it as shown, so both calls must use the same getter.
     */
    public static String getTipsFeaturePermissionVersion() { // 权限提醒
        return "tips_feature_permission_1";
    }

    public static String getTipsFeatureSilentModeVersion() { // 免打扰模式
        return "tips_feature_silent_mode_1";
    }

    public static String getTipsFeatureAlertModeVersion() { // 跟踪模式
        return "tips_feature_alert_mode_1";
    }

    public static String getTipsNotificationVersion() { // 小程序
        return "tips_notification_1";
    }

    /**
     * The key for the release-note tip. It is checked and saved with the notification methods, not
     * the feature methods.
     */
    public static String getTipsVersionVersion() { // 版本更新提示
        return "tips_version_v3.11.78";
    }

    /**
     * Debounces item taps per listener instance. A tap less than 1000 ms after the last accepted
     * one is dropped: accepted at 5000, dropped at 5600, accepted at 6100. Accepted positions are
     * adjusted for headers and then for sections.
     */
    private abstract class OnMultiItemClickListener implements MultiItemTypeAdapter.OnItemClickListener {
        private static final int MIN_CLICK_DELAY_TIME = 1000;
        /**
         * Starts at 0, so the first tap is always accepted.
         */
        private long lastClickTime = 0;

        @Override
        public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                // Adjust Position
                int adjustPosition = mHeaderFooterAdapter.adjustPosition(position);
                adjustPosition = mSectionAdapter.adjustPosition(adjustPosition);

                onMultiItemClick(view, adjustPosition);
            }
        }

        @Override
        public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
            return false;
        }

        public abstract void onMultiItemClick(View view, int position);
    }
}
