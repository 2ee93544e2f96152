package com.wellelio.nutapp.ui.silent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.Silence;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.RepeatTimeAdapter;
import com.wellelio.nutapp.ui.fragment.dialog.TimePickerDialogFragment;
import com.wellelio.nutapp.util.FormatUtils;

import java.util.UUID;

/**
 * Adds a silent period, or edits the one given in the extras "silence" and "index" ("edit" true).
 * The result carries "silence" (and "index" when editing); an edit result with "index" and no
 * "silence" deletes the period.
 */
public class SilenceAddOrEditActivity extends BaseActivity implements View.OnClickListener {

    private Silence mSilence;
    private int mIndex;
    private EditText mEtName;
    private TextView mTvTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silence_add_or_edit);
        setDefaultTitle(R.string.more_list_silence_time);

        boolean isEdit = getIntent().getBooleanExtra("edit", false);
        mIndex = getIntent().getIntExtra("index", -1);
        mSilence = getIntent().getParcelableExtra("silence");
        if (mSilence == null) {
            // A new period starts as the default one: 22:00 to 07:00 on every day.
            mSilence = new Silence();
            mSilence.uuid = UUID.randomUUID() + "";
            mSilence.startTime = 22 * 60 * 60;
            mSilence.endTime = 7 * 60 * 60;
        }

        mEtName = findViewById(R.id.et_silence_name);
        mEtName.setText(mSilence.name);
        mTvTime = findViewById(R.id.tv_silence_time);
        mTvTime.setText(FormatUtils.parseTimeToString(mSilence.startTime, mSilence.endTime));
        findViewById(R.id.fl_silence_time).setOnClickListener(this);
        findViewById(R.id.btn_silence_save).setOnClickListener(this);
        View delete = findViewById(R.id.tv_silence_delete);
        delete.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(this);

        // Only the first RepeatTime is used, as in the list; a row's tap flips its day's bit.
        final RecyclerView rvRepeat = findViewById(R.id.rv_repeat_times);
        rvRepeat.setLayoutManager(new LinearLayoutManager(this));
        rvRepeat.setAdapter(new RepeatTimeAdapter(getResources().getStringArray(R.array.repeat_time_simple),
                mSilence.repeatTimes.get(0).repeatTime));
        rvRepeat.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    int day = rvRepeat.getChildAdapterPosition(v);
                    mSilence.repeatTimes.get(0).repeatTime ^= 1 << day;
                    ((CheckedTextView) v).setChecked((mSilence.repeatTimes.get(0).repeatTime >> day & 1) != 0);
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fl_silence_time) {
            String[] time = FormatUtils.parseTimeToReadable(mSilence.startTime, mSilence.endTime);
            TimePickerDialogFragment.newInstance(this, getString(R.string.more_list_silence_time),
                    time[0], time[1], this::onTimePicked).show(this, TimePickerDialogFragment.TAG);
        } else if (v.getId() == R.id.btn_silence_save) {
            mSilence.name = mEtName.getText().toString().trim();
            finishWithResult(mSilence);
        } else if (v.getId() == R.id.tv_silence_delete) {
            finishWithResult(null);
        }
    }

    private void onTimePicked(DialogFragment dialog, int which) {
        TimePickerDialogFragment timeFragment = (TimePickerDialogFragment) dialog;
        int[] time = FormatUtils.convertReadableTimeToSeconds(timeFragment.getTimeStart(), timeFragment.getTimeEnd());
        mSilence.startTime = time[0];
        mSilence.endTime = time[1];
        mTvTime.setText(FormatUtils.parseTimeToString(mSilence.startTime, mSilence.endTime));
    }

    private void finishWithResult(Silence silence) {
        Intent data = new Intent();
        data.putExtra("silence", silence);
        if (mIndex != -1) {
            data.putExtra("index", mIndex);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
