/*
 * Shows a dialog with four number pickers for choosing a start time and an end time of day, and
 * hands the result back as two "HH:mm" strings. The static newInstance methods store the initial
 * times and a minute-enable flag in the fragment arguments and set up the dialog's title, buttons
 * and layout. customContentView later reads those arguments back and fills the pickers. On
 * confirm, onClick reads the pickers, formats both times, dismisses and calls the positive
 * listener, which can then read getTimeStart and getTimeEnd. One static TwoDigitFormatter pads
 * every number the pickers show and every number in the returned strings to two digits.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.util.FormatUtils;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TimePickerDialogFragment extends BaseDialogFragment implements NumberPicker.OnValueChangeListener {

    public static final String TAG = "time_picker";
    private boolean isMinEnable;
    private NumberPicker mNpStartHour;
    private NumberPicker mNpStartMinute;
    private NumberPicker mNpEndHour;
    private NumberPicker mNpEndMinute;
    private String mTimeStart;
    private String mTimeEnd;

    /**
     * Same as the full overload, with minute selection turned on.
     */
    public static TimePickerDialogFragment newInstance(Context context, String title, String timeStart, String timeEnd, MyDialogInterface.OnDialogButtonClickListener l) {
        return newInstance(context, title, timeStart, timeEnd, true, l);
    }

    /**
     * The times and flag go into the fragment arguments so customContentView can read them later;
     * only the listener passed here is attached, to the positive button, while cancel gets none.
     */
    public static TimePickerDialogFragment newInstance(Context context, String title, String timeStart, String timeEnd, boolean isMinuteEnable, MyDialogInterface.OnDialogButtonClickListener l) {
        TimePickerDialogFragment dialogFragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putString("start", timeStart);
        args.putString("end", timeEnd);
        args.putBoolean("minuteEnable", isMinuteEnable);
        dialogFragment.setArguments(args);

        Builder builder = new Builder(context);
        builder.setTitle(title)
                .setPositiveButton(R.string.dbtn_confirm, l)
                .setNegativeButton(R.string.dbtn_cancel, null)
                .setContentView(R.layout.dialog_content_period_time_picker);
        dialogFragment.setBuilder(builder);

        return dialogFragment;
    }

    @Override
    protected void customContentView(View contentView) {
        mTimeStart = getArguments().getString("start");
        mTimeEnd = getArguments().getString("end");
        isMinEnable = getArguments().getBoolean("minuteEnable");
        // Empty or null stored times fall back to a default of 22:00 to 07:00; the parsed array
        // gives the hour at index 0 and the minute at index 1, as used further down.
        int[] start;
        if (!TextUtils.isEmpty(mTimeStart)) {
            start = FormatUtils.convertTime2Int(mTimeStart);
        } else {
            start = FormatUtils.convertTime2Int("22:00");
        }
        int[] end;
        if (!TextUtils.isEmpty(mTimeEnd)) {
            end = FormatUtils.convertTime2Int(mTimeEnd);
        } else {
            end = FormatUtils.convertTime2Int("07:00");
        }

        mNpStartHour = contentView.findViewById(R.id.np_start_hour);
        mNpStartMinute = contentView.findViewById(R.id.np_start_minute);
        mNpEndHour = contentView.findViewById(R.id.np_end_hour);
        mNpEndMinute = contentView.findViewById(R.id.np_end_minute);

        // Ranges are set before any value, since NumberPicker clamps setValue into its current
        // range; hours run 0 to 23 and minutes 0 to 59.
        mNpStartHour.setMinValue(0);
        mNpStartHour.setMaxValue(23);
        mNpStartHour.setFormatter(sTwoDigitFormatter);
        mNpStartHour.setOnLongPressUpdateInterval(200);
        mNpStartHour.setOnValueChangedListener(this);
        mNpStartMinute.setMinValue(0);
        mNpStartMinute.setMaxValue(59);
        mNpStartMinute.setFormatter(sTwoDigitFormatter);
        mNpStartMinute.setOnLongPressUpdateInterval(200);
        mNpStartMinute.setOnValueChangedListener(this);
        // With minutes disabled, the minute pickers still show the parsed minute, so a passed
        // "08:30" keeps its 30, but the user can only move the hours.
        mNpStartMinute.setEnabled(isMinEnable);
        mNpEndHour.setMinValue(0);
        mNpEndHour.setMaxValue(23);
        mNpEndHour.setFormatter(sTwoDigitFormatter);
        mNpEndHour.setOnLongPressUpdateInterval(200);
        mNpEndHour.setOnValueChangedListener(this);
        mNpEndMinute.setMinValue(0);
        mNpEndMinute.setMaxValue(59);
        mNpEndMinute.setFormatter(sTwoDigitFormatter);
        mNpEndMinute.setOnLongPressUpdateInterval(200);
        mNpEndMinute.setOnValueChangedListener(this);
        mNpEndMinute.setEnabled(isMinEnable);

        mNpStartHour.setValue(start[0]);
        mNpStartMinute.setValue(start[1]);
        mNpEndHour.setValue(end[0]);
        mNpEndMinute.setValue(end[1]);
    }

    /**
     * Fires for all four pickers, since each one registers this fragment as its listener.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        updateInputState();
    }

    /**
     * When a picker moves while an EditText holds focus in the activity, that field loses focus
     * and the soft keyboard is asked to hide; focus on another kind of view, or no focus at all,
     * leaves everything as it is.
     */
    private void updateInputState() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getCurrentFocus();
        if (null != v) {
            if (v instanceof EditText) {
                v.clearFocus();
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Any view other than the positive button, such as cancel, just closes the dialog without
        // a callback.
        if (v.getId() != R.id.btn_positive) {
            dismissAllowingStateLoss();
            return;
        }

        int startHour = mNpStartHour.getValue();
        int startMinute = mNpStartMinute.getValue();
        int endHour = mNpEndHour.getValue();
        int endMinute = mNpEndMinute.getValue();
        // An equal start and end, for example 08:00 to 08:00, is refused: the method returns with
        // the dialog still open and no listener call. Different values are accepted even when the
        // end is earlier, such as 22:00 to 07:00.
        if (startHour != endHour || startMinute != endMinute) {
            // Times are rebuilt from the pickers, so hour 7 and minute 5 become "07:05"; these
            // values replace the ones read from the arguments and are what the getters return.
            mTimeStart = sTwoDigitFormatter.format(startHour) + ":" + sTwoDigitFormatter.format(startMinute);
            mTimeEnd = sTwoDigitFormatter.format(endHour) + ":" + sTwoDigitFormatter.format(endMinute);
            dismissAllowingStateLoss();
        } else {
            return;
        }

        // The listener runs after the dialog is dismissed and the fields are updated, so it can
        // read the new times from this fragment.
        if (builder.positiveButtonListener != null) {
            builder.positiveButtonListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        }
    }

    public String getTimeEnd() {
        return mTimeEnd;
    }

    public String getTimeStart() {
        return mTimeStart;
    }

    /**
     * A single static instance serves all four pickers and the time strings built in onClick, so
     * they share one buffer.
     */
    private static final TwoDigitFormatter sTwoDigitFormatter = new TwoDigitFormatter();

    private static class TwoDigitFormatter implements NumberPicker.Formatter {
        final StringBuilder mBuilder = new StringBuilder();
        // reused between calls; rebuilt when the locale's zero digit changes
        java.util.Formatter mFmt;
        char mZeroDigit;
        final Object[] mArgs = new Object[1];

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

        /**
         * Each call empties the shared buffer before formatting, so the result holds only this
         * value: 7 gives "07" and 12 gives "12". The current default locale's zero digit is
         * compared first, and a change rebuilds the Formatter so the digits follow the new locale.
         */
        public String format(int value) {
            final Locale currentLocale = Locale.getDefault();
            if (mZeroDigit != getZeroDigit(currentLocale)) {
                init(currentLocale);
            }
            mArgs[0] = value;
            mBuilder.delete(0, mBuilder.length());
            mFmt.format("%02d", mArgs);
            return mFmt.toString();
        }

        private java.util.Formatter createFormatter(Locale locale) {
            return new java.util.Formatter(mBuilder, locale);
        }
    }
}
