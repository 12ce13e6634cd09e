/*
 * Handles the outcome of a JSON request made for a WatchdogService2 owner; the Lifecycle base is
 * given the URL and payload. parseError receives a JSONObject and asks
 * WatchdogService2.checkFailure to judge it. A true answer clears the owner's stored timestamp,
 * removes a settings entry and tells the listener the work completed. JSON or I/O failures there,
 * and errors passed to dispatch, go through recordTimestamp, which logs the message and, when the
 * config clock is positive, stores that time on the owner and in settings. Tags and keys come from
 * decode, which turns a char array and an int key into a string.
 */
package app.vpn;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import androidx.preference.PreferenceScreen;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonRequest extends Lifecycle {
    /**
     * Mixed into each decoded value through the 0xafa20f2fd15dcc84L constant in decode.
     */
    private static long KEY = 3234237520411084965L;
    private static int counter;
    private static int counterAlt = 1;
    private static int lastSeen;
    private static int state = 1;
    /**
     * Owner whose timestamp is stored or cleared through WatchdogService2's static helpers.
     */
    private WatchdogService2 owner;
    /**
     * Gets onComplete(true) only when checkFailure accepts the response; the error paths never
     * call it.
     */
    private WatchdogService2.Listener listener;

    JsonRequest(WatchdogService2 owner, String url, JSONObject payload, WatchdogService2.Listener listener2) {
        super(url, payload);
        this.owner = owner;
        listener = listener2;
    }

    @Override
    public final void parseError(JSONObject error) {
        // The parity picks between two logging branches that differ only in their decode keys;
        // both log at priority 3.
        int i = state + 113;
        lastSeen = i % 128;
        if ((i % 2 != 0 ? 29 : 16) != 16) {
            Object[] objArr = new Object[1];
            decode(new char[]{}, 26605 - TextUtils.getOffsetAfter("", 1), objArr);
            String tag = ((String) objArr[0]).intern();
            Object[] objArr2 = new Object[1];
            decode(new char[]{}, Long.signum(SystemClock.uptimeMillis()) + 36762, objArr2);
            String text = ((String) objArr2[0]).intern();
            AppLog.LogSink logSink = AppLog.sink;
            if (logSink != null) {
                logSink.log(3, tag, text);
            }
        } else {
            Object[] objArr = new Object[1];
            decode(new char[]{}, 557 - TextUtils.getOffsetAfter("", 0), objArr);
            String tag = ((String) objArr[0]).intern();
            Object[] objArr2 = new Object[1];
            decode(new char[]{}, 36762 - Long.signum(SystemClock.uptimeMillis()), objArr2);
            String text = ((String) objArr2[0]).intern();
            AppLog.LogSink logSink2 = AppLog.sink;
            if (logSink2 != null) {
                logSink2.log(3, tag, text);
            }
        }
        try {
            // checkFailure may throw JSONException or IOException, which are handled below; a
            // false result leaves the stored timestamp, settings and listener untouched.
            if ((WatchdogService2.checkFailure(this.owner, error) ? 0 : 1) != 1) {
                // Clearing to 0 and removing the settings entry undo what recordTimestamp writes.
                // TextUtils.getOffsetAfter("", 0) is 0 and MotionEvent.axisFromString("") is -1,
                // so both key expressions evaluate to 8287.
                WatchdogService2.storeTimestamp(this.owner, 0);
                Object[] objArr = new Object[1];
                decode(new char[]{}, 8287 - TextUtils.getOffsetAfter("", 0), objArr);
                // apply() queues the write asynchronously, and the listener is told straight
                // after.
                AppController.getSettingsEditor().remove(((String) objArr[0]).intern()).apply();
                this.listener.onComplete(true);
            }
        } catch (JSONException e) {
            // The stack trace is logged at priority 5, then recordTimestamp logs a decoded message
            // and may store the current time.
            Object[] objArr = new Object[1];
            decode(new char[]{}, -16776659 - Color.rgb(0, 0, 0), objArr);
            String tag = ((String) objArr[0]).intern();
            String str = Log.getStackTraceString(e);
            AppLog.LogSink logSink3 = AppLog.sink;
            if (logSink3 != null) {
                logSink3.log(5, tag, str);
            }
            Object[] objArr2 = new Object[1];
            decode(new char[]{}, ImageFormat.getBitsPerPixel(0) + 7818, objArr2);
            recordTimestamp(((String) objArr2[0]).intern());
        } catch (IOException e2) {
            // Same handling as the JSON case, with different decode keys.
            Object[] objArr = new Object[1];
            decode(new char[]{}, (ViewConfiguration.getMaximumFlingVelocity() >> 16) + 557, objArr);
            String tag = ((String) objArr[0]).intern();
            String str2 = Log.getStackTraceString(e2);
            AppLog.LogSink logSink4 = AppLog.sink;
            if (logSink4 != null) {
                logSink4.log(5, tag, str2);
            }
            Object[] objArr2 = new Object[1];
            decode(new char[]{}, android.os.Process.getGidForName("") + 41300, objArr2);
            recordTimestamp(((String) objArr2[0]).intern());
            int i2 = lastSeen + 3;
            state = i2 % 128;
            if (i2 % 2 == 0) {
                int i3 = 32 / 0;
            }
        }
    }

    @Override
    public final void dispatch(ErrorDescriptor error) {
        int i = state + 89;
        lastSeen = i % 128;
        boolean odd = i % 2 != 0;
        // Forwards the error text to recordTimestamp; this path makes no listener call.
        recordTimestamp(error.getErrorMessage());
        if (odd) {
            ((Object) null).hashCode();
        }
        int i2 = lastSeen + 13;
        state = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Logs a decoded prefix joined with errorData. When the config clock is positive, it also
     * stores that value on the owner and under the settings key that parseError removes.
     */
    private void recordTimestamp(String errorData) {
        Object[] objArr = new Object[1];
        decode(new char[]{}, ExpandableListView.getPackedPositionType(0L) + 52553, objArr);
        StringBuilder builder = new StringBuilder().append(((String) objArr[0]).intern()).append(errorData);
        Object[] objArr2 = new Object[1];
        decode(new char[]{}, 557 - ExpandableListView.getPackedPositionGroup(0L), objArr2);
        String tag = ((String) objArr2[0]).intern();
        String message = builder.toString();
        AppLog.LogSink logSink = AppLog.sink;
        // Logging is skipped when there is no sink; otherwise counter parity picks priority 5 or
        // 2.
        if ((logSink == null ? '?' : 'B') != '?') {
            int i = lastSeen + 43;
            state = i % 128;
            if ((i % 2 != 0 ? 'L' : 21) != 21) {
                logSink.log(5, tag, message);
            } else {
                logSink.log(2, tag, message);
            }
        }
        long dailyTimestamp = AppController.getConfig().getNow();
        // A getNow() of 0 or less leaves both the owner and settings unchanged.
        if ((dailyTimestamp <= 0 ? 11 : 5) != 11) {
            int i2 = lastSeen + 113;
            state = i2 % 128;
            int i3 = i2 % 2;
            WatchdogService2.storeTimestamp(this.owner, dailyTimestamp);
            Object[] objArr3 = new Object[1];
            decode(new char[]{}, MotionEvent.axisFromString("") + 8288, objArr3);
            AppController.getSettingsEditor().putLong(((String) objArr3[0]).intern(), dailyTimestamp).apply();
        }
    }

    // Decodes an obfuscated string with the given key into retArray[0].
    private static void decode(char[] array, int key, Object[] retArray) {
        // key seeds the LongState that KeyStream.next reads for each char; DecoderForms.M must
        // advance index for both loops to end.
        LongState state2 = new LongState();
        state2.key = key;
        long[] values = new long[array.length];
        state2.index = 0;
        while ((state2.index >= array.length ? '_' : '\\') != '_') {
            int i = counterAlt + 83;
            counter = i % 128;
            if (!(i % 2 == 0)) {
                values[state2.index] = KeyStream.next(array[state2.index], state2, state2) % (0xafa20f2fd15dcc84L ^ KEY);
            } else {
                values[state2.index] = KeyStream.next(array[state2.index], state2, state2) ^ (0xafa20f2fd15dcc84L ^ KEY);
            }
            DecoderForms.M(state2, state2);
        }
        // The second pass narrows each long to a char, keeping its low 16 bits; an empty input
        // array gives an empty string.
        char[] buffer2 = new char[array.length];
        state2.index = 0;
        int i2 = counter + 111;
        counterAlt = i2 % 128;
        int i3 = i2 % 2;
        while (state2.index < array.length) {
            buffer2[state2.index] = (char) values[state2.index];
            DecoderForms.M(state2, state2);
        }
        retArray[0] = new String(buffer2);
    }
}
