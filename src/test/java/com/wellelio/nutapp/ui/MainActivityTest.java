/*
 * Drives MainActivity under Robolectric against the test server helpers, covering three cases: the
 * tracker list, the empty-list shortcut and logging out. Before each test the BLE service is bound
 * and user-1 is logged in. Each test builds the activity, waits, and then either polls the
 * RecyclerView rows or reads the intents the activity asked to start. The logout test hands the
 * service intent to a NutTrackerService built by hand, returns to MainActivity through newIntent,
 * and finishes LoginActivity with a result to count the user-sync broadcast.
 */
package com.wellelio.nutapp.ui;

import static com.wellelio.nutapp.ServerTestBase.addNut;
import static com.wellelio.nutapp.ServerTestBase.bindBleService;
import static com.wellelio.nutapp.ServerTestBase.layout;
import static com.wellelio.nutapp.ServerTestBase.login;
import static com.wellelio.nutapp.ServerTestBase.pass;
import static com.wellelio.nutapp.ServerTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.account.LoginActivity;
import com.wellelio.nutapp.ui.findthing.ScanFindActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * The main screen's list: a logged-in user's trackers from the database, a tracker in range
 * connected with its signal, and an empty list that leads to adding a device; logging out from its
 * menu and signing in again, which has the service read the profile and start push.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Two tracker addresses that differ only in the last byte; only KEYS is ever added to the
     * radio, so only it can show as in range.
     */
    private static final String KEYS = "C0:11:22:33:44:55";
    private static final String BAG = "C0:11:22:33:44:66";

    /**
     * Runs before every test, so each one starts bound to the BLE service with user-1 logged in.
     */
    @Before
    public void setUp() {
        bindBleService();
        login("user-1");
    }

    /** The status texts of the row that shows this name. */
    private static String statusOf(RecyclerView list, String name) {
        // Rows exist as children only after a layout pass, so the list is laid out first. The
        // method returns null when no row carries the name, for example before the database load
        // arrives, and a caller's equals check then simply reads false.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_list_nut_name)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.tv_list_nut_status)).getText() + " "
                        + ((TextView) row.findViewById(R.id.tv_list_nut_extra_status)).getText();
            }
        }
        return null;
    }

    @Test
    public void listsTheTrackersAndOneInRangeShowsConnectedWithItsSignal() {
        // The tracker is put on the radio before the activity starts, so the service can find it
        // once the list loads.
        Radio.get().add(new Tracker(KEYS, 1)).pairType = 0xFF;
        addNut(KEYS, "Keys", 0);
        addNut(BAG, "Bag", 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(10000);

        // the list comes from the database's thread
        RecyclerView list = activity.findViewById(R.id.rv_list);
        String connected = activity.getString(R.string.home_nut_status_online) + " "
                + activity.getString(R.string.home_nut_status_near);
        // Polls until there are two rows and the Keys row reads the online text, a space, then the
        // near text, which is the same joining statusOf uses.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && connected.equals(statusOf(list, "Keys")));
        // Only the start of Bag's text is checked, because its extra status is not part of the
        // expectation.
        assertTrue(statusOf(list, "Bag").startsWith(activity.getString(R.string.home_nut_status_offline)));
    }

    @Test
    public void anEmptyListLeadsToAddingADevice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(1000);
        RecyclerView list = activity.findViewById(R.id.rv_list);
        // The list is measured and laid out by hand at 1080 by 1920 so that the empty-state row
        // exists as child 0; that row holds the add button.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.btn_add_find).performClick();
        pass(1000);
        // Robolectric records the start request without launching anything, so the target class is
        // read from the intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanFindActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loggingOutFromTheMenuDropsTheUsersTrackersAndOpensLogInWhichSyncsTheNewUser() {
        addNut(KEYS, "Keys", 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        pass(1000);
        shadowOf(main.get()).clickMenuItem(R.id.action_main_logout);

        Intent logout;
        // The activity may start other services first; the loop skips them until it reaches the
        // logout action. If none is queued, the null intent makes the test fail.
        do {
            logout = shadowOf(main.get().getApplication()).getNextStartedService();
        } while (!"com.wellelio.action.logout".equals(logout.getAction()));
        // Started services do not run on their own here, so one is built with the logout intent,
        // and startCommand performs the logout that the next lines check.
        Robolectric.buildService(NutTrackerService.class, logout).create().startCommand(0, 1);
        assertFalse(MyUserManager.getInstance().isLogin());
        // The user's tracker rows are removed off the main thread, so the database is polled until
        // it is empty.
        waitFor(() -> NutTrackerApplication.getInstance().getDatabase().nutDao().loadNuts().isEmpty());

        Intent again = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // The restart intent is delivered to the existing activity, which responds by asking for
        // LoginActivity.
        main.newIntent(again);
        Intent logIn = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), logIn.getComponent().getClassName());

        // signed in again: the service is asked to read the user's profile, which starts push
        List<String> asked = new ArrayList<>();
        // Registered before the result is delivered, so that the sync broadcast is caught; the
        // filter lets only the user-sync action through.
        LocalBroadcastManager.getInstance(main.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked.add(intent.getAction());
            }
        }, new IntentFilter("com.wellelio.action.sync.user"));
        // A user must already be logged in when RESULT_OK arrives for the logIn request, so that
        // exactly one sync request follows.
        login("user-2");
        shadowOf(main.get()).receiveResult(logIn, Activity.RESULT_OK, null);
        pass(100);
        assertEquals(1, asked.size());
    }
}
