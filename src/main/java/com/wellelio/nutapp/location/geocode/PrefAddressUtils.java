/*
 * Stores one MixAddress per nutUuid as JSON in the private preferences file
 * "nut_disconnect_address". A later save for the same nutUuid overwrites the earlier one.
 */
package com.wellelio.nutapp.location.geocode;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.wellelio.nutapp.GsonHelper;

public class PrefAddressUtils {

    public static void setAddress(Context context, String nutUuid, MixAddress address) {
        if(context == null){
            return;
        }
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(nutUuid, GsonHelper.getInstance().toJson(address));
        // commit writes synchronously, so the address is on disk when setAddress returns.
        editor.commit();
    }

    /**
     * Returns null for a null context, a missing key or an empty stored string; otherwise it
     * parses the stored JSON back into a MixAddress.
     */
    public static MixAddress getAddress(Context context, String nutUuid) {
        if(context == null){
            return null;
        }
        String addressJson = getPreferences(context).getString(nutUuid, "");
        MixAddress address = null;
        if(!TextUtils.isEmpty(addressJson)){
            address = GsonHelper.getClassFromJsonString(addressJson, MixAddress.class);
        }
        return address;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("nut_disconnect_address",
                Context.MODE_PRIVATE);
    }
}
