/*
 * Wraps the FirebaseMessaging SDK as a push client. start turns on automatic messaging
 * initialisation and requests an instance ID. stop deletes that ID on a background thread and then
 * turns automatic initialisation back off.
 */
package com.wellelio.nutapp.push.client;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.wellelio.nutapp.push.PushClient;

import java.io.IOException;

public class FCMClient extends PushClient {

    @Override
    public void start(Context context) {
        register(context);
    }

    @Override
    public void stop(Context context) {
        deleteInstanceId();
    }

    private void register(Context context){
        // A null context makes register do nothing, and any exception from either SDK call is
        // printed and swallowed.
        if (null != context) {
            try {
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                // The returned task is not read here, so this method never hands a token to the
                // application.
                FirebaseInstanceId.getInstance().getInstanceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void deleteInstanceId() {
        // Each stop call creates and runs a fresh task, because an AsyncTask instance can execute
        // only once.
        new deleteIdAsyncTask().execute();
    }

    private static class deleteIdAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // This runs in doInBackground rather than on the caller's thread, and an
                // IOException is printed, not rethrown.
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs even when deletion threw, so auto-init is turned off whether or
            // not the ID was removed.
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        }
    }

    @Override
    public String getType(){
        return "3";
    }
}
