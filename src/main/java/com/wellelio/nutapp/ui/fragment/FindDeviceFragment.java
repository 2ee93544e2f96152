/*
 * Drives the find-device screen for one Nut held by FindDeviceActivity: the avatar animation, the
 * radar scale and the distance texts follow the tracker's connection and RSSI state. The ring
 * button toggles ringing on the device by sending the new state through the host activity. While
 * ringing is on, a main-thread handler re-sends the ring message every 20 seconds; turning it off,
 * finishing or destroying the view removes those posts. Each start of ringing counts toward the
 * app-review prompt, and each stop logs stats events including the ringing duration. The host
 * activity is cast to FindDeviceActivity, so this fragment must live inside it.
 */
package com.wellelio.nutapp.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.widget.RadarView;
import com.wellelio.nutapp.ui.common.widget.TrickCircleImageView;
import com.wellelio.nutapp.ui.device.FindDeviceActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.PrefUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link FindDeviceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FindDeviceFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "FindDeviceFragment";

    private View mView;
    private RadarView mSignalRadar;
    private TrickCircleImageView mAvatar;
    private TextView tvDeviceStatus;
    private TextView tvDeviceExtraStatus;
    private ImageView ivDeviceRingStatus;

    private Nut mNut;
    private boolean isDeviceRing = false;
    /**
     * Set when ringing starts and read when it stops, to log the duration of that find session.
     */
    private long findBeginTime;

    // 手机APP查找Nut设备，如果打开后没有主动关闭，则定时发送铃声，直至手机关闭
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 20 seconds whether or not ringing is on, so only removeCallbacks
     * ends the chain; while ringing, each run re-sends "on" to the device.
     */
    private Runnable mRetryFindRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDeviceRing) {
                sendFindDeviceMsg(isDeviceRing);
            }
            mHandler.postDelayed(mRetryFindRunnable, 20 * 1000);
        }
    };
    /**
     * The first re-send happens 20 s after ringing starts, because toggleRingState already sent
     * the initial message.
     */
    private void startRetryFindHandler() {
        try {
            mHandler.postDelayed(mRetryFindRunnable, 20 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Removes every pending post of the runnable, which stops the self-rescheduling loop.
     */
    private void stopRetryFindHandler() {
        try {
            mHandler.removeCallbacks(mRetryFindRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注意,按系统正常使用,默认必须有个空构造方法
     */
    public FindDeviceFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FindDeviceFragment.
     */
    public static FindDeviceFragment newInstance() {
        return new FindDeviceFragment();
    }

    /**
     * The initial Nut is read from the host activity's mNut field, so the screen is filled as soon
     * as the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_find_device, container, false);
        mSignalRadar = mView.findViewById(R.id.rv_signal_radar);
        mAvatar = mView.findViewById(R.id.civ_avatar);
        tvDeviceStatus = mView.findViewById(R.id.tv_device_status);
        tvDeviceExtraStatus = mView.findViewById(R.id.tv_device_extra_status);

        mView.findViewById(R.id.bt_find_device_finish).setOnClickListener(this);
        ivDeviceRingStatus = mView.findViewById(R.id.iv_device_ring_status);
        ivDeviceRingStatus.setOnClickListener(this);

        FindDeviceActivity activity = (FindDeviceActivity) getActivity();
        if (activity != null) {
            updateViewStatus(activity.mNut);
        }

        return mView;
    }

    /**
     * If the device is ringing, a single toggle sends "off" and logs the find stats before retries
     * are stopped.
     */
    public void onFinishFragment() {
        if (isDeviceRing) {
            toggleRingState();
        }
        // 停止定时发送铃声消息
        stopRetryFindHandler();
    }

    @Override
    public void onDestroyView() {
        // Stops the re-send loop so the handler does not keep messaging the device after this view
        // is gone.
        stopRetryFindHandler();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_find_device_finish) {
            onFinishFragment();
            // Back navigation runs 400 ms after the finish tap, and only if the fragment is still
            // attached at that time.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FindDeviceActivity activity = (FindDeviceActivity) getActivity();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                }
            }, 400);
        } else if (id == R.id.iv_device_ring_status) {
            toggleRingState();
        }
    }


    /**
     * Toggling starts ringing only when it is currently off; if called while ringing, it would
     * stop it instead.
     */
    public void startFindDevice() {
        /*开始播放铃声*/
        toggleRingState();
    }

    ///----------------------------Ring State on Device------------------------------------------

    private void toggleRingState() {
        // The flag is flipped before sending, so the device receives the new state.
        isDeviceRing = !isDeviceRing;
        sendFindDeviceMsg(isDeviceRing);

        if (isDeviceRing) {
            // 开启后播放一段特定外观的水波动画
            if (mAvatar.getTrickType() != 3) {
                mAvatar.setTrickType(TrickCircleImageView.TYPE_RING_BLINKING);
            }
            ivDeviceRingStatus.setImageResource(R.drawable.btn_call_ring_stop);
            // 防呆处理：开启定时发送铃声消息，以便随时可结束定位与响铃
            startRetryFindHandler();

            // stats
            findBeginTime = CalendarUtils.getTimestampInMillis();
            triggerReviewApp();

        } else {
            // 结束播放铃声动画，恢复正常动画
            if (mAvatar.getTrickType() == 3) {
                mAvatar.setTrickType(TrickCircleImageView.TYPE_RING_COLORS_LINEAR);
            }
            ivDeviceRingStatus.setImageResource(R.drawable.btn_call_ring);
            // 停止定时发送铃声消息，以便随时可结束定位与响铃
            stopRetryFindHandler();

            // stats
            statsDeviceFindEvent(mNut, findBeginTime);
        }

        // 禁止立即重复点击造成的bug
        setDeviceRingEnable(false);
    }

    /**
     * Nothing is sent when the fragment is detached.
     */
    private void sendFindDeviceMsg(boolean ringState) {
        FindDeviceActivity activity = (FindDeviceActivity) getActivity();
        if (activity != null) {
            activity.sendCallDeviceMessage(ringState);
        }
    }

    ///----------------------------Ring State on Device------------------------------------------

    public void updateViewStatus(Nut nut) {
        if (nut == null) {
            return;
        }

        mNut = nut;
        MyImageLoader.loadNutAvatar(mAvatar, nut);

        // 判断寻找的是否在附近
        float signalPercent = 0f;
        String distanceTitle = "";
        String distanceInfo = "";
        // Connected: the radar uses the signal percent, and the title is near, moderate or far
        // depending on signal strength.
        if (nut.isConnectedStatus()) {
            signalPercent = nut.getSignalPercent();
            if (mAvatar.getTrickType() == 7 || mAvatar.getTrickType() == 4) {
                mAvatar.setTrickType(TrickCircleImageView.TYPE_RING_COLORS_LINEAR);
            }
            distanceTitle = nut.isSignalStrong() ? getString(R.string.home_nut_status_near)
                    : nut.isSignalModerate() ? getString(R.string.home_nut_status_moderate) : getString(R.string.home_nut_status_far);
            distanceInfo = getString(R.string.nut_detail_status_distance) + " " + nut.getSignalDistance();
        } else if (nut.isValidRSSI()) {
            signalPercent = nut.getSignalPercent();
            if (mAvatar.getTrickType() != 7) {
                mAvatar.setTrickType(TrickCircleImageView.TYPE_ARC_ROTATE);
            }
            distanceTitle = getString(R.string.home_nut_status_nearby);
            distanceInfo = getString(R.string.nut_detail_status_distance) + " " + nut.getSignalDistance();
        } else {
            if (mAvatar.getTrickType() != 4) {
                mAvatar.setTrickType(TrickCircleImageView.TYPE_RING_GREY);
            }
            distanceTitle = getString(R.string.home_nut_status_disconnect);
            distanceInfo = nut.getLocationDistance(getActivity());
        }

        if (mSignalRadar != null) {
            mSignalRadar.reScaleWithPercent(signalPercent);
        }

        if (tvDeviceStatus != null) {
            tvDeviceStatus.setText(distanceTitle);
        }
        if (tvDeviceExtraStatus != null) {
            tvDeviceExtraStatus.setText(distanceInfo);
        }
        if (ivDeviceRingStatus != null) {
            // Re-applied on every refresh so the ring icon always matches isDeviceRing.
            ivDeviceRingStatus.setImageResource(isDeviceRing ? R.drawable.btn_call_ring_stop : R.drawable.btn_call_ring);
        }
    }

    /**
     * 在点击到有效响应到下次可响应点击的这段时间内禁止用户再次点击
     */
    public void setDeviceRingEnable(boolean enable) {
        if (ivDeviceRingStatus != null) {
            ivDeviceRingStatus.setEnabled(enable);
        }
    }

    /**
     * saveUserRatingFind returns the running find count, and the dialog shows only when that count
     * is exactly 3 and rating display is allowed; for example, the third ring start shows it and
     * the fourth does not.
     */
    private void triggerReviewApp() {
        FindDeviceActivity activity = (FindDeviceActivity) getActivity();
        if (activity != null) {
            int clickCount = PrefUtils.saveUserRatingFind(activity, 1);
            if (clickCount == 3 && PrefUtils.isUserRatingShow(activity)) {
                activity.showReviewAppDialog();
            }
        }
    }

    /**
     * A missing Nut or category is recorded as "Null"; the same map is logged once as a count
     * event and once with start and end times as a duration event.
     */
    private void statsDeviceFindEvent(Nut nut, long findBeginTime) {
        long findEndTime = CalendarUtils.getTimestampInMillis();

        Map map = new HashMap<>();
        map.put("key_device_id", nut != null ? "" + nut.productId : "Null");
        map.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
        map.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getCurrentHour());
        // 记录各种设备的总查找次数
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_phone_find_device", map);
        // 全局或选择设备的寻找开始点，上面已统计，下面还是统计时长
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_phone_find_device_duration", map, findBeginTime, findEndTime);
    }

}
