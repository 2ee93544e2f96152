/*
 * Dialog holding a NumberPicker whose choices come from a caller's string array, or from a
 * built-in list of four numbers when none is given. newInstance stores the default choice and the
 * array in the arguments. customContentView reads them back, sets the picker positions and tracks
 * the chosen string in mNumber. The positive-button handler can then fetch that string through
 * getPickedNumber.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.wellelio.nutapp.R;

public class NumberPickerDialogFragment extends BaseDialogFragment {

    public static final String TAG = "picker_number";
    /**
     * Fallback choices, used when the argument array is null or empty.
     */
    private final static String[] DISPLAYED_VALUES = {"3", "5", "10", "15"};
    /**
     * Starts as the default from the arguments and changes only when the user turns the picker, so
     * an untouched picker yields that default.
     */
    private String mNumber;
    private String[] mValues;

    public static NumberPickerDialogFragment newInstance(Context context, int titleRes, String defNumber, String[] values,
                                                         MyDialogInterface.OnDialogButtonClickListener positiveListener) {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        Builder builder = new Builder(context);
        builder.setTitle(titleRes)
                .setContentView(R.layout.dialog_content_picker_number)
                .setPositiveButton(R.string.dbtn_confirm, positiveListener)
                .setNegativeButton(R.string.dbtn_cancel, null);

        fragment.setBuilder(builder);

        Bundle bundle = new Bundle();
        bundle.putString("number", defNumber);
        bundle.putStringArray("values", values);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void customContentView(View contentView) {
        mNumber = getArguments().getString("number");
        mValues = getArguments().getStringArray("values");

        NumberPicker picker = contentView.findViewById(R.id.np_number);
        picker.setDisplayedValues((mValues != null && mValues.length > 0) ? mValues : DISPLAYED_VALUES);
        // Positions run from 1 to the array length, so position p shows element p - 1; for the
        // fallback list the range is 1 to 4.
        picker.setMinValue(1);
        picker.setMaxValue((mValues != null && mValues.length > 0) ? mValues.length : DISPLAYED_VALUES.length);
        picker.setValue(getIndex(mNumber));
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newVal) {
                // Maps the 1-based position back to the array; position 3 in the fallback list
                // gives "10".
                mNumber = (mValues != null && mValues.length > 0) ? mValues[newVal - 1] : DISPLAYED_VALUES[newVal - 1];
            }
        });
    }

    /**
     * Returns the 1-based position of value; for "15" in the fallback list that is 4. When value
     * is not found it falls back to position 2, which shows "5" in the fallback list.
     */
    private int getIndex(String value){
        String[] contains = (mValues != null && mValues.length > 0) ? mValues : DISPLAYED_VALUES;

        for (int i = 0; i < contains.length; i++) {
            String str = contains[i];
            if (value.equals(str))
                return i + 1;
        }
        return 2;
    }

    public String getPickedNumber(){
        return mNumber;
    }
}
