// Stand-in for com.github.vipulasri.timelineview (not served): one row of a vertical timeline, a
// marker in the middle with a line to the row above and one to the row below, left out at the ends.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {
    public static final int NORMAL = 0;
    public static final int START = 1;
    public static final int END = 2;
    public static final int ONLYONE = 3;

    private final Paint mLinePaint = new Paint();
    private Drawable mMarker;
    private int mViewType = NORMAL;

    public TimelineView(Context context) {
        this(context, null);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Line colour and width are fixed here, and the marker comes only from setMarker; the
        // library's view also reads its marker and line look from XML attributes, which this stub
        // hands only to View.
        mLinePaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** The type of the row at position among totalSize rows. */
    public static int getTimeLineViewType(int position, int totalSize) {
        if (totalSize == 1) {
            return ONLYONE;
        } else if (position == 0) {
            return START;
        } else if (position == totalSize - 1) {
            return END;
        }
        return NORMAL;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
        invalidate();
    }

    public void initLine(int viewType) {
        mViewType = viewType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int size = Math.min(width, height);
        if (mMarker != null && mMarker.getIntrinsicWidth() > 0) {
            size = Math.min(size, mMarker.getIntrinsicWidth());
        }
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        float x = width / 2f;
        if (mViewType == NORMAL || mViewType == END) {
            canvas.drawLine(x, 0, x, top, mLinePaint);
        }
        if (mViewType == NORMAL || mViewType == START) {
            canvas.drawLine(x, top + size, x, height, mLinePaint);
        }
        if (mMarker != null) {
            mMarker.setBounds(left, top, left + size, top + size);
            mMarker.draw(canvas);
        }
    }
}
