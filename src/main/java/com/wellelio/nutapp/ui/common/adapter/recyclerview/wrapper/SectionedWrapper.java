/*
 * Wraps another RecyclerView adapter and inserts title rows at chosen positions, translating
 * between the wrapper's positions (inner items plus titles) and the inner adapter's own positions.
 * setSections sorts the sections and stores each under its position in the combined list; the
 * other methods ask that sparse array whether a position is a title row and otherwise shift the
 * position by the number of titles before it. Title rows get view types counting down from
 * ITEM_TYPE_SECTION, while inner view types are raised by one on the way out and lowered by one on
 * the way back.
 */
package com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 对RecyclerView进行封装,可以设置标题
 */

public class SectionedWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter mInnerAdapter;

    /**
     * Keyed by sectioned position, the row index a title occupies in the combined list.
     */
    private final SparseArrayCompat<Section> mSections = new SparseArrayCompat<>();
    public static final int ITEM_TYPE_SECTION = Integer.MAX_VALUE - 3;

    public SectionedWrapper(RecyclerView.Adapter adapter) {
        mInnerAdapter = adapter;
    }

    private float dp2px(float dpValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, Resources.getSystem().getDisplayMetrics());
    }

    @Override
    public int getItemViewType(int position) {

        if (isSectionViewPos(position)) {
            // For example a title at position 4 gets ITEM_TYPE_SECTION - 4; onCreateViewHolder
            // subtracts the view type from ITEM_TYPE_SECTION again to recover 4 and look the
            // section up.
            return ITEM_TYPE_SECTION - position; // a section row's view type is derived from its key, the sectioned position
        }
        //这里注意要加1
        return mInnerAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = getSection(ITEM_TYPE_SECTION - viewType);
        if (section != null) {
            int layoutId = section.layoutId;
            int textResId = section.textResId;
            // Inflated without a parent, so the layout's own root parameters are dropped; a
            // TextView root is therefore given full width and a 44 dp height explicitly.
            View view = View.inflate(parent.getContext(), layoutId, null);

            if (view instanceof TextView) {
                ((TextView) view).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        (int) dp2px(44)));
            }
            return new SectionViewHolder(parent.getContext(), view, textResId);
        }
        //这里注意要减1
        return mInnerAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (isSectionViewPos(position)) {
            // Looked up by position, which is the same key setSections stored it under.
            Section section = getSection(position);
            ((SectionViewHolder) holder).tvTitle.setText(section != null ? section.title : "");
        } else {
            mInnerAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        //判断是Grid还是普通LayoutManager
        WrapperUtils.onAttachedToRecyclerView(mInnerAdapter, recyclerView, new WrapperUtils.SpanSizeCallback() {
            @Override
            public int getSpanSize(GridLayoutManager layoutManager, GridLayoutManager.SpanSizeLookup oldLookup, int position) {
                // Title rows take the whole grid width; inner rows keep the span the previous
                // lookup gave their inner position, or 1 when there was none.
                if (isSectionViewPos(position)) {
                    return layoutManager.getSpanCount();
                }
                if (oldLookup != null) {

                    return oldLookup.getSpanSize(sectionedPositionToPosition(position));
                }
                return 1;
            }
        });
    }


    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // The inner adapter is told about every attached holder, title rows included.
        mInnerAdapter.onViewAttachedToWindow(holder);

        int position = holder.getLayoutPosition();
        //如果是瀑布流,则将section设置为StaggeredGridLayoutManager.LayoutParams.FULL_SPAN
        if (isSectionViewPos(position)) {
            WrapperUtils.setFullSpan(holder);

        }
    }

    private int getRealItemCount() {
        return mInnerAdapter.getItemCount();
    }

    @Override
    public int getItemCount() {
        // For example two titles over ten inner items give twelve rows.
        return getSectionsCount() + getRealItemCount();
    }

    public int getSectionsCount() {
        return mSections.size();
    }

    public static class SectionViewHolder extends ViewHolder {

        public TextView tvTitle;

        public SectionViewHolder(Context context, View view, int textResourceId) {
            super(context, view);
            tvTitle = view.findViewById(textResourceId);
        }
    }

    public void setSections(Section[] sections) {

        // Any earlier sections are replaced, not merged.
        mSections.clear();

        // Sorting reorders the caller's array, and the loop below also writes sectionedPosition
        // into the caller's Section objects.
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return (o.firstPosition == o1.firstPosition)
                        ? 0
                        : ((o.firstPosition < o1.firstPosition) ? -1 : 1);
            }
        });

        int offset = 0; // offset positions for the headers we're adding
        for (Section section : sections) {
            // Each earlier title pushes later ones down by one: firstPositions 0 and 3 become
            // sectioned positions 0 and 4, and two sections both at 2 become 2 and 3.
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    private Section getSection(int position) {
        Section section = null;
        // SparseArrayCompat.get returns null for a missing key; any exception is printed and also
        // yields null.
        try {
            section = mSections.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return section;
    }

    public void removeSections() {
        // Unlike setSections this does not call notifyDataSetChanged, so the list keeps showing
        // old titles until the caller notifies.
        mSections.clear();
    }

    private boolean isSectionViewPos(int viewType) {
        return mSections.get(viewType) != null;
    }

    public int positionToSectionedPosition(int position) {
        // Counts sections whose firstPosition is at or before the inner position: with sections at
        // 0 and 3, inner position 3 maps to 5 and inner position 1 maps to 2.
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionViewPos(sectionedPosition)) {
            // Title rows have no inner item, so they map to NO_POSITION.
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        // Subtracts one for each title at or before the row: with titles at 0 and 4, row 5 maps to
        // inner position 3 and row 1 to 0.
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    public int adjustPosition(int position) {
        // Same mapping as sectionedPositionToPosition, except a title row's position is returned
        // unchanged instead of NO_POSITION.
        if (isSectionViewPos(position)) {
            return position;
        }
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > position) {
                break;
            }
            --offset;
        }
        return position + offset;
    }


    public static class Section {
        /**
         * firstPosition is the inner position the title sits above; sectionedPosition is filled in
         * by setSections.
         */
        int firstPosition;
        int sectionedPosition;
        CharSequence title;
        int layoutId;
        /**
         * textResId is the id of the TextView inside the layout that SectionViewHolder fills with
         * the title.
         */
        int textResId;

        //开发者可自定义传入View
        public Section(int firstPosition, CharSequence title, int layoutId, int textResId) {
            this.firstPosition = firstPosition;
            this.title = title;
            this.layoutId = layoutId;
            this.textResId = textResId;
        }

        @Override
        public String toString() {
            return "Section{" +
                    "firstPosition=" + firstPosition +
                    ", sectionedPosition=" + sectionedPosition +
                    ", title=" + title +
                    ", layoutId=" + layoutId +
                    ", textResId=" + textResId +
                    '}';
        }

        public CharSequence getTitle() {
            return title;
        }
    }
}
