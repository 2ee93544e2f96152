/*
 * Bottom sheet offering five fixed silent durations and a cancel row. A tap closes the sheet, and
 * a duration row also reports its type string to the bottom-list listener with no extra data.
 * Cancel closes the sheet without a callback.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelio.nutapp.R;

public class TempSilentTimeBLDialog extends BottomListDialog implements View.OnClickListener {

    public static final String TYPE_HALF_HOUR = "temp_silent_time_1";
    public static final String TYPE_ONE_HOUR = "temp_silent_time_2";
    public static final String TYPE_TWO_HOUR = "temp_silent_time_3";
    public static final String TYPE_FOUR_HOUR = "temp_silent_time_4";
    public static final String TYPE_SIX_HOUR = "temp_silent_time_6";

    public static TempSilentTimeBLDialog newInstance() {
        return new TempSilentTimeBLDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_temp_silent_time, null);
        view.findViewById(R.id.tv_half_hour).setOnClickListener(this);
        view.findViewById(R.id.tv_one_hour).setOnClickListener(this);
        view.findViewById(R.id.tv_two_hour).setOnClickListener(this);
        view.findViewById(R.id.tv_four_hour).setOnClickListener(this);
        view.findViewById(R.id.tv_six_hour).setOnClickListener(this);
        view.findViewById(R.id.tv_temp_silent_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The sheet closes on any row, before the type is resolved.
        dismissAllowingStateLoss();
        String type = "";
        // Each duration row id maps to exactly one type; the cancel id matches no case.
        switch (v.getId()) {
            case R.id.tv_half_hour:
                type = TYPE_HALF_HOUR;
                break;
            case R.id.tv_one_hour:
                type = TYPE_ONE_HOUR;
                break;
            case R.id.tv_two_hour:
                type = TYPE_TWO_HOUR;
                break;
            case R.id.tv_six_hour:
                type = TYPE_SIX_HOUR;
                break;
            case R.id.tv_four_hour:
                type = TYPE_FOUR_HOUR;
                break;
        }

        // An empty type, as from cancel, sends nothing to the listener.
        if (!TextUtils.isEmpty(type) && mBottomListTypeListener != null) {
            mBottomListTypeListener.onTypeResult(type, null);
        }
    }
}
