package com.wellelio.nutapp.ble;

import static com.wellelio.nutapp.ServerTestBase.addNut;
import static com.wellelio.nutapp.ServerTestBase.bindBleService;
import static com.wellelio.nutapp.ServerTestBase.db;
import static com.wellelio.nutapp.ServerTestBase.login;
import static com.wellelio.nutapp.ServerTestBase.newNut;
import static com.wellelio.nutapp.ServerTestBase.nut;
import static com.wellelio.nutapp.ServerTestBase.pass;
import static com.wellelio.nutapp.ServerTestBase.runNutTrackerService;
import static com.wellelio.nutapp.ServerTestBase.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.wellelio.nutapp.ble.controller.oauth.OAuthUtils;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * Trackers kept monitored by BLEService as the app starts it: the main screen hands it the
 * user's trackers, NutTrackerService starts its scan rounds.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {
    private static final String KEYS = "C0:11:22:33:44:55";
    private static final String BAG = "C0:11:22:33:44:66";
    private static final String WALLET = "C0:11:22:33:44:77";

    private BLEService mService;

    @Before
    public void setUp() {
        mService = bindBleService();
    }

    /** The trackers go with their test, so that no link of theirs is lost during the next one. */
    @After
    public void tearDown() {
        Radio.get().clear();
    }

    /** A client's message to BLEService, through its messenger. */
    private void send(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        new Messenger(mService.onBind(new Intent())).send(msg);
        pass(3000);
    }

    private static Bundle cache(String[] ids, int... productIds) {
        Bundle data = new Bundle();
        data.putStringArray("device_id_array", ids);
        data.putIntArray("device_product_id_array", productIds);
        long now = System.currentTimeMillis() / 1000;
        data.putLongArray("device_update_time_array", new long[]{now, now});
        return data;
    }

    @Test
    public void connectsAuthenticatesAndReadsTheUsersTrackers() throws Exception {
        User user = login("user-1");
        user.devicePwMsb = "20240101";
        user.devicePwLsb = "31415926";
        MyUserManager.getInstance().setUser(user);
        // the bag was linked within 7 days; the keys, last seen 8 days ago, still hold the
        // password of an older app
        addNut(BAG, "Bag", 0);
        Nut keys = newNut(KEYS, "Keys", 8);
        keys.setDevicePassword(Nut.DEFAULT_PASSWORD_MSB, Nut.DEFAULT_PASSWORD_LSB);
        db().getNutDao().insertNut(keys);
        Tracker bagTracker = Radio.get().add(new Tracker(BAG, 1));
        bagTracker.pairType = 1;
        bagTracker.hardware = "B2";
        Tracker keysTracker = Radio.get().add(new Tracker(KEYS, 1));
        keysTracker.pairType = 0xFF;
        keysTracker.firmware = "2.0.1";

        Robolectric.buildActivity(MainActivity.class).setup();
        runNutTrackerService();

        // restored, the bag connects at once and is read
        waitFor(() -> nut(BAG).isConnectedStatus() && "B2".equals(nut(BAG).hardware));
        assertTrue(bagTracker.getWrites(Tracker.PASSWORD.toString()).isEmpty());

        // the keys connect once a scan round has seen them, with the password handshake; it took
        // their own old password, so the user's is written to them
        waitFor(() -> nut(KEYS).isConnectedStatus() && "2.0.1".equals(nut(KEYS).firmware));
        List<byte[]> password = keysTracker.getWrites(Tracker.PASSWORD.toString());
        assertEquals(2, password.size());
        assertEquals(0x02, password.get(0)[0]);
        assertArrayEquals(OAuthUtils.getNewPwd("20240101", "31415926"),
                Arrays.copyOfRange(password.get(1), 1, 17));
    }

    /** A tracker that asks to be marked paired, and takes no such write, is let go, not kept waiting. */
    @Test
    public void aTrackerThatTakesNoPairStatusIsLetGo() throws Exception {
        login("user-1");
        // not restored: a scan round sees it advertise as unpaired
        addNut(WALLET, "Wallet", 8);
        Tracker walletTracker = Radio.get().add(new Tracker(WALLET, 1) {
            @Override
            public List<BluetoothGattService> getServices() {
                // its command point only notifies
                List<BluetoothGattService> services = new ArrayList<>(super.getServices());
                BluetoothGattService nut = new BluetoothGattService(NUT, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                nut.addCharacteristic(new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
                services.set(2, nut);
                return services;
            }
        });
        walletTracker.pairType = 0;

        Robolectric.buildActivity(MainActivity.class).setup();
        runNutTrackerService();

        waitFor(walletTracker::isConnected);
        // at once, not after the 30 s that a connect may take
        pass(1000);
        assertFalse(walletTracker.isConnected());
    }

    /** The device cache needs its three lists alike; a deleted tracker is let go. */
    @Test
    public void deviceCacheAndDelete() throws Exception {
        Tracker keys = Radio.get().add(new Tracker(KEYS, 1));
        Tracker bag = Radio.get().add(new Tracker(BAG, 1));
        String[] ids = {BleUtil.addressToDeviceId(KEYS), BleUtil.addressToDeviceId(BAG)};
        // one product id for two trackers: the whole update is dropped
        send(MessageConst.MSG_UPDATE_CACHE_CONTROLLER, cache(ids, 1));
        assertFalse(keys.isConnected() || bag.isConnected());

        send(MessageConst.MSG_UPDATE_CACHE_CONTROLLER, cache(ids, 1, 1));
        assertTrue(keys.isConnected() && bag.isConnected());
        Bundle delete = new Bundle();
        delete.putString("device_id", ids[0]);
        send(MessageConst.MSG_DELETE_CACHE_CONTROLLER, delete);
        // not connected again after the 2 s of an auto-connect
        assertFalse(keys.isConnected());
        assertTrue(bag.isConnected());
    }
}
