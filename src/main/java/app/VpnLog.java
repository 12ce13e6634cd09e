package app;

import android.util.Log;

import app.vpn.AppLog;

/**
 * Static log front end of the OpenVPN service: every line goes on to AppLog's sink at the matching
 * android.util.Log level, and is dropped while no sink is set.
 */
public final class VpnLog {
    private VpnLog() {
    }

    public static void info(String tag, String message) {
        AppLog.log(Log.INFO, tag, message);
    }

    public static void warn(String tag, String message) {
        AppLog.log(Log.WARN, tag, message);
    }

    public static void error(String tag, String message) {
        AppLog.log(Log.ERROR, tag, message);
    }

    public static void logException(String tag, Throwable error) {
        AppLog.log(Log.ERROR, tag, Log.getStackTraceString(error));
    }
}
