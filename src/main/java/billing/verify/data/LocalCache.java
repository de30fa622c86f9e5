/*
 * Stores strings in a private SharedPreferences file. Each getInstance call returns a new wrapper
 * over that same store.
 */
package billing.verify.data;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalCache {
    private static final String PREFS_NAME = "billing_verify_cache";

    private final SharedPreferences prefs;

    private LocalCache(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    // Android keeps one SharedPreferences per name, so each call sees the same data
    public static LocalCache getInstance(Context context) {
        // The application context means the wrapper never holds on to an activity.
        return new LocalCache(context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public String getString(String key) {
        // A missing key gives an empty string, not null, so callers test for emptiness.
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk later, so the next getString already
        // sees the value.
        prefs.edit().putString(key, value).apply();
    }
}
