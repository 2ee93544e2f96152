/*
 * Extends CircleImageView so that, when switched on, a filled circle in the overlay color is
 * painted over the drawn image. initPaint configures the paint from the current color, and onDraw
 * centers the circle on getDrawableRect with radius getDrawableRadius, both from the parent class.
 * The overlay is off by default, and the setters skip the redraw when nothing changes.
 */
package com.wellelio.nutapp.ui.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.wellelio.nutapp.R;

/**
 * <pre>
 *     desc   : A OverlayCircle ImageView: visible a circle to overlay the original Bitmap
 * </pre>
 */
public class OverlayCircleImageView extends CircleImageView {

    private static final boolean DEFAULT_VISIBLE_OVERLAY = false;
    /**
     * ARGB with alpha 0x99, a partly transparent white.
     */
    private static final int DEFAULT_OVERLAY_COLOR = Color.parseColor("#99FFFFFF");

    private final Paint mOverlayPaint = new Paint();

    //Whether the View container displays a background coverage circle
    private boolean isVisibleOverlay = DEFAULT_VISIBLE_OVERLAY;

    //Overlay colors
    private int mOverlayColor;

    public OverlayCircleImageView(Context context) {
        super(context);
        // The context-only constructor reads no attributes, so it starts from the default color.
        mOverlayColor = DEFAULT_OVERLAY_COLOR;
        initPaint();
    }

    public OverlayCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayCircleImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.OverlayCircleImageView);
        // Reads the attribute at index 0 of the OverlayCircleImageView styleable, falling back to
        // the default color; recycle must come after the read.
        mOverlayColor = ta.getColor(0, DEFAULT_OVERLAY_COLOR);
        ta.recycle();
        initPaint();
    }


    private void initPaint() {

        mOverlayPaint.setStyle(Paint.Style.FILL);
        mOverlayPaint.setAntiAlias(true);//去毛边
        mOverlayPaint.setColor(mOverlayColor);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reapplies style, anti-aliasing and the current color to the paint.
        initPaint();
    }


    /*
     *  Draws the overlay circle over the bitmap
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so the overlay circle sits on top of it.
        super.onDraw(canvas);
        final float radius = getDrawableRadius();
        if (isVisibleOverlay) {
            RectF rectF = getDrawableRect();
            float cx = rectF.centerX();
            float cy = rectF.centerY();
            canvas.drawCircle(cx, cy, radius, mOverlayPaint);
        }
    }


    /**
     * Set whether to display the layer
     * setVisibleOverlay()
     */
    public void setVisibleOverlay(boolean isVisibleOverlay) {
        if (this.isVisibleOverlay == isVisibleOverlay) {
            return;
        }
        this.isVisibleOverlay = isVisibleOverlay;
        // invalidate schedules onDraw so the change shows.
        invalidate();
    }


    /**
     * setOverlayColor()
     */
    public void setOverlayColor(int mOverlayColor) {
        if (mOverlayColor == this.mOverlayColor) {
            return;
        }
        this.mOverlayColor = mOverlayColor;
        // The paint must be updated too, because onDraw uses the paint, not the field.
        mOverlayPaint.setColor(mOverlayColor);
        invalidate();
    }

    /**
     * getOverlayColor()
     */
    public int getOverlayColor() {
        return this.mOverlayColor;
    }

    /**
     * isVisibleOverlay()
     */
    public boolean isVisibleOverlay() {
        return isVisibleOverlay;
    }
}
