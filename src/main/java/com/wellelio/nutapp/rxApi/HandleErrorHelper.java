/*
 * Turns failures into ApiError values and shows them to the user. Callers pass a code and message,
 * either from the API or from handleNetworkError, to showApiErrorMsg. That method maps known codes
 * to a warning toast, a plain toast, one of the dialog builders below, or nothing. The dialog
 * methods all follow one pattern: a BaseDialogFragment.Builder gets a title, a message and
 * buttons, and is then shown on the given activity. Some dialogs attach listeners that start
 * another activity.
 */
package com.wellelio.nutapp.rxApi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.ui.account.ResetPasswordActivity;
import com.wellelio.nutapp.ui.account.SendMailActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.util.ToastUtils;

import java.io.IOException;

import timber.log.Timber;

public class HandleErrorHelper {

    /**
     * These business codes are matched only by constant in showApiErrorMsg, and their numbers are
     * not grouped in order (312, 315 to 318, 320 and 322 are interleaved), so add new ones by
     * value rather than by range.
     */
    public static final int WRONG_PASSWORD = 200;//密码错误
    public static final int USER_NOT_EXIST = 201;//用户不存在
    public static final int TOKEN_EXPIRED = 202;//phone-token已过期
    public static final int REG_NAME_REPEAT = 203;//用户名重复
    public static final int PARAM_WRONG = 204;//参数错误
    public static final int CAPTCHA_WRONG = 205;//验证码错误
    public static final int SMS_SEND_FAIL = 206;//短信发送失败
    public static final int EMAIL_ADDRESS_ACTIVE = 207;//邮箱地址已经激活
    public static final int EMAIL_REGISTERED = 208;//邮箱已经注册
    public static final int CAPTCHA_OUT_OF_LIMIT = 210;//验证码输入超过上限
    public static final int USER_MOBILE_IS_EXIST = 211;//用户手机号码已存在
    public static final int EMPTY_PASSWORD = 212;//空密码
    public static final int NONE_MOBILE_ACCOUNT = 214;//第三方登录账号未关联手机号
    public static final int PARAM_VALID_WRONG = 220;//参数效验失败
    public static final int EMAIL_FORMAT_ERROR = 221;//邮箱格式错误
    public static final int APP_OUT_OF_SERVICE = 225;//当前App版本过低无法提供服务
    public static final int NUT_NOT_EXIST = 304;//Nut不存在
    public static final int NUT_IS_LOSING = 305;//Nut已经丢失
    public static final int NUT_BINDING_DENY_IN_COUNTRY = 320;//Nut绑定在此国家/地区不可用

    public static final int NUT_SHARE_URL_FORMAT_ILLEGAL = 312;//URL格式不合法
    public static final int NUT_SHARE_TIMES_OVERRIDE = 315;//当天共享数超出限制
    public static final int NUT_SHARE_RECORD_NOT_EXIST = 316;//当前共享不存在，或者已过期

    public static final int NUT_SHARE_WITH_SELF = 317;//不能共享Nut给自己
    public static final int NUT_SHARE_RECORD_EXIST = 322;//该用户已经拥有改Nut的共享
    public static final int NUT_SHARE_ARTICLE_NOT_EXIST = 318;//共享Nut不存在

    public static final int TAG_ID_REPEAT = 303;//Nut的tagId重复
    public static final int FILE_IS_NULL = 410;//文件不存在

    public static final int INTERNAL_SERVER_ERROR = 500;//服务器内部错误
    /**
     * Codes from 2001 upward are client-side values kept apart from the API's own codes;
     * handleNetworkError produces 2001 and 2005 of them.
     */
    public static final int ERROR_CONNECTION_TIMEOUT = 2001;//连接超时
    public static final int ERROR_SERVER_DOWN = 2002;//服务器宕机
    public static final int ERROR_NO_NETWORK = 2003;//无可用网络
    public static final int ERROR_JSON_EXCEPTION = 2004;//Json解析异常
    public static final int ERROR_UNKNOWN = 2005;//未知错误

    /**
     * Wraps the code and message unchanged, with no lookup or translation, so any code reaching
     * showApiErrorMsg keeps its original value.
     */
    public static ApiError handleApiError(int code, String msg) {
        return new ApiError(code, msg);
    }

    public static ApiError handleNetworkError(Throwable throwable) {
        // Used as the message only when the application instance is not available, so no localized
        // string can be read.
        String errorMsg = "Null";
        Context context = NutTrackerApplication.getInstance() != null ?
                NutTrackerApplication.getInstance().getApplicationContext() : null;
        // Every IOException, which includes socket timeouts and unknown-host failures, gets code
        // 2001 with the no-network text; any other Throwable, such as a parsing or runtime error,
        // gets 2005 with the unknown-error text.
        if (throwable instanceof IOException) {//IO异常
            errorMsg = context != null ? context.getString(R.string.error_no_network) : errorMsg;
            return new ApiError(ERROR_CONNECTION_TIMEOUT, errorMsg);
        } else {
            errorMsg = context != null ? context.getString(R.string.error_unknown) : errorMsg;
            return new ApiError(ERROR_UNKNOWN, errorMsg);
        }
    }

    public static void showApiErrorMsg(final FragmentActivity activity, int code, String msg) {
        // The early return keeps toasts and dialogs from being attached to an activity that is
        // gone or closing, so the error is dropped silently in that case.
        if (activity == null || activity.isFinishing()) return;
        switch (code) {
            // Parameter, validation, email-format and wrong-password codes all open the same
            // login-info dialog, and that dialog shows the numeric code so the user can tell which
            // case happened.
            case PARAM_WRONG:
            case PARAM_VALID_WRONG:
            case EMAIL_FORMAT_ERROR:
            case WRONG_PASSWORD:
                showLoginInfoError(activity, code);
                break;
            case USER_NOT_EXIST:
                ToastUtils.showWarn(activity, R.string.error_user_not_exist);
                break;
            case REG_NAME_REPEAT:
            case EMAIL_REGISTERED:
            case USER_MOBILE_IS_EXIST:
                ToastUtils.showWarn(activity, R.string.register_account_registered);
                break;
            // Shows nothing and skips the default branch, so this code is neither toasted nor
            // logged.
            case EMAIL_ADDRESS_ACTIVE:
                break;
            case CAPTCHA_WRONG:
                showCaptchaError(activity);
                break;
            case CAPTCHA_OUT_OF_LIMIT:
                showRetryCaptchaLimit(activity);
                break;
            case EMPTY_PASSWORD:
                showSettingPassword(activity);
                break;
            case NUT_SHARE_WITH_SELF:
                ToastUtils.showWarn(activity, R.string.share_manage_hint2);
                break;
            case NONE_MOBILE_ACCOUNT:
                ToastUtils.showWarn(activity, R.string.dmsg_please_bind_phone_when_third);
                break;
            case NUT_SHARE_TIMES_OVERRIDE:
                ToastUtils.showWarn(activity, R.string.dmsg_scan_share_limit);
                break;
            case NUT_SHARE_RECORD_EXIST:
                ToastUtils.showWarn(activity, R.string.dmsg_share_exist);
                break;
            case NUT_SHARE_URL_FORMAT_ILLEGAL:
                ToastUtils.showWarn(activity, R.string.dmsg_url_format_illegal);
                break;
            // Also shows nothing here and bypasses the logging in the default branch.
            case NUT_BINDING_DENY_IN_COUNTRY:
                break;
            case FILE_IS_NULL:
                ToastUtils.show(activity, R.string.error_file_not_exist);
                break;
            case TAG_ID_REPEAT:
                ToastUtils.show(activity, R.string.bind_connect_oauth_error);
                break;
            case SMS_SEND_FAIL:
                ToastUtils.show(activity, R.string.dmsg_send_code_fail);
                break;
            case INTERNAL_SERVER_ERROR:
                ToastUtils.show(activity, R.string.error_internal_server_error);
                break;
            // Appends the code in angle brackets; for example, 2001 shows the no-network text
            // followed by " <2001>".
            case ERROR_CONNECTION_TIMEOUT:
            case ERROR_NO_NETWORK:
                ToastUtils.showWarn(activity,
                        String.format("%s <%s>",
                                activity.getString(R.string.error_no_network), code));
                break;
            default:
                // Unlisted codes are logged, then the message is toasted as is; when the message
                // is empty, code 999 for instance toasts "error=999".
                Timber.e(" error= %s(%d)", msg, code);
                ToastUtils.show(activity,
                        TextUtils.isEmpty(msg) ? "error="+code : msg);
                break;
        }
    }

    /**
     * The message joins the localized text and the code, so code 204 shows the text followed by "
     * <204>". The message is set only when an activity is given.
     */
    public static void showLoginInfoError(FragmentActivity activity, int code) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.dtitle_login_info_error);
        if (activity != null) {
            builder.setMessage(String.format("%s <%s>",
                    activity.getString(R.string.dmsg_login_info_error), code));
        }
        builder.setPositiveButton(R.string.dbtn_confirm, null);
        builder.create().show(activity);
    }

    /**
     * The switch in showApiErrorMsg never reaches this one; it has only a confirm button with no
     * listener.
     */
    public static void showPasswordFormatError(FragmentActivity activity) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.home_menu_message);
        builder.setMessage(R.string.dmsg_password_format_error);
        builder.setPositiveButton(R.string.dbtn_confirm, null);
        builder.create().show(activity);
    }

    public static void showCaptchaError(FragmentActivity activity) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.dtitle_captcha_error);
        builder.setMessage(R.string.dmsg_captcha_error);
        builder.setPositiveButton(R.string.dbtn_confirm, null);
        builder.create().show(activity);
    }

    /**
     * Shown for CAPTCHA_OUT_OF_LIMIT with a single acknowledge button and no action, so the user
     * just closes it and waits.
     */
    public static void showRetryCaptchaLimit(FragmentActivity activity) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.home_menu_message);
        builder.setMessage(R.string.dmsg_retry_limit);
        builder.setPositiveButton(R.string.dbtn_iknow, null);
        builder.create().show(activity);
    }

    /**
     * Shown for EMPTY_PASSWORD. The cancel button has no listener, and confirm starts
     * ResetPasswordActivity from the given activity so the account can set a password.
     */
    public static void showSettingPassword(final FragmentActivity activity) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.dtitle_setting_passwd);
        builder.setMessage(R.string.dmsg_setting_passwd);
        builder.setNegativeButton(R.string.dbtn_cancel, null);
        // The listener captures the activity, so the start request goes through the same activity
        // the dialog was shown on.
        builder.setPositiveButton(R.string.dbtn_confirm, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(activity, ResetPasswordActivity.class);
                activity.startActivity(intent);
            }
        });
        builder.create().show(activity);
    }

    /**
     * The call button opens the dialer with the number filled in; ACTION_DIAL does not place the
     * call, so the user still has to press dial there.
     */
    public static void showNotRecvCaptcha(final FragmentActivity activity) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.home_menu_message);
        builder.setMessage(R.string.dmsg_not_receive_captcha);
        builder.setNegativeButton(R.string.dbtn_iknow, null);
        builder.setPositiveButton(R.string.dbtn_make_call, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:400-000-0000"));
                // NEW_TASK lets the dialer start as its own task rather than inside this app's
                // back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
        builder.create().show(activity);
    }

    /**
     * The confirm-labelled button sits in the negative slot and carries the action, while the
     * cancel-labelled positive button has no listener.
     */
    public static void showNotRecvCaptchaFillMail(final FragmentActivity activity, final String country, final String phone) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.home_menu_message);
        builder.setMessage(R.string.dmsg_not_recv_captcha_fill_mail);
        builder.setPositiveButton(R.string.dbtn_cancel, null);
        builder.setNegativeButton(R.string.dbtn_confirm, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                // Both country and phone must be non-empty; otherwise the click only closes the
                // dialog, because SendMailActivity is given them as the "country" and "mobile"
                // extras.
                if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(phone)) {
                    Intent intent = new Intent(activity, SendMailActivity.class);
                    intent.putExtra("country", country);
                    intent.putExtra("mobile", phone);
                    activity.startActivity(intent);
                }
            }
        });
        builder.create().show(activity);
    }
}
