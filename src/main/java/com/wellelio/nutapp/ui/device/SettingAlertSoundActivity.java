/*
 * Lists the sound names from R.array.sound, with the tracker's current disconnect ringtone passed
 * to the adapter to mark it, and ends as soon as a row is tapped, handing that row's position back
 * to the caller. There is no confirm step, and leaving with the back key sets no result.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.AlertSoundAdapter;

/**
 * Picks the phone's alert sound of a tracker (extra "nut") from R.array.sound; the tapped sound's
 * index goes back as "selected_sound".
 */
public class SettingAlertSoundActivity extends BaseActivity implements AlertSoundAdapter.OnSoundClickedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        setDefaultTitle(R.string.app_setting_phone_alert_sound);

        // The tracker is required, because its disconnectRingtone tells the adapter which sound is
        // the current one.
        Nut nut = checkNotNull(getIntent().getParcelableExtra("nut"));
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AlertSoundAdapter(getResources().getStringArray(R.array.sound),
                nut.disconnectRingtone, this));
    }

    @Override
    public void onSoundClicked(View view, int position) {
        Intent intent = new Intent();
        // The position is an index into R.array.sound, so the caller must read it against the same
        // array.
        intent.putExtra("selected_sound", position);
        setResult(RESULT_OK, intent);
        finish();
    }
}
