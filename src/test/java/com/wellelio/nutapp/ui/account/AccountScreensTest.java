/*
 * Drives the account screens through their form fragments against the test server, from a fresh
 * LoginActivity per test. Helpers find views in whichever fragment is visible, type into them,
 * tap, and then idle the main looper until the loading dialog is gone, so that each request has
 * finished before assertions. Captchas are read back from the server by phone number. Tests that
 * move to another screen reassign mActivity, and every helper then works on that screen. Analytics
 * are checked by swapping the application's stats object for a recorder through reflection.
 */
package com.wellelio.nutapp.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ServerTestBase;
import com.wellelio.nutapp.analytics.UMStats;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Registration, log-in and password reset through LoginActivity's forms, the email
 * verification of BindEmailActivity and the help for a code that does not come, against the
 * stand-in server; the captchas are read from the stand-in. The registration's analytics events.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends ServerTestBase {
    /**
     * The screen under test; every helper reads views, dialogs and toasts through it.
     */
    private BaseActivity mActivity;

    @Before
    public void readyPhone() {
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * The cast holds only while mActivity is still a LoginActivity.
     */
    private LoginActivity login() {
        return (LoginActivity) mActivity;
    }

    /**
     * Makes at most 500 rounds of idling and a 10 ms sleep, about five seconds in all. It returns
     * without failing when time runs out, and the final idle runs whatever the last round posted.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view of the form on screen and waits for the request it sends, if any. */
    private void tap(int id) throws InterruptedException {
        // Idling first lets the click show its loading dialog; otherwise the wait could see no
        // dialog and return before the request even starts.
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(() -> mActivity.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG) == null);
    }

    private <T extends View> T view(int id) {
        // Forms live in fragments, so visible fragments are searched first; this prevents a hidden
        // fragment with the same id from answering. It falls back to the activity's own views.
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && fragment.getView() != null && fragment.getView().findViewById(id) != null) {
                return fragment.getView().findViewById(id);
            }
        }
        return mActivity.findViewById(id);
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /**
     * A dialog with this tag must be showing, or the lookup fails with an exception.
     */
    private String latestDialogMessage() {
        BaseDialogFragment dialog = (BaseDialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(BaseDialogFragment.TAG);
        return ((TextView) dialog.getView().findViewById(R.id.tv_message)).getText().toString();
    }

    private void show(Runnable gotoFragment) {
        gotoFragment.run();
        // Idling commits the fragment transaction, so the new form's views can be found.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks for a code in the form on screen and types what the stand-in texted. */
    private void typeCaptcha(String phone) throws InterruptedException {
        tap(R.id.btn_retry_captcha);
        // The code sent for this number is read from the server, and the test fails if none was
        // sent.
        String captcha = sServer.getCaptcha(phone);
        assertNotNull(captcha);
        type(R.id.et_captcha, captcha);
    }

    private void registerWithPhone(String phone) throws InterruptedException {
        show(login()::gotoRegisterPhoneFragment);
        type(R.id.tv_country, "+86");
        type(R.id.et_phone, phone);
        typeCaptcha(phone);
        type(R.id.et_password, "secret1");
        ((CheckBox) view(R.id.cb_check_privacy)).setChecked(true);
        tap(R.id.btn_register);
    }

    private void assertLoggedIn() {
        // A successful login finishes the screen with RESULT_OK and leaves a user logged in.
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertTrue(MyUserManager.getInstance().isLogin());
    }

    @Test
    public void registerWithPhoneThenLogInWithPassword() throws Exception {
        registerWithPhone("13800138000");
        assertLoggedIn();
        User user = MyUserManager.getInstance().getUser();
        assertEquals("13800138000", user.getPhoneNumber());
        assertNotNull(user.accessToken);

        // Logged out, the phone form offers the saved number.
        MyUserManager.getInstance().clearUser();
        // A fresh screen after clearUser shows what the phone form prefills from the saved
        // account.
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        show(login()::gotoLoginPhoneFragment);
        assertEquals("+86", ((TextView) view(R.id.tv_country)).getText().toString());
        assertEquals("13800138000", ((TextView) view(R.id.et_phone)).getText().toString());
        type(R.id.et_password, "secret1");
        tap(R.id.btn_login);
        assertLoggedIn();
        assertEquals(user.uuid, MyUserManager.getInstance().getUser().uuid);
    }

    /** The analytics events as the app logs them, in place of Umeng's SDK. */
    private static List<String> recordEvents() throws ReflectiveOperationException {
        List<String> events = new ArrayList<>();
        // Replaces the private mStatsApi field with a recorder. The TreeMap sorts the parameters
        // so the string is stable to compare, and the timed variant records only whether the end
        // time is at or after the start time.
        Field field = NutTrackerApplication.class.getDeclaredField("mStatsApi");
        field.setAccessible(true);
        field.set(NutTrackerApplication.getInstance(), new UMStats() {
            @Override
            public void logEvent(String eventId, Map<String, String> paramMap) {
                events.add(eventId + " " + new TreeMap<>(paramMap));
            }

            @Override
            public void logEvent(String eventId, Map<String, String> paramMap, long startTime, long endTime) {
                events.add(eventId + " " + (endTime >= startTime));
            }
        });
        return events;
    }

    @Test
    public void registerWithEmailFromLogInFormNeedsPrivacyConsentAndIsCounted() throws Exception {
        List<String> events = recordEvents();
        // This flavour has no phone accounts: the email log-in form links to the email sign-up.
        tap(R.id.tv_register);
        type(R.id.et_email, "new@test.example");
        type(R.id.et_password, "secret1");
        tap(R.id.btn_register);
        // Without privacy consent the form shows a toast and sends nothing, so no one is logged
        // in.
        assertEquals(mActivity.getString(R.string.please_check_before_register), toast());
        assertFalse(MyUserManager.getInstance().isLogin());

        ((CheckBox) view(R.id.cb_check_privacy)).setChecked(true);
        tap(R.id.btn_register);
        assertEquals(mActivity.getString(R.string.dmsg_email_send), latestDialogMessage());
        assertEquals("new@test.example", MyUserManager.getInstance().getUser().getEmail());
        // Confirming the mail dialog completes the login, and the result carries isEmpty set to
        // true.
        dialogButton(R.id.btn_positive);
        assertLoggedIn();
        assertTrue(shadowOf(mActivity).getResultIntent().getBooleanExtra("isEmpty", false));
        assertEquals(Arrays.asList("event_register {key_account_type=value_email, key_result=value_yes}",
                "event_register_duration true"), events);
    }

    @Test
    public void logInWithEmailRefusesEmptyAndWrongPassword() throws Exception {
        // The account is created directly through the API so that only the login form is under
        // test.
        AppRetrofit.getAuthLoginApi().register("email",
                RegisterRequestBody.createWithEmail("mail@test.example", "secret1")).blockingFirst();
        // This flavour has no phone accounts: the email form comes first.
        type(R.id.et_email, "mail@test.example");
        tap(R.id.btn_login);
        assertEquals(mActivity.getString(R.string.login_empty_pwd), toast());
        // An empty password is refused locally with a toast, and no dialog appears.
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(BaseDialogFragment.TAG));

        type(R.id.et_password, "wrong1");
        tap(R.id.btn_login);
        // A wrong password yields a dialog whose message ends with "<200>", and the screen stays
        // open.
        assertTrue(latestDialogMessage().endsWith("<200>"));
        assertFalse(mActivity.isFinishing());

        type(R.id.et_password, "secret1");
        tap(R.id.btn_login);
        assertLoggedIn();
        assertEquals("mail@test.example", MyUserManager.getInstance().getUser().getEmail());
    }

    @Test
    public void resetPasswordThenLogInWithNewOne() throws Exception {
        registerWithPhone("13900139000");
        MyUserManager.getInstance().clearUser();

        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        show(login()::gotoLoginPhoneFragment);
        tap(R.id.tv_forget_password);
        type(R.id.tv_country, "+86");
        type(R.id.et_phone, "13900139000");
        typeCaptcha("13900139000");
        type(R.id.et_password, "secret2");
        tap(R.id.btn_submit);
        // After a successful reset the form returns to phone login, where the next lines type the
        // password.
        assertEquals(mActivity.getString(R.string.toast_reset_password_success), toast());

        // Back on the phone form, the old password no longer works and the new one does.
        type(R.id.et_password, "secret1");
        tap(R.id.btn_login);
        assertTrue(latestDialogMessage().endsWith("<200>"));
        type(R.id.et_password, "secret2");
        tap(R.id.btn_login);
        assertLoggedIn();
    }

    @Test
    public void bindEmailSendsVerificationMailAndRefusesAnotherAccountsAddress() throws Exception {
        AppRetrofit.getAuthLoginApi().register("email",
                RegisterRequestBody.createWithEmail("other@test.example", "secret1")).blockingFirst();
        show(login()::gotoRegisterEmailFragment);
        type(R.id.et_email, "me@test.example");
        type(R.id.et_password, "secret1");
        ((CheckBox) view(R.id.cb_check_privacy)).setChecked(true);
        tap(R.id.btn_register);
        // A newly registered email account counts as unverified, which the bind screen below
        // relies on.
        assertTrue(MyUserManager.getInstance().getUser().isEmailUnverified());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindEmailActivity.class).putExtra("bind_type", 102);
        mActivity = Robolectric.buildActivity(BindEmailActivity.class, intent).setup().get();
        // The bind form comes prefilled with the current user's address.
        assertEquals("me@test.example", ((TextView) view(R.id.et_mail)).getText().toString());
        type(R.id.et_mail, "other@test.example");
        tap(R.id.btn_submit);
        assertEquals(mActivity.getString(R.string.register_account_registered), toast());

        type(R.id.et_mail, "me@test.example");
        tap(R.id.btn_submit);
        assertEquals(mActivity.getString(R.string.dmsg_email_send), latestDialogMessage());
    }

    @Test
    public void noCaptchaHelpCallsTheServiceLineInChinaAndElsewhereMailsTheCode() throws Exception {
        // Nothing in the app opens RegisterActivity, and this flavour has no phone accounts: the
        // screen is started here and put on its phone form.
        mActivity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        show(((RegisterActivity) mActivity)::gotoRegisterPhoneFragment);
        type(R.id.tv_country, "+86");
        type(R.id.et_phone, "13700137000");
        // the hint shows once two codes were sent
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, view(R.id.tv_bind_no_code).getVisibility());
            tap(R.id.btn_retry_captcha);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        }
        // After the third send the hint is visible.
        assertEquals(View.VISIBLE, view(R.id.tv_bind_no_code).getVisibility());
        tap(R.id.tv_bind_no_code);
        assertEquals(mActivity.getString(R.string.dmsg_not_receive_captcha), latestDialogMessage());
        dialogButton(R.id.btn_positive);
        // With the +86 country code, the help dialog's positive button dials the service line.
        Intent dial = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());

        // With another country code the help offers email instead, and the negative button opens
        // SendMailActivity.
        type(R.id.tv_country, "+44");
        type(R.id.et_phone, "7911123456");
        tap(R.id.tv_bind_no_code);
        assertEquals(mActivity.getString(R.string.dmsg_not_recv_captcha_fill_mail), latestDialogMessage());
        dialogButton(R.id.btn_negative);
        mActivity = next(mActivity, SendMailActivity.class);
        type(R.id.et_mail, "me@test");
        tap(R.id.btn_submit);
        // An address without a dotted domain is refused with a toast.
        assertEquals(mActivity.getString(R.string.toast_email_error), toast());
        type(R.id.et_mail, "me@test.example");
        tap(R.id.btn_submit);
        // The submit completes asynchronously and closes the screen, after which the server holds
        // a code for the number.
        idleUntil(mActivity::isFinishing);
        assertEquals(mActivity.getString(R.string.send_mail_submit_success), toast());
        assertNotNull(sServer.getCaptcha("7911123456"));
    }

    /**
     * Clicks a button in the dialog found by its tag, then idles so that the click's effects run.
     */
    private void dialogButton(int id) {
        mActivity.getSupportFragmentManager().findFragmentByTag(BaseDialogFragment.TAG).getView()
                .findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
