/*
 * Writes BLE log messages to a record file through FileUtils, not to logcat, from one lazily
 * created shared instance. init must supply a Context before logging, because every write passes
 * the stored context, and destroy clears it again. d, i and e all go through prepareLog. It drops
 * null or empty messages, formats any arguments, filters by the shared static level and passes the
 * text to logToFile, which splits long messages.
 */
package com.wellelio.nutapp.ble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.wellelio.nutapp.util.FileUtils;

public class BleLog {

    /**
     * Exclusive upper bound on one written record. Longer messages are cut into pieces of at most
     * this many characters.
     */
    private static final int MAX_LOG_LENGTH = 4 * 1000;
    /**
     * Static, so a level set through setLogLevel applies across the process. Messages whose
     * priority is below it are dropped.
     */
    private static int LOG_LEVEL = Log.DEBUG;

    private Context mContext;

    private BleLog() {}

    /**
     * Holder idiom: INSTANCE is created on the first call to getInstance, and class loading makes
     * that creation happen once even across threads.
     */
    private static class BleLogHolder {
        @SuppressLint("StaticFieldLeak")
        private static final BleLog INSTANCE = new BleLog();
    }

    public static BleLog getInstance() {
        return BleLogHolder.INSTANCE;
    }

    public void init(Context application) {
        if (application == null) {
            throw new IllegalArgumentException("Init exception, application is null.");
        }
        // Only the first context is kept. Later calls are ignored until destroy sets it back to
        // null.
        if (mContext == null) {
            this.mContext = application;
        }
    }

    public void d(String msg, Object... args) {
        prepareLog(Log.DEBUG, msg, args);
    }

    public void i(String msg, Object... args) {
        prepareLog(Log.INFO, msg, args);
    }

    public void e(String msg, Object... args) {
        prepareLog(Log.ERROR, msg, args);
    }

    private String formatMessage(String message, Object[] args) {
        return String.format(message, args);
    }

    /**
     * 根据传入的日志等级, 选择性记录.
     * @param priority  日志等级.
     * @param msg       日志消息.
     * @param args      格式化字串内容.
     */
    private void prepareLog(int priority, String msg, Object... args) {
        if (msg != null && msg.length() == 0) {
            msg = null;
        }
        if (msg == null) {
            return;
        }
        // Formatting happens only when arguments are passed, so a message with a literal percent
        // sign and no arguments is written unchanged.
        if (args != null && args.length > 0) {
            msg = formatMessage(msg, args);
        }

        if (priority >= LOG_LEVEL) {
            logToFile(msg);
        }
    }

    private void logToFile(String message) {
        if (message.length() < MAX_LOG_LENGTH) {
            FileUtils.storeBLEServiceRecord(mContext, message);
        } else {
            // Splits at each newline, dropping the newline itself, and cuts any line longer than
            // MAX_LOG_LENGTH. Example: 9000 characters with no newline are written as 0–4000,
            // 4000–8000 and 8000–9000, then i becomes 9001 and the loop ends.
            int i = 0;
            int newline;
            String msg;
            int length = message.length();
            while (i < length) {
                newline = message.indexOf('\n', i);
                newline = newline != -1 ? newline : length;
                do {
                    int end = Math.min(newline, i + MAX_LOG_LENGTH);
                    msg = message.substring(i, end);
                    FileUtils.storeBLEServiceRecord(mContext, msg);
                    i = end;
                } while (i < newline);
                // Steps past the newline character so the next search starts on the following
                // line.
                i++;
            }
        }
    }

    /**
     * After this, logging passes a null context to FileUtils until init is called again.
     */
    public void destroy() {
        this.mContext = null;
    }

    /**
     * 设置日志等级.
     * @param priority  日志等级.
     *                  Log.VERBOSE     =   2;
     *                  Log.DEBUG       =   3;
     *                  Log.INFO        =   4;
     *                  Log.WARN        =   5;
     *                  Log.ERROR       =   6;
     *                  Log.ASSERT      =   7;
     *   可选择的 Log等级为以上几种, 默认 Log.DEBUG;
     */
    public void setLogLevel(int priority) {
        LOG_LEVEL = priority;
    }

}
