/*
 * Bottom sheet with three silent-mode options and a cancel row. A tap closes the sheet and, for an
 * option, passes its type string to the bottom-list listener with no extra data. Every dismissal
 * is also forwarded to the dismiss listener.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelio.nutapp.R;

public class SilentModeSettingBLDialog extends BottomListDialog implements View.OnClickListener {

    public static final String TYPE_GPS = "silent_mode_1";
    public static final String TYPE_WIFI = "silent_mode_2";
    public static final String TYPE_TIME = "silent_mode_3";

    public static SilentModeSettingBLDialog newInstance() {
        return new SilentModeSettingBLDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_silent_mode_setting, null);
        view.findViewById(R.id.tv_silent_mode_setting_gps).setOnClickListener(this);
        view.findViewById(R.id.tv_silent_mode_setting_wifi).setOnClickListener(this);
        view.findViewById(R.id.tv_silent_mode_setting_time).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(mBottomListDismissListener != null){
            mBottomListDismissListener.onDismiss();
        }
    }

    @Override
    public void onClick(View view) {
        dismissAllowingStateLoss();
        // Cancel leaves type empty, so the host sees only the dismissal.
        String type = "";
        switch (view.getId()){
            case R.id.tv_silent_mode_setting_gps:
                type = TYPE_GPS;
                break;
            case R.id.tv_silent_mode_setting_wifi:
                type = TYPE_WIFI;
                break;
            case R.id.tv_silent_mode_setting_time:
                type = TYPE_TIME;
                break;
        }
        if (!TextUtils.isEmpty(type) && mBottomListTypeListener != null) {
            mBottomListTypeListener.onTypeResult(type, null);
        }
    }
}
