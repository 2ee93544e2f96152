package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelio.nutapp.R;

/**
 * Shows a download's progress in percent. When the user closes it (back key or a touch outside)
 * the dismiss listener is called, which stops the download; closing it from code when the
 * download is over does not call the listener.
 */
public class DownloadProcessDialogFragment extends BaseDialogFragment {

    private MyDialogInterface.OnDialogDismissListener mDialogDismissListener;
    private ProgressBar mProgressBar;
    private TextView mTvProgress;
    private int mProgress;

    public void setDialogDismissListener(MyDialogInterface.OnDialogDismissListener listener) {
        mDialogDismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ui_download_process, container, false);
        mProgressBar = view.findViewById(R.id.pb_ui_download_progress);
        mTvProgress = view.findViewById(R.id.tv_ui_download_progress);
        updateDownloadProgress(mProgress);
        return view;
    }

    /**
     * progress is in percent, 0 to 100. It is kept until the views exist.
     */
    public void updateDownloadProgress(int progress) {
        mProgress = progress;
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
            mTvProgress.setText(getString(R.string.ui_download_progress, progress));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mDialogDismissListener != null) {
            mDialogDismissListener.onDismiss(this);
        }
    }
}
