/*
 * Panel position is kept as one number, mSlideOffset, from which onLayout computes the panel's top
 * through computePanelTop; dragging works the other way, turning each new top back into an offset
 * with computeSlideOffset. A ViewDragHelper does the touch tracking: onInterceptTouchEvent and
 * onTouchEvent feed it events, its callback keeps the panel to vertical moves between the
 * collapsed and expanded tops, and computeScroll drives the settle animation frame by frame. Each
 * offset change goes to every PanelSlideListener through onPanelSlide, and each state change
 * through onPanelStateChanged, with DRAGGING as the state while a finger holds the panel.
 * setPanelState bypasses the helper and sets offset and state directly before asking for a new
 * layout.
 */
package com.wellelio.nutapp.ui.common.widget.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout of two children: the main content (first child) and a panel (second child) that slides
 * up over it from the bottom. Collapsed, the panel shows its top panelHeight pixels and the main
 * content fills the rest; expanded, the panel shows whole; anchored, it is halfway between. The
 * panel is dragged by touch and settles at the nearest of these states.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * EXPANDED, COLLAPSED and ANCHORED map to offsets 1, 0 and ANCHOR_POINT through offsetOf;
     * DRAGGING has no offset of its own and is set only from the drag helper callback.
     */
    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        DRAGGING
    }

    public interface PanelSlideListener {
        /**
         * slideOffset runs from 0 (collapsed) to 1 (expanded).
         */
        void onPanelSlide(View panel, float slideOffset);

        /**
         * Called from setPanelStateInternal, once per listener, and only when the state really
         * changes.
         */
        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    /**
     * Slide offset of the anchored state.
     */
    private static final float ANCHOR_POINT = 0.5f;

    /**
     * Created in the three-argument constructor, which the other two reach through this(...), so
     * it exists before any touch arrives.
     */
    private final ViewDragHelper mDragHelper;
    private final List<PanelSlideListener> mPanelSlideListeners = new ArrayList<>();
    /**
     * Asked, while the panel is expanded, how far mScrollableView is scrolled; a value above 0
     * makes onInterceptTouchEvent leave the gesture to that content.
     */
    private ScrollableViewHelper mScrollableViewHelper = new ScrollableViewHelper();
    private View mScrollableView;

    /**
     * Stays 0 until setPanelHeight is called; with 0 the collapsed panel top sits at the padded
     * bottom edge, so none of the panel shows.
     */
    private int mPanelHeight;
    /**
     * Read by onLayout, so it has to be set before a layout for the panel to move there.
     */
    private float mSlideOffset;
    private PanelState mSlideState = PanelState.COLLAPSED;
    /**
     * Y of the last ACTION_DOWN, kept so a later move can tell an upward drag from a downward one.
     */
    private float mInitialMotionY;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDragHelper = ViewDragHelper.create(this, new DragHelperCallback());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // getPanel and the measure and layout code read children 0 and 1 without checks, so any
        // other child count is rejected here at inflation.
        if (getChildCount() != 2) {
            throw new IllegalStateException("SlidingUpPanelLayout needs two children: the main content and the panel.");
        }
    }

    /**
     * Height of the panel part that stays visible when collapsed.
     */
    public void setPanelHeight(int panelHeight) {
        mPanelHeight = panelHeight;
        // Both the main content's height and the collapsed panel top depend on this value, so a
        // new measure and layout pass is needed.
        requestLayout();
    }

    public void setScrollableViewHelper(ScrollableViewHelper helper) {
        mScrollableViewHelper = helper;
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListeners.add(listener);
    }

    public PanelState getPanelState() {
        return mSlideState;
    }

    /**
     * Moves the panel to the state at once, without animation. DRAGGING is not a state to move
     * to and is ignored.
     */
    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING || state == mSlideState) {
            return;
        }
        // The offset is set first so that onPanelSlide and the next onLayout both see the target;
        // ANCHORED, for example, gives 0.5 and lifts the panel top by half the slide range.
        mSlideOffset = offsetOf(state);
        dispatchOnPanelSlide();
        setPanelStateInternal(state);
        requestLayout();
    }

    private static float offsetOf(PanelState state) {
        switch (state) {
            case EXPANDED:
                return 1f;
            case ANCHORED:
                return ANCHOR_POINT;
            // COLLAPSED gives 0, and so would DRAGGING, which setPanelState never passes in.
            default:
                return 0f;
        }
    }

    private View getPanel() {
        return getChildAt(1);
    }

    private void setPanelStateInternal(PanelState state) {
        PanelState previousState = mSlideState;
        // Setting the state the panel already has notifies no one.
        if (previousState == state) {
            return;
        }
        mSlideState = state;
        for (PanelSlideListener listener : mPanelSlideListeners) {
            listener.onPanelStateChanged(getPanel(), previousState, state);
        }
    }

    private void dispatchOnPanelSlide() {
        for (PanelSlideListener listener : mPanelSlideListeners) {
            listener.onPanelSlide(getPanel(), mSlideOffset);
        }
    }

    /**
     * Pixels the panel travels from collapsed to expanded.
     */
    private int getSlideRange() {
        // A 900 px panel with panelHeight 200 travels 700 px; a panel no taller than panelHeight
        // gets range 0 and cannot slide.
        return Math.max(getPanel().getMeasuredHeight() - mPanelHeight, 0);
    }

    private int computePanelTop(float slideOffset) {
        // Collapsed, the panel top sits panelHeight above the padded bottom, and the offset lifts
        // it by its share of the range. With height 1600, bottom padding 0, panelHeight 200 and
        // range 700: offset 0 gives 1400, 0.5 gives 1050, 1 gives 700; the cast drops any fraction
        // of a pixel.
        int collapsedTop = getMeasuredHeight() - getPaddingBottom() - mPanelHeight;
        return (int) (collapsedTop - slideOffset * getSlideRange());
    }

    private float computeSlideOffset(int panelTop) {
        int range = getSlideRange();
        // Inverse of computePanelTop: with the numbers above, top 1050 gives (1400 - 1050) / 700 =
        // 0.5; a zero range returns 0 so there is no division by zero.
        return range == 0 ? 0f : (float) (computePanelTop(0) - panelTop) / range;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken as they stand whatever their mode, so the layout takes the full
        // size its parent passes.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childWidth = width - getPaddingLeft() - getPaddingRight();
        int layoutHeight = height - getPaddingTop() - getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);

        View main = getChildAt(0);
        // The main content gets the padded height minus the collapsed panel strip, never below 0,
        // so the collapsed panel sits beneath it rather than over it.
        main.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(Math.max(layoutHeight - mPanelHeight, 0), MeasureSpec.EXACTLY));

        View panel = getPanel();
        int panelHeightSpec;
        int lpHeight = panel.getLayoutParams().height;
        // WRAP_CONTENT lets the panel be at most the padded height, MATCH_PARENT makes it exactly
        // that, and any other value is taken as a fixed height in pixels.
        if (lpHeight == LayoutParams.WRAP_CONTENT) {
            panelHeightSpec = MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.AT_MOST);
        } else if (lpHeight == LayoutParams.MATCH_PARENT) {
            panelHeightSpec = MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY);
        } else {
            panelHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        }
        panel.measure(childWidthSpec, panelHeightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        View main = getChildAt(0);
        main.layout(left, top, left + main.getMeasuredWidth(), top + main.getMeasuredHeight());

        View panel = getPanel();
        // The panel's top comes from mSlideOffset alone, so every layout, including one asked for
        // by setPanelState, puts the panel where the offset says.
        int panelTop = computePanelTop(mSlideOffset);
        panel.layout(left, panelTop, left + panel.getMeasuredWidth(), panelTop + panel.getMeasuredHeight());
    }

    /**
     * An expanded panel leaves an upward drag, and a downward one while its scrollable content is
     * not at its top, to that content.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // An ended gesture resets the helper so the next ACTION_DOWN starts fresh and nothing is
        // intercepted.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mDragHelper.cancel();
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            mInitialMotionY = ev.getY();
        } else if (action == MotionEvent.ACTION_MOVE && mSlideState == PanelState.EXPANDED) {
            float dy = ev.getY() - mInitialMotionY;
            // dy below 0 means the finger has moved up from where it went down.
            if (dy < 0 || mScrollableViewHelper.getScrollableViewScrollPosition(mScrollableView, true) > 0) {
                mDragHelper.cancel();
                return false;
            }
        }
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    /**
     * Touches on the panel are taken for dragging; touches elsewhere are left alone.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mDragHelper.processTouchEvent(ev);
        // Returning true for a touch on the panel keeps the rest of the gesture coming here, so
        // the helper can capture the panel once the finger moves.
        return mDragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING
                || mDragHelper.isViewUnder(getPanel(), (int) ev.getX(), (int) ev.getY());
    }

    @Override
    public void computeScroll() {
        // continueSettling moves the panel one step toward the target set in onViewReleased and
        // returns true while steps remain, so another frame is requested.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the panel can be captured; the main content is never dragged.
            return child == getPanel();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // Gives the helper the same range the slide offset is measured against.
            return getSlideRange();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Holds the top between the expanded top, the smaller y, and the collapsed top: 700
            // and 1400 in the example above.
            return Math.min(Math.max(top, computePanelTop(1f)), computePanelTop(0f));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the panel's current left, so it moves only vertically.
            return child.getLeft();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Runs on every move, both while a finger drags and while the helper settles, so
            // listeners get a running offset.
            mSlideOffset = computeSlideOffset(top);
            dispatchOnPanelSlide();
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_DRAGGING) {
                setPanelStateInternal(PanelState.DRAGGING);
            } else if (state == ViewDragHelper.STATE_IDLE) {
                // The offset is recomputed from where the panel stopped; a settle ends on 0,
                // ANCHOR_POINT or 1, and any stop strictly between 0 and 1 is reported as
                // ANCHORED.
                mSlideOffset = computeSlideOffset(getPanel().getTop());
                if (mSlideOffset >= 1f) {
                    setPanelStateInternal(PanelState.EXPANDED);
                } else if (mSlideOffset <= 0f) {
                    setPanelStateInternal(PanelState.COLLAPSED);
                } else {
                    setPanelStateInternal(PanelState.ANCHORED);
                }
            }
        }

        /**
         * A fling goes on to the next state in its direction; a slow release settles at the
         * nearest state.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            float target;
            // Negative yvel is upward, toward expanded.
            if (yvel < 0) {
                // Below the anchor an upward fling stops at the anchor; at or above it, the panel
                // goes to expanded.
                target = mSlideOffset < ANCHOR_POINT ? ANCHOR_POINT : 1f;
            } else if (yvel > 0) {
                target = mSlideOffset > ANCHOR_POINT ? ANCHOR_POINT : 0f;
            } else if (mSlideOffset >= (1f + ANCHOR_POINT) / 2) {
                target = 1f;
            } else if (mSlideOffset >= ANCHOR_POINT / 2) {
                target = ANCHOR_POINT;
            } else {
                target = 0f;
            }
            // The helper animates toward this top; computeScroll carries it on each frame, and
            // onViewDragStateChanged sets the final state when the helper turns idle.
            mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), computePanelTop(target));
            invalidate();
        }
    }
}
