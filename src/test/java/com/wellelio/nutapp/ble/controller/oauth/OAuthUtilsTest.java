package com.wellelio.nutapp.ble.controller.oauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.math.BigInteger;

/** Password bytes of the tracker handshake, in the forms PasswordOAuthHandler hands them over. */
public class OAuthUtilsTest {

    @Test
    public void passwordHalvesAsHexOrDecimalGiveOneWireValue() {
        // 16 characters are read as hex, others as decimal: 0x1E240 = 123456
        assertArrayEquals(OAuthUtils.intStringToBytes("123456"), OAuthUtils.hexStringToBytes("000000000001E240"));
        assertArrayEquals(OAuthUtils.getNewPwd("123456", "123456"), OAuthUtils.getNewPwd("000000000001E240", "123456"));
        // the default password the app writes on unbind is the one its default handshake uses
        assertArrayEquals(OAuthUtils.getNewPwd("123456", "123456"), OAuthUtils.getDefaultPwdValue());
        assertArrayEquals(new byte[]{0x40, (byte) 0xE2, 0x01, 0, 0, 0, 0, 0, 0x40, (byte) 0xE2, 0x01, 0, 0, 0, 0, 0},
                OAuthUtils.getDefaultPwdValue());
        // no usable password: NutDeviceController reports the bind as failed
        assertNull(OAuthUtils.getNewPwd(null, "123456"));
        assertNull(OAuthUtils.getNewPwd("12ab", "123456"));
    }

    @Test
    public void handshakeResultIsSixteenLittleEndianBytes() {
        // BigInteger.toByteArray() adds a sign byte to a half with the top bit set and gives
        // fewer than 8 bytes for a small one; the value written must still be 16 bytes
        byte[] msb = new BigInteger("FFFFFFFFFFFFFFFF", 16).toByteArray();
        byte[] lsb = BigInteger.valueOf(0x0102).toByteArray();
        assertArrayEquals(new byte[]{2, 1, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1},
                OAuthUtils.toBTEndian(msb, lsb));
        // the tracker's random number arrives least significant byte first
        assertArrayEquals(new byte[]{4, 3, 2, 1}, OAuthUtils.byteReverse(new byte[]{1, 2, 3, 4}));
    }
}
