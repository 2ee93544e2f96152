/*
 * Lists labels as checkable rows whose checked state comes from an integer bit mask given at
 * construction. There is no click handling here, so the check marks only reflect the mask passed
 * in.
 */
package com.wellelio.nutapp.ui.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;

public class RepeatTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String[] mRepeatTimesArray;
    private int mRepeatTime;

    public RepeatTimeAdapter(String[] strings, int repeatTime) {
        mRepeatTimesArray = strings;
        mRepeatTime = repeatTime;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_repeat_times_list, parent, false);
        return new RepeatTimeHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RepeatTimeHolder viewHolder = (RepeatTimeHolder) holder;
        viewHolder.mCheckedTextView.setText(mRepeatTimesArray[position]);
        // A mask of 0 is treated as every row checked rather than none.
        if (mRepeatTime == 0) {
            viewHolder.mCheckedTextView.setChecked(true);
        } else {
            // Shift binds tighter than &, so this tests bit number position: a mask of 5 (binary
            // 101) checks rows 0 and 2 and leaves row 1 unchecked.
            boolean select = (mRepeatTime >> position & 1) != 0;
            viewHolder.mCheckedTextView.setChecked(select);
        }
    }

    @Override
    public int getItemCount() {
        return mRepeatTimesArray == null ? 0 : mRepeatTimesArray.length;
    }

    public static class RepeatTimeHolder extends RecyclerView.ViewHolder {

        public CheckedTextView mCheckedTextView;

        public RepeatTimeHolder(View v) {
            super(v);
            // The item layout's root must be a CheckedTextView for this cast to succeed.
            mCheckedTextView = (CheckedTextView) v;
        }
    }
}
