/*
 * Registers a home-screen widget provider that records the ids of its placed widgets and hands
 * their refresh to NutTrackerService. The platform delivers widget broadcasts to onReceive, and
 * its super call routes them to onUpdate, onDeleted and the other callbacks, most of which only
 * log. onUpdate stores the ids through PrefUtils and starts the service with the
 * DEVICE_WIDGET_UPDATE action. onDeleted removes ids from that same store.
 */
package com.wellelio.nutapp.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.util.PrefUtils;

import java.util.Arrays;

import timber.log.Timber;

public class DeviceListFourLargeAppWidgetProvider extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        // This call must stay: the base class dispatches the broadcast to the matching callback,
        // such as onUpdate or onDeleted, so the log line below runs after that callback has
        // finished.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        Timber.d("AppWidgetProvider onReceive action: %s", action);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Timber.d("AppWidgetProvider onUpdate ids %s", Arrays.toString(appWidgetIds));
        // Stores the ids as one text made by Arrays.toString; for example, ids 12 and 15 give
        // "[12, 15]". The service gets the raw array in the extra below.
        PrefUtils.saveDeviceAppWidgetIds(context, Arrays.toString(appWidgetIds));

        Intent intent=new Intent(context, NutTrackerService.class);
        intent.setAction(WidgetAction.DEVICE_WIDGET_UPDATE);
        intent.putExtra("app_widget_ids", appWidgetIds);
        // Drawing is left to the service. The provider sets no RemoteViews itself; it only sends
        // the action and the ids under the "app_widget_ids" key.
        context.startService(intent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Timber.d("AppWidgetProvider onAppWidgetOptionsChanged id: %d option: %s", appWidgetId, newOptions.toString());
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Timber.d("AppWidgetProvider onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Timber.d("AppWidgetProvider onDisabled");
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        Timber.d("AppWidgetProvider onRestored oldIds: %s newIds: %s", Arrays.toString(oldWidgetIds), Arrays.toString(newWidgetIds));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Takes the deleted ids out of the list that onUpdate stores.
        PrefUtils.removeDeviceAppWidgetIds(context, appWidgetIds);
        Timber.d("AppWidgetProvider onDeleted ids %s", Arrays.toString(appWidgetIds));
    }
}
