package com.wellelio.nutapp.util;

/**
 * Time stamps. Server fields such as createTime, tempSilentTime and expire_time are in seconds;
 * durations for stats are in milliseconds.
 */
public class CalendarUtils {

    private CalendarUtils() {

    }

    /** 当前时间戳，单位秒. */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /** 当前时间戳，单位毫秒. */
    public static long getTimestampInMillis() {
        return System.currentTimeMillis();
    }
}
