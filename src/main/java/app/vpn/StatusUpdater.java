/*
 * Checks and refreshes the client status from the gateway while the VPN is active. Each run
 * returns at once unless more than 60000 ms have passed since lastCheck. It then waits until the
 * time since lastSync exceeds nextDelay, a randomized number of seconds. After that wait, and
 * unless the config's age is below nextDelay, it logs the update, asks the monitor to refresh,
 * records lastSync and draws a new delay. The timestamps and the delay are instance fields, so the
 * state carries across runs only if the same instance is reused.
 */
package app.vpn;

import android.view.KeyEvent;

import app.vpn.AppLog.LogSink;

final class StatusUpdater implements Runnable {
    // Control-flow counters; they only ever take the parities the live branches expect
    private static int decodeCounterA;
    private static int decodeCounterB = 1;
    private static long streamSeed = -799629903873719972L;
    private static int counterA = 1;
    private static int counterB;
    private long lastCheck;
    private long lastSync;
    private Base base;
    private long nextDelay;

    StatusUpdater(Base base) {
        this.base = base;
        nextDelay = randomDelay();
    }

    // 3600 with a random spread of up to 300 either way
    private static long randomDelay() {
        int step = counterA + 75;
        counterB = step % 128;
        // The long cast truncates toward zero, so the result runs from 3300 to 3899; a random
        // value of 0.75 gives 150, and so 3750.
        double random = Math.random();
        int next = counterA + 39;
        counterB = next % 128;
        return (long) ((random - 0.5) * 600.0) + 3600L;
    }

    @Override
    public final void run() {
        // The 60000 ms gate limits the sync check to about once a minute while the VPN is active.
        if (Base.getVpnStatus().isActive() && TimeUtil.elapsedSince(lastCheck) > 60000L) {
            int step = counterB + 21;
            counterA = step % 128;
            if (step % 2 == 0) {
                lastCheck = TimeUtil.now();
                long sinceSync = TimeUtil.elapsedSince(lastSync);
                long delay = nextDelay;
                ((Object) null).hashCode();
                if (sinceSync <= delay) {
                    return;
                }
            } else {
                lastCheck = TimeUtil.now();
                // nextDelay counts seconds, so it is multiplied by 1000 before it is compared with
                // the elapsed milliseconds.
                if (TimeUtil.elapsedSince(lastSync) <= nextDelay * 1000L) {
                    return;
                }
            }
            // A skipped refresh leaves lastSync unchanged, so the next check a minute later tries
            // again.
            if (!AppController.getConfig().isAgeBelow(nextDelay)) {
                int next = counterB + 123;
                counterA = next % 128;
                char[] encodedTag = {};
                int tagOffset = 1 - KeyEvent.keyCodeFromString("");
                Object[] result = new Object[1];
                decode(encodedTag, tagOffset, result);
                String tag = ((String) result[0]).intern();
                LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, tag, "update client-status from GW");
                }
                AppController.getMonitor().refresh(1);
                // The sync time is recorded and a new delay drawn only after refresh(1) has been
                // requested.
                lastSync = TimeUtil.now();
                nextDelay = randomDelay();
            }
        }
    }

    // Decodes an obfuscated string into out[0]; the first four chars are the key block
    private static void decode(char[] encoded, int offset, Object[] out) {
        StreamCipherState state = new StreamCipherState();
        char[] chars = StreamCipherState.prepare(streamSeed ^ 0x6132146c6e54ff15L, encoded, offset);
        state.index = 4;
        while (state.index < chars.length) {
            int step = decodeCounterA + 93;
            decodeCounterB = step % 128;
            state.position = state.index - 4;
            // From index 4 on, each char is XORed with the key char at index % 4 and then mixed
            // with its position, counted from 0 after the four-char key block.
            chars[state.index] = KeyStream.Mixer.mix(chars[state.index] ^ chars[state.index % 4], state.position, streamSeed);
            CipherStep.advance(state, state);
            int next = decodeCounterB + 85;
            decodeCounterA = next % 128;
        }
        out[0] = new String(chars, 4, chars.length - 4);
    }
}
