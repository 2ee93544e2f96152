/*
 * Static helpers for fetching firmware ahead of an update and prompting the user. downloadFirmware
 * builds a local path from the firmware directory and the URL's last path segment, then runs a
 * download task on the thread-pool executor. The task shows a progress dialog; on success it
 * stores the local path in the product record and shows the update prompt, otherwise it shows the
 * download-failed dialog. Dismissing the progress dialog cancels the task, and the cancel path
 * deletes the partial file and clears the stored path. Both prompts send positive clicks to the
 * caller's listener, which tells them apart by their tags.
 */
package com.wellelio.nutapp.dfu;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.DownloadProcessDialogFragment;
import com.wellelio.nutapp.util.FileUtils;
import com.wellelio.nutapp.util.PrefUtils;

import java.io.File;

import timber.log.Timber;

/**
 * 只抽取dfu下载固件的逻辑
 */
public class DfuHelper {

    /**
     * Public tags so a caller's click listener can tell the update prompt from the download-failed
     * dialog.
     */
    public static final String DIALOG_TAG_DFU = "dfu";
    public static final String DIALOG_TAG_DFU_DOWNLOAD_FAILED = "download_failed";

    private DfuHelper() {
    }

    /**
     * A null activity shows nothing. The message is filled with the firmware description, and only
     * the positive button has a listener.
     */
    public static void showDfuTipsDialog(FragmentActivity fragmentActivity, String firmwareVersionDescInfo, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener onDialogButtonClickListener) {
        if (fragmentActivity != null) {
            new BaseDialogFragment.Builder(fragmentActivity)
                    .setCancelable(true)
                    .setCancelableOutside(false)
                    .setTitle(fragmentActivity.getString(R.string.dfu_title))
                    .setMessage(fragmentActivity.getString(R.string.dmsg_dfu_tips, firmwareVersionDescInfo))
                    .setPositiveButton(R.string.dbtn_start_dfu, onDialogButtonClickListener)
                    .setNegativeButton(R.string.dbtn_cancel, null)
                    .create()
                    .show(fragmentActivity, DIALOG_TAG_DFU);
        }
    }

    /**
     * Marks in preferences that the update prompt should be shown; downloadUrl must be set, as it
     * is parsed for the file name.
     */
    public static void downloadFirmware(final FragmentActivity fragmentActivity, final int productId, final Firmware firmware, final BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener onDialogButtonClickListener) {
        // 标记显示dfu界面的提示
        PrefUtils.setShowDfuDialog(fragmentActivity, true);
        // 文件下载;
        String localFilePath = FileUtils.getFirmwareFileDir(fragmentActivity) + "/" + Uri.parse(firmware.downloadUrl).getLastPathSegment();
        // The URL and the target path are passed to the task in that order.
        DetectableDownloadFirmwareAsyncTask downloadFirmwareAsyncTask = new DetectableDownloadFirmwareAsyncTask(fragmentActivity, firmware, productId, onDialogButtonClickListener);
        // The thread-pool executor lets this download run alongside other AsyncTasks instead of
        // queuing behind them on the serial executor.
        downloadFirmwareAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firmware.downloadUrl, localFilePath);
    }

    /**
     * Not cancelable; the retry click goes to the caller's listener under
     * DIALOG_TAG_DFU_DOWNLOAD_FAILED.
     */
    public static void showDownloadFirmwareFailedDialog(FragmentActivity fragmentActivity, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener onDialogButtonClickListener) {
        if (fragmentActivity != null) {
            new BaseDialogFragment.Builder(fragmentActivity)
                    .setTitle(R.string.download_failed)
                    .setMessage(R.string.dmsg_dfu_download_failed_tips)
                    .setPositiveButton(R.string.dbtn_retry, onDialogButtonClickListener)
                    .setNegativeButton(R.string.dbtn_cancel, null)
                    .setCancelable(false)
                    .setCancelableOutside(false)
                    .create()
                    .show(fragmentActivity, DIALOG_TAG_DFU_DOWNLOAD_FAILED);
        }
    }

    /**
     * 显示下载进度的固件下载任务，关闭进度对话框即取消下载
     */
    private static class DetectableDownloadFirmwareAsyncTask extends DownloadFirmwareAsyncTask implements BaseDialogFragment.MyDialogInterface.OnDialogDismissListener {

        /**
         * Task state: the activity and listener hosting the dialogs, and the firmware record to
         * update. onDismiss nulls the activity, listener and fragment.
         */
        private FragmentActivity mFragmentActivity;
        private Firmware mFirmware;
        private int mProductId;
        private DownloadProcessDialogFragment mFragment;
        private BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener mOnDialogButtonClickListener;

        /**
         * The progress dialog is created up front, and its dismiss listener is this task, so
         * closing it cancels the download.
         */
        public DetectableDownloadFirmwareAsyncTask(FragmentActivity activity, Firmware firmware, int productId, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener onDialogButtonClickListener) {
            mFragmentActivity = activity;
            mFirmware = firmware;
            mProductId = productId;
            mFragment = new DownloadProcessDialogFragment();
            mOnDialogButtonClickListener = onDialogButtonClickListener;
            mFragment.setDialogDismissListener(this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is added only if the task was not cancelled before it started.
            if (isCancelled()) {
                return;
            }
            FragmentManager supportFragmentManager = mFragmentActivity.getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            // Commit allows state loss, so adding the dialog does not throw if the activity state
            // is already saved.
            transaction.add(mFragment, "download_progress").commitAllowingStateLoss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (isCancelled()) {
                return;
            }
            Timber.i("download firmware progress is %s", values[0]);
            // The first value is the progress passed to the dialog.
            mFragment.updateDownloadProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String localPath) {
            super.onPostExecute(localPath);
            if (isCancelled()) {
                return;
            }
            // The dialog is closed before the result is checked; the file's existence, not the
            // returned value alone, decides success.
            mFragment.dismissAllowingStateLoss();
            // 下载完成检查文件是否存在;
            if (new File(localPath).exists() && mFirmware != null) {
                // The path is saved on the product's firmware record, so DfuActivity can later
                // find the downloaded file.
                mFirmware.localPath = localPath; // 设置下载文件
                ProductDataHelper.getInstance().updateFirmwareOfProduct(mProductId, mFirmware); // 更新固件信息
                // 提醒升级
                DfuHelper.showDfuTipsDialog(mFragmentActivity, mFirmware.description, mOnDialogButtonClickListener);
            } else {
                // A missing file or a null firmware leads to the retry dialog.
                DfuHelper.showDownloadFirmwareFailedDialog(mFragmentActivity, mOnDialogButtonClickListener);
            }
        }

        @Override
        protected void onCancelled(String localPath) {
            // An empty or null path means there is no file to delete, so the stored record is left
            // unchanged.
            if (!TextUtils.isEmpty(localPath)) {
                new File(localPath).delete();
                if (mFirmware != null) {
                    mFirmware.localPath = "";
                    ProductDataHelper.getInstance().updateFirmwareOfProduct(mProductId, mFirmware); // 更新固件信息
                }
            }
        }

        @Override
        public void onDismiss(DialogFragment dialog) {
            // Cancels with interruption and drops the activity, listener and fragment references
            // so that the task no longer holds them.
            this.cancel(true);
            mOnDialogButtonClickListener = null;
            mFragmentActivity = null;
            mFragment = null;
        }
    }
}
