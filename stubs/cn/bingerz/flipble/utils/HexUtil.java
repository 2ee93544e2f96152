package cn.bingerz.flipble.utils;

/**
 * Stand-in for FlipBLE's HexUtil (only the member the app calls).
 */
public class HexUtil {

    /** Two hex digits a byte, no separators; null gives "". */
    public static String encodeHexStr(byte[] data, boolean toLowerCase) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format(toLowerCase ? "%02x" : "%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
