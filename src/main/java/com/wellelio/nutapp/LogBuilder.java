/*
 * Collects timestamped event lines in one buffer and writes them through LogAnalyse into the
 * application's log directory. Each append call adds one tab-separated line. Every build overload
 * writes the whole buffer and then clears it, so lines appended through the shared instance pile
 * up until the next build.
 */
package com.wellelio.nutapp;

import android.content.Context;

import com.wellelio.nutapp.util.FormatUtils;

import java.util.Date;

public class LogBuilder {
    private static LogBuilder sInstance;

    private StringBuilder mStringBuilder;

    public LogBuilder() {
        mStringBuilder = new StringBuilder();
    }

    public static LogBuilder getInstance() {
        if(sInstance == null) {
            sInstance = new LogBuilder();
        }

        return sInstance;
    }

    /**
     * Adds "<time>\t<eventId>\t<labelId>\n". For example, append("open", "home") gives the current
     * formatted time, then open and home, separated by tabs.
     */
    public LogBuilder append(String eventId, String labelId) {
        mStringBuilder.append(new Event(eventId, labelId).toString());
        mStringBuilder.append("\n");

        return this;
    }

    public LogBuilder append(String eventId) {
        // An empty label leaves the line ending in a tab.
        return append(eventId, "");
    }

    public void build(Context context, boolean isException) {
        LogAnalyse.writeLogIntoFile(context, NutTrackerApplication.getInstance().getLogFileDir(), mStringBuilder.toString(), isException);
        mStringBuilder.setLength(0);
    }

    public void build(Context context, String filename) {
        // The name is joined to the directory path with no separator, so it must begin with one
        // itself.
        LogAnalyse.writeLogWithFileName(context, NutTrackerApplication.getInstance().getLogFileDir() + filename, mStringBuilder.toString());
        mStringBuilder.setLength(0);
    }

    public void build(Context context) {
        LogAnalyse.writeLogIntoFile(context, NutTrackerApplication.getInstance().getLogFileDir(), mStringBuilder.toString(), false);
        mStringBuilder.setLength(0);
    }

    public static class Event {
        String timeStamp;
        String eventId;
        String labelId;

        public Event(String eventId, String labelId) {
            timeStamp = FormatUtils.sDateAndTimeFormat.format(new Date());
            this.eventId = eventId;
            this.labelId = labelId;
        }

        @Override
        public String toString() {
            return timeStamp + "\t" + eventId + "\t" + labelId;
        }
    }
}
