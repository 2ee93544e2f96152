/*
 * Edits the current user's silent periods: a switch turns them on or off, and a list of period
 * rows each open SilenceAddOrEditActivity. The data lives in the shared User's silenceTime, and
 * the rows in mSilencesContainer follow the same order as its silences list, so one index
 * addresses both. Results from the add screen (request 1) and the edit screen (request 2) change
 * the list and the rows. updateSilenceSettings then serializes silenceTime into strSafeTime,
 * passes the user to the host for saving and sends a local broadcast. The host activity is cast to
 * SilentModeSettingsActivity.
 */
package com.wellelio.nutapp.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.RepeatTime;
import com.wellelio.nutapp.entity.Silence;
import com.wellelio.nutapp.entity.SilenceTime;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.silent.SilenceAddOrEditActivity;
import com.wellelio.nutapp.ui.silent.SilentModeSettingsActivity;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.ArrayList;

/**
 * Silence period settings
 */
public class SilentModePeriodFragment extends BaseFragment implements View.OnClickListener {

    private CheckBox mSilentPeriodSwitch;
    private TextView mAddSilenceTime;
    private LinearLayout mSilencesContainer;

    private User mUser;
    /**
     * Set before each update path; updateSilenceSettings does nothing while this is false, and the
     * flag is never reset.
     */
    private boolean mIsSilenceChanged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_not_distrub_silence, container, false);
        mSilentPeriodSwitch = view.findViewById(R.id.cb_silence_switch);
        mAddSilenceTime = view.findViewById(R.id.tv_add_silence_time);
        mSilencesContainer = view.findViewById(R.id.ll_silence_time_container);

        renderView();
        return view;
    }

    /**
     * Re-reads the current user on each call and caches it in mUser; it creates an empty
     * SilenceTime when missing so later writes have a target, and returns null when there is no
     * user.
     */
    private SilenceTime getSilenceTime() {

        User user = MyUserManager.getInstance().getUser();
        this.mUser = user;
        if (user == null) {
            return null;
        }

        if (mUser.silenceTime == null) {
            mUser.silenceTime = new SilenceTime();
        }
        return mUser.silenceTime;
    }

    private void renderView() {
        final SilenceTime silenceTime = getSilenceTime();

        int silentOpen = 0;

        mAddSilenceTime.setOnClickListener(this);

        // With no user the switch keeps its layout default.
        if (silenceTime != null) {
            silentOpen = silenceTime.silenceOpen;
            mSilentPeriodSwitch.setChecked(silentOpen == 1);
        }

        // The listener is attached after the initial setChecked, so rendering does not trigger an
        // update; later programmatic setChecked calls do trigger one.
        mSilentPeriodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkUserTokenValid()) {
                    mIsSilenceChanged = true;
                    updateSilenceSettings();
                }
            }
        });

        // Adds one row per silence in list order, which keeps view index equal to list index.
        if (silenceTime != null && silenceTime.silences != null && !silenceTime.silences.isEmpty()) {
            for (int i = 0, size = silenceTime.silences.size(); i < size; i++) {
                addSilenceItemView(silenceTime.silences.get(i));
            }
        }
    }

    private void addSilenceItemView(final Silence silence) {
        // Inflated without a parent, so layout params are supplied when the row is added; this
        // needs an attached activity.
        View silenceView = getActivity().getLayoutInflater().inflate(R.layout.item_list_silence_time, null);
        renderSilence(silence, silenceView);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.edge_margin_medium);
        mSilencesContainer.addView(silenceView, layoutParams);
    }

    private void renderSilence(final Silence silence, final View silenceView) {
        TextView tvName = silenceView.findViewById(R.id.tv_name);
        TextView tvTime = silenceView.findViewById(R.id.tv_time);
        TextView tvRepeat = silenceView.findViewById(R.id.tv_repeat);

        tvName.setText(silence.name);
        tvTime.setText(FormatUtils.parseTimeToString(silence.startTime, silence.endTime));

        String repeat = "";
        // Only the first RepeatTime is shown: the value 127 shows the every-day label, and any
        // other value is formatted with the short day-name array.
        if (!silence.repeatTimes.isEmpty()) {
            RepeatTime repeatTime = silence.repeatTimes.get(0);
            if (repeatTime.repeatTime == 127) {
                repeat = getString(R.string.settings_every_day);
            } else {
                repeat = FormatUtils.convertRepeatTimeToString(getResources()
                        .getStringArray(R.array.repeat_time_simple), repeatTime.repeatTime);
            }
        }
        tvRepeat.setText(repeat);
        silenceView.setOnClickListener(null);
        // The row's index is looked up with indexOf at click time rather than captured, so it
        // still matches after earlier rows are removed.
        silenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SilenceAddOrEditActivity.class);
                intent.putExtra("silence", silence);
                intent.putExtra("index", mUser.silenceTime.silences.indexOf(silence));
                intent.putExtra("edit", true);
                showActivityForResult(intent, 2);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_add_silence_time) {
            showActivityForResult(new Intent(getActivity(), SilenceAddOrEditActivity.class), 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = -1;
        switch (requestCode) {
            case 1:
                // Only a successful add is handled; the containers are created if missing so the
                // new silence can be appended.
                if (resultCode == Activity.RESULT_OK) {
                    mIsSilenceChanged = true;
                    Silence silence = null;
                    if (data != null) {
                        silence = data.getParcelableExtra("silence");
                    }
                    if (checkUserTokenValid()) {
                        if (mUser.silenceTime == null) {
                            mUser.silenceTime = new SilenceTime();
                        }

                        if (mUser.silenceTime.silences == null) {
                            mUser.silenceTime.silences = new ArrayList<>();
                        }

                        if (silence != null) {
                            mUser.silenceTime.silences.add(silence);
                            // Adding a period also turns silence on; if the switch was off,
                            // checking it fires the listener, which runs an update of its own.
                            mUser.silenceTime.silenceOpen = 1;
                            if (!mSilentPeriodSwitch.isChecked()) {
                                mSilentPeriodSwitch.setChecked(true);
                                ToastUtils.show(getActivity(), R.string.silence_open_tips);
                            }
                            addSilenceItemView(silence);
                        }

                        updateSilenceSettings();
                    }
                }
                break;
            // The edit result is handled whatever the resultCode is; it returns early when there
            // is no data or no index.
            case 2:
                mIsSilenceChanged = true;
                index = data == null ? -1 : data.getIntExtra("index", -1);
                Silence silence = null;
                if (data != null) {
                    silence = data.getParcelableExtra("silence");
                }
                if (index == -1) {
                    return;
                }
                if (checkUserTokenValid()) {
                    // With index 2, for example, list item 2 is removed; a null silence removes
                    // row 2, otherwise the new silence is inserted back at 2 and row 2 is
                    // re-rendered in place.
                    mUser.silenceTime.silences.remove(index);
                    if (silence == null) {
                        mSilencesContainer.removeViewAt(index);
                    } else {
                        mUser.silenceTime.silences.add(index, silence);
                        View itemView = mSilencesContainer.getChildAt(index);
                        renderSilence(silence, itemView);
                    }
                    updateSilenceSettings();
                }
                break;
        }
    }

    /**
     * silenceOpen is taken from the switch, overriding the value set on add, and the safe-region
     * flag is copied from the manager's current user before saving.
     */
    private void updateSilenceSettings() {
        if (mIsSilenceChanged) {
            mUser.silenceTime.silenceOpen = mSilentPeriodSwitch.isChecked() ? 1 : 0;
            mUser.strSafeTime = GsonHelper.getInstance().toJson(mUser.silenceTime);
            mUser.setSafeRegionOpen(MyUserManager.getInstance().getUser().isSafeRegionOpen() ? "1" : "0");
            updateOrSyncUser(mUser);

            // broadcast Silence Settings
            broadcastSilenceChange();
        }
    }

    /**
     * Saving is delegated to the host activity and skipped when detached.
     */
    private void updateOrSyncUser(User user) {
        SilentModeSettingsActivity activity = (SilentModeSettingsActivity) getActivity();
        if (activity != null) {
            activity.updateOrSyncUser(user);
        }
    }

    private void broadcastSilenceChange() {
        if (getActivity() != null) {
            // Sent through LocalBroadcastManager, so only receivers in this app process get it.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.wellelio.action.silence.time.change"));
        }
    }


    /**
     * Started through the host activity, and the result is expected back in this fragment's
     * onActivityResult with request code 1 for add or 2 for edit.
     */
    private void showActivityForResult(Intent intent, int requestCode) {
        SilentModeSettingsActivity activity = (SilentModeSettingsActivity) getActivity();
        if (activity != null) {
            activity.showActivityForResult(intent, requestCode);
        }
    }
}
