/*
 * Every result is on the boot clock, so any two of them can be subtracted. Only toElapsedRealtime
 * mixes in the wall clock, and its result shifts if the wall clock is changed after the call.
 */
package app.vpn;

import android.os.Process;
import android.os.SystemClock;

/**
 * Times on the clock that counts from boot (SystemClock.elapsedRealtime), in milliseconds. Sleep
 * is counted, and changes of the wall clock do not move it.
 */
public final class TimeUtil {
    private TimeUtil() {
    }

    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    public static long elapsedSince(long time) {
        // Never negative for a time taken from now() earlier, because the boot clock does not go
        // back.
        return now() - time;
    }

    /**
     * When this process started.
     */
    public static long startTime() {
        return Process.getStartElapsedRealtime();
    }

    /**
     * Turns a wall-clock time (System.currentTimeMillis) into a time on this clock.
     */
    public static long toElapsedRealtime(long wallTime) {
        // The gap between wall clock and boot clock is read now: wall 10,000 with boot 4,000 gives
        // a gap of 6,000, so wall time 9,000 maps to 3,000.
        return wallTime - (System.currentTimeMillis() - now());
    }

    /**
     * How long until value next crosses a multiple of period; period itself on a multiple. For
     * example, 125 seconds left with a period of 60 gives 5.
     */
    public static long nextTick(long value, long period) {
        // period must not be 0, or % throws ArithmeticException. A negative value gives a negative
        // rest, since % keeps the sign of value. Exactly on a multiple, for example 120 with
        // period 60, the rest is 0 and 60 is returned.
        long rest = value % period;
        return rest == 0L ? period : rest;
    }
}
