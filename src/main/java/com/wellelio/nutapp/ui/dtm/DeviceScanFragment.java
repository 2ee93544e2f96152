/*
 * Holds the scanned devices in mDatas, the adapter's backing list, and relies on the host
 * DeviceTestModeActivity to call its handle and process methods as the scan and the connection go
 * on. processScannedDevice merges each result by ScannedDevice equality, and handleScanningDevice
 * empties the list. The connection callbacks hide the loading dialog that a tap shows, and a
 * disconnect asks the host to scan again. The tap handler and handleRestartScanning first check
 * that the fragment is still attached.
 */
package com.wellelio.nutapp.ui.dtm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingerz.flipble.scanner.ScanDevice;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.ScannedDevice;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The device test mode's scan list: every device the host's scan finds, with its address and
 * signal. A tap stops the scan and has the host connect the device; once connected the host shows
 * DeviceTestFragment, and after a disconnect or the last test case the scan starts again.
 */
public class DeviceScanFragment extends BaseFragment {
    public static final String TAG = "DeviceScanFragment";

    /**
     * Final, because the adapter keeps this list by reference; it is changed in place and never
     * replaced.
     */
    private final List<ScannedDevice> mDatas = new ArrayList<>();
    private CommonAdapter<ScannedDevice> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_recyclerview, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        mAdapter = new CommonAdapter<ScannedDevice>(getActivity(), R.layout.item_list_cell, mDatas) {
            @Override
            protected void convert(ViewHolder holder, ScannedDevice device, int position) {
                holder.setText(R.id.tv_title, device.name + " " + device.getAddress());
                holder.setText(R.id.tv_detail, device.getRssi() + "dBm");
            }
        };
        mAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                DeviceTestModeActivity act = (DeviceTestModeActivity) getActivity();
                // getActivity is null once the fragment is detached, and the cast assumes the host
                // is DeviceTestModeActivity.
                if (act == null || position < 0 || position >= mDatas.size()) {
                    return;
                }
                // The scan stops before connecting, and the loading dialog stays up until
                // handleConnectedCallback or handleDisconnectedCallback hides it.
                act.stopScanNewDevice();
                LoadingDialogFragment.show(act);
                act.connectDevice(mDatas.get(position));
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    private void notifyDataChanged() {
        // Scan results can arrive before onCreateView has built the adapter. The list still
        // collects them, and they show once the adapter exists.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A device seen again replaces its row, with the new signal.
     */
    public void processScannedDevice(ScanDevice scanDevice) {
        ScannedDevice device = new ScannedDevice(scanDevice);
        // indexOf relies on ScannedDevice.equals, so a device keeps a single row only as long as
        // equals matches its later scan results.
        int index = mDatas.indexOf(device);
        if (index >= 0) {
            mDatas.set(index, device);
        } else {
            mDatas.add(device);
        }
        notifyDataChanged();
    }

    /**
     * A new scan starts with an empty list.
     */
    public void handleScanningDevice() {
        mDatas.clear();
        notifyDataChanged();
    }

    public void handleConnectedCallback() {
        LoadingDialogFragment.hide(getActivity());
    }

    public void handleDisconnectedCallback() {
        // Hides the dialog left from the tap and goes straight back to scanning, so another device
        // can be picked.
        LoadingDialogFragment.hide(getActivity());
        handleRestartScanning();
    }

    public void handleRestartScanning() {
        DeviceTestModeActivity act = (DeviceTestModeActivity) getActivity();
        if (act != null) {
            act.startScanNewDevice();
        }
    }
}
