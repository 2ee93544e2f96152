package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.wellelio.nutapp.R;

/**
 * A spinner shown over an activity while it waits, for example for a server reply. One at a time
 * per activity: show does nothing while one is showing, and hide takes it away.
 */
public class LoadingDialogFragment extends DialogFragmentCompat {
    public static final String TAG = "loadingDialog";

    public static void show(FragmentActivity activity) {
        show(activity, new LoadingDialogFragment(), TAG);
    }

    public static void hide(FragmentActivity activity) {
        hide(activity, TAG);
    }

    /**
     * Does nothing for a null or finishing activity, or while a dialog with the tag is there.
     */
    protected static void show(FragmentActivity activity, DialogFragment fragment, String tag) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager.findFragmentByTag(tag) == null) {
            manager.beginTransaction().add(fragment, tag).commitNowAllowingStateLoss();
        }
    }

    protected static void hide(FragmentActivity activity, String tag) {
        if (activity == null) {
            return;
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * No title and no frame: the layout draws the whole dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
    }

    /**
     * The message, if the arguments carry one under "message", is shown under the spinner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ui_loading, container, false);
        String message = getArguments() == null ? null : getArguments().getString("message");
        TextView tvMessage = view.findViewById(R.id.tv_ui_loading_message);
        tvMessage.setText(message);
        tvMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        return view;
    }
}
