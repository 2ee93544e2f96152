/*
 * A Robolectric test that picks a language on one activity, saves it, and then brings a second,
 * newly built activity into line with the saved setting.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** A language picked in the settings applies at once and to every activity created later. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiLanguageUtilsTest {

    @Test
    public void pickedLanguageIsAppliedAndReappliedPerActivity() {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        // The language is both applied and saved, so the same-with-setting check compares this
        // activity's locale against the saved language and country.
        MultiLanguageUtils.changeLanguage(settings, "zh", "TW");
        MultiLanguageUtils.saveLanguageSetting(settings, "zh", "TW");
        assertTrue(MultiLanguageUtils.isSameWithSetting(settings));
        assertTrue(GeneralUtil.isChinese(settings.getApplicationContext()));

        // What NutTrackerApplication does for each created activity.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        if (!MultiLanguageUtils.isSameWithSetting(next)) {
            // The Locale is rebuilt from the saved language and country, so after this the new
            // activity matches the setting whether or not it matched before.
            MultiLanguageUtils.setAppLanguage(next, new Locale(PrefUtils.getAppLanguage(next), PrefUtils.getAppCountry(next)));
        }
        assertTrue(MultiLanguageUtils.isSameWithSetting(next));
        // The system language is read apart from the app's chosen one and is never empty here.
        assertFalse(MultiLanguageUtils.getSystemLanguage().isEmpty());
    }
}
