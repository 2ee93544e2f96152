package com.wellelio.nutapp.entity;

import android.app.NotificationChannel;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Static helpers. Each overload only forwards its arguments to a platform constructor.
 */
public final class Position$$ExternalSyntheticApiModelOutline0 {
    public static void m() {
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static LocaleList m(Locale[] localeArr) {
        return new LocaleList(localeArr);
    }
}
