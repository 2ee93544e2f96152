/*
 * Decorates the circular image drawn by the superclass with one of several rings or arcs, chosen
 * through setTrickType. That method ends any running animators, sets the paint's shader and alpha
 * and, for the rotating and blinking styles, builds and starts a repeating ValueAnimator. Each
 * animator's listener writes the animated value into a field and invalidates. onDraw then reads
 * the current type and those fields to draw over the image. The geometry comes from the superclass
 * border rect and is recached in setup on every size change, while attaching and detaching start
 * and cancel the animators.
 */
package com.wellelio.nutapp.ui.common.widget;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

public class TrickCircleImageView extends CircleImageView {

    /**
     * Values for setTrickType; any other value, including TYPE_DEFAULT, matches no case, so only
     * the image is drawn.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_ARC_ANGLE = 1;
    public static final int TYPE_SWEEP_ROTATE = 2;
    public static final int TYPE_RING_BLINKING = 3;
    public static final int TYPE_RING_GREY = 4;
    public static final int TYPE_RING_ORANGE = 5;
    public static final int TYPE_RING_COLORS_LINEAR = 6;
    public static final int TYPE_ARC_ROTATE = 7;

    private static final int[] DEFAULT_COLORS_LINEAR = new int[]{Color.parseColor("#77E9F3"), Color.parseColor("#80B4FE")};
    private static final int[] DEFAULT_COLORS_SWEEP = new int[]{Color.parseColor("#B3FFFFFF"), Color.parseColor("#00FFFFFF")};
    private static final int[] DEFAULT_GREY = new int[]{Color.parseColor("#0F000000"), Color.parseColor("#0F000000")};
    private static final int[] DEFAULT_ORANGE = new int[]{Color.parseColor("#FFFAA50A"), Color.parseColor("#FFFAA50A")};

    /**
     * Copy of the border rect; rings are drawn centred on it with radius mTrickRadius.
     */
    private final RectF mTrickRect = new RectF();
    /**
     * Border rect inset by half the stroke width, because a stroke straddles its path; without the
     * inset the arc would spill half its width outside the border.
     */
    private final RectF mTrickArcRect;
    private final Paint mTrickPaint = new Paint();

    private int currentType = TYPE_DEFAULT;
    private float mTrickRadius;
    /**
     * Canvas angles start at 3 o'clock and grow clockwise, so 270 starts the arcs at 12 o'clock.
     */
    private float mArcStartAngle = 270f;
    /**
     * Sweep of the arc styles, set to 270 or 90 by setTrickType; setArcAngle can change it only
     * for TYPE_ARC_ANGLE.
     */
    private float mArcAngle;

    /**
     * Animated values written by the listeners and read in onDraw: rotation in degrees from 0 to
     * 360, and blink opacity falling from 1 to 0.
     */
    private float mAngleAnimatorValue = 0f;
    private ValueAnimator mAngleAnimator;
    private float mRotateAnimatorValue = 0f;
    private ValueAnimator mRotateAnimator;
    private float mBlinkingAnimatorValue = 0f;
    private ValueAnimator mBlinkingAnimator;

    /**
     * Created once in the constructor and added to each new animator, so
     * initAnimatorUpdateListener must run before any init*Animator call.
     */
    private ValueAnimator.AnimatorUpdateListener mAngleAnimatorUpdateListener;
    private ValueAnimator.AnimatorUpdateListener mRotateAnimatorUpdateListener;
    private ValueAnimator.AnimatorUpdateListener mBlinkingUpdateListener;

    public TrickCircleImageView(Context context) {
        super(context);
        mTrickArcRect = new RectF();
        initAnimatorUpdateListener();
    }

    public TrickCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTrickArcRect = new RectF();
        setup();
        initAnimatorUpdateListener();
    }

    public TrickCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds all three animators with their default ranges, durations and interpolators.
     */
    private void initValueAnimator() {
        initAngleAnimator(0f, 360f, 1000, new LinearInterpolator());
        initRotateAnimator(0f, 360f, 1000, new LinearInterpolator());
        initBlinkingAnimator(1f, 0f, 1000, new PathInterpolator(0.65f, 0.03f, 0.43f, 0.32f));
    }

    private void initAnimatorUpdateListener() {
        mAngleAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                mAngleAnimatorValue = (float) animation.getAnimatedValue();
                invalidate();
            }
        };
        mRotateAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                mRotateAnimatorValue = (float) animation.getAnimatedValue();
                invalidate();
            }
        };
        mBlinkingUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                mBlinkingAnimatorValue = (float) animation.getAnimatedValue();
                invalidate();
            }
        };
    }

    /**
     * Ends the previous animator first so it stops driving mAngleAnimatorValue before it is
     * replaced; the new animator repeats forever and restarts from its start value on each cycle.
     */
    private void initAngleAnimator(final float from, final float to,
                                   final long duration, final TimeInterpolator interpolator) {

        if (mAngleAnimator != null) {
            mAngleAnimator.end();
        }

        mAngleAnimator = ValueAnimator
                .ofFloat(from, to)
                .setDuration(duration);
        mAngleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAngleAnimator.setRepeatMode(ValueAnimator.RESTART);
        mAngleAnimator.setInterpolator(interpolator);
        mAngleAnimator.addUpdateListener(mAngleAnimatorUpdateListener);
    }

    /**
     * Follows the same pattern as initAngleAnimator but feeds mRotateAnimatorValue; with 0 to 360
     * over 1000 ms, the view makes one full turn per second.
     */
    private void initRotateAnimator(final float from, final float to,
                                    final long duration, final TimeInterpolator interpolator) {

        if (mRotateAnimator != null) {
            mRotateAnimator.end();
        }

        mRotateAnimator = ValueAnimator
                .ofFloat(from, to)
                .setDuration(duration);
        mRotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mRotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        mRotateAnimator.setInterpolator(interpolator);
        mRotateAnimator.addUpdateListener(mRotateAnimatorUpdateListener);
    }

    /**
     * Lowers opacity from 1 to 0 over each second, after a 500 ms start delay; setTrickType ends
     * the previous blinking animator before calling this.
     */
    private void initBlinkingAnimator(final float from, final float to,
                                      final long duration, final TimeInterpolator interpolator) {
        mBlinkingAnimator = ValueAnimator
                .ofFloat(from, to)
                .setDuration(duration);
        mBlinkingAnimator.setStartDelay(500);
        mBlinkingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mBlinkingAnimator.setRepeatMode(ValueAnimator.RESTART);
        mBlinkingAnimator.setInterpolator(interpolator);
        mBlinkingAnimator.addUpdateListener(mBlinkingUpdateListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow cancels the rotate and blinking animators, so a re-attached view
        // restarts the one its type needs; TYPE_ARC_ANGLE has none.
        if ((currentType == TYPE_SWEEP_ROTATE || currentType == TYPE_ARC_ROTATE)
                && mRotateAnimator != null && !mRotateAnimator.isStarted()) {
            mRotateAnimator.start();
        }
        if (currentType == TYPE_RING_BLINKING
                && mBlinkingAnimator != null && !mBlinkingAnimator.isStarted()) {
            mBlinkingAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mRotateAnimator != null) {
            mRotateAnimator.cancel();
        }
        if (mBlinkingAnimator != null) {
            mBlinkingAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the rects and radius for the new size; the gradient shaders keep the size
        // that mTrickRect had when setTrickType built them.
        setup();
    }

    private void setup() {
        mTrickPaint.setStyle(Paint.Style.STROKE);
        mTrickPaint.setAntiAlias(true);
        // Once setTrickType sets a shader, the shader decides the drawn colour and only the
        // paint's alpha still applies.
        mTrickPaint.setColor(getBorderColor());
        mTrickPaint.setStrokeWidth(getBorderWidth());

        mTrickRect.set(getBorderRect());
        mTrickRadius = getBorderRadius();

        mTrickArcRect.set(mTrickRect);
        mTrickArcRect.inset(getBorderWidth() / 2f, getBorderWidth() / 2f);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        switch (currentType) {
            case TYPE_ARC_ANGLE:
                canvas.drawArc(mTrickArcRect, mArcStartAngle, mArcAngle, false, mTrickPaint);
                break;
            case TYPE_SWEEP_ROTATE:
                // Rotating the canvas about the ring's centre turns the sweep gradient, so its
                // colour transition travels around the ring; a value of 90 moves it a quarter turn
                // clockwise.
                canvas.rotate(mRotateAnimatorValue, mTrickRect.centerX(), mTrickRect.centerY());
                canvas.drawCircle(mTrickRect.centerX(), mTrickRect.centerY(), mTrickRadius, mTrickPaint);
                break;
            case TYPE_RING_BLINKING:
                // Opacity follows the blink value: 1 gives 255, 0.5 gives 127, and 0 makes the
                // ring invisible.
                mTrickPaint.setAlpha((int) (255 * mBlinkingAnimatorValue));
                canvas.drawCircle(mTrickRect.centerX(), mTrickRect.centerY(), mTrickRadius, mTrickPaint);
                break;
            case TYPE_RING_GREY:
            case TYPE_RING_ORANGE:
            case TYPE_RING_COLORS_LINEAR:
                canvas.drawCircle(mTrickRect.centerX(), mTrickRect.centerY(), mTrickRadius, mTrickPaint);
                break;
            case TYPE_ARC_ROTATE:
                // Turns the 90° arc that starts at 12 o'clock around its centre, speeding up and
                // slowing down within each turn.
                canvas.rotate(mRotateAnimatorValue, mTrickArcRect.centerX(), mTrickArcRect.centerY());
                canvas.drawArc(mTrickArcRect, mArcStartAngle, mArcAngle, false, mTrickPaint);
                break;
        }
    }

    public void setTrickType(final int type) {
        // Ends every animator first, so only the new type's animator keeps invalidating; end()
        // also leaves each one at its final value.
        if (mAngleAnimator != null) {
            mAngleAnimator.end();
        }
        if (mRotateAnimator != null) {
            mRotateAnimator.end();
        }
        if (mBlinkingAnimator != null) {
            mBlinkingAnimator.end();
        }
        currentType = type;
        switch (type) {
            case TYPE_ARC_ANGLE: {
                // Alpha is reset to opaque in every case except blinking, because onDraw lowers it
                // for the blinking ring.
                mTrickPaint.setAlpha(0xFF);
                mArcAngle = 270f;
                // Vertical gradient from y=0 down to the border rect's height, clamped beyond that
                // range; it is built from mTrickRect as it is now, so the view must already be
                // sized for the gradient to span the ring.
                final LinearGradient trickShader = new LinearGradient(
                        0f, 0f,
                        0f, mTrickRect.height(),
                        DEFAULT_COLORS_LINEAR, null,
                        Shader.TileMode.CLAMP
                );
                mTrickPaint.setShader(trickShader);
                break;
            }
            case TYPE_SWEEP_ROTATE: {
                mTrickPaint.setAlpha(0xFF);
                // Sweep gradient centred on the ring; the canvas rotation in onDraw moves it.
                final SweepGradient trickShader = new SweepGradient(
                        mTrickRect.centerX(),
                        mTrickRect.centerY(),
                        DEFAULT_COLORS_SWEEP, null
                );
                mTrickPaint.setShader(trickShader);
                // Rebuilt on each call with a linear interpolator so the ring turns at constant
                // speed, and started at once even if the view is not yet attached.
                initRotateAnimator(0f, 360f, 1000, new LinearInterpolator());
                mRotateAnimator.start();
                break;
            }
            case TYPE_RING_BLINKING: {
                final LinearGradient trickShader = new LinearGradient(
                        0f, 0f,
                        0f, mTrickRect.height(),
                        DEFAULT_COLORS_LINEAR, null,
                        Shader.TileMode.CLAMP
                );
                mTrickPaint.setShader(trickShader);
                // Alpha is not set here; onDraw takes it from the blink value.
                initBlinkingAnimator(1f, 0f, 1000, new PathInterpolator(0.65f, 0.03f, 0.43f, 0.32f));
                mBlinkingAnimator.start();
                break;
            }
            case TYPE_RING_GREY: {
                mTrickPaint.setAlpha(0xFF);
                final LinearGradient trickShader = new LinearGradient(
                        0f, 0f,
                        0f, mTrickRect.height(),
                        DEFAULT_GREY, null,
                        Shader.TileMode.CLAMP
                );
                mTrickPaint.setShader(trickShader);
                break;
            }
            case TYPE_RING_ORANGE: {
                mTrickPaint.setAlpha(0xFF);
                final LinearGradient trickShader = new LinearGradient(
                        0f, 0f,
                        0f, mTrickRect.height(),
                        DEFAULT_ORANGE, null,
                        Shader.TileMode.CLAMP
                );
                mTrickPaint.setShader(trickShader);
                break;
            }
            case TYPE_RING_COLORS_LINEAR: {
                mTrickPaint.setAlpha(0xFF);
                final LinearGradient trickShader = new LinearGradient(
                        0f, 0f,
                        0f, mTrickRect.height(),
                        DEFAULT_COLORS_LINEAR, null,
                        Shader.TileMode.CLAMP
                );
                mTrickPaint.setShader(trickShader);
                break;
            }
            case TYPE_ARC_ROTATE: {
                mTrickPaint.setAlpha(0xFF);
                // Quarter-circle arc; unlike TYPE_ARC_ANGLE, its sweep cannot be changed through
                // setArcAngle.
                mArcAngle = 90f;
                final LinearGradient trickShader = new LinearGradient(
                        0f, 0f,
                        0f, mTrickRect.height(),
                        DEFAULT_COLORS_LINEAR, null,
                        Shader.TileMode.CLAMP
                );
                mTrickPaint.setShader(trickShader);
                // The accelerate-decelerate interpolator makes each turn start and end slowly.
                initRotateAnimator(0f, 360f, 1000, new AccelerateDecelerateInterpolator());
                mRotateAnimator.start();
                break;
            }
        }
        invalidate();
    }

    /**
     * Ignored unless the type is TYPE_ARC_ANGLE; the angle is a clockwise sweep from 12 o'clock,
     * so 180 draws the right half of the ring.
     */
    public void setArcAngle(float angle) {
        if (currentType == TYPE_ARC_ANGLE) {
            mArcAngle = angle;
            invalidate();
        }
    }

    public int getTrickType() {
        return currentType;
    }
}
