/*
 * Callback that receives the holder whose drag should start.
 */
package com.wellelio.nutapp.ui.common.widget;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    public void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
