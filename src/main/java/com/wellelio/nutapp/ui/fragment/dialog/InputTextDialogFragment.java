package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.wellelio.nutapp.R;

/**
 * A text field, filled with the given text, with confirm and cancel buttons. The confirm listener
 * reads the edited text with getName.
 */
public class InputTextDialogFragment extends BaseDialogFragment {

    private EditText mEditText;

    public static InputTextDialogFragment newInstance(Context context, String text,
                                                      MyDialogInterface.OnDialogButtonClickListener listener) {
        return newInstance(context, null, text, listener);
    }

    /**
     * A null or empty title shows none.
     */
    public static InputTextDialogFragment newInstance(Context context, String title, String text,
                                                      MyDialogInterface.OnDialogButtonClickListener listener) {
        InputTextDialogFragment fragment = new InputTextDialogFragment();
        Builder builder = new Builder(context);
        builder.setTitle(title)
                .setContentView(R.layout.dialog_ui_input_text)
                .setPositiveButton(R.string.dbtn_confirm, listener)
                .setNegativeButton(R.string.dbtn_cancel, null);
        fragment.setBuilder(builder);

        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void customContentView(View contentView) {
        mEditText = contentView.findViewById(R.id.et_ui_input_text);
        mEditText.setText(getArguments().getString("text"));
        mEditText.setSelection(mEditText.length());
    }

    /**
     * The text as it stands in the field, or "" before the field exists.
     */
    public String getName() {
        return mEditText == null ? "" : mEditText.getText().toString();
    }
}
