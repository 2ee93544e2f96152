/*
 * Runs a fixed sequence of six checks against one connected device and shows each check's state in
 * a list. The hosting DeviceTestModeActivity calls updateDeviceInfo to reset the cases for a
 * device, then calls delayNextDeviceTestCase. After the delay, startDeviceTestMode sends the
 * command for the first untested case and marks it as testing. The service's reply comes back
 * through the activity to handleDeviceControlCallback, and updateDeviceTestResult records pass or
 * fail on the case in progress. It then schedules the next case or, after the last one, asks the
 * activity to return to scanning. Cases run one at a time, so at most one is ever in the testing
 * state.
 */
package com.wellelio.nutapp.ui.dtm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Must be hosted by DeviceTestModeActivity, because the helper methods below cast getActivity() to
 * that class.
 */
public class DeviceTestFragment extends BaseFragment {
    public static final String TAG = "DeviceTestFragment";

    /**
     * Case kinds. startDeviceTestMode switches on them to choose the command to send, and
     * updateDeviceTestResult switches on them to choose the description prefix.
     */
    private static final int TYPE_READ_RSSI = 10;
    private static final int TYPE_READ_HARDWARE = 11;
    private static final int TYPE_READ_FIRMWARE = 12;
    private static final int TYPE_READ_BATTERY = 13;
    private static final int TYPE_WRITE_FIND_DEVICE = 21;
    private static final int TYPE_WRITE_SHUTDOWN_DEVICE = 22;

    /**
     * Status of a case. Only a case at -1 (not tested) can be picked by startDeviceTestMode, and
     * the adapter maps each status to a tip, a colour and an icon.
     */
    private static final int STATUS_NOT_TESTED = -1;
    private static final int STATUS_PASSED = 0;
    private static final int STATUS_FAILED = 1;
    private static final int STATUS_TESTING = 2;

    private static final String TIPS_NOT_TESTED = "未测试";
    private static final String TIPS_TEST_PASSED = "测试通过";
    private static final String TIPS_TEST_FAILED = "测试失败";
    private static final String TIPS_TEST_RUNNING = "测试中";

    /**
     * Pass thresholds. RSSI passes at or above -35, so -30 passes and -40 fails. Battery passes
     * only at exactly 100, so 99 fails.
     */
    private static final int REGION_RSSI_VALUE = -35;           // dbm
    private static final int REGION_BATTERY_VALUE = 100;        // percent

    private CommonAdapter<TestCaseInfo> mAdapter;
    private List<TestCaseInfo> mDatas;
    /**
     * Device under test. It is null until updateDeviceInfo runs, and while it is null isNeedDrop
     * drops every reply.
     */
    private Nut mNut;
    private View mView;
    /**
     * When true, the shutdown case sends the abort-bind command with its shutdown flag set to
     * false.
     */
    private boolean isServiceErrorDevice = false;

    /**
     * Pause before the next case starts. It is reset to 800 for each device, and raised to 3000
     * once the call case has a result; the higher value then applies to every later case for that
     * device.
     */
    private int nextTestCaseDelayMillis = 800;

    /**
     * One list row. The type picks the command, the status drives the tip text, colour and icon,
     * and desc holds the reported value once a result arrives.
     */
    class TestCaseInfo {
        public int status;
        public String title;
        public String desc;
        public int type;
    }

    /**
     * Bound to the main looper so that delayed steps run on the UI thread, where the list and the
     * loading dialog are changed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns 0 when the fragment has no activity to resolve the colour.
     */
    private int getResColor(int resId) {
        DeviceTestModeActivity act = (DeviceTestModeActivity)getActivity();
        int color = 0;
        if (act != null) {
            color = act.getResColor(resId);
        }

        return color;
    }

    /**
     * When the fragment is detached, the command is not sent.
     */
    private void sendCmdMsgToService(Bundle bundle) {
        DeviceTestModeActivity act = (DeviceTestModeActivity)getActivity();
        if (act != null) {
            act.sendCmdMsgToService(bundle);
        }

    }

    /**
     * Hands control back to the activity, which shows the scan list and tells the scan fragment to
     * restart scanning.
     */
    private void finishDeviceTest() {
        DeviceTestModeActivity act = (DeviceTestModeActivity)getActivity();
        if (act != null) {
            act.restartDeviceScan();
        }
    }

    public static DeviceTestFragment newInstance() {
        return new DeviceTestFragment();
    }

    /**
     * Starts a fresh run. It replaces the device record, rebuilds all six cases as not tested with
     * no description, and resets the delay. It must run before delayNextDeviceTestCase so that the
     * first case picked belongs to this device.
     */
    public void updateDeviceInfo(String deviceId, int productId, boolean isServiceErrorDevice) {
        mNut = new Nut();
        mNut.bleDeviceId = deviceId;
        mNut.productId = productId;

        this.isServiceErrorDevice = isServiceErrorDevice;

        nextTestCaseDelayMillis = 800;
        initTestCaseData();
        notifyDataChanged();
    }

    /**
     * True when no device is set or the reply names a different device. A null reply id counts as
     * a mismatch, because equals returns false for null.
     */
    private boolean isNeedDrop(String deviceId) {
        return (mNut == null || !mNut.bleDeviceId.equals(deviceId));
    }

    /**
     * Turns each known reply code into a pass flag and a display value. Unknown codes are ignored,
     * which leaves the current case in the testing state.
     */
    public void handleDeviceControlCallback(Bundle bundle) {
        if (bundle == null) {
            Timber.e("device control callback fail, command is null.");
            return;
        }

        int cmdCode = DeviceCmdFactory.parseCmdCode(bundle);

        String deviceId = DeviceCmdFactory.parseDeviceId(bundle);
        if (isNeedDrop(deviceId)) return;

        // The reply code only sets the pass rule and the value. updateDeviceTestResult applies
        // them to whichever case is testing; it does not match the case by code.
        switch (cmdCode) {
            case DeviceCmdFactory.DCMD_CALLBACK_RSSI: {
                int rssi = DeviceCmdFactory.parseIntResult(bundle);
                updateDeviceTestResult(rssi >= REGION_RSSI_VALUE, String.valueOf(rssi));
                break;
            }
            case DeviceCmdFactory.DCMD_CALLBACK_HARDWARE: {
                String version = DeviceCmdFactory.parseStringResult(bundle);
                // A version string passes when it is neither null nor empty.
                updateDeviceTestResult(!TextUtils.isEmpty(version), version);
                break;
            }
            case DeviceCmdFactory.DCMD_CALLBACK_FIRMWARE: {
                String version = DeviceCmdFactory.parseStringResult(bundle);
                updateDeviceTestResult(!TextUtils.isEmpty(version), version);
                break;
            }
            case DeviceCmdFactory.DCMD_CALLBACK_BATTERY: {
                int battery = DeviceCmdFactory.parseIntResult(bundle);
                updateDeviceTestResult(battery == REGION_BATTERY_VALUE, String.valueOf(battery));
                break;
            }
            // Abort and call replies carry a boolean outcome, and the value shown is a fixed "OK"
            // whether or not they pass.
            case DeviceCmdFactory.DCMD_CALLBACK_ABORT: {
                boolean state = DeviceCmdFactory.parseBooleanResult(bundle);
                updateDeviceTestResult(state, "OK");
                break;
            }
            case DeviceCmdFactory.DCMD_CALLBACK_CALL: {
                boolean state = DeviceCmdFactory.parseBooleanResult(bundle);
                updateDeviceTestResult(state, "OK");
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_recyclerview, container, false);
        initView(mView);

        return mView;
    }

    private void initView(View view) {
        RecyclerView mRecyclerView = view.findViewById(R.id.rv_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        // Binds mDatas as it is when the view is built. convert maps each status to its tip text
        // and colour, and hides the status icon for the not-tested and testing states.
        mAdapter = new CommonAdapter<TestCaseInfo>(
                getActivity(), R.layout.item_list_test_case, mDatas) {
            @Override
            protected void convert(ViewHolder holder, TestCaseInfo testCaseInfo, int position) {
                holder.setText(R.id.tv_title, testCaseInfo.title);

                switch (testCaseInfo.status){
                    case STATUS_NOT_TESTED:
                        holder.setText(R.id.tv_tips, TIPS_NOT_TESTED);
                        holder.setTextColor(R.id.tv_tips, getResColor(R.color.c2));
                        holder.setVisible(R.id.iv_status, false);
                        break;
                    case STATUS_PASSED:
                        holder.setText(R.id.tv_tips, TIPS_TEST_PASSED);
                        holder.setTextColor(R.id.tv_tips, getResColor(R.color.c8));
                        holder.setVisible(R.id.iv_status, true);
                        holder.setImageResource(R.id.iv_status, R.drawable.ic_list_authority_on);
                        break;
                    case STATUS_FAILED:
                        holder.setText(R.id.tv_tips, TIPS_TEST_FAILED);
                        holder.setTextColor(R.id.tv_tips, getResColor(R.color.c15));
                        holder.setVisible(R.id.iv_status, true);
                        holder.setImageResource(R.id.iv_status, R.drawable.ic_list_authority_off);
                        break;
                    case STATUS_TESTING:
                        holder.setText(R.id.tv_tips, TIPS_TEST_RUNNING);
                        holder.setTextColor(R.id.tv_tips, getResColor(R.color.c11));
                        holder.setVisible(R.id.iv_status, false);
                        break;
                }

                // The description line stays hidden until a result has filled desc.
                if (TextUtils.isEmpty(testCaseInfo.desc)) {
                    holder.setVisible(R.id.tv_desc, false);
                } else {
                    holder.setVisible(R.id.tv_desc, true);
                    holder.setText(R.id.tv_desc, testCaseInfo.desc);
                }
            }
        };

        mAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                  // Guards against positions outside the current list.
                  if (mDatas == null || position < 0 || position >= mDatas.size()) {
                      return;
                  }

                  TestCaseInfo info = mDatas.get(position);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Clears the existing list rather than replacing it, so a list already handed to the adapter
     * stays the same object. The order of the adds below is the order in which the cases run.
     */
    private void initTestCaseData() {
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        } else {
            mDatas.clear();
        }

        TestCaseInfo info = new TestCaseInfo();
        info.type = TYPE_READ_RSSI;
        info.title = "读取信号强度";
        info.status = STATUS_NOT_TESTED;
        mDatas.add(info);

        info = new TestCaseInfo();
        info.type = TYPE_READ_HARDWARE;
        info.title = "读取硬件信息";
        info.status = STATUS_NOT_TESTED;
        mDatas.add(info);

        info = new TestCaseInfo();
        info.type = TYPE_READ_FIRMWARE;
        info.title = "读取固件信息";
        info.status = STATUS_NOT_TESTED;
        mDatas.add(info);

        info = new TestCaseInfo();
        info.type = TYPE_READ_BATTERY;
        info.title = "读取电量信息";
        info.status = STATUS_NOT_TESTED;
        mDatas.add(info);

        info = new TestCaseInfo();
        info.type = TYPE_WRITE_FIND_DEVICE;
        info.title = "发送呼叫指令";
        info.status = STATUS_NOT_TESTED;
        mDatas.add(info);

        info = new TestCaseInfo();
        info.type = TYPE_WRITE_SHUTDOWN_DEVICE;
        info.title = "发送关机指令";
        info.status = STATUS_NOT_TESTED;
        mDatas.add(info);
    }

    /**
     * Finds the first case still not tested, sends its command for the current device, marks it
     * testing and shows the loading dialog. When every case is done, nothing is sent. Reads mDatas
     * and mNut, so updateDeviceInfo must have run first.
     */
    private void startDeviceTestMode() {
        for (TestCaseInfo info: mDatas) {
            if (info.status != STATUS_NOT_TESTED) continue;
            
            switch (info.type) {
                case TYPE_READ_RSSI:
                    sendCmdMsgToService(DeviceCmdFactory.createReadRSSICmd(mNut.bleDeviceId));
                    break;
                case TYPE_READ_HARDWARE:
                    sendCmdMsgToService(DeviceCmdFactory.createReadHardwareCmd(mNut.bleDeviceId));
                    break;
                case TYPE_READ_FIRMWARE:
                    sendCmdMsgToService(DeviceCmdFactory.createReadFirmwareCmd(mNut.bleDeviceId));
                    break;
                case TYPE_READ_BATTERY:
                    sendCmdMsgToService(DeviceCmdFactory.createReadBatteryCmd(mNut.bleDeviceId));
                    break;
                case TYPE_WRITE_FIND_DEVICE:
                    sendCmdMsgToService(DeviceCmdFactory.createCallCmd(mNut.bleDeviceId, true));
                    break;
                case TYPE_WRITE_SHUTDOWN_DEVICE:
                    // Shutdown is requested only when the connect reply did not flag the device as
                    // a service error.
                    boolean isNeedShutdown = !isServiceErrorDevice;
                    sendCmdMsgToService(DeviceCmdFactory.createAbortBindCmd(mNut.bleDeviceId, isNeedShutdown));
                    break;
            }
            
            info.status = STATUS_TESTING;
            notifyDataChanged();

            LoadingDialogFragment.show(getActivity());
            // Stops after one case, so only one command is outstanding at a time;
            // updateDeviceTestResult starts the next.
            break;
        }
    }

    /**
     * Public so the activity can start the first case right after switching to this fragment.
     */
    public void delayNextDeviceTestCase(){
        if (mHandler != null) {
            mHandler.postDelayed(() -> {
                startDeviceTestMode();
            }, nextTestCaseDelayMillis);
        }
    }

    /**
     * Waits a fixed 2000 ms after the last result, so the final list stays on screen before
     * scanning resumes.
     */
    private void delayFinishDeviceTest(){
        if (mHandler != null) {
            mHandler.postDelayed(() -> {
                finishDeviceTest();
            }, 2000);
        }

    }

    /**
     * Hides the loading dialog, then fills in the single case in progress: desc gets a type prefix
     * plus the value, and the status becomes passed or failed. If no case is testing, only the
     * dialog is hidden.
     */
    private void updateDeviceTestResult(boolean testResult, String value) {
        LoadingDialogFragment.hide(getActivity());

        for (TestCaseInfo info: mDatas) {
            if (info.status != STATUS_TESTING) continue;

            switch (info.type) {
                case TYPE_READ_RSSI:
                    info.desc = "RSSI Value: " + value;
                    break;
                case TYPE_READ_HARDWARE:
                    info.desc = "Hardware Value: " + value;
                    break;
                case TYPE_READ_FIRMWARE:
                    info.desc = "Firmware Value: " + value;
                    break;
                case TYPE_READ_BATTERY:
                    info.desc = "Battery Value: " + value;
                    break;
                case TYPE_WRITE_FIND_DEVICE:
                    info.desc = "Call Result: " + value;
                    // Slows the pace after the call command. The 3000 ms delay holds for later
                    // cases until the next updateDeviceInfo.
                    nextTestCaseDelayMillis = 3000;
                    break;
                case TYPE_WRITE_SHUTDOWN_DEVICE:
                    info.desc = "Shutdown Result: " + value;
                    break;
            }

            info.status = testResult ? STATUS_PASSED : STATUS_FAILED;
            notifyDataChanged();

            // For example, the shutdown case at index 5 of 6 ends the run, while any earlier index
            // schedules the next case.
            if (mDatas.indexOf(info) == mDatas.size() - 1) {
                delayFinishDeviceTest();
            } else {
                delayNextDeviceTestCase();
            }
            break;
        }
    }

    /**
     * Does nothing until onCreateView has built the adapter.
     */
    private void notifyDataChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
