/*
 * Hosts the category picker fragment in the activity's container, starting from the tracker's
 * current category, and turns its confirm button into a result. The picker is added only on a
 * fresh start, because after recreation the fragment manager restores it. A lifecycle callback
 * closes the activity when any of its fragments is destroyed while being removed, which is how the
 * picker's cancel ends the screen.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.CategoryPickerDialogFragment;

/**
 * Picks the category of a tracker (extra "nut") with the category picker, shown in the screen
 * rather than as a dialog. Confirm returns the category as "selected_category"; cancel removes
 * the picker and closes the screen with no result.
 */
public class SettingCategoryActivity extends BaseActivity
        implements BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        setDefaultTitle(R.string.bind_device_choose_category);

        Nut nut = checkNotNull(getIntent().getParcelableExtra("nut"));
        if (savedInstanceState == null) {
            addFragment(R.id.fl_frame_container,
                    CategoryPickerDialogFragment.newInstance(this, nut.category, this));
        }
        // This runs on every creation, not only the first, because the callback belongs to this
        // activity instance. Passing false limits it to this manager's own fragments and leaves
        // out child fragments.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                        // When the whole activity is destroyed, for example on rotation,
                        // isRemoving is false, so only a real removal closes the screen.
                        if (f.isRemoving()) {
                            finish();
                        }
                    }
                }, false);
    }

    @Override
    public void onClick(DialogFragment dialog, int which) {
        Intent intent = new Intent();
        intent.putExtra("selected_category", ((CategoryPickerDialogFragment) dialog).getCategoryName());
        setResult(RESULT_OK, intent);
        finish();
    }
}
