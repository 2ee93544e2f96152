package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelio.nutapp.R;

/**
 * Opens a place in a map app of the user's choice: AMap, Google Maps, or any app that takes a
 * geo: link. The arguments hold the place's "title", "latitude" and "longitude".
 */
public class MapChooseBLDialog extends BottomListDialog implements View.OnClickListener {

    public static MapChooseBLDialog newInstance(Bundle bundle) {
        MapChooseBLDialog dialog = new MapChooseBLDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ui_map_choose, container, false);
        view.findViewById(R.id.tv_ui_map_amap).setOnClickListener(this);
        view.findViewById(R.id.tv_ui_map_google).setOnClickListener(this);
        view.findViewById(R.id.tv_ui_map_other).setOnClickListener(this);
        view.findViewById(R.id.tv_ui_bottom_list_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Closes on every click; cancel opens nothing.
        dismissAllowingStateLoss();
        Bundle arguments = getArguments();
        String title = Uri.encode(arguments.getString("title", ""));
        double latitude = arguments.getDouble("latitude");
        double longitude = arguments.getDouble("longitude");
        String geo = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + title + ")";
        Intent intent = null;
        switch (v.getId()) {
            case R.id.tv_ui_map_amap:
                // AMap's own link; dev=0 takes the coordinates as they are.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://viewMap?sourceApplication="
                        + Uri.encode(getString(R.string.app_name)) + "&poiname=" + title
                        + "&lat=" + latitude + "&lon=" + longitude + "&dev=0"));
                intent.setPackage("com.autonavi.minimap");
                break;
            case R.id.tv_ui_map_google:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
                intent.setPackage("com.google.android.apps.maps");
                break;
            case R.id.tv_ui_map_other:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
                break;
        }
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(geo)), null));
            }
        }
    }
}
