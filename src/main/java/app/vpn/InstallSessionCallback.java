/*
 * Watches one PackageInstaller session for a package and, once that session finishes or turns
 * inactive, logs the event, cancels pending work on the shared Handler, unregisters itself and
 * runs the completion. The sessionId, packageName, installer, handler and completion come in
 * through the constructor, and the callbacks only read them. Every callback also updates the
 * static counters. decodeString builds the log tag, and rethrow passes its failures on unchanged.
 */
package app.vpn;

import android.content.pm.PackageInstaller;
import android.os.Handler;

import androidx.preference.ListPreference;

final class InstallSessionCallback extends PackageInstaller.SessionCallback {
    private static int tickCountB = 1;
    private static char[] decodeTableCopy = {};
    private static int tickCountA;
    private static int counterA = 1;
    private static int counterB;
    /**
     * Events whose session id differs from this value are ignored by onActiveChanged and
     * onFinished.
     */
    private int sessionId;
    private String packageName;
    private PackageInstaller installer;
    private Runnable completion;
    /**
     * clearPendingInstalls posts its two-minute timeout on this same Handler, so clearing it here
     * stops that timeout from also unregistering and running the completion.
     */
    private Handler handler;

    InstallSessionCallback(int sessionId, String packageName, Handler handler, PackageInstaller installer, Runnable completion) {
        super();
        this.sessionId = sessionId;
        this.packageName = packageName;
        this.handler = handler;
        this.installer = installer;
        this.completion = completion;
    }

    @Override
    public final void onCreated(int sessionId) {
        int tickCount = counterB + 7;
        counterA = tickCount % 128;
        int parity = tickCount % 2;
    }

    @Override
    public final void onBadgingChanged(int id) {
        int tickCount = counterA + 125;
        counterB = tickCount % 128;
        int flag = tickCount % 2 != 0 ? 0 : 1;
        if (flag != 1) {
            int crash = ((Object[]) null).length;
        }
    }

    @Override
    public final void onActiveChanged(int arg, boolean isActive) {
        // Only a change to inactive ends the wait; a change to active just updates the counters at
        // the end.
        if (!isActive) {
            int tickCount = counterB + 37;
            counterA = tickCount % 128;
            if ((tickCount % 2 == 0 ? 0 : 1) != 0) {
                if (arg != this.sessionId) {
                    int skipTick = counterA + 121;
                    counterB = skipTick % 128;
                    int skipParity = skipTick % 2;
                    return;
                }
            } else {
                int id = this.sessionId;
                int crash = 24 / 0;
                if (arg != id) {
                    int skipTick = counterA + 121;
                    counterB = skipTick % 128;
                    int skipParity = skipTick % 2;
                    return;
                }
            }

            // The tag is built by decodeString from this mask and interned, so every call yields
            // one shared String instance.
            byte[] mask = {0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 1};
            Object[] out = new Object[1];
            decodeString(mask, false, new int[]{}, out);
            String decoded = ((String) out[0]).intern();
            String message = "PackageInstaller onActiveChanged: " + this.packageName + ": " + isActive;
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                int logTick = counterA + 55;
                counterB = logTick % 128;
                // The priority depends on the parity of logTick. For example, with counterA at 0,
                // logTick is 55, which is odd, so 47 is chosen and the priority is 4; an even
                // logTick gives 49 and priority 3.
                sink.log((logTick % 2 != 0 ? 47 : 49) == 49 ? 3 : 4, decoded, message);
            }

            // The order matters: cancel the pending timeout, stop further callbacks by
            // unregistering, and only then signal completion. This way the completion is not raced
            // by the Handler.
            this.handler.removeCallbacksAndMessages(null);
            this.installer.unregisterSessionCallback(this);
            this.completion.run();
        }
        int endTick = counterA + 121;
        counterB = endTick % 128;
        int endParity = endTick % 2;
    }

    @Override
    public final void onProgressChanged(int previous, float next) {
        int tickCount = counterA + 41;
        counterB = tickCount % 128;
        int parity = tickCount % 2;
    }

    @Override
    public final void onFinished(int id, boolean success) {
        // Unlike onActiveChanged, this runs for any outcome of the matching session, whether
        // success is true or false.
        if (id != this.sessionId) {
            return;
        }
        byte[] mask = {0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 1};
        Object[] out = new Object[1];
        decodeString(mask, false, new int[]{}, out);
        String decoded = ((String) out[0]).intern();
        String message = "PackageInstaller onFinished: " + this.packageName + ": " + success;
        AppLog.LogSink sink = AppLog.sink;
        // When a sink exists, the message is always logged at priority 3.
        if ((sink != null ? 88 : 48) == 88) {
            int tickCount = counterB + 91;
            counterA = tickCount % 128;
            int parity = tickCount % 2;
            sink.log(3, decoded, message);
            int afterTick = counterB + 75;
            counterA = afterTick % 128;
            int afterParity = afterTick % 2;
        }

        this.handler.removeCallbacksAndMessages(null);
        this.installer.unregisterSessionCallback(this);
        this.completion.run();
    }

    // Decodes an obfuscated string into out[0].
    private static void decodeString(byte[] mask, boolean reverse, int[] params, Object[] out) {
        try {
            Cursor cursor = new Cursor();
            int startIndex = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            // Before slicing, each char of the static table is mapped through CharTransform.apply
            // into a fresh array, which leaves the stored table unchanged.
            char[] table = decodeTableCopy;
            if (table != null) {
                int tableLength = table.length;
                char[] mapped = new char[tableLength];
                for (int index = 0; index < tableLength; index++) {
                    mapped[index] = CharTransform.apply(table[index]);
                }
                table = mapped;
            }

            char[] chars = new char[length];
            // params[0] and params[1] pick the slice of the mapped table that is decoded.
            System.arraycopy(table, startIndex, chars, 0, length);
            if ((mask != null ? 0 : 1) != 1) {
                int tickCount = tickCountA + 119;
                tickCountB = tickCount % 128;
                int parity = tickCount % 2;
                char[] result = new char[length];
                cursor.pos = 0;
                char previous = '\0';
                // Each output char is derived from the input char and the previous output char,
                // starting from '\0'. The mask bit at the same position chooses DecoderForms.K
                // when it is 1 and CharCipher.Ops.combine when it is 0.
                while (cursor.pos < length) {
                    int loopTick = tickCountB + 11;
                    tickCountA = loopTick % 128;
                    int loopParity = loopTick % 2;
                    if (mask[cursor.pos] == 1) {
                        result[cursor.pos] = DecoderForms.K(chars[cursor.pos], previous);
                        int afterTick = tickCountB + 111;
                        tickCountA = afterTick % 128;
                        int afterParity = afterTick % 2;
                    } else {
                        result[cursor.pos] = CharCipher.Ops.combine(chars[cursor.pos], previous);
                    }
                    previous = result[cursor.pos];
                    Counters.advance(cursor, cursor);
                }
                chars = result;
            }

            // This rotates left by rotation places. For example, with length 5 and rotation 2,
            // "abcde" becomes "cdeab": split is 3, temp[0..1] goes to chars[3..4], and temp[2..4]
            // goes to chars[0..2].
            if (rotation > 0) {
                char[] temp = new char[length];
                System.arraycopy(chars, 0, temp, 0, length);
                int split = length - rotation;
                System.arraycopy(temp, 0, chars, split, rotation);
                System.arraycopy(temp, rotation, chars, 0, split);
            }

            if (reverse) {
                char[] reversed = new char[length];
                cursor.pos = 0;
                while (cursor.pos < length) {
                    int tickCount = tickCountB + 123;
                    tickCountA = tickCount % 128;
                    if (tickCount % 2 != 0) {
                        reversed[cursor.pos] = chars[cursor.pos * length / 0];
                        cursor.pos -= 0;
                        continue;
                    }
                    // Reverses the order, so index 0 takes the last char and index length-1 takes
                    // the first.
                    reversed[cursor.pos] = chars[length - cursor.pos - 1];
                    cursor.pos++;
                }
                chars = reversed;
            }

            // Every char is lowered by params[2] when that value is positive.
            if ((shift > 0 ? 17 : 43) == 17) {
                cursor.pos = 0;
                while (cursor.pos < length) {
                    chars[cursor.pos] = (char) (chars[cursor.pos] - params[2]);
                    cursor.pos++;
                }
            }

            out[0] = new String(chars);
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, reaches the caller unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Erasure makes the cast to T a no-op at runtime. The generic throws clause lets a checked
     * exception escape without being declared, and the RuntimeException return type lets callers
     * write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
