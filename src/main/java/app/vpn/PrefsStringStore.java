/*
 * Stores and reads single string values in a private SharedPreferences file, exposed through the
 * Reporter interface.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStringStore implements Reporter {
    private final SharedPreferences prefs;

    public PrefsStringStore(Context context) {
        this.prefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
    }

    @Override
    public final String format(String keyName, String defaultValue) {
        // Reads and writes synchronize on the same instance, so a read never overlaps a write made
        // through this object.
        synchronized (this) {
            return prefs.getString(keyName, defaultValue);
        }
    }

    @Override
    public final void report(String keyName, String value) {
        synchronized (this) {
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            prefs.edit().putString(keyName, value).apply();
        }
    }
}
