/*
 * Keeps a repeating twelve-hour alarm that re-delivers this receiver's action, and on each
 * matching broadcast has the AppController monitor schedule and reset itself. schedule registers
 * the alarm only when a lookup finds no PendingIntent with the same request code and intent.
 * onReceive acts only on that action, and only while the AppController instance exists. Log tags
 * come from decode, which builds a string from a slice of the static key table.
 */
package app.vpn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.preference.ListPreference;

public class HalfDailyReceiver extends BroadcastReceiver {
    /**
     * Rolling counters kept in 0..127 by the % 128 updates in each method; their values are used
     * only through parity checks.
     */
    private static int counter;
    private static int counterAlt = 1;
    /**
     * Character table that decode takes its slices from; the static initializer fills it through
     * initKey before any method runs.
     */
    private static char[] key;
    private static int state = 1;
    private static int lastSchedule;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Acts only on the alarm's own action, and only when the AppController singleton exists,
        // since the monitor calls below go through it; any other broadcast falls through to the
        // counter update.
        if ((!"com.telteno.vpn.core.HALF_DAILY_EVENT".equals(intent.getAction()) ? (char) 6 : '+') != 6 && (AppController.getInstance() != null ? '(' : 'c') == '(') {
            int i = lastSchedule + 3;
            state = i % 128;
            // Both branches log the same debug line, so the parity only selects between identical
            // paths.
            if (i % 2 == 0) {
                Object[] objArr = new Object[1];
                decode(new byte[]{}, false, new int[]{}, objArr);
                String tag = ((String) objArr[0]).intern();
                AppLog.LogSink logSink = AppLog.sink;
                if (logSink != null) {
                    logSink.log(3, tag, "half-daily");
                }
            } else {
                Object[] objArr = new Object[1];
                decode(new byte[]{}, false, new int[]{}, objArr);
                String tag = ((String) objArr[0]).intern();
                AppLog.LogSink logSink = AppLog.sink;
                if (logSink != null) {
                    logSink.log(3, tag, "half-daily");
                }
            }
            // Runs on each tick: the monitor gets 79200 through schedule, then reset(0).
            AppController.getMonitor().schedule(79200L);
            AppController.getMonitor().reset(0);
        }
        int i3 = state + 'A';
        lastSchedule = i3 % 128;
        int i4 = i3 % 2;
    }

    static {
        initKey();
        int i = state + 87;
        lastSchedule = i % 128;
        if (i % 2 != 0) {
            int i2 = 58 / 0;
        }
    }

    /**
     * Registers the repeating alarm only when none is pending for this intent, so repeated calls
     * do not stack alarms.
     */
    public static void schedule(Context context) {
        int i = state + '_';
        lastSchedule = i % 128;
        int i1 = i % 2;
        // "alarm" is the value of Context.ALARM_SERVICE; a null manager skips registration
        // entirely.
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService("alarm");
        if (alarmMgr != null) {
            Intent intent = new Intent(context, HalfDailyReceiver.class);
            intent.setAction("com.telteno.vpn.core.HALF_DAILY_EVENT");
            // Only register the alarm when no matching pending intent exists yet
            if (PendingIntent.getBroadcast(context, 1, intent, 603979776) == null) {
                // Alarm type 3 is ELAPSED_REALTIME, which does not wake the device. The first fire
                // is 900000 ms (15 min) after TimeUtil.now(), then every 43200000 ms (12 h),
                // inexact so the system may batch it. 201326592 is FLAG_UPDATE_CURRENT |
                // FLAG_IMMUTABLE.
                alarmMgr.setInexactRepeating(3, TimeUtil.now() + 900000L, 43200000L, PendingIntent.getBroadcast(context, 1, intent, 201326592));
                return;
            }
        }
        int i2 = state + '_';
        lastSchedule = i2 % 128;
        int i3 = i2 % 2;
    }

    // Decodes an obfuscated string from the shared key table into retArray[0].
    private static void decode(byte[] obfuscated, boolean reverse, int[] obfData, Object[] retArray) {
        // An empty obfData gives the empty string without touching the key table, and every call
        // in this class passes an empty one.
        if (obfData.length == 0) { retArray[0] = ""; return; }
        try {
            RequestState state2 = new RequestState();
            // obfData holds four ints: the start and length of the slice in the key table, a value
            // subtracted from every char at the end, and a left-rotation amount.
            int offset = obfData[0];
            int length = obfData[1];
            int offsetShift = obfData[2];
            int reverseShift = obfData[3];
            char[] sharedDataRef = key;
            if (sharedDataRef != null) {
                // Each key char goes through CharTransform.convert into a fresh buffer, so the
                // static table keeps its contents.
                char[] buffer = new char[sharedDataRef.length];
                for (int j = 0; (j < buffer.length ? '5' : 'H') == '5'; j++) {
                    int i = counterAlt + 63;
                    counter = i % 128;
                    int i2 = i % 2;
                    buffer[j] = CharTransform.convert(sharedDataRef[j]);
                }
                sharedDataRef = buffer;
            }
            char[] keySegment = new char[length];
            // Throws if offset + length runs past the table; the catch below rethrows any
            // throwable unchanged.
            System.arraycopy(sharedDataRef, offset, keySegment, 0, length);
            // With a flag array, each char is chained with the previous decoded char, starting
            // from 0. Flag byte 1 picks DecoderForms.K and any other value picks CharCipher.chain.
            // The flag array must be at least length long.
            if (!(obfuscated == null)) {
                char[] deobfuscated = new char[length];
                state2.index = 0;
                char prev = 0;
                while (state2.index < keySegment.length) {
                    if ((obfuscated[state2.index] == 1 ? '9' : 24) == '9') {
                        deobfuscated[state2.index] = DecoderForms.K(keySegment[state2.index], prev);
                    } else {
                        deobfuscated[state2.index] = CharCipher.chain(keySegment[state2.index], prev);
                    }
                    prev = deobfuscated[state2.index];
                    // The loop only ends if Shuffler.advance moves index forward.
                    Shuffler.advance(state2, state2);
                }
                keySegment = deobfuscated;
            }
            // Rotates left by reverseShift. With length 5, "abcde" and reverseShift 2, leftSize is
            // 3, "ab" lands at positions 3..4 and "cde" at 0..2, giving "cdeab".
            if (reverseShift > 0) {
                char[] tmp = new char[length];
                System.arraycopy(keySegment, 0, tmp, 0, length);
                int leftSize = length - reverseShift;
                System.arraycopy(tmp, 0, keySegment, leftSize, reverseShift);
                System.arraycopy(tmp, reverseShift, keySegment, 0, leftSize);
                int i3 = counter + 125;
                counterAlt = i3 % 128;
                int i4 = i3 % 2;
            }
            char[] keySegment2 = keySegment;
            // The optional full reversal runs after the rotation, so "cdeab" would become "baedc".
            if (reverse) {
                char[] reversed = new char[length];
                for (state2.index = 0; state2.index < length; state2.index++) {
                    reversed[state2.index] = keySegment2[(length - state2.index) - 1];
                }
                keySegment2 = reversed;
            }
            // Subtracts offsetShift from every char in place; with offsetShift 3, 'd' (100)
            // becomes 'a' (97).
            if (offsetShift > 0) {
                int i5 = counter + 123;
                counterAlt = i5 % 128;
                int i6 = i5 % 2;
                state2.index = 0;
                while (state2.index < length) {
                    int i7 = counterAlt + 85;
                    counter = i7 % 128;
                    int i8 = i7 % 2;
                    keySegment2[state2.index] = (char) (keySegment2[state2.index] - offsetShift);
                    state2.index++;
                }
            }
            String decodedStatic = new String(keySegment2);
            int i9 = counterAlt + 57;
            counter = i9 % 128;
            int i10 = i9 % 2;
            retArray[0] = decodedStatic;
        } catch (Throwable th) {
            // sneakyThrow lets checked exceptions leave a method that declares none.
            throw sneakyThrow(th);
        }
    }

    /**
     * Called from the static initializer, so the table is set before any other code in the class
     * reads it.
     */
    static void initKey() {
        key = new char[]{};
    }

    /**
     * The unchecked cast to T lets any Throwable be thrown without a throws clause; the
     * RuntimeException return type only lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
