package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelio.nutapp.R;

/**
 * The map sources of MapFragmentFactory to choose from. Each key's number is one more than the
 * User.mapSource code it stands for: auto 0, AMap 1, Google 2, Mapbox 3, Huawei 4.
 */
public class MapSourceBLDialog extends BottomListDialog implements View.OnClickListener {

    /**
     * Type keys passed to onTypeResult. SettingActivity compares against these values.
     */
    public static final String TYPE_AUTO = "map_source_1";
    public static final String TYPE_AMAP = "map_source_2";
    public static final String TYPE_GOOGLE = "map_source_3";
    public static final String TYPE_MAPBOX = "map_source_4";
    public static final String TYPE_HUAWEI = "map_source_5";

    public static MapSourceBLDialog newInstance() {
        return new MapSourceBLDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ui_map_source, container, false);
        TextView tvAuto = view.findViewById(R.id.tv_ui_map_source_auto);
        tvAuto.setText(R.string.global_auto);
        tvAuto.setOnClickListener(this);
        view.findViewById(R.id.tv_ui_map_source_amap).setOnClickListener(this);
        view.findViewById(R.id.tv_ui_map_source_google).setOnClickListener(this);
        view.findViewById(R.id.tv_ui_map_source_mapbox).setOnClickListener(this);
        view.findViewById(R.id.tv_ui_map_source_huawei).setOnClickListener(this);
        view.findViewById(R.id.tv_ui_bottom_list_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Closes on every click. Cancel maps to no type.
        dismissAllowingStateLoss();
        String type = "";
        switch (v.getId()) {
            case R.id.tv_ui_map_source_auto:
                type = TYPE_AUTO;
                break;
            case R.id.tv_ui_map_source_amap:
                type = TYPE_AMAP;
                break;
            case R.id.tv_ui_map_source_google:
                type = TYPE_GOOGLE;
                break;
            case R.id.tv_ui_map_source_mapbox:
                type = TYPE_MAPBOX;
                break;
            case R.id.tv_ui_map_source_huawei:
                type = TYPE_HUAWEI;
                break;
        }
        if (!TextUtils.isEmpty(type) && mBottomListTypeListener != null) {
            mBottomListTypeListener.onTypeResult(type, null);
        }
    }
}
