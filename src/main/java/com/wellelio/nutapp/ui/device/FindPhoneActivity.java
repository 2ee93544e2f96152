/*
 * Lets the user toggle the find-phone option of one tag and links to the permission status screen.
 * The checkbox mirrors the Nut's findPhone flag, writes it back (1 on, 0 off) and saves it with
 * updateNutToDB. On back, the changed Nut is put into the launch intent and returned with
 * RESULT_OK. The permission hint string marks its clickable tail with "%1"; the marker is removed
 * before display and the tail becomes a colored link without an underline.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.settings.PermissionStatusActivity;

public class FindPhoneActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private Nut mNut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMessenger();
        setContentView(R.layout.activity_find_phone);
        setDefaultTitle(R.string.settings_find_phone);
        mNut = checkNotNull(getIntent().getParcelableExtra("nut"));
        initView(mNut);
    }

    private void initView(Nut nut) {
        if (nut == null) {
            return;
        }
        CheckBox mCbFindPhone = findViewById(R.id.cb_find_phone);
        // Set before the listener is attached, so the initial value does not trigger a database
        // write.
        mCbFindPhone.setChecked(mNut.findPhone == 1);
        mCbFindPhone.setOnCheckedChangeListener(this);

        TextView mOpenPermissionTips = findViewById(R.id.tv_open_permission_tips);
        String text = getString(R.string.permission_status_open_tips);
        // For "abc%1def", the split gives "abc" and "def", and removing the marker gives "abcdef".
        // The span then covers "def" from 3 to 6. Without the marker, the text is shown plain.
        String[] split = text.split("%1");
        if (split.length >= 2) {
            String keyword = split[1];
            String showText = text.replace("%1", "");
            int start = showText.indexOf(keyword);
            int end = start + keyword.length();

            SpannableString spannableString = new SpannableString(showText);

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResColor(R.color.c6));
            spannableString.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            MyClickableSpan mClickableSpan = new MyClickableSpan();
            spannableString.setSpan(mClickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            mOpenPermissionTips.setText(spannableString);
        } else {
            mOpenPermissionTips.setText(text);
        }
        // Also makes the plain-text case clickable; when a span is present, MyClickableSpan
        // handles the tap.
        mOpenPermissionTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FindPhoneActivity.this, PermissionStatusActivity.class);
                showActivity(intent);
            }
        });
        // Spans only receive taps when the TextView uses a link movement method.
        mOpenPermissionTips.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_find_phone:
                if (mNut == null) {
                    break;
                }
                mNut.findPhone = isChecked ? 1 : 0;
                updateNutToDB(mNut);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // The caller gets the Nut with any changed findPhone value.
        intent.putExtra("nut", mNut);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    private class MyClickableSpan extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            // The link keeps its color from the foreground span but loses the default underline.
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // The view's own click listener would open the same screen again for this tap.
            widget.cancelPendingInputEvents();
            Intent intent = new Intent(FindPhoneActivity.this, PermissionStatusActivity.class);
            showActivity(intent);
        }
    }
}
