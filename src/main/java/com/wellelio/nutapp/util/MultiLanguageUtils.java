/*
 * Switches the app's locale and keeps the user's choice in preferences. saveLanguageSetting stores
 * the language and country, and changeLanguage or setAppLanguage sets the JVM default and rewrites
 * the configuration of both the given context's resources and the application's. isSameWithSetting
 * compares a context's first locale with the stored pair, to tell whether a screen still needs the
 * change applied.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

/**
 * App language: the choice is stored as language + country through PrefUtils (empty for
 * "follow system") and applied to each activity and to the application.
 */
public class MultiLanguageUtils {

    private MultiLanguageUtils() {

    }

    public static LocaleListCompat getSystemLanguage() {
        // Reads the system resources, not the app's, so the result stays the device's own list
        // even after setAppLanguage has changed the app's configuration.
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
    }

    /**
     * 切换语言，立即作用于context及application.
     */
    public static void changeLanguage(Context context, String language, String country) {
        setAppLanguage(context, new Locale(language, country));
    }

    public static void saveLanguageSetting(Context context, String language, String country) {
        PrefUtils.saveAppLanguage(context, language);
        PrefUtils.saveAppCountry(context, country);
    }

    /**
     * 当前context的语言与保存的设置是否一致.
     */
    public static boolean isSameWithSetting(Context context) {
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        // Exact string match, so a stored empty country matches only a locale with no country: a
        // stored "zh" with "" against a zh_CN context gives false.
        return locale != null
                && locale.getLanguage().equals(PrefUtils.getAppLanguage(context))
                && locale.getCountry().equals(PrefUtils.getAppCountry(context));
    }

    public static void setAppLanguage(Context context, Locale locale) {
        Locale.setDefault(locale);
        updateLocale(context.getResources(), locale);
        updateLocale(context.getApplicationContext().getResources(), locale);
    }

    @SuppressWarnings("deprecation")
    private static void updateLocale(Resources resources, Locale locale) {
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
