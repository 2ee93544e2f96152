// Stand-in world piece: the phone's activity sensing (still, walking, in a vehicle, ...), which no
// host here has. The HMS activity-identification stand-in registers its PendingIntents here, and
// whoever drives the app (start command, tests) tells what the user is doing with identify().
package standin.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class ActivityFeed {
    /** Extras of the intent that identify() fires: the activity types and their possibilities. */
    public static final String EXTRA_TYPES = "standin.location.EXTRA_TYPES";
    public static final String EXTRA_POSSIBILITIES = "standin.location.EXTRA_POSSIBILITIES";

    private static final List<PendingIntent> sIntents = new ArrayList<>();

    private ActivityFeed() {
    }

    public static synchronized void register(PendingIntent intent) {
        if (!sIntents.contains(intent)) {
            sIntents.add(intent);
        }
    }

    public static synchronized void unregister(PendingIntent intent) {
        sIntents.remove(intent);
    }

    /**
     * Reports that the user is doing activity type (the SDK's constants, e.g. 103 still) with the
     * given possibility (0..100) to every registered PendingIntent; returns how many were fired.
     */
    public static synchronized int identify(Context context, int type, int possibility) {
        Intent fillIn = new Intent()
                .putExtra(EXTRA_TYPES, new int[]{type})
                .putExtra(EXTRA_POSSIBILITIES, new int[]{possibility});
        int sent = 0;
        for (PendingIntent intent : new ArrayList<>(sIntents)) {
            try {
                intent.send(context, 0, fillIn);
                sent++;
            } catch (PendingIntent.CanceledException e) {
                sIntents.remove(intent);
            }
        }
        return sent;
    }
}
