/*
 * Collects file helpers around the app's internal storage, mainly for timestamped log records. The
 * store*Record methods format a message and pick a file named by base name, year and week via
 * buildFileName. writeRecord then appends a time-prefixed line through writeToInternalFile, so
 * each record type starts a new file every week. getRecord rebuilds the same current-week name and
 * reads it back through readInternalFileAsString. The other methods read and write bytes or UTF-8
 * strings, empty directories recursively and resolve the cache and firmware directories.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.wellelio.nutapp.NutTrackerApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileUtils {

    /**
     * Base names for the weekly record files; in this class they are only passed through
     * buildFileName, which adds the year and week before any file is opened.
     */
    public static final String APP_RECORD_FILE = "app_status_record";
    public static final String BLE_RECORD_FILE = "ble_service_record";
    public static final String LOCATION_RECORD_FILE = "location_update_record";

    private static final String CONNECT_RECORD_FILE_SUFFIX = "_connect_record";

    private static final int BUFFER_SIZE = 8 * 1024;

    public static File getInternalFileDir(Context context, String name) {
        // The name is appended to the files-dir path with no separator added, so it must begin
        // with one to land inside that directory; mkdir creates only the last level and its result
        // is not checked, so the returned File may not exist.
        final String filesPath = context.getFilesDir().getAbsolutePath() + name;
        File file = new File(filesPath);
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    public static boolean deleteInternalFileDir(Context context, String name) {
        // Resolves the same path as getInternalFileDir and clears it; the directory itself is kept
        // and only its contents are deleted.
        final String filesPath = context.getFilesDir().getAbsolutePath() + name;
        return deleteContents(new File(filesPath));
    }

    public static boolean deleteContents(File dir) {
        // listFiles gives null when the path is not a directory or cannot be read, in which case
        // nothing is deleted and true is returned.
        File[] files = dir.listFiles();
        boolean success = true;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are emptied first because File.delete fails on a non-empty
                    // directory; any failure turns the result false, but the loop keeps deleting
                    // the remaining entries.
                    success &= deleteContents(file);
                }
                if (!file.delete()) {
                    success = false;
                }
            }
        }
        return success;
    }

    public static void writeToInternalFile(Context context, String fileName, String contents) throws IOException {
        // A null context makes this a silent no-op rather than an error.
        if (context == null) {
            return;
        }
        // MODE_APPEND makes each call add to the end of the file, creating it on first use; the
        // writer uses the platform default charset, and closing it also closes the underlying
        // stream.
        FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_APPEND);
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        try {
            outputStreamWriter.write(contents);
        } finally {
            outputStreamWriter.close();
        }
    }

    /**
     * 倒序输出文件的内容
     *
     * @param context  context
     * @param fileName fileName
     * @return 文件内容字符串
     */
    public static String readInternalFileAsString(Context context, String fileName) throws IOException {
        // A null context returns an empty string; otherwise lines come from ReverseLineInputStream
        // over the file's path and each is re-terminated with a single '\n', including the last
        // one.
        StringBuilder content = new StringBuilder();
        if (context == null) {
            return content.toString();
        }
        ReverseLineInputStream reverseLineInputStream = new ReverseLineInputStream(context.getFileStreamPath(fileName));
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(reverseLineInputStream));
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            content.append(line).append('\n');
        }
        bufferedReader.close();
        return content.toString();
    }

    public static boolean deleteInternalFile(Context context, String fileName) {
        // Returns false both when the file is absent and when the deletion fails.
        String path = context.getFilesDir() + "/" + fileName;
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /**
     * 写文件
     *
     * @param contents 内容
     * @param file     文件目的地
     */
    public static void writeFile(String contents, File file)
            throws IOException {
        // Encodes as UTF-8 and overwrites the file; readFileAsString decodes with the same
        // charset.
        writeFile(contents.getBytes(Charset.forName("UTF-8")), file);
    }

    /**
     * 写文件
     *
     * @param contents 内容
     * @param file     文件目的地
     */
    public static void writeFile(byte[] contents, File file) throws IOException {
        writeFile(contents, file, false);
    }


    /**
     * 写文件
     *
     * @param contents 内容
     * @param file     文件目的地
     * @param append   是否追加
     */
    public static void writeFile(byte[] contents, File file, boolean append) throws IOException {
        // With append false an existing file is truncated; the stream is closed in finally even if
        // the write throws.
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file, append));
        try {
            outputStream.write(contents);
        } finally {
            outputStream.close();
        }
    }

    /**
     * 读取文件内容
     *
     * @param file 文件
     * @return 文件内容字符串
     */
    public static String readFileAsString(File file) throws IOException {
        return new String(readFileAsByteArray(file), Charset.forName("UTF-8"));
    }

    /**
     * 读取文件内容
     *
     * @param file 文件
     * @return raw字节数据
     */
    public static byte[] readFileAsByteArray(File file) throws IOException {
        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The whole file is buffered in memory, so the file size is bounded by available heap.
        copyStream(inputStream, outputStream);
        byte[] bytes = outputStream.toByteArray();
        inputStream.close();
        outputStream.close();
        return bytes;
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies until read returns -1, writing only the count actually read each time; neither
        // stream is flushed or closed here, so the caller owns both.
        byte[] byBuffer = new byte[BUFFER_SIZE];
        int iReadSize;
        while ((iReadSize = inputStream.read(byBuffer, 0, BUFFER_SIZE)) != -1) {
            outputStream.write(byBuffer, 0, iReadSize);
        }
    }

    /**
     * Get the external cache directory path, or null if it is not available.
     */
    public static String getDiskCacheDir(Context context) {
        File extCache = context.getExternalCacheDir();
        // The trailing separator lets callers append a bare file name, as getImageTempFile does.
        return extCache != null
                ? extCache.getPath() + File.separator
                : null;
    }

    public static File getImageTempFile(Context context) {
        // Returns null when the external cache is unavailable; otherwise every call points at the
        // same fixed file name inside it.
        String path = getDiskCacheDir(context);
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        path += "temp_image.png";
        return new File(path);
    }

    public static String getFirmwareFileDir(Context context) {
        final File filesDir;
        String state = Environment.getExternalStorageState();
        // When external storage is mounted, the application's own file directory is used and
        // created one level deep if missing; otherwise the internal files directory is returned.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            filesDir = new File(NutTrackerApplication.getInstance().getMyFileDir());
            if (!filesDir.exists()) {
                filesDir.mkdir();
            }
        } else {
            filesDir = context.getFilesDir();
        }

        return filesDir.getAbsolutePath();
    }

    private static void writeRecord(Context context, String filename, String message) {
        // Each record line is the wall-clock time with milliseconds, a space, the message and
        // CRLF, e.g. '09:05:07.042 connected\r\n'; an IOException is only printed and is not
        // passed to the caller.
        String date = new SimpleDateFormat("HH:mm:ss.SSS").format(System.currentTimeMillis());
        try {
            writeToInternalFile(context, filename, date + " " + message + "\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds filename by appending the first param with ${year}-${week of year, e.g. 3}
     */
    public static String buildFileName(String base) {
        // Under the default locale's week rules, WEEK_OF_YEAR can count late-December days as week
        // 1 and early-January days as week 52 or 53, so the year is shifted to match: in year Y, a
        // December day in week 1 gives base-(Y+1)-1, and a January day in week 52 gives
        // base-(Y-1)-52. Week numbers are not zero-padded.
        Calendar calendar = Calendar.getInstance();
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        if (week == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
            year++;
        } else if (week > 50 && calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
            year--;
        }
        return String.format("%s-%s-%s", base, year, week);
    }

    public static void storeAppStatusRecord(Context context, String format, Object... args) {
        String filename = buildFileName(APP_RECORD_FILE);
        // A mismatch between format and arguments throws from String.format before anything is
        // written.
        String data = String.format(format, args);
        writeRecord(context, filename, data);
    }

    public static void storeBLEServiceRecord(Context context, String format, Object... args) {
        String filename = buildFileName(BLE_RECORD_FILE);
        String data = String.format(format, args);
        writeRecord(context, filename, data);
    }

    public static void storeLocationRecord(Context context, String format, Object... args) {
        String filename = buildFileName(LOCATION_RECORD_FILE);
        String data = String.format(format, args);
        writeRecord(context, filename, data);
    }

    public static String getRecord(Context context, String base) {
        try {
            // Reads only the current week's file; any exception while reading is printed and
            // yields null rather than an empty string.
            return readInternalFileAsString(context, buildFileName(base));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void writeInternalFile(Context context, String fileName, byte[] contents) throws IOException {
        if (context == null) {
            return;
        }
        // Appends the raw bytes with no separator or timestamp; a null context again means a
        // no-op.
        FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_APPEND);
        outputStream.write(contents);
        outputStream.close();
    }

    private static byte[] convertDate2ByteArray() {
        long timeStamp = System.currentTimeMillis();
        return TypeConvertUtils.convertLongToByteArray(timeStamp);
    }

    public static byte[] readInternalFileAsByteArray(Context context, String fileName) throws IOException {
        FileInputStream inputStream = context.openFileInput(fileName);
        // Opens the file by name in internal storage and fills a buffer sized from available()
        // with a single read call.
        byte[] bytes = new byte[inputStream.available()];
        inputStream.read(bytes);
        inputStream.close();
        return bytes;
    }
}
