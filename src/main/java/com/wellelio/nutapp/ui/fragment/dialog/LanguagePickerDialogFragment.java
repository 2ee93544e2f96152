package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MultiLanguage;

/**
 * Picks one of the MultiLanguage names. The confirm listener reads the picked name with
 * getPickerContent.
 */
public class LanguagePickerDialogFragment extends BaseDialogFragment {

    private String mPickerContent;

    /**
     * curLanguage is the name shown for the language in use; it is picked at first. Following the
     * system is named with the "auto" text, the name SettingActivity shows for it.
     */
    public static LanguagePickerDialogFragment newInstance(Context context, String curLanguage,
                                                           MyDialogInterface.OnDialogButtonClickListener listener) {
        MultiLanguage.FOLLOW_SYSTEM.setName(context.getString(R.string.global_auto));
        LanguagePickerDialogFragment fragment = new LanguagePickerDialogFragment();
        Builder builder = new Builder(context);
        builder.setTitle(R.string.ui_language_picker_title)
                .setContentView(R.layout.dialog_content_picker_number)
                .setPositiveButton(R.string.dbtn_confirm, listener)
                .setNegativeButton(R.string.dbtn_cancel, null);
        fragment.setBuilder(builder);

        Bundle bundle = new Bundle();
        bundle.putString("language", curLanguage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void customContentView(View contentView) {
        mPickerContent = getArguments().getString("language");
        final MultiLanguage[] languages = MultiLanguage.values();
        String[] names = new String[languages.length];
        int current = 0;
        for (int i = 0; i < languages.length; i++) {
            names[i] = languages[i].getName();
            if (names[i].equals(mPickerContent)) {
                current = i;
            }
        }
        NumberPicker picker = contentView.findViewById(R.id.np_number);
        picker.setDisplayedValues(names);
        picker.setMinValue(0);
        picker.setMaxValue(names.length - 1);
        picker.setValue(current);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                mPickerContent = languages[newValue].getName();
            }
        });
    }

    /**
     * The picked language name; until the picker is moved, the name given to newInstance.
     */
    public String getPickerContent() {
        return mPickerContent;
    }
}
