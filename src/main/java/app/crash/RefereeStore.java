/*
 * Static accessors over one private SharedPreferences file, which is opened through
 * CrashConfig.appContext on every call, so appContext must be set first. Each host's address list
 * is JSON array text under "hosts_" plus the host name. The version, interval and last update time
 * each have a fixed key. Writes use apply, so they reach disk asynchronously.
 */
package app.crash;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps HostResolver's address lists, the config version, its update interval and the time of the
 * last update in SharedPreferences.
 */
public class RefereeStore {
    public static final String PREFS = "rifle_referee";
    public static final String KEY_HOSTS = "hosts_";
    public static final String KEY_VERSION = "version";
    public static final String KEY_UPDATE_INTERVAL = "update_interval";
    public static final String KEY_LAST_UPDATE = "last_update";

    private static SharedPreferences prefs() {
        return CrashConfig.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static List<String> loadHosts(String host) {
        List<String> hosts = new ArrayList<>();
        try {
            // A missing key reads as "[]" and gives an empty list. Text that fails to parse is
            // logged, and only the entries read before the failure are returned.
            JSONArray array = new JSONArray(prefs().getString(KEY_HOSTS + host, "[]"));
            for (int i = 0; i < array.length(); i++) {
                hosts.add(array.getString(i));
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
        return hosts;
    }

    public static void saveHosts(String host, List<String> hosts) {
        // A later save for the same host replaces the whole list.
        prefs().edit().putString(KEY_HOSTS + host, new JSONArray(hosts).toString()).apply();
    }

    public static void saveVersion(int version) {
        prefs().edit().putInt(KEY_VERSION, version).apply();
    }

    public static void saveUpdateInterval(long interval) {
        prefs().edit().putLong(KEY_UPDATE_INTERVAL, interval).apply();
    }

    public static long loadUpdateInterval(long defaultInterval) {
        // Gives defaultInterval until saveUpdateInterval has run once.
        return prefs().getLong(KEY_UPDATE_INTERVAL, defaultInterval);
    }

    public static void saveLastUpdate(long time) {
        prefs().edit().putLong(KEY_LAST_UPDATE, time).apply();
    }

    /**
     * The time of the last update, 0 before any.
     */
    public static long loadLastUpdate() {
        return prefs().getLong(KEY_LAST_UPDATE, 0L);
    }
}
