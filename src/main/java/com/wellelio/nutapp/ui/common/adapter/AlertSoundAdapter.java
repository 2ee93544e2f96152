/*
 * Shows a list of sound names as radio buttons with one checked row, and reports taps to a
 * listener. Binding stores each row's position in the radio button's tag, and the holder's click
 * handler reads that tag back, so a recycled view always reports the position it was last bound
 * to. The selected index is plain state: setSelectSound changes it, but rows only redraw once the
 * caller notifies the adapter.
 */
package com.wellelio.nutapp.ui.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;

public class AlertSoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String[] mSoundName;
    private OnSoundClickedListener mSoundClickedListener;
    private int mSelectSound;

    public AlertSoundAdapter(String[] soundName, int selectSound, OnSoundClickedListener soundClickedListener) {
        mSoundName = soundName;
        mSelectSound = selectSound;
        mSoundClickedListener = soundClickedListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated root must itself be a RadioButton, because the holder casts the whole view
        // to one.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alert_sound_list, parent, false);
        return new AlertSoundHolder(v, mSoundClickedListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlertSoundHolder viewHolder = (AlertSoundHolder) holder;
        String s = mSoundName[position];
        viewHolder.mRadioButton.setTag(position);
        viewHolder.mRadioButton.setText(s);
        // At most one row is checked, and only when the index lies inside the array; an index such
        // as -1 checks none.
        boolean select = mSelectSound == position;
        viewHolder.mRadioButton.setChecked(select);
    }

    @Override
    public int getItemCount() {
        return mSoundName == null ? 0 : mSoundName.length;
    }

    public void setSelectSound(int position) {
        mSelectSound = position;
    }

    public static class AlertSoundHolder extends RecyclerView.ViewHolder {

        public RadioButton mRadioButton;
        private OnSoundClickedListener mSoundClickedListener;

        public AlertSoundHolder(View v, OnSoundClickedListener soundClickedListener) {
            super(v);
            mRadioButton = (RadioButton) v;
            mSoundClickedListener = soundClickedListener;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called without a null check, so the constructor must receive
                    // a non-null one.
                    mSoundClickedListener.onSoundClicked(v, (Integer) v.getTag());
                }
            });
        }
    }

    public interface OnSoundClickedListener {
        void onSoundClicked(View view, int position);
    }
}
