/*
 * Bottom sheet for choosing a temporary silent duration, with an hour picker from 0 to 23 and a
 * minute picker from 0 to 59, both shown as two digits. Confirm closes the sheet and reports
 * TYPE_CONFIRM with the total in seconds under "temp_silent_duration"; the negative button only
 * closes it. Turning either picker clears focus from a focused EditText and hides the keyboard.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.wellelio.nutapp.R;

import java.text.DecimalFormatSymbols;
import java.util.Formatter;
import java.util.Locale;

public class TempSilentBLDialog extends BottomListDialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    public static final String TYPE_CONFIRM = "temp_silent_time_confirm";

    /**
     * Starting minute; the hour picker keeps its minimum 0, so an untouched dialog reads 00:45,
     * which is 2700 seconds.
     */
    private int defaultMinuteValue = 45;

    private NumberPicker mNpHour, mNpMinute;

    public static TempSilentBLDialog newInstance() {
        return new TempSilentBLDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_temp_silent, null);
        mNpHour = view.findViewById(R.id.np_hour);
        mNpMinute = view.findViewById(R.id.np_minute);

        mNpHour.setMinValue(0);
        mNpHour.setMaxValue(23);
        mNpHour.setFormatter(sTwoDigitFormatter);
        // Holding an arrow steps the value every 200 ms.
        mNpHour.setOnLongPressUpdateInterval(200);
        mNpHour.setOnValueChangedListener(this);

        mNpMinute.setMinValue(0);
        mNpMinute.setMaxValue(59);
        mNpMinute.setFormatter(sTwoDigitFormatter);
        mNpMinute.setOnLongPressUpdateInterval(200);
        mNpMinute.setOnValueChangedListener(this);
        mNpMinute.setValue(defaultMinuteValue);

        view.findViewById(R.id.btn_positive).setOnClickListener(this);
        view.findViewById(R.id.btn_negative).setOnClickListener(this);
        return view;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        updateInputState();
    }

    private void updateInputState() {
        // Clear focus from a text field being edited and hide the soft keyboard
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = getActivity().getCurrentFocus();
        // Only a focused EditText is affected; other focused views keep their focus.
        if (view != null && view instanceof EditText) {
            view.clearFocus();
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View v) {
        dismissAllowingStateLoss();
        String type = "";
        // The bundle is sent only on confirm, because any other button leaves type empty.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.btn_positive:
                type = TYPE_CONFIRM;
                // Total seconds; 1 hour 45 minutes gives 3600 + 2700 = 6300.
                bundle.putInt("temp_silent_duration", mNpHour.getValue() * 3600 + mNpMinute.getValue() * 60);
                break;
        }
        if (!TextUtils.isEmpty(type) && mBottomListTypeListener != null) {
            mBottomListTypeListener.onTypeResult(type, bundle);
        }
    }

    /**
     * Formats picker values as two digits in the current locale's digits, reusing one builder and
     * one Formatter for every call.
     */
    private static class TwoDigitFormatter implements NumberPicker.Formatter {
        final StringBuilder mBuilder = new StringBuilder();

        final Object[] mArgs = new Object[1];
        Formatter mFmt;

        char mZeroDigit;

        TwoDigitFormatter() {
            final Locale locale = Locale.getDefault();
            init(locale);
        }

        private static char getZeroDigit(Locale locale) {
            return new DecimalFormatSymbols(locale).getZeroDigit();
        }

        private void init(Locale locale) {
            mFmt = createFormatter(locale);
            mZeroDigit = getZeroDigit(locale);
        }

        public String format(int value) {
            final Locale locale = Locale.getDefault();
            // Rebuilds the Formatter when the default locale's zero digit differs from the cached
            // one, so the digits follow a locale change.
            if (mZeroDigit != getZeroDigit(locale)) {
                init(locale);
            }
            mArgs[0] = value;
            // Clearing the shared builder first leaves only this value in the output; 7 becomes
            // "07".
            mBuilder.delete(0, mBuilder.length());
            mFmt.format("%02d", mArgs);
            return mFmt.toString();
        }

        private Formatter createFormatter(Locale locale) {
            return new Formatter(mBuilder, locale);
        }
    }

    /**
     * One static instance is shared by both pickers of every dialog.
     */
    private static final TwoDigitFormatter sTwoDigitFormatter = new TwoDigitFormatter();
}
