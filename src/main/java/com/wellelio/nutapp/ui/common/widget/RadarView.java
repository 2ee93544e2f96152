/*
 * Draws several concentric circle views stacked in the middle of a RelativeLayout and animates
 * their scale, one ring per configured count. The three-argument constructor reads the styled
 * attributes, then init and setup build the paint, layout parameters and ring views, all hidden.
 * reScaleWithPercent is the only public entry point: it ends any running animation, builds fresh
 * scale animators towards a size derived from the percent, and starts them, which also makes the
 * rings visible. Each RippleView draws itself with the outer class's shared paint and stroke
 * width.
 */
package com.wellelio.nutapp.ui.common.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.wellelio.nutapp.R;

import java.util.ArrayList;
import java.util.List;

public class RadarView extends RelativeLayout {
    private static final float MIN_SCALE_VALUE = 1.0f;

    private static final float DEFAULT_SCALE = 2.5f;
    private static final int DEFAULT_RIPPLE_COUNT = 3;
    private static final int DEFAULT_RIPPLE_COLOR = 0xFF0099CC;

    /**
     * Computed at class load from the system display metrics rather than from a view's context.
     */
    private static final float DEFAULT_RIPPLE_RADIUS = dp2px(64);
    private static final float DEFAULT_STROKE_WIDTH = dp2px(2);


    private static final int DEFAULT_FILL_TYPE = 0;
    private static final int RRV_TYPE_FILL = 0;
    private static final int RRV_TYPE_STROKE = 1;

    private static final int DEFAULT_DURATION_TIME = 1000;
    private List<RippleView> rippleViewList = new ArrayList<>();
    //=================== 以上是全局变量赋初值

    private float radarScale; // 最大缩放比例
    private int radarColor;
    private float radarRadius;
    private float radarStrokeWidth;
    private int radarType;
    private int radarDurationTime;
    private int radarAmount;
    private boolean animationRunning = false;


    //=================================================
    private Paint radarPaint; // paint
    private AnimatorSet animatorSet;
    private List<Animator> animatorList;
    private LayoutParams radarParams;


    public RadarView(Context context) {
        // Skips attribute reading, so radarAmount stays 0 and no ring views are created.
        super(context);
        init();
    }


    public RadarView(Context context, AttributeSet attrs) {
        // Null attributes passed through here make the next constructor throw, so this path needs
        // a real AttributeSet.
        this(context, attrs, 0);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs == null) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RadarView, defStyle, 0);

        // Indices are positions in the RadarView styleable; each falls back to its DEFAULT_
        // constant.
        radarType = typedArray.getInt(6, DEFAULT_FILL_TYPE);
        radarColor = typedArray.getColor(1, DEFAULT_RIPPLE_COLOR);
        radarRadius = typedArray.getDimension(3, DEFAULT_RIPPLE_RADIUS);
        radarStrokeWidth = typedArray.getDimension(5, DEFAULT_STROKE_WIDTH);
        radarDurationTime = typedArray.getInt(2, DEFAULT_DURATION_TIME);
        radarAmount = typedArray.getInt(0, DEFAULT_RIPPLE_COUNT);
        radarScale = typedArray.getFloat(4, DEFAULT_SCALE);

        typedArray.recycle();
        init();
    }


    private void init() {
        // In the layout editor no paint, animators or rings are built.
        if (isInEditMode()) return;

        radarPaint = new Paint();
        animatorSet = new AnimatorSet();
        animatorList = new ArrayList<>();

        setup();
    }

    /**
     * 通过 rippleView矩阵 和各种属性值来进行初始化
     */
    private void setup() {
        radarPaint.setAntiAlias(true);
        if (radarType == RRV_TYPE_FILL) {
            // A filled ring has no stroke, so the width is zeroed before it sizes the ring views
            // below.
            radarStrokeWidth = 0;
            radarPaint.setStyle(Paint.Style.FILL);
        } else if (radarType == RRV_TYPE_STROKE) {

            radarPaint.setStyle(Paint.Style.STROKE);
        }
        radarPaint.setColor(radarColor);

        // 设置 View 的布局参数
        radarParams = new LayoutParams(
                (int) ((radarRadius + radarStrokeWidth) * 2),
                (int) ((radarRadius + radarStrokeWidth) * 2));
        // Each ring view is a square of side 2 × (radius + stroke): 64 dp and 2 dp in stroke mode
        // give 132 dp, fill mode gives 128 dp; this rule centers every ring on the same point.
        radarParams.addRule(CENTER_IN_PARENT, TRUE);

        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        for (int i = 0; i < radarAmount; i++) {
            RippleView rippleView = new RippleView(getContext());
            // The same LayoutParams object is shared by all rings.
            addView(rippleView, radarParams);

            rippleViewList.add(rippleView);
        }
        // animatorList is still empty here, so nothing plays until setRadarScaleAnimation fills a
        // new set.
        animatorSet.playTogether(animatorList);
    }

    private static float dp2px(float dpValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, Resources.getSystem().getDisplayMetrics());
    }


    private ObjectAnimator initObjectAnimator(Object target, String propertyName, float... values) {
        return initObjectAnimator(target, radarDurationTime, propertyName, values);
    }


    private ObjectAnimator initObjectAnimator(Object target, long duration, String propertyName, float... values) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, propertyName, values);
        animator.setRepeatCount(0);
        animator.setStartDelay(0);
        animator.setDuration(duration);
        return animator;
    }


    //=========================================================== ripple animation


    private void setRadarScaleAnimation(float newScale) {

        // 检查一下 衡量尺寸的矩阵 是否有效
        if (rippleViewList == null || rippleViewList.isEmpty()) {
            // With no ring views there is nothing to animate and the previous animator set is
            // kept.
            return;
        }

        if (this.animatorSet == null) {
            this.animatorSet = new AnimatorSet();
        }

        if (animatorList == null) {
            animatorList = new ArrayList<>();
        }

        animatorList.clear();
        // The old set is cancelled and replaced, so animators from a previous call never run
        // alongside the new ones.
        animatorSet.cancel(); // 取消原来的动画
        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());


        // 在衡量尺寸的矩阵里设置比例大小, 每一圈缩小为上一圈的 2/3
        for (int i = 0; i < rippleViewList.size(); i++) {

            RippleView rippleView = rippleViewList.get(i);

            // Each ring animates from its current scale to newScale × (2/3)^i: for newScale 2.5
            // the three default rings go to 2.5, about 1.67 and about 1.11.
            ObjectAnimator scaleXAnimator = initObjectAnimator(rippleView,
                    "ScaleX", rippleView.getScaleX(), (float) (newScale * Math.pow(2.0f / 3.0f, i)));
            animatorList.add(scaleXAnimator);

            ObjectAnimator scaleYAnimator = initObjectAnimator(rippleView,
                    "ScaleY", rippleView.getScaleY(), (float) (newScale * Math.pow(2.0f / 3.0f, i)));
            animatorList.add(scaleYAnimator);
        }

        if (animatorList != null && !animatorList.isEmpty()) {
            animatorSet.playTogether(animatorList);
        }
    }


    private void startRadarAnimation() {
        // animationRunning is cleared only by stopRadarAnimation, not when the animators finish,
        // so a second call without a stop in between does not restart the set.
        if (!isRippleAnimationRunning()) {
            for (RippleView rippleView : rippleViewList) {
                rippleView.setVisibility(View.VISIBLE);
            }

            if (animatorSet != null) {
                animatorSet.start();
            }

            animationRunning = true;
        }
    }


    private void stopRadarAnimation() {
        if (isRippleAnimationRunning()) {
            if (animatorSet != null) {
                // end, unlike cancel, jumps each animator to its final value, so the next
                // animation starts from the reached scale.
                animatorSet.end();
            }
            animationRunning = false;
        }
    }

    public void reScaleWithPercent(float percent) {
        if (isRippleAnimationRunning()) stopRadarAnimation();
        // Maps percent linearly from MIN_SCALE_VALUE to radarScale: with the default 2.5, percent
        // 0 gives 1.0, 0.5 gives 1.75 and 1 gives 2.5; values outside 0..1 extrapolate.
        setRadarScaleAnimation(MIN_SCALE_VALUE + percent * (radarScale - MIN_SCALE_VALUE));
        startRadarAnimation();
    }


    // ====================================================== 自定义 View


    private boolean isRippleAnimationRunning() {
        return animationRunning;
    }

    private class RippleView extends View {
        public RippleView(Context context) {
            super(context);
            // Rings start hidden and appear only when startRadarAnimation runs.
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // getWidth and getHeight are ints, so the halving is integer division before the float
            // conversion, a 131 px width giving 65; the circle is then inset from the edge by the
            // stroke width.
            float radius = Math.min(getWidth(), getHeight()) / 2;
            canvas.drawCircle(radius, radius, radius - radarStrokeWidth, radarPaint);
        }
    }

}
