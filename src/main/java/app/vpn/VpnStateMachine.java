/*
 * Turns raw state strings into VpnStatus objects, drops repeats and a few disallowed transitions,
 * and keeps a counter and a pending flag that callers read. Accepted transitions are reported to a
 * StateListener. scheduleHealthCheck starts an asynchronous check through AppController's monitor
 * when the current state code is 10. Its callbacks report a result only if the network snapshot is
 * still the same object; a failure is also reported only if updateState has not replaced the state
 * since the check began.
 */
package app.vpn;

import androidx.preference.PreferenceScreen;

import com.android.billingclient.api.Purchase;

/**
 * Tracks VPN connection state transitions reported as state strings
 * and runs session health checks on the current network connection.
 */
final class VpnStateMachine {

    interface StateListener {
        /**
         * The address is set only for code 2; code 1 passes null.
         */
        void onStateChanged(String connectedAddress, int previousStateCode);
        void onHealthResult(boolean ok);
        void onDisconnect();
    }

    private static long stringKey;

    static {
        initStringKey();
    }

    private final StateListener listener;
    /**
     * Volatile so that a replacement made in updateState is seen by the health-check callbacks,
     * which compare it by reference.
     */
    private volatile VpnStatus state;
    /**
     * Counter that codes 1 and 10 set to -1; codes 1 and 2 then increment it.
     */
    private int stateCode;
    /**
     * Set by code 4 and cleared by codes 1 or 2; it blocks shouldRetry while set.
     */
    private boolean pending;

    VpnStateMachine(StateListener listener) {
        this.state = new VpnStatus();
        this.listener = listener;
    }

    final int getStateCode() {
        return stateCode;
    }

    /**
     * Caps the counter at 4 and leaves smaller values unchanged.
     */
    final void resetStateCode() {
        if (stateCode > 4) stateCode = 4;
    }

    final int readStateCode() {
        return state.getStateCode();
    }

    final boolean shouldRetry() {
        return !pending && readStateCode() >= 7;
    }

    final void updateState(String rawState) {
        if (rawState == null) return;
        int prevStateCode = readStateCode();
        VpnStatus next = new VpnStatus(rawState);
        // An equal status counts as no transition, so repeated strings cause no log entry or
        // callback.
        if (next.equals(state)) return;
        int code = next.getStateCode();
        // Codes 5 or 6 that arrive right after code 10 are dropped.
        if ((code == 5 || code == 6) && prevStateCode == 10) return;
        // After code 99, only codes 1, 2 or 11 are accepted.
        if (prevStateCode == 99 && (code != 1 && code != 2 && code != 11)) {
            log(decodeString(new char[]{}, 36833).intern(), "signaled, ignoring state: " + next.getStateName());
            return;
        }
        state = next;
        log(decodeString(new char[]{}, 36833).intern(), "got state: " + state.getStateName());
        String address = null;
        switch (code) {
            // Falls through into case 2, so code 1 also clears pending and notifies. Example: the
            // counter goes to -1, the check below sees it negative and increments it to 0.
            case 1:
                stateCode = -1;
            case 2:
                if (code == 2) address = state.getAddress();
                pending = false;
                // Coming from 99, a non-negative counter is not bumped. For example, counter 2
                // with code 2 after 99 stays 2, while after any other code it becomes 3.
                if (stateCode < 0 || prevStateCode != 99) stateCode++;
                listener.onStateChanged(address, prevStateCode);
                break;
            // Code 4 only marks pending and makes no listener call.
            case 4:
                pending = true;
                break;
            case 10:
                stateCode = -1;
                listener.onDisconnect();
                break;
        }
    }

    final void scheduleHealthCheck(NetworkMonitor networkMonitor) {
        NetworkSnapshot startSnapshot = networkMonitor.currentSnapshot();
        if (startSnapshot == null) return;
        // Also needs a snapshot; without one no check is started.
        if (readStateCode() != 10) return;
        // Captured so the callbacks can tell whether the network or the state changed while the
        // check ran.
        final VpnStatus connectedState = state;
        final NetworkSnapshot snap = startSnapshot;
        AppController.getMonitor().checkHealth(new Dispatcher.ResponseCallback() {
            private final char[] data = {};
            private final long key = 4492929120404004750L;

            @Override
            public void onSuccess() {
                // Reference comparison: results for an older network snapshot are logged and
                // dropped.
                if (networkMonitor.currentSnapshot() != snap) {
                    log(decode((char) 1895, 25, 0).intern(), "session health check completed for not current network connection");
                    return;
                }
                log(decode((char) 1895, 25, 0).intern(), "session health ok");
                listener.onHealthResult(true);
            }

            @Override
            public void onFailure(String s) {
                if (networkMonitor.currentSnapshot() != snap) {
                    log(decode((char) 1895, 25, 0).intern(), "session health check failed for not current network connection: " + s);
                } else if (connectedState == state) {
                    log(decode((char) 1895, 25, 0).intern(), "session health not ok: " + s);
                    listener.onHealthResult(false);
                } else {
                    log(decode((char) 1895, 25, 0).intern(), "session health check failed but openvpn already disconnected");
                }
            }

            // Decodes an obfuscated string constant from the embedded data.
            private String decode(char seed, int length, int offset) {
                DecodeCursor cursor = new DecodeCursor();
                long[] decoded = new long[length];
                cursor.position = 0;
                while (cursor.position < length) {
                    decoded[cursor.position] = CharMixer.mix(CharTables.table.map(data[cursor.position + offset]), cursor.position, key, seed);
                    DecoderForms.h(cursor, cursor);
                }
                char[] chars = new char[length];
                cursor.position = 0;
                while (cursor.position < length) {
                    chars[cursor.position] = (char) (int) decoded[cursor.position];
                    DecoderForms.h(cursor, cursor);
                }
                return new String(chars);
            }
        });
    }

    private static void log(String tag, String message) {
        AppLog.LogSink printer = AppLog.sink;
        // Messages go out at level 3, and only if a sink is installed.
        if (printer != null) printer.log(3, tag, message);
    }

    // Decodes an obfuscated string constant with the given key.
    private static String decodeString(char[] data, int key) {
        KeyedCursor cursor = new KeyedCursor();
        cursor.key = key;
        long[] decoded = new long[data.length];
        cursor.position = 0;
        while (cursor.position < data.length) {
            decoded[cursor.position] = CharDecoder.decode(data[cursor.position], cursor, cursor) ^ (stringKey ^ 0xafa20f2fd15dcc84L);
            DecoderForms.M(cursor, cursor);
        }
        char[] chars = new char[data.length];
        cursor.position = 0;
        while (cursor.position < data.length) {
            chars[cursor.position] = (char) (int) decoded[cursor.position];
            DecoderForms.M(cursor, cursor);
        }
        return new String(chars);
    }

    /**
     * Runs from the static initializer, so stringKey is set before decodeString mixes it into any
     * character.
     */
    static void initStringKey() {
        stringKey = -3200684483890947185L;
    }
}
