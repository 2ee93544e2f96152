package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelio.nutapp.R;

/**
 * Ways to send a look-for share link: WeChat, SMS or email.
 */
public class LookForShareBLDialog extends BottomListDialog implements View.OnClickListener {

    /**
     * Type keys passed to onTypeResult. LookForShareActivity compares against these values.
     */
    public static final String TYPE_WECHAT = "look_for_share_1";
    public static final String TYPE_SMS = "look_for_share_2";
    public static final String TYPE_EMAIL = "look_for_share_3";

    public static LookForShareBLDialog newInstance() {
        return new LookForShareBLDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ui_look_for_share, container, false);
        view.findViewById(R.id.tv_ui_share_wechat).setOnClickListener(this);
        view.findViewById(R.id.tv_ui_share_sms).setOnClickListener(this);
        view.findViewById(R.id.tv_ui_share_email).setOnClickListener(this);
        view.findViewById(R.id.tv_ui_bottom_list_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Closes on every click. Cancel maps to no type.
        dismissAllowingStateLoss();
        String type = "";
        switch (v.getId()) {
            case R.id.tv_ui_share_wechat:
                type = TYPE_WECHAT;
                break;
            case R.id.tv_ui_share_sms:
                type = TYPE_SMS;
                break;
            case R.id.tv_ui_share_email:
                type = TYPE_EMAIL;
                break;
        }
        if (!TextUtils.isEmpty(type) && mBottomListTypeListener != null) {
            mBottomListTypeListener.onTypeResult(type, null);
        }
    }
}
