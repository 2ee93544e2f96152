/*
 * Shows a bottom sheet with four share icons and a title built from a host string, and reports
 * which icon was tapped. A tap closes the sheet and passes a fixed type string to the bottom-list
 * listener. setHost must be called before the view is created, because the title is formatted only
 * once, in onCreateView.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelio.nutapp.R;

public class NotificationShareBLDialog extends BottomListDialog implements View.OnClickListener {

    public static final String TYPE_WECHAT = "notification_share_1";
    public static final String TYPE_WECHAT_FRIEND = "notification_share_2";
    public static final String TYPE_WEIBO = "notification_share_3";
    public static final String TYPE_QQ = "notification_share_4";
    /**
     * Host text inserted into the title; it stays empty when setHost is never called.
     */
    private String mShareUrlHost = "";

    public static NotificationShareBLDialog newInstance() {
        return new NotificationShareBLDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_notification_share, null);
        TextView tvTitle = view.findViewById(R.id.tv_share_title);
        // The host fills the format argument of the share title string.
        tvTitle.setText(getString(R.string.share_url_popup_title, mShareUrlHost));
        view.findViewById(R.id.iv_share_wx).setOnClickListener(this);
        view.findViewById(R.id.iv_share_wx_friends).setOnClickListener(this);
        view.findViewById(R.id.iv_share_weibo).setOnClickListener(this);
        view.findViewById(R.id.iv_share_qq).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // The sheet closes on every tap, before the type is resolved.
        dismissAllowingStateLoss();
        String type = "";
        switch (view.getId()) {
            case R.id.iv_share_wx:
                type = TYPE_WECHAT;
                break;
            case R.id.iv_share_wx_friends:
                type = TYPE_WECHAT_FRIEND;
                break;
            case R.id.iv_share_weibo:
                type = TYPE_WEIBO;
                break;
            case R.id.iv_share_qq:
                type = TYPE_QQ;
                break;
        }
        // An id outside the four icons leaves type empty, so nothing is reported; no extra data is
        // sent with the type.
        if (!TextUtils.isEmpty(type) && mBottomListTypeListener != null) {
            mBottomListTypeListener.onTypeResult(type, null);
        }
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public NotificationShareBLDialog setHost(String host){
        this.mShareUrlHost = host;
        return this;
    }


}
