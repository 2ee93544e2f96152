package com.wellelio.nutapp.ui.findthing;

import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.ScannedDevice;
import com.wellelio.nutapp.ui.device.ScanDeviceActivity;

/**
 * Adds a thing to find: the scan and bind of ScanDeviceActivity, with the new tracker set up for
 * finding only.
 */
public class ScanFindActivity extends ScanDeviceActivity {

    @Override
    protected Nut createNut(ScannedDevice device) {
        Nut nut = super.createNut(device);
        nut.convertToFindThingSettings();
        return nut;
    }
}
