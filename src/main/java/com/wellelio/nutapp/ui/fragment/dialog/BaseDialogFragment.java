/*
 * Common confirm-style dialog whose content comes from a Builder: a title, message or tips text,
 * or a custom content view, plus optional positive and negative buttons with listeners. The
 * Builder is attached with setBuilder, directly or through Builder.create or a subclass factory,
 * before the view is created. onCreateView inflates the shared layout and applies the settings.
 * onCreateDialog applies the outside-touch rule, a transparent window and this fragment as dismiss
 * listener. Subclasses restyle parts through the customContentView, customPositiveButton and
 * customNegativeButton hooks, each called only when its part is present. A button click dismisses
 * first, then reports to the matching listener with BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellelio.nutapp.R;

public class BaseDialogFragment extends DialogFragmentCompat implements View.OnClickListener,
        DialogInterface.OnDismissListener {
    /**
     * Default tag used by the one-argument show.
     */
    public static final String TAG = "baseDialog";

    protected TextView tvTitle;
    protected TextView tvMessage;
    protected TextView tvTips;
    protected Button btnPositive;
    protected Button btnNegative;
    protected Builder builder;

    /**
     * Does nothing for a null or finishing activity. The fragment is added by tag only, with no
     * container view. Committing with state loss allowed means a call after the activity saved its
     * state does not throw.
     */
    public void show(FragmentActivity fragmentActivity, String tag) {
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return;
        }
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    public void show(FragmentActivity fragmentActivity) {
        show(fragmentActivity, TAG);
    }

    /**
     * 内容区域自定义View
     */
    protected void customContentView(View contentView) {}

    /**
     * 自定义确认按钮
     */
    protected void customPositiveButton(Button button) {}

    /**
     * 自定义取消按钮
     */
    protected void customNegativeButton(Button button) {}

    /**
     * Null-checked because the buttons exist only after onCreateView.
     */
    public void setBtnPositiveEnable(boolean enable) {
        if (btnPositive != null) {
            btnPositive.setEnabled(enable);
        }
    }

    /**
     * Has no null check; any exception, including one from a button not yet created, is printed
     * and ignored.
     */
    public void setBtnPositiveBg(int enableRes) {
        try {
            btnPositive.setBackgroundResource(enableRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBtnPositiveText(String text) {
        if (btnPositive != null) {
            btnPositive.setText(text);
        }
    }

    /**
     * getString throws when the fragment is not attached; that failure is printed and ignored.
     */
    public void setBtnPositiveText(int resId) {
        try {
            setBtnPositiveText(getString(resId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be set before onCreateView. Without a builder the layout is shown unconfigured and no
     * button responds.
     */
    public void setBuilder(Builder builder) {
        this.builder = builder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // 没有 Dialog 时不以对话框方式显示
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_common, container, false);
        tvTitle = rootView.findViewById(R.id.tv_title);
        tvMessage = rootView.findViewById(R.id.tv_message);
        tvTips = rootView.findViewById(R.id.tv_tips);
        FrameLayout flContent = rootView.findViewById(R.id.fl_dialog_content);

        btnPositive = rootView.findViewById(R.id.btn_positive);
        btnNegative = rootView.findViewById(R.id.btn_negative);
        // Without a builder the raw layout is returned: no text, button listeners or cancelable
        // setting are applied.
        if (builder == null) {
            return rootView;
        }
        // A null or empty title hides the title view instead of leaving a blank row.
        if (TextUtils.isEmpty(builder.title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(builder.title);
        }
        // A custom content view takes priority, and message and tips are then ignored.
        if (builder.contentView != null) {
            //消除View的父View关联
            flContent.removeAllViews();
            // A view that still belongs to a parent, such as one kept in the builder from an
            // earlier onCreateView, must be detached first, because addView throws
            // IllegalStateException for a view that already has a parent.
            ViewParent parent = builder.contentView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(builder.contentView);
            }
            flContent.addView(builder.contentView);
            customContentView(builder.contentView);
        } else {
            // The message wins over the tips: tips is shown only when the message is empty.
            // Hyperlink mode makes link spans in whichever text is shown clickable.
            if (!TextUtils.isEmpty(builder.message)) {
                tvMessage.setText(builder.message);
                if (builder.enableHyperlink) {
                    tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else if (!TextUtils.isEmpty(builder.tips)) {
                tvTips.setText(builder.tips);
                if (builder.enableHyperlink) {
                    tvTips.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }

        // A button is shown only with non-empty text, and its listener and hook are attached only
        // then, so a hidden button never reaches onClick.
        if (TextUtils.isEmpty(builder.btnPositiveText)) {
            btnPositive.setVisibility(View.GONE);
        } else {
            btnPositive.setText(builder.btnPositiveText);
            btnPositive.setOnClickListener(this);
            customPositiveButton(btnPositive);
        }
        if (TextUtils.isEmpty(builder.btnNegativeText)) {
            btnNegative.setVisibility(View.GONE);
        } else {
            btnNegative.setText(builder.btnNegativeText);
            btnNegative.setOnClickListener(this);
            customNegativeButton(btnNegative);
        }
        // Builder defaults cancelable to true, so back-press dismissal is allowed unless turned
        // off.
        setCancelable(builder.cancelable);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removing the window title leaves the layout's own tvTitle as the only title. The
        // transparent background lets the layout draw its own shape.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only outside-touch cancellation depends on the builder here; without one, the dialog
        // keeps its default.
        if (builder != null) {
            dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(getResColor(android.R.color.transparent)));
        }
        dialog.setOnDismissListener(this);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first so the fragment's own dismissal handling completes; then the builder's
        // listener, if any, is given this fragment.
        super.onDismiss(dialog);
        if (builder == null) {
            return;
        }
        if (builder.dialogDismissListener != null) {
            builder.dialogDismissListener.onDismiss(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Click listeners exist only when onCreateView got past its builder check, so builder is
        // non-null here. When shown as a dialog, the dismiss listener is called from onDismiss;
        // otherwise it is called here, before the button listener.
        boolean hasDialog = getDialog() != null;
        // Dismissal comes before either button listener runs, so a listener sees the fragment
        // already being removed.
        dismissAllowingStateLoss();
        if (!hasDialog && builder.dialogDismissListener != null) {
            builder.dialogDismissListener.onDismiss(this);
        }
        switch (v.getId()) {
            case R.id.btn_positive:
                if (builder.positiveButtonListener != null) {
                    builder.positiveButtonListener.onClick(this, MyDialogInterface.BUTTON_POSITIVE);
                }
                break;
            case R.id.btn_negative:
                if (builder.negativeButtonListener != null) {
                    builder.negativeButtonListener.onClick(this, MyDialogInterface.BUTTON_NEGATIVE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog's teardown from
        // posting a dismiss event when only the view is being destroyed.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Throws IllegalStateException when detached, so call it only while attached, as
     * onCreateDialog does.
     */
    protected int getResColor(int resId) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            throw new IllegalStateException("Context is null.");
        }
        return ContextCompat.getColor(fragmentActivity, resId);
    }

    /**
     * Holds the dialog settings. The int overloads resolve strings through mContext when the
     * setter is called, so that context must be usable then. create and setBuilder keep a
     * reference rather than a copy, so later setter calls still affect a fragment whose view is
     * not yet built.
     */
    public static class Builder {

        protected String title;
        protected CharSequence message;
        protected CharSequence tips;
        protected String btnPositiveText;
        protected String btnNegativeText;
        protected MyDialogInterface.OnDialogDismissListener dialogDismissListener;
        protected boolean cancelable = true; //是否可以取消
        /**
         * Applied only in onCreateDialog, and only when a builder is present.
         */
        protected boolean canceledOnTouchOutside = true;
        protected boolean enableHyperlink = false; //允许文字穿超链接
        protected MyDialogInterface.OnDialogButtonClickListener positiveButtonListener;
        protected MyDialogInterface.OnDialogButtonClickListener negativeButtonListener;
        protected View contentView;

        private Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getString(titleId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getString(messageId));
        }

        public Builder setTips(CharSequence desc) {
            this.tips = desc;
            return this;
        }

        public Builder setTips(int descId) {
            return setTips(mContext.getString(descId));
        }

        public Builder setPositiveButton(
                String text, MyDialogInterface.OnDialogButtonClickListener listener) {
            this.btnPositiveText = text;
            this.positiveButtonListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, MyDialogInterface.OnDialogButtonClickListener listener) {
            return setPositiveButton(mContext.getString(textId), listener);
        }

        public Builder setNegativeButton(
                String text, MyDialogInterface.OnDialogButtonClickListener listener) {
            this.btnNegativeText = text;
            this.negativeButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(
                int descId, MyDialogInterface.OnDialogButtonClickListener listener) {
            return setNegativeButton(mContext.getString(descId), listener);
        }

        /**
         * Inflated with no parent, so the root's layout_ attributes from the XML are not applied;
         * onCreateView later adds the view to the content frame.
         */
        public Builder setContentView(int resLayoutId) {
            this.contentView = LayoutInflater
                    .from(mContext)
                    .inflate(resLayoutId, null);
            return this;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setEnableHyperlink(boolean enable) {
            this.enableHyperlink = enable;
            return this;
        }

        /**
         * Set the callback that will be called when the dialog is dismissed
         */
        public Builder setOnDismissListener(
                MyDialogInterface.OnDialogDismissListener dialogDismissListener) {
            this.dialogDismissListener = dialogDismissListener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelableOutside(boolean flag) {
            canceledOnTouchOutside = flag;
            return this;
        }

        public Context getContext() {
            return mContext;
        }
        /**
         * Returns a plain BaseDialogFragment; subclasses use their own factories that call
         * setBuilder instead.
         */
        public BaseDialogFragment create(){
            BaseDialogFragment fragment = new BaseDialogFragment();
            fragment.setBuilder(this);
            return fragment;
        }
    }

    public interface MyDialogInterface {
        /**
         * Same values as DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
         */
        int BUTTON_POSITIVE = -1;
        int BUTTON_NEGATIVE = -2;

        /**
         * @see DialogInterface.OnDismissListener
         */
        interface OnDialogDismissListener {
            /**
             * Receives the fragment rather than a DialogInterface. It is called from onDismiss, or
             * from onClick when there is no dialog.
             */
            void onDismiss(DialogFragment dialog);
        }

        /**
         * @see DialogInterface.OnClickListener
         */
        interface OnDialogButtonClickListener {
            void onClick(DialogFragment dialog, int which);
        }
    }

}
