/*
 * Validates account form input: an e-mail must match Android's EMAIL_ADDRESS pattern, and a
 * password must be 6 to 16 ASCII letters or digits; null fails both checks.
 */
package com.wellelio.nutapp.util;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Input checks of the account forms.
 */
public class PatternUtils {

    /** 6-16位字母或数字(dmsg_password_format_error). */
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,16}$");

    private PatternUtils() {

    }

    public static boolean isMail(String mail) {
        return mail != null && Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }

    public static boolean isPasswd(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }
}
