/*
 * Draws a horizontal three-step progress bar: a line from the left edge, two circles at one and
 * two thirds of the width, and segments joining them to the right edge. setProgress stores the
 * step and invalidates, and onDraw recolours each circle and the segment after it from that step,
 * so parts switch from mGrayColor to mGreenColor as the step passes them.
 */
package com.wellelio.nutapp.ui.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.wellelio.nutapp.R;

public class RegisterIndicator extends View {

    private Paint mPaintCircle;
    private Paint mPaintLine;
    private int mGreenColor;
    private int mGrayColor;
    /**
     * Circle radius in pixels, read from a dimension resource in init; the first segment stops
     * this far short of the first circle's centre.
     */
    private int mRadius = 0;
    /**
     * Current step: values of 1 or less leave both circles gray, and 3 or more turns both green.
     */
    private int mProgress = 1;

    public RegisterIndicator(Context context) {
        super(context);
        init(context);
    }

    public RegisterIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RegisterIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Shared by all three constructors, so every instance has its paints, colours and radius
     * before its first draw.
     */
    private void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null.");
        }

        mRadius = getResources().getDimensionPixelSize(R.dimen.register_indicator_radius);

        mGrayColor = ContextCompat.getColor(context, R.color.c3);
        mGreenColor = ContextCompat.getColor(context, R.color.c6);

        mPaintCircle = new Paint();
        mPaintCircle.setStyle(Paint.Style.FILL);
        mPaintCircle.setColor(mGrayColor);
        mPaintCircle.setStrokeWidth(2f);

        mPaintLine = new Paint();
        mPaintLine.setColor(mGreenColor);
        mPaintLine.setStrokeWidth(2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();
        // One third of the view width: in a 300 px wide view the circles sit at x=100 and x=200,
        // and the segments end at 100 minus the radius, 200 and 300.
        int width = getWidth() / 3;
        int centerY = height / 2;

        // Reset to green because the previous draw may have left this paint gray; the first
        // segment is green for every progress value.
        mPaintLine.setColor(mGreenColor);
        canvas.drawLine(0, centerY, width - mRadius, centerY, mPaintLine);

        // Progress 1
        if (mProgress <= 1) {
            mPaintCircle.setColor(mGrayColor);
            mPaintLine.setColor(mGrayColor);
        } else {
            mPaintCircle.setColor(mGreenColor);
            mPaintLine.setColor(mGreenColor);
        }
        // Each circle shares its colour with the segment to its right: at progress 2 this circle
        // and the middle segment are green, while the block below leaves the second circle and the
        // last segment gray.
        canvas.drawCircle(width, centerY, mRadius, mPaintCircle);
        canvas.drawLine(width, centerY, 2 * width, centerY, mPaintLine);

        // Progress 2
        if (mProgress <= 2) {
            mPaintCircle.setColor(mGrayColor);
            mPaintLine.setColor(mGrayColor);
        } else {
            mPaintCircle.setColor(mGreenColor);
            mPaintLine.setColor(mGreenColor);
        }
        canvas.drawCircle(2 * width, centerY, mRadius, mPaintCircle);
        canvas.drawLine(2 * width, centerY, 3 * width, centerY, mPaintLine);

    }

    /**
     * Accepts any int without clamping and redraws; invalidate has to be called on the UI thread.
     */
    public void setProgress(int progress) {
        this.mProgress = progress;
        invalidate();
    }
}
