/*
 * Tests of the byte helpers: reading unsigned big-endian fields, turning a numeric device id into
 * a MAC string, and writing values big-endian.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Byte helpers as the BLE code reads advertisements and writes Nutale commands (big-endian). */
public class TypeConvertUtilsTest {

    @Test
    public void advertisementFieldsAreUnsignedBigEndian() {
        byte[] manufacturerData = {0x01, 0x02, 0x01, (byte) 0x03};
        // subBytes takes a start and a length: bytes 0x01,0x02 read as 0x0102 (258), and the one
        // byte at index 2 reads as 1.
        assertEquals(0x0102, TypeConvertUtils.byteArrayToInt(TypeConvertUtils.subBytes(manufacturerData, 0, 2)));
        assertEquals(1, TypeConvertUtils.byteArrayToInt(TypeConvertUtils.subBytes(manufacturerData, 2, 1)));
        // A single 0xFF byte gives 255, not -1, so bytes are read as unsigned.
        assertEquals(255, TypeConvertUtils.byteArrayToInt(new byte[]{(byte) 0xFF}));
        assertTrue(TypeConvertUtils.isEmpty(new byte[0]) && TypeConvertUtils.isEmpty(null));
    }

    @Test
    public void deviceIdIsTheMacAsNumber() {
        // BleUtil.addressToDeviceId: 00:00:00:00:01:00 is device 256.
        assertEquals("00:00:00:00:01:00", TypeConvertUtils.deviceIdToMacAddress(256));
        // The low 48 bits are written as six upper-case hex pairs, most significant first.
        assertEquals("C1:A2:B3:C4:D5:E6", TypeConvertUtils.deviceIdToMacAddress(0xC1A2B3C4D5E6L));
    }

    @Test
    public void commandValuesAreBigEndian() {
        // Alert duration of 15 s is written in ms.
        assertArrayEquals(new byte[]{0x3A, (byte) 0x98}, TypeConvertUtils.shortToBytes((short) 15000));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0x01, 0x02}, TypeConvertUtils.convertLongToByteArray(0x0102));
        // Hex output is lower case, two digits a byte, with leading zeros kept.
        assertEquals("00ff10", TypeConvertUtils.byteArray2hexString(new byte[]{0, (byte) 0xFF, 0x10}));
    }
}
