/*
 * Supplies the rows of a home-screen widget collection. The platform binds to this service, gets a
 * factory from onGetViewFactory and asks it for a count and a view for each position. The factory
 * keeps one list of devices, filled from DatabaseManager.loadNuts in onCreate and again on each
 * onDataSetChanged. getViewAt turns each entry into an item built from the
 * widget_item_device_gird_large layout. Connected devices show a signal dot and an action button
 * whose image follows the stored finding-alert status; the others show a gray dot and hide the
 * button.
 */
package com.wellelio.nutapp.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.service.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class WidgetGridLargeService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GridRemoteViewFactory(this, intent);
    }

    private class GridRemoteViewFactory implements RemoteViewsFactory {
        private DatabaseManager databaseManager;
        private Context mContext;
        private int appWidgetId;
        /**
         * Starts empty and is cleared and refilled in place by getDeviceList, so the field keeps
         * pointing at this same list object.
         */
        private List<Nut> deviceList=new ArrayList<>();

        public GridRemoteViewFactory(Context context, Intent intent){
            mContext = context;
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public void onCreate() {
            deviceList = getDeviceList();
        }

        @Override
        public void onDataSetChanged() {
            Timber.d("WidgetGridService onDataSetChanged");
            // The platform calls this when the collection is marked changed, so each refresh
            // reloads the devices from the database before the rows are asked for again.
            deviceList = getDeviceList();
        }

        @Override
        public void onDestroy() {
            if(deviceList != null) {
                deviceList.clear();
            }
        }

        @Override
        public int getCount() {
            return deviceList != null ? deviceList.size() : 0;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Construct the RemoteViews object
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item_device_gird_large);
            // Guards against a position past the end of the list; such a row comes back as the
            // bare layout with no data set on it.
            if (deviceList != null && position < deviceList.size()) {
                Nut nut = deviceList.get(position);
                rv.setImageViewResource(R.id.item_device_avatar,nut.defaultAvatarResId());
                rv.setTextViewText(R.id.item_device_name, nut.name);
                if(nut.isConnectedStatus()) {
                    rv.setImageViewResource(R.id.item_device_signal, R.drawable.shape_circle_c6);
                    rv.setViewVisibility(R.id.item_device_action, View.VISIBLE);
                    // Read from the database for each row, so the button shows the current alert
                    // state: the stop image while the alert is on and the ring image otherwise.
                    // With no stored status, the layout's own image stays.
                    DeviceStatus ds = getDatabaseManager().retrieveDeviceStatus(nut.bleDeviceId);
                    if(ds != null) {
                        rv.setImageViewResource(R.id.item_device_action,
                                ds.isFindingDeviceAlert() ? R.drawable.btn_call_ring_stop : R.drawable.btn_call_ring_selector);
                    }
                } else {
                    rv.setImageViewResource(R.id.item_device_signal, R.drawable.shape_circle_gray);
                    rv.setViewVisibility(R.id.item_device_action, View.GONE);
                }

                // The platform merges this fill-in intent with the collection's pending intent
                // template when the row is tapped, so the click carries this device's id and the
                // find flag.
                Intent fillInIntent = new Intent();
                fillInIntent.putExtra("device_id", nut.bleDeviceId);
                fillInIntent.putExtra("action_find_device", true);
                rv.setOnClickFillInIntent(R.id.item_widget,fillInIntent);

                Timber.d("WidgetGridService getViewAt name: %s(%s)", nut.name, nut.bleDeviceId);
            }
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the launcher show its default loading view while rows are built.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Creates the manager on first use from the application instance, not from mContext. If
         * construction throws, the stack trace is printed and null is returned, and the next call
         * tries again.
         */
        private DatabaseManager getDatabaseManager(){
            if(databaseManager == null){
                try{
                    databaseManager = new DatabaseManager(NutTrackerApplication.getInstance());
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
            return databaseManager;
        }

        private List<Nut> getDeviceList() {
            try {
                deviceList.clear();
                List<Nut> list = getDatabaseManager().loadNuts();
                // Copies at most the first five loaded devices. Any exception, from the load or
                // from get on a shorter list, is caught below and leaves the entries already
                // copied; for example, three stored devices give three rows.
                for (int i = 0; i < 5; i++) {
                    deviceList.add(list.get(i));
                }
                Timber.d("WidgetGridService getDeviceList size: %s", deviceList != null ? deviceList.size() : 0);
            } catch (Exception e) {}
            return deviceList;
        }
    }
}
