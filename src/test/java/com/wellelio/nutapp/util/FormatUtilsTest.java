package com.wellelio.nutapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** Times, periods and distances as the device lists, alert and silent settings show them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormatUtilsTest {

    @Test
    public void periodsAreSecondsOfTheDay() {
        // Nut's default device alert period, and what the time picker hands back.
        assertEquals("07:00--22:00", FormatUtils.parseTimeToString(7 * 3600, 22 * 3600));
        assertArrayEquals(new String[]{"22:00", "07:30"}, FormatUtils.parseTimeToReadable(22 * 3600, 7 * 3600 + 1800));
        assertArrayEquals(new int[]{79200, 27000}, FormatUtils.convertReadableTimeToSeconds("22:00", "07:30"));
        assertArrayEquals(new int[]{7, 30}, FormatUtils.convertTime2Int("07:30"));
        // Bit 0 is Monday, as in MyUserManager's silence check.
        String[] days = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        assertEquals("Mon Wed Sun", FormatUtils.convertRepeatTimeToString(days, 0b1000101));
    }

    @Test
    public void timesAreSecondsSinceEpoch() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", FormatUtils.convertSec2Str(0));
        String recordTime = FormatUtils.convertSec2Str(CalendarUtils.getTimestamp());
        assertTrue(recordTime.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        // Today shows the time only; an older record shows its date with the year.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertFalse(FormatUtils.formatPositionTime(context, CalendarUtils.getTimestamp()).contains(year));
        Calendar old = Calendar.getInstance();
        old.set(2020, Calendar.MARCH, 4, 10, 30);
        assertTrue(FormatUtils.formatPositionTime(context, old.getTimeInMillis() / 1000).contains("2020"));
    }

    @Test
    public void distanceInMetresThenKilometres() {
        assertEquals("111 m", FormatUtils.formatDistance(0, 0, 0.001, 0));
        assertEquals("11.1 km", FormatUtils.formatDistance(0, 0, 0.1, 0));
    }
}
