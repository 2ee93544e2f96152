/*
 * Shows and edits the do-not-disturb settings for three Wi-Fi groups, keyed "home", "company" and
 * "other", for the user held by MyUserManager. The checkbox mirrors the user's safe-region flag.
 * Toggling it writes "1" or "0" back and passes the user to the hosting SilentModeSettingsActivity
 * to update or sync. Tapping a group row opens SelectWiFiActivity through that activity with
 * request code 3. Both the toggle and the returning result go through broadcastRegionChange, which
 * refreshes the three status labels and sends a local region-change broadcast. The host must be a
 * SilentModeSettingsActivity, because both helper methods cast to it.
 */
package com.wellelio.nutapp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.silent.SelectWiFiActivity;
import com.wellelio.nutapp.ui.silent.SilentModeSettingsActivity;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.ArrayList;

public class SilentModeWifiFragment extends BaseFragment implements View.OnClickListener {

    private CheckBox mNotDisturbSwitch;
    private TextView mHomeStatus;
    private TextView mCompanyStatus;
    private TextView mOtherStatus;
    /**
     * Captured once in onCreateView and may be null; in that case toggling stores no flag but
     * still refreshes and broadcasts.
     */
    private User mUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_not_distrub_wifi, container, false);
        mNotDisturbSwitch = view.findViewById(R.id.cb_not_disturb);
        mHomeStatus = view.findViewById(R.id.tv_home_wifi_status);
        mCompanyStatus = view.findViewById(R.id.tv_company_wifi_status);
        mOtherStatus = view.findViewById(R.id.tv_other_wifi_status);
        mUser = MyUserManager.getInstance().getUser();
        initView(view);
        updateTextStatus();
        return view;
    }

    private void initView(View view) {
        view.findViewById(R.id.rl_not_disturb_home).setOnClickListener(this);
        view.findViewById(R.id.rl_not_disturb_company).setOnClickListener(this);
        view.findViewById(R.id.rl_not_disturb_other).setOnClickListener(this);

        TextView silentModeTips = view.findViewById(R.id.tv_open_permission_tips);
        silentModeTips.setOnClickListener(this);
        // The stored state is applied before the listener is attached, so restoring it does not
        // fire onCheckedChanged and write the same value back.
        if (mUser != null) {
            mNotDisturbSwitch.setChecked(mUser.isSafeRegionOpen());
        }
        mNotDisturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When checkUserTokenValid fails, the handler stops here: the user is not updated
                // and no broadcast is sent.
                if (!checkUserTokenValid()) {
                    return;
                }
                String isopen = isChecked ? "1" : "0";
                if (mUser != null) {
                    mUser.setSafeRegionOpen(isopen);
                    updateOrSyncUser(mUser);
                }
                broadcastRegionChange();
            }
        });
    }

    private void updateOrSyncUser(User user) {
        // The cast requires the host to be SilentModeSettingsActivity; a detached fragment has a
        // null activity and skips the update.
        SilentModeSettingsActivity act = (SilentModeSettingsActivity) getActivity();
        if (act != null) {
            act.updateOrSyncUser(user);
        }
    }

    /**
     * Returns true only when the current user has a non-empty region list under key; a missing
     * user or a null or empty list gives false. It reads MyUserManager on every call rather than
     * the mUser captured at view creation.
     */
    public boolean isNeedUpdateText(String key) {
        User user = MyUserManager.getInstance().getUser();
        if (user == null) {
            return false;
        }
        ArrayList<String> regionArrayList = user.getSafeRegion(key);
        if (regionArrayList != null && !regionArrayList.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = null;
        switch (id) {
            case R.id.rl_not_disturb_home:
                intent = new Intent(getActivity(), SelectWiFiActivity.class);
                // The "WIFIConf" extra carries the same key that updateTextStatus passes to
                // isNeedUpdateText.
                intent.putExtra("WIFIConf", "home");
                break;
            case R.id.rl_not_disturb_company:
                intent = new Intent(getActivity(), SelectWiFiActivity.class);
                intent.putExtra("WIFIConf", "company");
                break;
            case R.id.rl_not_disturb_other:
                intent = new Intent(getActivity(), SelectWiFiActivity.class);
                intent.putExtra("WIFIConf", "other");
                break;
            case R.id.tv_open_permission_tips:
                // The permission tip opens the app settings screen and starts nothing for result,
                // so intent stays null.
                GeneralUtil.openAppSetting(getActivity());
                break;
            default:
                break;
        }
        if (intent != null) {
            // Request code 3 must match the check in onActivityResult, or the labels will not
            // refresh on return.
            showActivityForResult(intent, 3);
        }
    }

    /**
     * Each label shows the "added" text when its key has regions, otherwise the "set" text. For
     * example, a user with only home networks gets added, set, set.
     */
    private void updateTextStatus() {
        if (isNeedUpdateText("home")) {
            mHomeStatus.setText(R.string.not_disturb_tap_added);
        } else {
            mHomeStatus.setText(R.string.not_disturb_tap_set);
        }
        if (isNeedUpdateText("company")) {
            mCompanyStatus.setText(R.string.not_disturb_tap_added);
        } else {
            mCompanyStatus.setText(R.string.not_disturb_tap_set);
        }
        if (isNeedUpdateText("other")) {
            mOtherStatus.setText(R.string.not_disturb_tap_added);
        } else {
            mOtherStatus.setText(R.string.not_disturb_tap_set);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code, including a cancelled pick, refreshes the labels and rebroadcasts.
        if (requestCode == 3) {
            broadcastRegionChange();
        }
    }

    private void broadcastRegionChange() {
        // With no activity there is no context for the broadcast manager, so the labels are not
        // refreshed either.
        if (getActivity() == null) {
            return;
        }
        updateTextStatus();
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.wellelio.action.region.change"));
    }
    private void showActivityForResult(Intent intent, int requestCode) {
        SilentModeSettingsActivity act = (SilentModeSettingsActivity) getActivity();
        if (act != null) {
            act.showActivityForResult(intent, requestCode);
        }
    }
}
