/*
 * Stateless static converters between byte arrays, integers, hex text and MAC addresses, all
 * big-endian, most significant byte first.
 */
package com.wellelio.nutapp.util;

import java.util.Arrays;
import java.util.Locale;

/**
 * Byte and hex helpers for the BLE protocol. Multi-byte values are big-endian, as in
 * BleUtil.byteArrayToLong and the MAC/device-id conversion.
 */
public class TypeConvertUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private TypeConvertUtils() {

    }

    /** byte数组转小写十六进制字符串，null返回"". */
    public static String byteArray2hexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops the sign bits: byte 0xA5 (-91) shifts to 0xFA, the
            // mask leaves 0x0A for 'a', and the low nibble gives '5', so the result is "a5".
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /** 将最多4字节的byte数组(大端)转换为int，null或空数组为0. */
    public static int byteArrayToInt(byte[] bytes) {
        int result = 0;
        if (bytes != null) {
            for (byte b : bytes) {
                // b & 0xFF keeps a negative byte from spreading ones; {0x01, 0x02} gives 258, and
                // with more than four bytes the earlier ones shift out of the int.
                result = (result << 8) | (b & 0xFF);
            }
        }
        return result;
    }

    /** long转8字节数组(大端). */
    public static byte[] convertLongToByteArray(long value) {
        byte[] result = new byte[8];
        for (int i = 7; i >= 0; i--) {
            // Filled from index 7 backwards, so the lowest byte lands last: 258 gives six zero
            // bytes followed by 0x01, 0x02.
            result[i] = (byte) value;
            value >>>= 8;
        }
        return result;
    }

    /** short转2字节数组(大端). */
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * 设备ID(MAC的48位大端数值)转MAC地址，例如256 -> "00:00:00:00:01:00". The inverse of
     * BleUtil.addressToDeviceId; upper case, as BluetoothAdapter expects.
     */
    public static String deviceIdToMacAddress(long deviceId) {
        StringBuilder sb = new StringBuilder();
        // Shifts from 40 down to 0 take the six low bytes, highest first, so any bits above 48 are
        // ignored.
        for (int shift = 40; shift >= 0; shift -= 8) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", (deviceId >> shift) & 0xFF));
        }
        return sb.toString();
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /** 按起始位与长度截取子数组. */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        // Arrays.copyOfRange throws when begin is negative or past the end of src, or when count
        // is negative; a count running past the end pads with zeros.
        return Arrays.copyOfRange(src, begin, begin + count);
    }
}
