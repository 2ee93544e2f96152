/*
 * Builds a four-layer adapter stack, measures and lays it out in a RecyclerView, then checks what
 * each row shows and how a clicked row's position maps back to the list. The layers are a
 * CommonAdapter of strings, an EmptyWrapper, a SectionedWrapper and a HeaderAndFooterWrapper. Each
 * row's text is the item plus "@" and the position its convert call receives, so the assertions
 * show which index reaches the innermost adapter. Clicks reach the inner adapter's listener, which
 * strips the header shift and then the section shift to recover the list index. buildList appends
 * to the shared mItems and replaces the wrapper fields, so each test calls it once before any row
 * or click check.
 */
package com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The wrapper stack of the home list (headers around sections around the empty view around the
 * rows): what each row shows, and how a clicked row's position maps back to the list index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WrapperPositionTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<String> mItems = new ArrayList<>();
    /**
     * Starts at -2 so a click assertion cannot pass on a default of 0 when no click reached the
     * listener.
     */
    private int mClickedIndex = -2;

    private HeaderAndFooterWrapper<String> mHeaderWrapper;
    private SectionedWrapper<String> mSectionedWrapper;
    private RecyclerView mRecyclerView;

    /**
     * Devices are appended before members, so the first member sits at list index devices, where
     * the "People" section is placed.
     */
    private void buildList(int devices, int members) {
        for (int i = 0; i < devices; i++) {
            mItems.add("device" + i);
        }
        for (int i = 0; i < members; i++) {
            mItems.add("member" + i);
        }
        CommonAdapter<String> adapter = new CommonAdapter<String>(mContext, android.R.layout.simple_list_item_1, mItems) {
            @Override
            protected void convert(ViewHolder holder, String item, int position) {
                // With 14 devices, "member0@14" shows that convert gets the list index 14, not the
                // screen position 17 of that row.
                holder.setText(android.R.id.text1, item + "@" + position);
            }
        };
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The header layer is outermost, so its shift is removed first. For example,
                // screen row 17 minus one header is 16, minus the two section titles before it is
                // 14, which the test asserts.
                mClickedIndex = mSectionedWrapper.adjustPosition(mHeaderWrapper.adjustPosition(position));
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        // The empty view wraps only the rows, and the header wraps everything, so an empty list
        // still shows the header above the empty view.
        EmptyWrapper<String> emptyWrapper = new EmptyWrapper<>(adapter);
        TextView emptyView = new TextView(mContext);
        emptyView.setText("empty");
        emptyWrapper.setEmptyView(emptyView);
        mSectionedWrapper = new SectionedWrapper<>(emptyWrapper);
        mHeaderWrapper = new HeaderAndFooterWrapper<>(mSectionedWrapper);
        TextView header = new TextView(mContext);
        header.setText("header");
        mHeaderWrapper.addHeaderView(header);

        List<SectionedWrapper.Section> sections = new ArrayList<>();
        // A section is added only for a non-empty group, keyed by the list index of its first
        // item: with 14 devices and 2 members, "Devices" starts at 0 and "People" at 14.
        if (devices > 0) {
            sections.add(new SectionedWrapper.Section(0, "Devices", android.R.layout.simple_list_item_1, android.R.id.text1));
        }
        if (members > 0) {
            sections.add(new SectionedWrapper.Section(devices, "People", android.R.layout.simple_list_item_1, android.R.id.text1));
        }
        // With no devices and no members this passes a zero-length array, and the only rows are
        // the header and the empty view.
        mSectionedWrapper.setSections(sections.toArray(new SectionedWrapper.Section[0]));

        mRecyclerView = new RecyclerView(mContext);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mHeaderWrapper);
        // An exact height of 100000 px lets the layout manager lay out every row, so
        // findViewHolderForAdapterPosition finds a holder for each position the tests read.
        mRecyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        mRecyclerView.layout(0, 0, 480, 100000);
    }

    private View row(int position) {
        // Throws a NullPointerException if no holder is laid out at that position.
        return mRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position) {
        return ((TextView) row(position)).getText().toString();
    }

    /**
     * 14 devices and 2 members: header, "Devices", 14 rows, "People" at 16, 2 rows.
     */
    @Test
    public void rowsAndClickedPositionsMapToTheList() {
        buildList(14, 2);

        // One header, plus two section titles, plus 14 devices and 2 members gives 19 rows.
        assertEquals(1 + 2 + 16, mHeaderWrapper.getItemCount());
        assertEquals("header", text(0));
        assertEquals("Devices", text(1));
        assertEquals("device0@0", text(2));
        assertEquals("device13@13", text(15));
        assertEquals("People", text(16));
        assertEquals("member0@14", text(17));

        // performClick on the item view fires the listener set on the inner adapter, which stores
        // the mapped index in mClickedIndex.
        row(17).performClick();
        assertEquals(14, mClickedIndex);
        row(2).performClick();
        assertEquals(0, mClickedIndex);
    }

    @Test
    public void emptyListShowsTheEmptyView() {
        buildList(0, 0);

        // The header plus the empty view; there are no section titles because no sections were
        // set.
        assertEquals(2, mHeaderWrapper.getItemCount());
        assertEquals("header", text(0));
        assertEquals("empty", text(1));
    }
}
