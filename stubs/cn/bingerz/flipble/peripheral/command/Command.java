package cn.bingerz.flipble.peripheral.command;

/**
 * Stand-in for FlipBLE's command: one queued GATT operation. Peripheral's create* methods build
 * it and its notify, indicate, read, write and readRssi methods queue it; the app only hands it
 * back.
 */
public class Command {
    public static final int TYPE_NOTIFY = 1;
    public static final int TYPE_INDICATE = 2;
    public static final int TYPE_READ = 3;
    public static final int TYPE_WRITE = 4;
    public static final int TYPE_RSSI = 5;

    public final int type;
    /** Lower values run first; equal ones in the order they were queued. */
    public final int priority;
    public final String serviceUUID;
    public final String charactUUID;
    public final byte[] value;
    public final boolean enable;
    public final Object callback;

    public Command(int type, int priority, String serviceUUID, String charactUUID, byte[] value,
                   boolean enable, Object callback) {
        this.type = type;
        this.priority = priority;
        this.serviceUUID = serviceUUID;
        this.charactUUID = charactUUID;
        this.value = value;
        this.enable = enable;
        this.callback = callback;
    }
}
