/*
 * Tests that map an RSSI in dBm to a radar level, with a level that rises as the signal gets
 * stronger.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Distance levels that the find-device radar shows from a tracker's RSSI. */
public class RssiUtilsTest {

    @Test
    public void strongerSignalGivesHigherLevel() {
        assertEquals(5, RssiUtils.bindDeviceFormatAccuracy(-30));
        assertEquals(4, RssiUtils.bindDeviceFormatAccuracy(-60));
        assertEquals(3, RssiUtils.bindDeviceFormatAccuracy(-70));
        assertEquals(1, RssiUtils.bindDeviceFormatAccuracy(-100));
    }

    @Test
    public void nonNegativeRssiIsInvalid() {
        // Any RSSI of zero or above is treated as invalid: the distance is -1.0 and the level is
        // 0.
        assertEquals(-1.0, RssiUtils.calculateAccuracy(0), 0);
        assertEquals(0, RssiUtils.bindDeviceFormatAccuracy(5));
    }
}
