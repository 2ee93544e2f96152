package com.wellelio.nutapp.ui.silent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.ui.common.BaseMapRegionActivity;

/**
 * Picks the GPS region of a silent scene on the map. The extra "region" (JSON of a
 * SilentGPSRegion, none for a new scene) presets it; the picked one comes back the same way.
 */
public class SilentSceneRegionActivity extends BaseMapRegionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initTitleName(R.string.silent_scene_region_title);
        SilentGPSRegion region = GsonHelper.getClassFromJsonString(
                getIntent().getStringExtra("region"), SilentGPSRegion.class);
        if (region != null) {
            initRegionConfig(region.address, region.latitude, region.longitude, region.radius);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.dbtn_confirm)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Nothing is returned until the map has placed the region.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != Menu.FIRST) {
            return super.onOptionsItemSelected(item);
        }
        if (getRegion().isValid()) {
            setResult(RESULT_OK, new Intent().putExtra("region", GsonHelper.getInstance().toJson(getRegion())));
            finish();
        }
        return true;
    }
}
