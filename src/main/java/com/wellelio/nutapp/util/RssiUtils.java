/*
 * Turns a received signal strength (RSSI) into an estimated distance and then into a coarse
 * proximity level from 0 to 5.
 */
package com.wellelio.nutapp.util;

public class RssiUtils {
    private final static int TX_POWER = -60;

    private RssiUtils() {

    }

    /**
     * @param rssi 根据RSSI计算距离，并将距离转换为0-5个等级
     * @return 返回值范围是[0,5]，数值越大距离越近，0表示无效
     */
    public static int bindDeviceFormatAccuracy(double rssi) {
        double accuracy = calculateAccuracy(rssi);
        if (accuracy <= 0.00) {
            return 0;
        } else if (accuracy <= 1.00) {
            return 5;
        } else if (accuracy <= 2.00) {
            return 4;
        } else if (accuracy <= 4.00) {
            return 3;
        } else {
            return accuracy <= 8.00 ? 2 : 1;
        }
    }

    /**
     * Uses ratio = rssi / -60: a ratio below 1 uses ratio^4, otherwise the fitted curve. -50 gives
     * 0.48 (level 5), -60 gives 1.01 (level 4) and -72 gives about 3.78 (level 3). A non-negative
     * rssi returns -1, which maps to level 0.
     */
    public static double calculateAccuracy(double rssi) {
        /*
        使用经验值求距离：
        Accuracy = 0.89976*(RSSI/TxPower)^7.7095 + 0.111
        */
        if (rssi >= 0) {
            return -1.0;
        }
        double ratio = rssi * 1.0 / TX_POWER;
        if (ratio < 1.0) {
            return Math.pow(ratio, 4);
        } else {
            return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
        }
    }
}
