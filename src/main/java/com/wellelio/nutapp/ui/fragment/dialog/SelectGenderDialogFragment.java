/*
 * Dialog with a radio group for choosing male or female and no positive or negative button. The
 * gender passed in the arguments pre-checks a button. The first change the user makes is sent once
 * to the hosting context, if that context implements OnGenderSelectedListener, and the listener is
 * then dropped.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.wellelio.nutapp.R;

public class SelectGenderDialogFragment extends BaseDialogFragment {

    public static final String TAG = "selectGender";
    /**
     * MALE and FEMALE are the argument values that pre-check a button; any other value leaves both
     * unchecked.
     */
    public static final int MALE = 1;
    public static final int FEMALE = 2;

    /**
     * Stays 0 until a known button is checked.
     */
    private int mGender = 0;
    private OnGenderSelectedListener mGenderSelectedListener;

    public static SelectGenderDialogFragment newInstance(Context context, int gender) {
        SelectGenderDialogFragment fragment = new SelectGenderDialogFragment();
        Builder builder = new Builder(context);
        builder.setPositiveButton(null, null)
                .setNegativeButton(null, null)
                .setContentView(R.layout.dialog_content_select_gender);
        fragment.setBuilder(builder);

        Bundle bundle = new Bundle();
        bundle.putInt("gender", gender);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onAttachToContext(Context context) {
        super.onAttachToContext(context);
        // The listener comes only from the attached context; a host that does not implement the
        // interface gets no callback.
        if (context instanceof OnGenderSelectedListener) {
            mGenderSelectedListener = (OnGenderSelectedListener) context;
        }
    }

    @Override
    protected void customContentView(View contentView) {
        int gender = getArguments().getInt("gender");
        // The inflated content view itself must be the RadioGroup, or this cast fails.
        RadioGroup radioGroup = (RadioGroup) contentView;
        if (gender == MALE) {
            radioGroup.check(R.id.rb_male);
        } else if (gender == FEMALE) {
            radioGroup.check(R.id.rb_female);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int viewId) {
                if (viewId == R.id.rb_male) {
                    mGender = MALE;
                } else if (viewId == R.id.rb_female) {
                    mGender = FEMALE;
                }

                if (mGenderSelectedListener != null) {
                    mGenderSelectedListener.onGenderSelected(SelectGenderDialogFragment.this, mGender);
                    // Clearing the listener limits it to a single report, so later changes are not
                    // delivered.
                    mGenderSelectedListener = null;
                }
            }
        });
    }

    /**
     * Lets the host stop the callback before any selection is made.
     */
    public void unRegisterListener() {
        mGenderSelectedListener = null;
    }

    public interface OnGenderSelectedListener {
        void onGenderSelected(SelectGenderDialogFragment fragment, int gender);
    }
}
