package com.wellelio.nutapp.ble.controller.oauth;

import java.math.BigInteger;
import java.nio.charset.Charset;

/**
 * Byte helpers and keys of the tracker handshakes. A password is two unsigned 64-bit halves, MSB
 * and LSB, each written as 16 hex digits or as a decimal number; on the air the 128-bit value goes
 * little-endian (Bluetooth byte order).
 */
public class OAuthUtils {

    private static final int HALF_LENGTH = 8;

    /**
     * Password of a tracker that is not bound: the app's default password "123456" (see
     * Nut.DEFAULT_PASSWORD_MSB / LSB), used for both halves.
     */
    public static final byte[] DEFAULT_KEY = intStringToBytes("123456");

    /**
     * The advertised name of Nutale trackers, 6 bytes as BleUtil.compactAuthData takes it.
     */
    public static final byte[] NUTALE_NAME = "nutale".getBytes(Charset.forName("US-ASCII"));

    /**
     * PLACEHOLDERS, not the trackers' real AES-128 key and IV, which this code does not hold. They
     * have the right length (16 bytes), so the app and a stand-in tracker that share this class
     * complete the handshake.
     */
    public static final byte[] NUTALE_KEY = "PLACEHOLDER_KEY_".getBytes(Charset.forName("US-ASCII"));
    public static final byte[] NUTALE_IV = "PLACEHOLDER_IV__".getBytes(Charset.forName("US-ASCII"));

    /**
     * 16 hex digits to 8 bytes, most significant first. Null when it is not a number.
     */
    public static byte[] hexStringToBytes(String hex) {
        return numberToBytes(hex, 16);
    }

    /**
     * A decimal number to 8 bytes, most significant first. Null when it is not a number.
     */
    public static byte[] intStringToBytes(String value) {
        return numberToBytes(value, 10);
    }

    public static byte[] byteReverse(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[bytes.length - 1 - i];
        }
        return result;
    }

    /**
     * The 128-bit value MSB:LSB as 16 bytes in Bluetooth (little-endian) order. Each half is taken
     * as its low 8 bytes, so BigInteger.toByteArray()'s sign byte or short arrays are fine.
     */
    public static byte[] toBTEndian(byte[] msb, byte[] lsb) {
        byte[] result = new byte[HALF_LENGTH * 2];
        System.arraycopy(byteReverse(toHalf(lsb)), 0, result, 0, HALF_LENGTH);
        System.arraycopy(byteReverse(toHalf(msb)), 0, result, HALF_LENGTH, HALF_LENGTH);
        return result;
    }

    /**
     * The password value written to a tracker (command 0x04). The halves are read as
     * PasswordOAuthHandler reads them for the handshake: 16 characters are hex, others decimal.
     * Null when a half is empty or not a number.
     */
    public static byte[] getNewPwd(String msb, String lsb) {
        byte[] msbBytes = pwdToBytes(msb);
        byte[] lsbBytes = pwdToBytes(lsb);
        if (msbBytes == null || lsbBytes == null) {
            return null;
        }
        return toBTEndian(msbBytes, lsbBytes);
    }

    /**
     * Puts a tracker back to the default password when it is unbound.
     */
    public static byte[] getDefaultPwdValue() {
        return toBTEndian(DEFAULT_KEY, DEFAULT_KEY);
    }

    private static byte[] pwdToBytes(String pwd) {
        if (pwd == null || pwd.isEmpty()) {
            return null;
        }
        return pwd.length() == 16 ? hexStringToBytes(pwd) : intStringToBytes(pwd);
    }

    private static byte[] numberToBytes(String value, int radix) {
        try {
            return toHalf(new BigInteger(value, radix).toByteArray());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // The low 8 bytes, zero-padded on the left
    private static byte[] toHalf(byte[] bytes) {
        byte[] half = new byte[HALF_LENGTH];
        int length = Math.min(bytes.length, HALF_LENGTH);
        System.arraycopy(bytes, bytes.length - length, half, HALF_LENGTH - length, length);
        return half;
    }
}
