/*
 * Turns second-based time stamps, seconds-of-day periods and coordinate pairs into display text,
 * and parses "HH:mm" text back into seconds of the day. The period helpers share secondsToReadable
 * and convertTime2Int, so a period under 86400 seconds formatted by parseTimeToReadable parses
 * back through convertReadableTimeToSeconds to the same minute.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.location.Location;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats of times, periods and distances shown in the lists. Time stamps are in seconds
 * (CalendarUtils.getTimestamp); periods are seconds of the day, shown as "HH:mm".
 */
public class FormatUtils {

    private static final String DATE_AND_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Not thread-safe, as every SimpleDateFormat. */
    public static final SimpleDateFormat sDateAndTimeFormat = new SimpleDateFormat(DATE_AND_TIME_PATTERN, Locale.getDefault());

    private FormatUtils() {

    }

    /**
     * 秒级时间戳转"yyyy-MM-dd HH:mm:ss"，0或负数返回"".
     */
    public static String convertSec2Str(long seconds) {
        // Zero means unset, so an unset server time shows as blank instead of the 1970 epoch.
        if (seconds <= 0) {
            return "";
        }
        // A new formatter per call keeps this method off the shared sDateAndTimeFormat; seconds
        // are widened to milliseconds first.
        return new SimpleDateFormat(DATE_AND_TIME_PATTERN, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    /**
     * 列表中的定位时间：当天只显示时间，其余显示日期和时间(今年的日期不带年份).
     */
    public static String formatPositionTime(Context context, long seconds) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(seconds * 1000);
        Calendar now = Calendar.getInstance();
        int flags = DateUtils.FORMAT_SHOW_TIME;
        // Same day means same year and same day-of-year in the default time zone, so a fix from
        // yesterday at 09:15 gets a numeric date added while one from today shows only the time.
        if (time.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                || time.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
        }
        return DateUtils.formatDateTime(context, time.getTimeInMillis(), flags);
    }

    /**
     * 两点间距离，不足1000米显示"x m"，否则显示"x.x km".
     */
    public static String formatDistance(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        float[] results = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        float meters = results[0];
        // Under 1000 m rounds to whole metres (742.6 gives "743 m"); otherwise one decimal in km
        // (1534 gives "1.5 km", with the locale's decimal separator).
        if (meters < 1000) {
            return String.format(Locale.getDefault(), "%d m", Math.round(meters));
        }
        return String.format(Locale.getDefault(), "%.1f km", meters / 1000);
    }

    /**
     * "HH:mm" -> {hour, minute}.
     */
    public static int[] convertTime2Int(String time) {
        String[] parts = time.split(":");
        // Spaces around each part are trimmed; text without a colon throws
        // ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException.
        return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
    }

    /**
     * 一天中的秒数 -> {"HH:mm", "HH:mm"}.
     */
    public static String[] parseTimeToReadable(int startSeconds, int endSeconds) {
        return new String[]{secondsToReadable(startSeconds), secondsToReadable(endSeconds)};
    }

    /**
     * 一天中的秒数 -> "HH:mm--HH:mm", as the alert period label shows an edited period.
     */
    public static String parseTimeToString(int startSeconds, int endSeconds) {
        return secondsToReadable(startSeconds) + "--" + secondsToReadable(endSeconds);
    }

    /**
     * {"HH:mm", "HH:mm"} -> 一天中的秒数.
     */
    public static int[] convertReadableTimeToSeconds(String start, String end) {
        int[] startTime = convertTime2Int(start);
        int[] endTime = convertTime2Int(end);
        // For example "08:30" gives 30600 and "22:00" gives 79200.
        return new int[]{startTime[0] * 3600 + startTime[1] * 60, endTime[0] * 3600 + endTime[1] * 60};
    }

    /**
     * 重复周期位掩码转文字：bit i 对应 names[i]，以空格分隔.
     */
    public static String convertRepeatTimeToString(String[] names, int repeatTime) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // repeatTime 5 (binary 101) with names {Mon, Tue, Wed} gives "Mon Wed"; bits at or
            // above names.length are ignored.
            if (((repeatTime >> i) & 1) == 1) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(names[i]);
            }
        }
        return sb.toString();
    }

    private static String secondsToReadable(int seconds) {
        // Hours wrap at 24 and leftover seconds drop: 30600 and 30659 both give "08:30", 86400
        // gives "00:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 3600 % 24, seconds % 3600 / 60);
    }
}
