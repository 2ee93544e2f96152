/*
 * Lets the user choose a delay-alarm value. The row opens a NumberPickerDialogFragment over a
 * fixed set of values. The dialog callback then shows the choice, writes it into the cached User
 * and saves it through UserDataHelper. The User is loaded once in onCreate and is shared by the
 * label, the picker's starting value and the update.
 */
package com.wellelio.nutapp.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.provider.UserDataHelper;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.NumberPickerDialogFragment;

public class AppConfigActivity extends BaseActivity implements View.OnClickListener, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

    private TextView tvDelayAlarm;
    private User mUser;
    /**
     * Picker options are held as strings. The chosen one is later parsed with Integer.parseInt, so
     * each must be an integer literal; for example "-1" becomes -1 and is shown as "-1s".
     */
    private final static String[] DELAY_ALARM_VALUES = {"-1", "0", "3", "5", "10", "15"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_config);
        setDefaultTitle(R.string.app_config_title);
        // The user must be loaded before initView, which reads delayAlarm to restore the label.
        mUser = checkNotNull(UserDataHelper.getInstance().queryUserInfo());
        initView();
    }


    private void initView() {
        findViewById(R.id.fl_delay_alarm).setOnClickListener(this);
        tvDelayAlarm = this.findViewById(R.id.tv_delay_alarm);
        if (tvDelayAlarm != null && mUser != null) {
            //restore user delay alarm
            tvDelayAlarm.setText(mUser.delayAlarm + "s");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_delay_alarm: {
                // The picker starts at the stored value, or at "0" when no user is loaded. Its tag
                // "picker_number" is what the dialog callback matches on.
                NumberPickerDialogFragment fragment = NumberPickerDialogFragment.newInstance(this, R.string.app_config_delay_alarm,
                        mUser == null ? "0" : mUser.delayAlarm + "", DELAY_ALARM_VALUES, this);
                fragment.show(this, "picker_number");
                break;
            }
        }
    }

    @Override
    public void onClick(DialogFragment dialog, int which) {
        switch (dialog.getTag()) {
            case "picker_number":
                NumberPickerDialogFragment npdf = (NumberPickerDialogFragment) dialog;
                String delayAlarm = npdf.getPickedNumber();
                // The label changes even when no user is loaded; in that case nothing is saved.
                tvDelayAlarm.setText(delayAlarm + "s");
                updateUserDelayAlarm(Integer.parseInt(delayAlarm));
                break;
            default:
        }
    }

    private void updateUserDelayAlarm(int delayAlarm) {
        if (mUser != null) {
            //avoid NULL exception
            mUser.delayAlarm = delayAlarm;
            UserDataHelper.getInstance().updateOrInsertUserInfo(mUser);
        }
    }
}
