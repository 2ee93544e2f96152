package com.wellelio.nutapp.ui.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * EditText with a clear icon at its end. The icon shows while the field has focus and text; a tap
 * on it empties the field and tells the listener what the text was.
 */
public class ClearEditText extends AppCompatEditText {

    private Drawable mClearDrawable;
    private OnClickClearListener mOnClickClearListener;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout's end drawable is the icon when it names one.
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            mClearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        }
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        setClearIconVisible(false);
    }

    public void setOnClickClearListener(OnClickClearListener onClickClearListener) {
        mOnClickClearListener = onClickClearListener;
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
    }

    private boolean isClearIconVisible() {
        return mClearDrawable != null && getCompoundDrawables()[2] == mClearDrawable;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setClearIconVisible(focused && length() > 0);
    }

    /**
     * Also runs while TextView's constructor sets the text, before the icon exists.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (mClearDrawable != null) {
            setClearIconVisible(hasFocus() && text.length() > 0);
        }
    }

    /**
     * A tap that ends on the icon, between the icon's left edge and the end padding, clears the
     * text.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isClearIconVisible()) {
            int right = getWidth() - getPaddingRight();
            if (event.getX() <= right && event.getX() >= right - mClearDrawable.getBounds().width()) {
                String inputContent = getText().toString();
                setText("");
                if (mOnClickClearListener != null) {
                    mOnClickClearListener.onClickClear(inputContent);
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public interface OnClickClearListener {
        void onClickClear(String inputContent);
    }
}
