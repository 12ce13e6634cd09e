/*
 * Static relay that hands log lines to whichever LogSink is installed in sink; while sink is null,
 * every call does nothing. The two Throwable variants append a newline and Log.getStackTraceString
 * of the throwable to the message, then log it at level 6, Android's Log.ERROR value.
 */
package app.vpn;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class AppLog {
    static final Map<String, Integer> levels = new HashMap();
    public static LogSink sink;

    /** Hands one line on to the sink; dropped while no sink is set. */
    public static void log(int level, String tag, String message) {
        // Reading the field once into a local means the null check and the call use the same sink,
        // even if another thread swaps sink in between.
        LogSink logSink = sink;
        if (logSink != null) {
            logSink.log(level, tag, message);
        }
    }

    public static void logError(String str, String str2, Throwable th) {
        String str3 = str2 + "\n" + Log.getStackTraceString(th);
        LogSink logSink = sink;
        if (logSink != null) {
            logSink.log(6, str, str3);
        }
    }

    public static void logWarning(String str, String str2, Throwable th) {
        String str3 = str2 + "\n" + Log.getStackTraceString(th);
        LogSink logSink = sink;
        if (logSink != null) {
            logSink.log(6, str, str3);
        }
    }

    public interface LogSink {
        void flush();

        void log(int i, String str, String str2);

        void logMessage(String str);

        void setTagLevel(String str, int i);
    }
}
