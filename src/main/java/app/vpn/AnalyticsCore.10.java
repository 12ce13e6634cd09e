/*
 * Forwards VPN client lifecycle callbacks into analytics calls, and exposes the analytics
 * preference and a logging sink. PreferenceListener receives start, stop and config-change
 * callbacks and calls the outer class's static helpers: syncSettings, refreshState, reloadSettings
 * and trackFlag. Strings it reports are rebuilt at runtime by decodeStream from static tables that
 * initKeys fills, so initKeys has to run before any decode. BatchFlusher uses the shared listener
 * before each batch request, and AnalyticsSettings reports the outer analyticsEnabled flag and the
 * "AllowAnalytics" preference. NoOpLogger discards every log call.
 */
package app.vpn;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.guardsquare.dexguard.annotation.EncryptStrings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

/**
 * Holds static state that all nested classes share, chiefly the single listener instance and the
 * enabled flag that AnalyticsSettings reports.
 */
@EncryptStrings
public final class AnalyticsCore {
    private static int primaryCounter;
    private static int secondaryCounter = 1;
    private static long keySeed;
    private static char[] keyChars;
    private static int keyIndex;
    /**
     * Shared listener instance; BatchFlusher calls beginFlush on it before each batch request, so
     * every flush goes through this one object.
     */
    private static final PreferenceListener listener;
    /**
     * Returned as-is by AnalyticsSettings.isEnabled; it is separate from the stored
     * "AllowAnalytics" preference that isReady reads.
     */
    private static boolean analyticsEnabled;
    private static int keyOffset;

    /**
     * Receives the client's configuration, start, stop, tick, reset and duration callbacks plus
     * preference changes, and turns them into analytics calls. The static tables below are filled
     * by initKeys and are read by the two decode methods, which return text through a one-element
     * out array.
     */
    static final class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener, VpnClient.OnConfigChange, VpnClient.OnStart, VpnClient.OnEvent, VpnController.DurationListener, VpnClient.OnStop, VpnClient.OnTick, VpnClient.OnReset {
        private static int primaryCounter;
        private static int secondaryCounter = 1;
        private static char[] alphabet;
        private static int offsetMask;
        private static int startValue;
        private static char gridKey;
        private static int lengthMask;
        private static byte[] byteData;
        private static short[] shortData;
        private static int flowCounter = 1;
        private static HashMap<String, Object> cache;
        private static int flowState;
        private boolean enabled;

        @Override
        public final void onStop() {
            int step = flowCounter + 75;
            flowState = step % 128;
            int parity = step % 2;
            // Stopping the client only refreshes state; no event is tracked on this path.
            refreshState();
            int step2 = flowCounter + 21;
            flowState = step2 % 128;
            int parity2 = step2 % 2;
        }

        @Override
        public final void onConfigChange(boolean flag) {
            int step = flowCounter + 57;
            flowState = step % 128;
            int parity = step % 2;
            // Settings are reloaded first, so the flag below is tracked against the freshly loaded
            // settings.
            reloadSettings();
            // Decode the two strings that are reported together with the new flag
            int seed = -575118434 - KeyEvent.getDeadChar(0, 0);
            // Each of the five arguments is a constant combined with a framework query; together
            // they select one table entry and give the keys used to unscramble it.
            int offset = -1661505414 - Drawable.resolveOpacity(0, 0);
            int lengthSeed = -14 - TextUtils.indexOf("", '0', 0, 0);
            byte xorKey = (byte) (-43 - (ViewConfiguration.getMinimumFlingVelocity() >> 16));
            short addKey = (short) (TextUtils.getCapsMode("", 0, 0) + 26);
            Object[] firstOut;
            Object[] firstResult = firstOut = new Object[1];
            decodeStream(seed, offset, lengthSeed, xorKey, addKey, firstOut);
            // Interning returns the canonical String instance for the decoded text, so repeated
            // decodes of the same entry share one object.
            String firstText = ((String) firstResult[0]).intern();
            int seed2 = (ViewConfiguration.getKeyRepeatDelay() >> 16) - 575118448;
            int offset2 = (byte) KeyEvent.getModifierMetaStateMask() - 1661505395;
            float complexToFloat = TypedValue.complexToFloat(0);
            int lengthSeed2 = (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) - 25;
            byte xorKey2 = (byte) ((android.os.Process.myTid() >> 22) + 36);
            short addKey2 = (short) (-31 - View.MeasureSpec.getSize(0));
            Object[] secondOut;
            Object[] secondResult = secondOut = new Object[1];
            decodeStream(seed2, offset2, lengthSeed2, xorKey2, addKey2, secondOut);
            // Reports the new flag together with the two decoded strings; the order is first
            // string, second string, then the flag.
            AnalyticsCore.trackFlag(firstText, ((String) secondResult[0]).intern(), flag);
            int step2 = flowCounter + 47;
            flowState = step2 % 128;
            if ((step2 % 2 != 0 ? 46 : 23) != 23) {
                try {
                    ((Object) null).hashCode();
                    return;
                } catch (Throwable e) {
                    throw e;
                }
            }
        }

        @Override
        public final void onStart() {
            int step = flowState + 75;
            flowCounter = step % 128;
            int parity = step % 2;
            // Starting the client only triggers a settings sync in the outer class.
            AnalyticsCore.syncSettings();
            try {
                int step2 = flowState + 57;
                flowCounter = step2 % 128;
                int parity2 = step2 % 2;
                return;
            } catch (Exception e) {
                throw e;
            }
        }

        // Decodes a pair-substituted character array into out[0]
        private static void decodePairs(int length, byte shift, char[] input, Object[] out) {
            // Treats the unmasked alphabet as a grid whose row length is width and decodes input
            // two characters at a time. An equal pair only has shift subtracted. A pair in one
            // column uses the index PairShift computes. A pair in one row moves each character one
            // column left. Any other pair swaps the two columns. With an odd length the last
            // character is handled alone.
            try {
                CipherState state = new CipherState();
                char[] table;
                int tableFlag;
                Exception failure;
                try {
                    // The static alphabet stays masked; each decode builds an unmasked copy
                    // through CharKey.unmask, so the shared table is never changed.
                    table = alphabet;
                    tableFlag = table != null ? 37 : 3;
                } catch (Exception caught) {
                    failure = caught;
                    throw failure;
                }
                char[] unmasked;
                if (tableFlag != 3) {
                    int size = table.length;
                    unmasked = new char[size];
                    for (int index = 0; index < size; index++) {
                        int step = primaryCounter + 73;
                        secondaryCounter = step % 128;
                        int parity = step % 2;
                        unmasked[index] = CharKey.unmask(table[index]);
                    }
                } else {
                    unmasked = table;
                }
                // The grid row length is itself stored masked and is unmasked on every call.
                char width = CharKey.unmask(gridKey);
                char[] result = new char[length];
                int end;
                if (length % 2 != 0) {
                    int step = primaryCounter + 43;
                    secondaryCounter = step % 128;
                    if ((step % 2 == 0 ? 0 : 1) != 1) {
                        end = length + 30;
                        result[end] = (char) (input[end] >> shift);
                    } else {
                        // For odd lengths the trailing character has no partner, so only shift is
                        // subtracted from it, and the pair loop stops before it.
                        end = length - 1;
                        result[end] = (char) (input[end] - shift);
                    }
                } else {
                    end = length;
                }
                if (end > 1) {
                    int step = primaryCounter + 51;
                    secondaryCounter = step % 128;
                    if ((step % 2 == 0 ? 38 : 87) != 38) {
                        state.index = 0;
                    } else {
                        state.index = 1;
                    }
                    while (state.index < end) {
                        state.first = input[state.index];
                        state.second = input[state.index + 1];
                        if (state.first == state.second) {
                            int step2 = secondaryCounter + 49;
                            primaryCounter = step2 % 128;
                            int parity = step2 % 2;
                            result[state.index] = (char) (state.first - shift);
                            result[state.index + 1] = (char) (state.second - shift);
                        } else if (PairColumn.resolve(state, state, width, state, state, width, state, state, width, state, state, width, state) == state.secondCol) {
                            int firstIndex = PairShift.index(state, state, width, width, state, state, width, width, state, width, state);
                            // Grid coordinates map to a flat index as row times width plus column;
                            // for example, row 2 and column 1 with width 5 give 11.
                            int secondIndex = state.secondRow * width + state.secondCol;
                            result[state.index] = unmasked[firstIndex];
                            result[state.index + 1] = unmasked[secondIndex];
                        } else if (state.firstRow == state.secondRow) {
                            // Adding width before subtracting 1 keeps the modulo non-negative:
                            // with width 5, column 0 becomes (0 + 5 - 1) % 5 = 4, the last column
                            // of the same row.
                            state.firstCol = (state.firstCol + width - 1) % width;
                            state.secondCol = (state.secondCol + width - 1) % width;
                            int firstIndex = state.firstRow * width + state.firstCol;
                            int secondIndex = state.secondRow * width + state.secondCol;
                            result[state.index] = unmasked[firstIndex];
                            result[state.index + 1] = unmasked[secondIndex];
                        } else {
                            // Each character keeps its own row but takes the other character's
                            // column; with width 5, firstRow 1 and secondCol 3 give index 1 * 5 +
                            // 3 = 8.
                            int firstIndex = state.firstRow * width + state.secondCol;
                            int secondIndex = state.secondRow * width + state.firstCol;
                            result[state.index] = unmasked[firstIndex];
                            result[state.index + 1] = unmasked[secondIndex];
                        }
                        try {
                            state.index += 2;
                        } catch (Exception caught) {
                            throw caught;
                        }
                    }
                }
                int pos = 0;
                while (true) {
                    if (pos >= length) {
                        // The method is void, so the decoded text is handed back through the
                        // caller's one-element array.
                        out[0] = new String(result);
                        return;
                    }
                    int parity;
                    try {
                        int step = primaryCounter + 101;
                        secondaryCounter = step % 128;
                        parity = step % 2;
                    } catch (Exception caught) {
                        failure = caught;
                        break;
                    }
                    if (parity == 0) {
                        result[pos] &= 0x6142;
                        pos += 25;
                        continue;
                    }
                    result[pos] ^= 0x359a;
                    pos++;
                }
                throw failure;
            } catch (Throwable undeclared) {
                // Rethrows whatever failed, checked or not, without declaring it, so callers see
                // the original exception type.
                throw sneakyThrow(undeclared);
            }
        }

        // Decodes a string from the byte or short table into out[0]
        private static void decodeStream(int seed, int offset, int lengthSeed, byte xorKey, short addKey, Object[] out) {
            // Reads one entry backwards from the byte table, or from the short table when the byte
            // table is null, and rebuilds each character from the previous one. The first
            // character comes from StreamSeed.start using seed and startValue. The loop then
            // appends length - 1 more characters.
            try {
                StreamState state = new StreamState();
                StringBuilder builder = new StringBuilder();
                // KeyMix.combine gives the entry length directly; a result of -1 means the length
                // is stored in the table at the entry's offset instead.
                int length = KeyMix.combine(lengthSeed, lengthMask);
                int lookup;
                if (length == -1) {
                    lookup = 1;
                } else {
                    lookup = 0;
                }
                Exception failure;
                if (lookup != 0) {
                    int step = secondaryCounter + 85;
                    primaryCounter = step % 128;
                    byte[] data;
                    unmask: {
                        if ((step % 2 != 0 ? 44 : 68) != 44) {
                            data = byteData;
                            if ((data != null ? 54 : 73) == 73) {
                                break unmask;
                            }
                        } else {
                            try {
                                data = byteData;
                            } catch (Exception caught) {
                                failure = caught;
                                throw failure;
                            }
                            try {
                                int trap = 37 / 0;
                            } catch (Throwable caught) {
                                throw caught;
                            }
                            if (data == null) {
                                break unmask;
                            }
                        }
                        int size = data.length;
                        byte[] unmasked = new byte[size];
                        for (int index = 0; index < size; index++) {
                            // Unmasks a private copy through ByteMasks.mask, leaving the static
                            // byte table unchanged.
                            unmasked[index] = ByteMasks.mask.apply(data[index]);
                        }
                        data = unmasked;
                    }
                    if (data != null) {
                        int step2 = secondaryCounter + 11;
                        primaryCounter = step2 % 128;
                        int parity = step2 % 2;
                        // The stored length cell plus the masked lengthMask is truncated to a
                        // byte, so a table-stored length can be at most 127, and a non-positive
                        // result yields an empty string.
                        length = (byte) ((byte) (int) (byteData[KeyMix.combine(offset, offsetMask)] ^ 0xbc039894b228aef8L)
                                + (int) (lengthMask ^ 0xbc039894b228aef8L));
                    } else {
                        length = (short) ((short) (int) (shortData[(int) (offsetMask ^ 0xbc039894b228aef8L) + offset] ^ 0xbc039894b228aef8L)
                                + (int) (lengthMask ^ 0xbc039894b228aef8L));
                    }
                }
                // A length of zero or less skips all reading, and out[0] receives an empty string.
                if (length > 0) {
                    // Reading starts at the entry's last cell and walks toward its start. When the
                    // length came from the table, one is added so that cell is not read as a
                    // character.
                    int base = offset + length - 2;
                    int masked;
                    int extra;
                    try {
                        masked = base + (int) (offsetMask ^ 0xbc039894b228aef8L);
                        extra = lookup != 0 ? 1 : 0;
                    } catch (Exception caught) {
                        failure = caught;
                        throw failure;
                    }
                    state.position = masked + extra;
                    ((StringBuilder) StreamSeed.start(state, seed, startValue, builder)).append(state.current);
                    state.previous = state.current;
                    byte[] data = byteData;
                    if (data != null) {
                        int size = data.length;
                        byte[] unmasked = new byte[size];
                        for (int index = 0; index < size; index++) {
                            int step = secondaryCounter + 105;
                            primaryCounter = step % 128;
                            int parity = step % 2;
                            unmasked[index] = (byte) (int) (data[index] ^ 0xbc039894b228aef8L);
                        }
                        data = unmasked;
                    }
                    int useBytes;
                    // A non-null byte table selects byte reads for every character; otherwise the
                    // short table is read.
                    if (data != null) {
                        useBytes = 1;
                    } else {
                        useBytes = 0;
                    }
                    state.index = 1;
                    while (true) {
                        try {
                            if (state.index >= length) {
                                break;
                            }
                        } catch (Exception caught) {
                            failure = caught;
                            throw failure;
                        }
                        int step = secondaryCounter + 103;
                        primaryCounter = step % 128;
                        byte byteValue;
                        short shortValue;
                        if ((step % 2 != 0 ? 80 : 27) != 80) {
                            if (useBytes == 0) {
                                shortValue = (short) (int) (shortData[state.position--] ^ 0xbc039894b228aef8L);
                                // Each character is the previous one plus ((value + addKey) ^
                                // xorKey). For example, previous 97, value 3, addKey 2 and xorKey
                                // 1 give (3 + 2) ^ 1 = 4, so the next character is 101. A wrong
                                // key therefore corrupts every later character, not just one.
                                state.current = (char) (state.previous + ((short) (shortValue + addKey) ^ xorKey));
                            } else {
                                byteValue = (byte) (int) (byteData[state.position--] ^ 0xbc039894b228aef8L);
                                state.current = (char) (state.previous + ((byte) (byteValue + addKey) ^ xorKey));
                            }
                        } else {
                            int hasBytes;
                            try {
                                ((Object) null).hashCode();
                                hasBytes = useBytes != 0 ? 1 : 0;
                            } catch (Throwable caught) {
                                throw caught;
                            }
                            if (hasBytes == 0) {
                                shortValue = (short) (int) (shortData[state.position--] ^ 0xbc039894b228aef8L);
                                state.current = (char) (state.previous + ((short) (shortValue + addKey) ^ xorKey));
                            } else {
                                byteValue = (byte) (int) (byteData[state.position--] ^ 0xbc039894b228aef8L);
                                state.current = (char) (state.previous + ((byte) (byteValue + addKey) ^ xorKey));
                            }
                        }
                        builder.append(state.current);
                        state.previous = state.current;
                        state.index++;
                    }
                }
                String text;
                try {
                    text = builder.toString();
                } catch (Exception caught) {
                    failure = caught;
                    throw failure;
                }
                // As in decodePairs, the result is returned through the caller's array.
                out[0] = text;
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        /**
         * Fills the grid key, the alphabet, the byte table and the three masks. Every value is
         * stored masked and is unmasked by the decode methods at use. Neither decode method can
         * produce text before this has run.
         */
        static void initKeys() {
            gridKey = '\ub3ee';
            alphabet = new char[]{'\u865f', '\u8612', '\u8619', '\u8614', '\u8601', '\u8603', '\u8602', '\u8608', '\u8609',
                    '\u861e', '\u8604', '\u860b', '\u8618', '\u861c', '\u8605', '\u861a', '\u862e', '\u8616', '\u8617',
                    '\u8615', '\u8606', '\u8613', '\u8610', '\u861f', '\u861d'};
            byteData = new byte[]{70, 100, 57, -126, 53, 78, 58, 124, -117, 113, -116, 113, -123, -115, -123, -119, -107, -125,
                    115, -106, 113, -106, 62, -69, -127, -105, 115, 97, -120, -107, -83, -96, -103, -82, 85, 73, -81,
                    57, -89, -89, 69, -67, -111, 103, 93, 75, -81, -67, 76, 73, -76, -19, -22, -9, -63, -80, 40, -93,
                    -69, -35, -49, -21, 55, -93, -67, -65, -21, -35, -66, -79, 97, 42, 90, 100, 61, 62, 51, 73, 88, -16,
                    119, 111, 77, 75, 63, -13, 119, 109, 91, 63, 77, 90, 89, -24, -20, -9, -39, -29, 6, -9, -81, 24,
                    -16, -46, 4, -32, -84, 24, -14, -12, -32, -46, -11, -10, 31, 55, 37, 35, 61, 37, 100, -11, 29, 59,
                    9, 45, 97, -11, 27, 25, 45, 59, 26, 39, 103, 2, 8, 82, 20, 92, 15, 20, 3, 105, -15, 24, 72, 80, -14,
                    116, 0, -52, 72, 82, 100, 0, -14, 101, 102, 23, -101, 16, -90, -100, 1, 16, -91, 11, -104, -93, -51,
                    -25, 13, 19, -97, -83, 18, 17, 0, 8, -2, 1, 8, 12, 17, 8, 0, 6, -41, 70, 1, 9, 16, -2, 14, -83, -73,
                    83, -80, 83, -73, -81, 100, 36, -94, -95, 88, -73, 102, 89, -87, 81, -78, 83, -65, 100, 65, 57, 95,
                    49, 74, 62, 86, -12, -4, -21, -18, -28, 34, -13, 3, -6, 5, -24, -22, -30, -78, -58, -83, -88, -46,
                    -82, -86, -86, 120, 3, -83, -76, 78, -40, 60, -11, 79, 64, 67, 68, -23, 71, -25, 71, -22, 78, -2,
                    67, 56, -11, 2, 4, -75, -68, 14, -76, -21, -13, -37, 7, -39, -15, -19, -83, 46, -9, -32, -15, -30,
                    -17, -1, -25, -2, -35, -7, -20, -120, -127, 47, -126, -116, -105, -117, 34, -114, -116, -66, -5,
                    113, -108, -69, -114, -67, -68, -116, -60, -127, -94, -90, -65, -116, 120, 50, -114, 24, -119, -106,
                    24, -120, 38, -120, -118, 11, -98, -97, -104, 107, -55, 97, -59, -42, -8, -8, -8, -8, -8, -8, -8,
                    -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8};
            lengthMask = -1305956648;
            offsetMask = -786415994;
            startValue = -1871760851;
        }

        /**
         * Because the generic cast is erased, the throwable leaves unchanged even when it is
         * checked. The RuntimeException return type lets callers write throw sneakyThrow(...), so
         * the compiler treats that path as ending there.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * When a reporter signals it is done, starts a flush on the shared listener and then asks the
     * dispatcher for the next batch.
     */
    static final class BatchFlusher implements EventReporter.DoneCallback {
        private List<PerfMetrics.ValueSample> pendingEvents = new ArrayList<>();
        /**
         * Package-visible so other code can read the batches after onDone has asked the dispatcher
         * for them.
         */
        final List<PerfMetrics.EventRecord> batches = new ArrayList<>();

        @Override
        public final void onDone() {
            List<PerfMetrics.ValueSample> list = this.pendingEvents;
            List<PerfMetrics.EventRecord> list2 = this.batches;
            // beginFlush must come before getNextBatch, so the listener is already flushing when
            // the batch request is made.
            AnalyticsCore.listener.beginFlush();
            Dispatcher.getNextBatch(list, list2, false);
        }
    }

    /**
     * Acts as an event reporter that stores no data: events and errors go to dispatchEvent,
     * readiness comes from the stored "AllowAnalytics" preference, and ready callbacks fire
     * whenever that key changes.
     */
    static final class AnalyticsSettings implements EventReporter, SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * A copy-on-write list lets callbacks be added while onSharedPreferenceChanged is
         * iterating, with no ConcurrentModificationException, at the price of copying the list on
         * each add.
         */
        private final List<EventReporter.ReadyCallback> readyCallbacks = new CopyOnWriteArrayList<>();

        @Override
        public final void start() {
            // SharedPreferences keeps change listeners only weakly, so this reporter must stay
            // referenced elsewhere for change callbacks to keep arriving.
            AppController.getSettings().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void addReadyCallback(EventReporter.ReadyCallback readyCallback) {
            this.readyCallbacks.add(readyCallback);
        }

        @Override
        public final void sendEvent(String str, JSONObject jSONObject, boolean z) {
            dispatchEvent(str, jSONObject, null, z);
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
            // Only the "AllowAnalytics" key triggers callbacks. They get no value, so a callback
            // that needs it must query isReady.
            if ("AllowAnalytics".equals(str)) {
                Iterator<EventReporter.ReadyCallback> it = this.readyCallbacks.iterator();
                while (it.hasNext()) {
                    it.next().onReady();
                }
            }
        }

        @Override
        public final void sendError(String str, JSONObject jSONObject, Throwable th, String str2) {
            // Picks the error report: a throwable gives a report with the message and the
            // throwable, a message alone gives an OTHER-category report, and neither gives null.
            ErrorReport errorReport = null;
            if (th != null) {
                errorReport = new ErrorReport(str2, th);
            } else if (str2 != null) {
                errorReport = new ErrorReport(str2, ErrorReport.ErrorCategory.OTHER);
            }
            // Errors are always dispatched with the flag false, whatever the caller passes for
            // ordinary events.
            dispatchEvent(str, jSONObject, errorReport, false);
        }

        @Override
        public final boolean isEnabled() {
            return analyticsEnabled;
        }

        @Override
        public final boolean isReady() {
            // Reads the preference on every call and defaults to false, so until the key is
            // written the reporter is not ready.
            return AppController.getSettings().getBoolean("AllowAnalytics", false);
        }
    }

    /**
     * Log sink whose two methods do nothing, so anything routed here is dropped. Its logLevel
     * field and enabled flag are not read by this class.
     */
    static final class NoOpLogger implements Logger3.LogSink {
        static int logLevel = 4;
        private final boolean enabled;

        NoOpLogger() {
            enabled = false;
        }

        @Override
        public final void logError(String tag, String message, Throwable error) {}

        @Override
        public final void log(int priority, String tag, String message) {}
    }
}
