package com.wellelio.nutapp;

import android.content.Context;
import android.text.TextUtils;

import com.wellelio.nutapp.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Appends LogBuilder's event lines to log files. Events and exceptions go to weekly files
 * "<name>-<year>-<week>", named as FileUtils names its records, in the directory given, or in
 * internal storage when no directory is given (no external storage).
 */
public class LogAnalyse {

    private static final String EVENT_LOG_FILE = "event_log";
    private static final String EXCEPTION_LOG_FILE = "exception_log";

    public static void writeLogIntoFile(Context context, String dir, String content, boolean isException) {
        String fileName = FileUtils.buildFileName(isException ? EXCEPTION_LOG_FILE : EVENT_LOG_FILE);
        File parent = TextUtils.isEmpty(dir) ? context.getFilesDir() : new File(dir);
        append(new File(parent, fileName), content);
    }

    /**
     * Appends to the file at filePath as it is given.
     */
    public static void writeLogWithFileName(Context context, String filePath, String content) {
        append(new File(filePath), content);
    }

    private static void append(File file, String content) {
        try {
            FileUtils.writeFile(content.getBytes(Charset.forName("UTF-8")), file, true);
        } catch (IOException e) {
            // Logging never throws; a failed write is only printed.
            e.printStackTrace();
        }
    }
}
