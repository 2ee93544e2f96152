// Stand-in world piece: the push vendors' servers (Huawei, Xiaomi, OPPO/Heytap, vivo), which no host
// here has. The vendor SDK stand-ins register the app here for a token and get the app's
// registration results delivered through it; whoever drives the app (start command, tests) reads the
// token with getToken() and pushes a message with inject(). A delivery is an intent with the vendor's
// action, handed to the app component that the manifest declares for it: a service is started, a
// receiver gets a broadcast.
package standin.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PushCloud {
    public static final String HUAWEI = "com.huawei.push.action.MESSAGING_EVENT";
    public static final String XIAOMI = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String OPPO = "com.heytap.mcs.action.RECEIVE_MCS_MESSAGE";
    public static final String VIVO = "com.vivo.pushclient.action.RECEIVE";

    /** Extras of a delivery: a new token, or a pushed message. */
    public static final String EXTRA_TOKEN = "standin.push.EXTRA_TOKEN";
    public static final String EXTRA_MESSAGE = "standin.push.EXTRA_MESSAGE";

    private static final Map<String, String> sTokens = new HashMap<>();

    private PushCloud() {
    }

    /** The app's token at vendor (one of the constants above), a new one when it has none. */
    public static synchronized String register(String vendor) {
        String token = sTokens.get(vendor);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sTokens.put(vendor, token);
        }
        return token;
    }

    /** Push at vendor is off for the app: its token is dropped. */
    public static synchronized void unregister(String vendor) {
        sTokens.remove(vendor);
    }

    /** The app's token at vendor, or null when push there is off. */
    public static synchronized String getToken(String vendor) {
        return sTokens.get(vendor);
    }

    /**
     * Pushes message to the app through vendor, as that vendor's service hands it on (Xiaomi: a
     * pass-through message; vivo: a clicked notification). False when push at vendor is off.
     */
    public static boolean inject(Context context, String vendor, String message) {
        return getToken(vendor) != null && deliver(context, vendor, EXTRA_MESSAGE, message);
    }

    /** Hands extra=value to the app's component for vendor; false when the app declares none. */
    public static boolean deliver(Context context, String vendor, String extra, String value) {
        Intent intent = new Intent(vendor).setPackage(context.getPackageName()).putExtra(extra, value);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
        for (ResolveInfo info : services) {
            context.startService(new Intent(intent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
        }
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : receivers) {
            context.sendBroadcast(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
        }
        return !services.isEmpty() || !receivers.isEmpty();
    }
}
