/*
 * Paints a translucent shadow over the lower part of the circular image drawn by the superclass,
 * covering a cap of the given height measured up from the bottom of the circle. onDraw turns that
 * height into a start angle and a sweep, then fills the region between the arc and its chord with
 * mShadowPaint. The height comes from a styled attribute or from setShadowHeight, and the colour
 * from setShadowColor; both setters request a redraw.
 */
package com.wellelio.nutapp.ui.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;

import com.wellelio.nutapp.R;

public class ShadowCircleImageView extends CircleImageView {

    private final Paint mShadowPaint = new Paint();
    /**
     * Height of the shaded cap in pixels: 0 draws nothing, and any value of at least the diameter
     * shades the whole circle.
     */
    private float shadowHeight = 0f;
    private @ColorInt int mShadowColor = 0xFF000000;

    public ShadowCircleImageView(Context context) {
        super(context);
    }

    public ShadowCircleImageView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        // Reads the dimension at index 0 of the ShadowCircleImageView styleable, defaulting to 0
        // when it is unset.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ShadowCircleImageView);
        shadowHeight = attributes.getDimension(0, 0);
        attributes.recycle();
        initShadowPaint();
    }

    public ShadowCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initShadowPaint();
    }

    /**
     * Alpha is applied after the colour because setColor replaces the paint's alpha with the
     * colour's own; 179 of 255 makes the shadow about 70% opaque.
     */
    private void initShadowPaint() {
        mShadowPaint.setAntiAlias(true);
        mShadowPaint.setColor(mShadowColor);
        mShadowPaint.setAlpha(179);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float radius = getDrawableRadius();
        final float startAngle;
        final float sweepAngle;
        // A zero height gives a zero sweep, so drawArc paints nothing.
        if (shadowHeight == 0) {
            startAngle = 0;
            sweepAngle = 0;
        } else if (shadowHeight >= radius * 2) {
            startAngle = 0;
            sweepAngle = 360;
        } else {
            // Canvas angles start at 3 o'clock and grow clockwise. With radius 50, height 25 gives
            // offset 60°, start 30° and sweep 120°; height 75 gives start 330° and sweep 240°.
            float offset;
            // Both branches compute the half-angle between straight down and the points where the
            // chord meets the circle, from the centre-to-chord distance over the radius; the chord
            // lies below the centre for heights up to the radius and above it beyond that.
            if (shadowHeight <= radius) {
                offset = (float) Math.toDegrees(Math.acos((radius - shadowHeight) / radius));
            } else {
                offset = (float) Math.toDegrees(Math.acos((shadowHeight - radius) / radius));
            }
            // Either start keeps the arc centred on 90°, straight down: a start of 270+offset with
            // a sweep of 360-2*offset ends at 270-offset.
            if (shadowHeight <= radius) {
                startAngle = 90 - offset;
            } else {
                startAngle = 270 + offset;
            }
            final float sweepOffset;
            if (shadowHeight <= radius) {
                sweepOffset = (float) Math.toDegrees(Math.acos((radius - shadowHeight) / radius));
            } else {
                sweepOffset = (float) Math.toDegrees(Math.acos((shadowHeight - radius) / radius));
            }
            if (shadowHeight <= radius) {
                sweepAngle = sweepOffset * 2;
            } else {
                sweepAngle = 360 - sweepOffset * 2;
            }
        }
        // With the paint in its default fill style and useCenter false, the arc and its chord
        // enclose a filled circular segment rather than a pie slice.
        canvas.drawArc(getDrawableRect(),
                startAngle, sweepAngle,
                false, mShadowPaint);
    }

    /**
     * Equal values return early to avoid a needless redraw; postInvalidate lets this be called off
     * the UI thread.
     */
    public void setShadowHeight(float shadowHeight) {
        if (this.shadowHeight == shadowHeight) {
            return;
        }
        this.shadowHeight = shadowHeight;
        postInvalidate();
    }

    public void setShadowColor(@ColorInt int shadowColor) {
        mShadowColor = shadowColor;
        // Uses the same order as initShadowPaint, colour first and then the fixed alpha; otherwise
        // the new colour's own alpha would be used.
        mShadowPaint.setColor(mShadowColor);
        mShadowPaint.setAlpha(179);
        postInvalidate();
    }
}
