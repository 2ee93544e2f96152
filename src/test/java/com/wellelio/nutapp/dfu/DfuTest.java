/*
 * Runs a firmware update in two steps. First, the settings screen's DFU row finds the product's
 * stored firmware file missing, downloads it again into the app's firmware directory, and offers
 * the update in a dialog whose positive button opens DfuActivity. Second, with the tracker
 * connected through NutTrackerService, DfuActivity writes the one-byte DFU-mode command and starts
 * DfuService on the tracker's DFU address with the stored file. setUp publishes firmware 12 for
 * product 1 on the test server and logs in a new user. Each test then stores the server's own
 * answer as the product row that the screens read.
 */
package com.wellelio.nutapp.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ServerTestBase;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.provider.Data;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.CheckFirmwareVersionRequestBody;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.device.NutSettingActivity;
import com.wellelio.nutapp.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * Firmware update as the settings screen and the DFU screen run it, against the stand-in
 * server and a stand-in tracker, up to the Nordic DFU service's start (no GATT server here).
 */
@RunWith(RobolectricTestRunner.class)
public class DfuTest extends ServerTestBase {
    private static final String MAC = "C0:11:22:33:44:55";
    /**
     * Firmware content. The tests only compare it byte for byte after download or pass its path.
     */
    private static final byte[] IMAGE = {'P', 'K', 3, 4, 1, 2, 3};
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Product 1, version 12. The tracker below runs 11, so 12 is the newer version offered.
        sServer.putFirmware(1, "12", "Better range", IMAGE);
        loginNewUser();
    }

    /** An owned tracker of product 1 on firmware 11, in the database. */
    private static Nut nut() {
        // Inserted straight through the DAO, so the row exists before any screen reads it.
        Nut nut = newNut(MAC, "Keys", 0);
        nut.firmware = "11";
        db().getNutDao().insertNut(nut);
        return nut;
    }

    /**
     * Product 1 in the product table, DFU enabled, with the server's latest firmware for a tracker
     * on 11 and the local file it was stored in (nothing in the app writes product rows yet).
     */
    private void product(String localPath) throws Exception {
        // Asks the server, as the app does, for product 1 at version 11. The firmware object in
        // the answer is what gets stored in the row.
        String answer = AppRetrofit.getNutApi()
                .checkFirmwareVersion(new CheckFirmwareVersionRequestBody("1", "11")).execute().body();
        Firmware firmware = GsonHelper.getClassFromJsonString(
                AppRetrofit.parseResponseToJson(answer).optString("firmware"), Firmware.class);
        // Overrides where the app believes the file lives. The tests either leave that path
        // missing or write the file there.
        firmware.localPath = localPath;
        ContentValues values = new ContentValues();
        values.put(Data.Product.PRODUCT_ID, 1);
        values.put(Data.Product.LAST_FIRMWARE, GsonHelper.getInstance().toJson(firmware));
        values.put(Data.Product.FIRMWARE_UPDATED, "{\"dfuType\":1}");
        // Goes through the content provider, the same source ProductDataHelper reads in the first
        // test.
        mApp.getContentResolver().insert(Data.Product.CONTENT_URI, values);
    }

    @Test
    public void firmwareRowDownloadsTheServersFirmwareAndOffersTheUpdate() throws Exception {
        // the stored file is gone (cache cleared): the row downloads it again
        product(new File(mApp.getCacheDir(), "1-12.zip").getPath());
        Nut nut = nut();

        NutSettingActivity settings = Robolectric.buildActivity(NutSettingActivity.class,
                new Intent(mApp, NutSettingActivity.class).putExtra("nut", nut)).setup().get();
        settings.findViewById(R.id.tv_setting_dfu).performClick();
        // The dialog's appearance is the point by which the download must be done, as the asserts
        // that follow check.
        waitFor(() -> settings.getSupportFragmentManager().findFragmentByTag(DfuHelper.DIALOG_TAG_DFU) != null);

        // After the download, the row points into the firmware directory instead of the cache path
        // it was given.
        String localPath = ProductDataHelper.getInstance().getProductById(1).firmware.localPath;
        assertEquals(new File(FileUtils.getFirmwareFileDir(settings), "1-12.zip").getPath(), localPath);
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(localPath).toPath()));

        DialogFragment offer = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(DfuHelper.DIALOG_TAG_DFU);
        // The dialog's positive button starts the update screen rather than the upload itself.
        offer.getView().findViewById(R.id.btn_positive).performClick();
        Intent dfu = shadowOf(settings).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), dfu.getComponent().getClassName());
    }

    @Test
    public void dfuScreenPutsTheTrackerInDfuModeAndStartsTheUpload() throws Exception {
        // The tracker is on the radio with product 1 and the same MAC as the database row, so the
        // service can connect to it.
        Tracker tracker = Radio.get().add(new Tracker(MAC, 1));
        File image = new File(mApp.getCacheDir(), "1-12.zip");
        // The file already exists at the stored path, so this path needs no download.
        Files.write(image.toPath(), IMAGE);
        product(image.getPath());
        Nut nut = nut();
        // the app's service runs; the device cache, as the main screen sends it: the tracker connects
        Robolectric.buildService(NutTrackerService.class).create();
        Bundle data = new Bundle();
        data.putStringArray("device_id_array", new String[]{nut.bleDeviceId});
        data.putIntArray("device_product_id_array", new int[]{1});
        data.putLongArray("device_update_time_array", new long[]{nut.updateTime});
        Message msg = Message.obtain(null, MessageConst.MSG_UPDATE_CACHE_CONTROLLER);
        msg.setData(data);
        // The message goes to the BLE service's handler, which starts connecting to the listed
        // tracker.
        mBleService.handleMessage(msg);
        // The database row turning connected shows the tracker is ready before the DFU screen
        // opens.
        waitFor(() -> NutTrackerApplication.getInstance().getDatabase().nutDao()
                .queryByDeviceId(nut.bleDeviceId).isConnectedStatus());

        Robolectric.buildActivity(DfuActivity.class,
                new Intent(mApp, DfuActivity.class).putExtra("nut", nut)).setup();
        // A one-element array lets the lambda below store the intent it finds.
        Intent[] upload = new Intent[1];
        waitFor(() -> {
            // Drains every queued started-service intent, so any others the app started are
            // skipped and only DfuService's is kept.
            for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null; ) {
                if (DfuService.class.getName().equals(started.getComponent().getClassName())) {
                    upload[0] = started;
                }
            }
            return upload[0] != null;
        });
        // DFU mode was asked of the tracker first, then the upload started on its DFU address
        assertTrue(tracker.getWrites().stream().anyMatch(w -> w.value.length == 1 && w.value[0] == 0x14));
        // The last MAC byte goes up by one: ...:44:55 becomes ...:44:56.
        assertEquals("C0:11:22:33:44:56", upload[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The upload uses exactly the path stored in the product row.
        assertEquals(image.getPath(), upload[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }
}
