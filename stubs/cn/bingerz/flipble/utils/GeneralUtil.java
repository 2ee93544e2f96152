package cn.bingerz.flipble.utils;

/**
 * Stand-in for FlipBLE's GeneralUtil (only the member the app calls).
 */
public class GeneralUtil {
    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    /**
     * The 16-bit short form of a UUID on the Bluetooth base UUID ("0000180a-0000-1000-8000-
     * 00805f9b34fb" gives "180a"); any other UUID is returned whole.
     */
    public static String extractServiceUUID(String uuid) {
        if (uuid != null && uuid.length() == 36 && uuid.startsWith("0000")
                && uuid.substring(8).equalsIgnoreCase(BASE_UUID_SUFFIX)) {
            return uuid.substring(4, 8);
        }
        return uuid;
    }
}
