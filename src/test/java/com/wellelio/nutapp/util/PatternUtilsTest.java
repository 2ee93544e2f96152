/*
 * Tests of the e-mail and password patterns that the account forms use.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The e-mail and password checks of the login, register and reset forms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PatternUtilsTest {

    @Test
    public void mail() {
        assertTrue(PatternUtils.isMail("user.name@example.com"));
        assertFalse(PatternUtils.isMail("user@"));
        // A null address gives false rather than an exception.
        assertFalse(PatternUtils.isMail(null));
    }

    @Test
    public void passwordIsSixToSixteenLettersOrDigits() {
        assertTrue(PatternUtils.isPasswd("abc123"));
        assertTrue(PatternUtils.isPasswd("Abcd1234Abcd1234"));
        // Five characters is too short, a space is rejected, and seventeen characters is too long,
        // while sixteen passes.
        assertFalse(PatternUtils.isPasswd("abc12"));
        assertFalse(PatternUtils.isPasswd("abc 123"));
        assertFalse(PatternUtils.isPasswd("Abcd1234Abcd1234x"));
    }
}
