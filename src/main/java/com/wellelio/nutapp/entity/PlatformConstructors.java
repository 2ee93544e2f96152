package com.wellelio.nutapp.entity;

import android.app.NotificationChannel;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Static helpers. newNotificationChannel and newLocaleList only forward their arguments to a platform constructor.
 */
public final class PlatformConstructors {
    public static void m() {
    }

    public static NotificationChannel newNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static LocaleList newLocaleList(Locale[] localeArr) {
        return new LocaleList(localeArr);
    }
}
