/*
 * Shows a bottom-list prompt asking the user to rate the app, with a rate button and a cancel
 * button. Either button dismisses the dialog first. Rating opens the store page and cancelling
 * counts the refusal, both through PrefUtils, and the base class's dismiss listener is notified
 * whenever the dialog closes.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;

public class UserRatingBLDialog extends BottomListDialog implements View.OnClickListener {

    public static UserRatingBLDialog newInstance() {
        return new UserRatingBLDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_content_user_rating, null);
        v.findViewById(R.id.tv_user_rating_good).setOnClickListener(this);
        v.findViewById(R.id.tv_user_rating_cancel).setOnClickListener(this);
        return v;
    }

    /**
     * Notifies the listener held by BottomListDialog on every dismissal, including the ones
     * started from onClick.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mBottomListDismissListener != null) {
            mBottomListDismissListener.onDismiss();
        }
    }

    @Override
    public void onClick(View v) {
        dismissAllowingStateLoss();
        // The activity is read after dismissing and may be null, in which case no preference is
        // written and no page is opened.
        FragmentActivity activity = getActivity();
        switch (v.getId()) {
            case R.id.tv_user_rating_cancel:
                if (activity != null) {
                    int cancelTimes = PrefUtils.saveUserRatingCancel(activity); // 点击了两次“取消”就不再弹出评分窗口
                    if (cancelTimes == 2) {
                        PrefUtils.saveUserRatingPopTime(activity, Long.MAX_VALUE);
                    }
                }
                break;
            case R.id.tv_user_rating_good:
                if (activity != null) {
                    GeneralUtil.openNutAppStoreDetail(activity);
                    // Storing Long.MAX_VALUE here is the same write the cancel branch makes once
                    // its count reaches 2.
                    PrefUtils.saveUserRatingPopTime(activity, Long.MAX_VALUE);
                }
                break;
        }
    }

}
