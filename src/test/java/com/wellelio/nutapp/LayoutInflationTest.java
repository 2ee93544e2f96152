/*
 * Inflates every file under src/main/res/layout in the app theme under Robolectric. It records
 * each failure as the layout name plus the exception message, then compares the list with an empty
 * one, so one run reports all broken layouts. Mapbox is initialised first because layouts holding
 * a map view need it. Widget and notification layouts go through RemoteViews instead of the plain
 * inflater.
 */
package com.wellelio.nutapp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.appcompat.view.ContextThemeWrapper;

import com.mapbox.mapboxsdk.Mapbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Every layout of the app inflates in the app's theme: a broken layout or a view it names fails. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.mapbox.mapboxsdk.")
public class LayoutInflationTest {

    @Test
    public void everyLayoutInflates() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // as MapBoxFragment does before it inflates its MapView
        Mapbox.getInstance(context, context.getString(R.string.mapbox_access_token));
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failures = new ArrayList<>();
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        for (File file : new File("src/main/res/layout").listFiles()) {
            String name = file.getName().replace(".xml", "");
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            FrameLayout parent = new FrameLayout(context);
            try {
                if (name.startsWith("widget_") || name.startsWith("upush_")) {
                    // home-screen widget and notification layouts: RemoteViews takes only the views it allows
                    new RemoteViews(context.getPackageName(), id).apply(context, parent);
                } else {
                    // With attachToRoot false the parent only supplies layout params, so each
                    // layout is checked on its own.
                    inflater.inflate(id, parent, false);
                }
            } catch (RuntimeException e) {
                failures.add(name + ": " + e.getMessage());
            }
        }
        // Comparing with an empty list, rather than asserting emptiness, puts every failing name
        // and message in the assertion message.
        assertEquals(new ArrayList<String>(), failures);
    }
}
