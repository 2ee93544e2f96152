/*
 * Delete-confirmation dialog that puts a circular-image content layout on the caller's builder,
 * stores the given Nut and extra text in the arguments under "nut" and "message", and gives the
 * confirm button an orange background.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.widget.Button;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;

public class DeleteNutDialogFragment extends NutImageDialogFragment {
    public static DeleteNutDialogFragment newInstance(
            Nut nut, String extraInfo, Builder builder) {
        DeleteNutDialogFragment fragment = new DeleteNutDialogFragment();
        // Replaces any content view already set on the caller's builder.
        builder.setContentView(R.layout.dialog_content_circleimage);
        fragment.setBuilder(builder);
        Bundle bundle = new Bundle();
        bundle.putParcelable("nut", nut);
        bundle.putString("message", extraInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void customPositiveButton(Button button) {
        // BaseDialogFragment calls this only when the builder has positive-button text.
        button.setBackgroundResource(R.drawable.bg_btn_orange_selector);
    }
}
