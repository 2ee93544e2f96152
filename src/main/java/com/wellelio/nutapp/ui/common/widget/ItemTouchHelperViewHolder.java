package com.wellelio.nutapp.ui.common.widget;

/**
 * Interface notifying an item ViewHolder of relevant callbacks from
 * {@link ItemTouchHelper.Callback}.
 * <p>
 * 将重要的选择的上下文消息通知ViewHolder
 *
 */
public interface ItemTouchHelperViewHolder {

    /**
     * 当View被选择ItemTouchHelper callback 时调用
     */
    void onItemSelected();

    /**
     *当View决定动画结束时调用
     */
    void onItemClear();
}
