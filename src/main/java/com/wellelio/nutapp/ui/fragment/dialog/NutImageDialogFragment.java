/*
 * Dialog showing a nut's avatar in a round image with a title below it. newInstance sets the
 * content layout on the caller's builder and packs the nut and title into the arguments.
 * customContentView reads them back and hands the image view and nut to MyImageLoader.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.widget.CircleImageView;

public class NutImageDialogFragment extends BaseDialogFragment {

    public static NutImageDialogFragment newInstance(Nut nut, String title, Builder builder) {
        NutImageDialogFragment fragment = new NutImageDialogFragment();

        // This changes the builder the caller passed in, not a new one.
        builder.setContentView(R.layout.dialog_content_circleimage);
        fragment.setBuilder(builder);

        Bundle bundle = new Bundle();
        bundle.putParcelable("nut", nut);
        bundle.putString("message", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void customContentView(View contentView) {
        Nut nut = getArguments().getParcelable("nut");
        String title = getArguments().getString("message");
        CircleImageView imageView = contentView.findViewById(R.id.riv_dialog_photo);
        MyImageLoader.loadNutAvatar(imageView, nut);
        TextView tvTitle = contentView.findViewById(R.id.tv_dialog_title);
        tvTitle.setText(title);
    }
}
