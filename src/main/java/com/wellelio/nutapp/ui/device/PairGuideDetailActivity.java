/*
 * Shows one pairing-guide step: a title, subtitle and image read from the "title", "subtitle" and
 * "image_res_id" intent extras, with img_pair_guide_1 used when no image id is given. Tapping next
 * returns RESULT_OK carrying the title as "pair_type" and closes the screen.
 */
package com.wellelio.nutapp.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.common.BaseActivity;

public class PairGuideDetailActivity extends BaseActivity {

    private String detailTitle;
    private String detailSubtitle;
    private int    detailImageResId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pari_guide_detail);
        setDefaultTitle(R.string.home_add_bind);

        Intent intent = checkNotNull(getIntent());
        detailTitle = intent.getStringExtra("title");
        detailSubtitle = intent.getStringExtra("subtitle");
        detailImageResId = intent.getIntExtra("image_res_id", R.drawable.img_pair_guide_1);

        initView();
    }

    private void initView() {
        TextView titleView = findViewById(R.id.tv_pair_guide_title);
        titleView.setText(detailTitle);

        TextView subtitleView = findViewById(R.id.tv_pair_guide_subtitle);
        subtitleView.setText(detailSubtitle);

        // Any exception from finding or setting the image is printed, and the screen still shows
        // its text and next button.
        try {
            ImageView imageView = findViewById(R.id.iv_pair_guide_image);
            imageView.setImageResource(detailImageResId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView nextView = findViewById(R.id.tv_pair_guide_next);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title itself is returned as the pair type, so the caller tells the chosen
                // guide step apart by its title text.
                Intent intent = new Intent();
                intent.putExtra("pair_type", detailTitle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
