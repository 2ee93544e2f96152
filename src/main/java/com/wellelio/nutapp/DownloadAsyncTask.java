/*
 * Downloads an APK off the UI thread and then opens the system installer on it. doInBackground
 * streams the HTTP body into the activity's cache directory and returns the file, or null on any
 * failure; onPostExecute shows a failure toast for null or starts an install intent for the file.
 * Both steps re-read the weakly held activity and stop when it is gone.
 */
package com.wellelio.nutapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.wellelio.nutapp.util.FileUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Downloads the new app version's APK (params[0] is its URL) into the cache directory and hands it
 * to the package installer through the app's FileProvider.
 */
public class DownloadAsyncTask extends AsyncTask<String, Void, File> {

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private final WeakReference<Activity> mReference;

    public DownloadAsyncTask(Activity activity) {
        mReference = new WeakReference<>(activity);
    }

    @Override
    protected File doInBackground(String... params) {
        Activity activity = mReference.get();
        if (activity == null || params.length == 0 || TextUtils.isEmpty(params[0])) {
            return null;
        }
        String name = Uri.parse(params[0]).getLastPathSegment();
        // Named after the URL's last path segment, e.g. ".../v2/app.apk" gives "app.apk"; a URL
        // with no path falls back to "update.apk". An existing file of that name is overwritten,
        // since the stream does not append.
        File apk = new File(activity.getCacheDir(), TextUtils.isEmpty(name) ? "update.apk" : name);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(30 * 1000);
            // Any status other than 200 ends the download with null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Timber.e("Download apk fail, responseCode = %s", connection.getResponseCode());
                return null;
            }
            // Both streams are closed before the file is returned, so the installer reads a
            // complete file.
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(apk)) {
                FileUtils.copyStream(input, output);
            }
            return apk;
        } catch (Exception e) {
            Timber.e(e, "Download apk fail");
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(File apk) {
        Activity activity = mReference.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (apk == null) {
            ToastUtils.show(activity, R.string.download_failed);
            return;
        }
        // getUriForFile throws unless the authority names a declared FileProvider whose paths
        // cover the cache directory.
        Uri uri = FileProvider.getUriForFile(activity,
                String.format("%s.fileprovider", "com.wellelio.trangjan.findeasy"), apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
