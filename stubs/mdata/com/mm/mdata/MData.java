/*
 * Stand-in for the maker's device-id SDK, which no package registry serves: it keeps one random
 * id per install in SharedPreferences.
 */
package com.mm.mdata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MData {
    public static final String PREFS = "mdata";
    public static final String KEY_MMUID = "mmuid";

    public static synchronized String getMmuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String mmuid = prefs.getString(KEY_MMUID, null);
        if (mmuid == null) {
            mmuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_MMUID, mmuid).apply();
        }
        return mmuid;
    }
}
