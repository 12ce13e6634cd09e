/*
 * Sends error reports through the application's tracker with a short device description, and
 * supplies a reporter that does nothing. reportError returns at once when the tracker is disabled.
 * Otherwise it builds a JSON object from the brand, the build fingerprint and the os.version
 * property, nests it under "device", and passes it on with the tag, the throwable and the message.
 */
package app.vpn;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashLogger {
    public static void reportError(String tag, Throwable error, String message) {
        if (!AppController.getTracker().isEnabled()) {
            return;
        }

        final String osVersion = System.getProperty("os.version");
        // When os.version is unset, the build value is the fingerprint alone. Otherwise a slash
        // and the kernel version are appended, as in fingerprint + "/4.14.1".
        final String osVersionStr = osVersion == null ? "" : "/" + osVersion;

        try {
            final JSONObject errorData = new JSONObject()
                    .put("brand", Build.BRAND)
                    .put("build", Build.FINGERPRINT + osVersionStr);

            final JSONObject newJsonObject = new JSONObject().put("device", errorData);

            // A JSONException while building the object drops the report silently rather than
            // throwing from an error path.
            AppController.getTracker().sendError(tag, newJsonObject, error, message);
        } catch (final JSONException unused) {

        }
    }

    /**
     * It reports itself disabled and never ready, so when it is the active tracker reportError
     * returns before building any JSON.
     */
    static final class NoopCrashLogger implements EventReporter {
        @Override
        public final void addReadyCallback(final EventReporter.ReadyCallback readyCallback) {
        }

        @Override
        public final boolean isEnabled() {
            return false;
        }

        @Override
        public final boolean isReady() {
            return false;
        }

        @Override
        public final void sendError(final String name, final JSONObject data, final Throwable error, final String message) {
        }

        @Override
        public final void sendEvent(final String name, final JSONObject data, final boolean immediate) {
        }

        @Override
        public final void start() {
        }
    }
}
