package standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in tracker (a device, not rebuilt) on the in-memory Radio. It advertises as the app's scan
 * filters expect (a "nut" name, service 0x1803, 4 bytes of manufacturer data: product id, pair
 * type, battery state), offers the GATT table the Nut controller uses (0x180A, 0x180F, 0xFF00 with
 * FF01/FF02/FF05, 0xFFE0/0xFFE1, 0x1802/0x2A06), runs the device side of the password handshake and
 * keeps every write the app makes. Drive it on the main thread.
 */
public class Tracker {

    /** The phone's end of a link; the BLE library stand-in implements it. */
    public interface Link {
        void onNotify(UUID charact, byte[] value);

        void onLinkLost();
    }

    /** One write the app made. */
    public static class Write {
        public final UUID charact;
        public final byte[] value;

        Write(UUID charact, byte[] value) {
            this.charact = charact;
            this.value = value;
        }
    }

    /** Manufacturer data is filed under 0xFFFF, the company id the Bluetooth SIG leaves for tests. */
    public static final int COMPANY_ID = 0xFFFF;

    public static final UUID LINK_LOSS = uuid(0x1803);
    public static final UUID DEVICE_INFO = uuid(0x180A);
    public static final UUID FIRMWARE = uuid(0x2A26);
    public static final UUID HARDWARE = uuid(0x2A27);
    public static final UUID MANUFACTURER = uuid(0x2A29);
    public static final UUID BATTERY = uuid(0x180F);
    public static final UUID BATTERY_LEVEL = uuid(0x2A19);
    public static final UUID NUT = uuid(0xFF00);
    public static final UUID COMMAND = uuid(0xFF01);
    public static final UUID PASSWORD = uuid(0xFF02);
    public static final UUID RANDOM = uuid(0xFF05);
    public static final UUID PHONE_ALERT = uuid(0xFFE0);
    public static final UUID PHONE_ALERT_LEVEL = uuid(0xFFE1);
    public static final UUID IMMEDIATE_ALERT = uuid(0x1802);
    public static final UUID ALERT_LEVEL = uuid(0x2A06);

    /** Button press, sent on FF01 (and FFE1): the find-phone trigger. */
    public static final byte FIND_PHONE = 0x12;

    private final String mAddress;
    /** Advertised name; the app's filters match it by prefix. */
    public String name = "nut";
    public int productId;
    /**
     * Advertised pair type, 0 unpaired or 1 paired (the app's FF01 0x41/0x42 writes set it). Any
     * other value (e.g. 0xFF) advertises no pair status, and the app then takes the password
     * handshake.
     */
    public int pairType;
    public int rssi = -60;
    /** Firmware version as the app reads it, a whole number. */
    public String firmware = "12";
    public String hardware = "1.0";
    public String manufacturer = "Standin";

    private int mBattery = 100;
    private boolean mInRange = true;
    private Link mLink;
    private final Set<UUID> mNotifying = new HashSet<>();
    private final List<Write> mWrites = new ArrayList<>();
    private final Random mRandom = new Random();
    private List<BluetoothGattService> mServices;

    public Tracker(String address, int productId) {
        mAddress = address.toUpperCase();
        this.productId = productId;
    }

    public static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    public String getAddress() {
        return mAddress;
    }

    // --- Driven by the user (start command, tests) ---

    /** Out of range drops the link; back in range it advertises again. */
    public void setInRange(boolean inRange) {
        mInRange = inRange;
        if (!inRange) {
            dropLink();
        } else {
            Radio.get().advertising(this);
        }
    }

    public boolean isInRange() {
        return mInRange;
    }

    /** The button: the find-phone trigger, on whichever of FF01 and FFE1 the app listens to. */
    public void pressButton() {
        notify(COMMAND, new byte[]{FIND_PHONE});
        notify(PHONE_ALERT_LEVEL, new byte[]{FIND_PHONE});
    }

    /** Battery level in percent; the advertised state follows it. */
    public void setBattery(int level) {
        mBattery = level;
        notify(BATTERY_LEVEL, new byte[]{(byte) level});
    }

    public int getBattery() {
        return mBattery;
    }

    /** Every write the app made, oldest first. */
    public List<Write> getWrites() {
        return new ArrayList<>(mWrites);
    }

    /** The values the app wrote to one characteristic, oldest first. */
    public List<byte[]> getWrites(String charact) {
        List<byte[]> values = new ArrayList<>();
        for (Write write : mWrites) {
            if (write.charact.toString().equalsIgnoreCase(charact)) {
                values.add(write.value);
            }
        }
        return values;
    }

    // --- Advertisement ---

    public boolean isAdvertising() {
        return mInRange && mLink == null;
    }

    public List<ParcelUuid> getServiceUuids() {
        return Collections.singletonList(new ParcelUuid(LINK_LOSS));
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return Collections.emptyMap();
    }

    /** Product id (2 bytes, big-endian), pair type, battery state (0 full .. 3 critically low). */
    public SparseArray<byte[]> getManufacturerData() {
        int batteryState = mBattery >= 60 ? 0 : mBattery >= 30 ? 1 : mBattery >= 10 ? 2 : 3;
        SparseArray<byte[]> data = new SparseArray<>();
        data.put(COMPANY_ID, new byte[]{(byte) (productId >> 8), (byte) productId, (byte) pairType,
                (byte) batteryState});
        return data;
    }

    // --- GATT server, used over a link ---

    /** Takes a link; false when out of range or already linked. */
    public boolean connect(Link link) {
        if (!mInRange || mLink != null) {
            return false;
        }
        mLink = link;
        return true;
    }

    public void disconnect() {
        mLink = null;
        mNotifying.clear();
    }

    /** The link ends from the tracker's side, or the phone's Bluetooth goes off: the phone's end hears it is lost. */
    public void dropLink() {
        Link link = mLink;
        if (link != null) {
            disconnect();
            link.onLinkLost();
        }
    }

    public boolean isConnected() {
        return mLink != null;
    }

    public List<BluetoothGattService> getServices() {
        if (mServices == null) {
            int read = BluetoothGattCharacteristic.PROPERTY_READ;
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
            int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            mServices = Arrays.asList(
                    service(DEVICE_INFO, FIRMWARE, read, HARDWARE, read, MANUFACTURER, read),
                    service(BATTERY, BATTERY_LEVEL, read | notify),
                    service(NUT, COMMAND, write | notify, PASSWORD, write, RANDOM, notify),
                    service(PHONE_ALERT, PHONE_ALERT_LEVEL, notify),
                    service(IMMEDIATE_ALERT, ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        }
        return mServices;
    }

    private static BluetoothGattService service(UUID uuid, Object... characts) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characts.length; i += 2) {
            service.addCharacteristic(new BluetoothGattCharacteristic((UUID) characts[i], (Integer) characts[i + 1], 0));
        }
        return service;
    }

    public byte[] read(UUID charact) {
        if (BATTERY_LEVEL.equals(charact)) {
            return new byte[]{(byte) mBattery};
        } else if (FIRMWARE.equals(charact)) {
            return firmware.getBytes(StandardCharsets.US_ASCII);
        } else if (HARDWARE.equals(charact)) {
            return hardware.getBytes(StandardCharsets.US_ASCII);
        } else if (MANUFACTURER.equals(charact)) {
            return manufacturer.getBytes(StandardCharsets.US_ASCII);
        }
        return new byte[0];
    }

    /**
     * Keeps the write, then acts as the device: on FF02 it answers the handshake reply (0x02) with
     * [0x03, 0x55] and a new password (0x04) with [0x05, 0x55]; on FF01 0x41/0x42 set the pair
     * type and 0x06 shuts it down (the link drops and it is silent until set back in range).
     */
    public void write(UUID charact, byte[] value) {
        mWrites.add(new Write(charact, value));
        if (value.length == 0) {
            return;
        }
        if (PASSWORD.equals(charact)) {
            if (value[0] == 0x02) {
                notify(RANDOM, new byte[]{0x03, 0x55});
            } else if (value[0] == 0x04) {
                notify(RANDOM, new byte[]{0x05, 0x55});
            }
        } else if (COMMAND.equals(charact)) {
            if (value[0] == 0x41) {
                pairType = 1;
            } else if (value[0] == 0x42) {
                pairType = 0;
            } else if (value[0] == 0x06) {
                setInRange(false);
            }
        }
    }

    /** Turning FF05 notifications on starts the handshake: [0x01, 4 random bytes]. */
    public void setNotify(UUID charact, boolean enable) {
        if (!enable) {
            mNotifying.remove(charact);
        } else if (mNotifying.add(charact) && RANDOM.equals(charact)) {
            byte[] challenge = new byte[5];
            mRandom.nextBytes(challenge);
            challenge[0] = 0x01;
            notify(RANDOM, challenge);
        }
    }

    private void notify(UUID charact, byte[] value) {
        if (mLink != null && mNotifying.contains(charact)) {
            mLink.onNotify(charact, value);
        }
    }
}
