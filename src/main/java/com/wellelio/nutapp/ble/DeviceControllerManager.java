/*
 * Keeps a registry of DeviceController objects keyed by device address and answers queries over
 * it, such as lookups, address lists and the first nearby controller that is idle.
 * executeAutoConnect walks the same registry and asks each disconnected auto-connect controller to
 * connect. isActiveDisconnectDevices reports whether any idle controller was actively
 * disconnected. Every method checks for a null map, but the constructor always creates one.
 */
package com.wellelio.nutapp.ble;

import androidx.annotation.NonNull;
import androidx.collection.SimpleArrayMap;

import com.wellelio.nutapp.ble.controller.DeviceController;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DeviceControllerManager {

    private SimpleArrayMap<String, DeviceController> mDeviceControllers;

    public DeviceControllerManager() {
        // The initial capacity of 6 only presizes the map. SimpleArrayMap grows past it on demand.
        mDeviceControllers = new SimpleArrayMap<>(6);
    }

    public boolean isEmpty() {
        return mDeviceControllers == null || mDeviceControllers.isEmpty();
    }

    public int getSize() {
        return isEmpty() ? 0 : mDeviceControllers.size();
    }

    public void put(@NonNull String deviceAddr, @NonNull DeviceController controller) {
        if(mDeviceControllers != null) {
            mDeviceControllers.put(deviceAddr, controller);
        }
    }

    public DeviceController get(@NonNull String deviceAddr) {
        return mDeviceControllers == null ? null : mDeviceControllers.get(deviceAddr);
    }

    public boolean contains(@NonNull String deviceAddr) {
        return !isEmpty() && mDeviceControllers != null && mDeviceControllers.containsKey(deviceAddr);
    }

    public void remove(@NonNull String deviceAddr) {
        if(mDeviceControllers != null) {
            mDeviceControllers.remove(deviceAddr);
        }
    }

    public void clear() {
        if(mDeviceControllers != null) {
            mDeviceControllers.clear();
        }
    }

    /**
     * Iterates in the map's index order, not in insertion order, so "latest" here means the first
     * qualifying entry at the lowest index.
     */
    public DeviceController getLatestDetectedDevice() {
        // getSize() is re-evaluated on each pass and returns 0 for an empty map, so the loop body
        // never runs on an empty registry.
        for (int i = 0; i < getSize(); i++) {
            DeviceController controller = mDeviceControllers.valueAt(i);
            // Controllers already busy with a link are never offered as a newly detected device,
            // even if they are nearby.
            if(controller.isConnecting() || controller.isConnected()) {
                continue;
            }

            if(controller.isNearbyDevice()) {
                return controller;
            }
        }
        return null;
    }

    public List<String> getAllDeviceAddrList() {
        List<String> addrs = new ArrayList<>();
        for (int i = 0; i < getSize(); i++) {
            DeviceController controller = mDeviceControllers.valueAt(i);
            addrs.add(controller.getAddress());
        }
        return addrs;
    }

    /**
     * An empty registry yields null rather than a zero-length array, so callers must null-check
     * the result.
     */
    public String[] getAllDeviceAddrArray() {
        List<String> addrList = getAllDeviceAddrList();
        if(addrList == null || addrList.isEmpty()) {
            return null;
        }

        return addrList.toArray(new String[addrList.size()]);
    }

    public List<String> getConnectedDeviceAddress() {
        List<String> addrs = new ArrayList<>();
        for (int i = 0; i < getSize(); i++) {
            DeviceController controller = mDeviceControllers.valueAt(i);
            if(controller.isConnected()) {
                addrs.add(controller.getAddress());
            }
        }
        return addrs;
    }

    public void executeAutoConnect() {
        if(isEmpty()) {
            Timber.d("execute auto connect: controllers is null");
            return ;
        }

        // Controllers that are already connected are skipped, so repeated calls do not reconnect
        // live links.
        for (int i = 0; i <getSize(); i++) {
            DeviceController controller = mDeviceControllers.valueAt(i);
            if(controller != null && !controller.isConnected() && controller.isAutoConnect()) {
                controller.connectDevice(true);
            }
        }
    }

    /**
     * Returns true if at least one controller that is not connected reports an active disconnect.
     * Connected controllers never count, whatever their flag says.
     */
    public boolean isActiveDisconnectDevices() {
        if(isEmpty()) {
            Timber.d("isActiveDisconnectDevices: controllers is null");
            return false;
        }

        boolean isRealDisconnect = false;
        for (int i = 0; i <getSize(); i++) {
            DeviceController controller = mDeviceControllers.valueAt(i);
            if(controller != null) {
                if(controller.isConnected()) {
                    continue;
                }
                if(controller.isActiveDisconnectDevice()) {
                    isRealDisconnect = true;
                }
            }
        }

        return isRealDisconnect;
    }
}
