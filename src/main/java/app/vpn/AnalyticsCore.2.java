/*
 * Sets up analytics once per process and keeps it in sync with the VPN host. initialize2 installs
 * a log sink that drops everything, starts the Dispatcher, and fills the shared ConsentConfig from
 * device info, host state and locale. It then registers listeners on the Host that forward status,
 * session, traffic, key, log and trace events to the registry returned by getRegistry. Later calls
 * to refreshLanguage, updateUserId and the trace listener change that same config or identity and
 * push it to the Dispatcher again. The static flags enabled and active gate repeat setup and the
 * update paths, and initialize2 needs AppContext.appCore to be set first.
 */
package app.vpn;
import android.content.Context;
import android.graphics.Color;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import androidx.preference.ListPreference;
import com.android.billingclient.api.SkuDetails;
import com.guardsquare.dexguard.annotation.EncryptStrings;
import java.util.ArrayList;
import java.util.List;

@EncryptStrings
public final class AnalyticsCore {
    private static int cipherState;
    private static int cipherStep = 1;
    /**
     * Raw user id from the last Dispatcher.identify call, kept unstripped so that updateUserId
     * compares new ids against the raw input and skips repeats.
     */
    private static String lastToken;
    private static long timestamp;
    private static char[] charTable;
    /**
     * counter and decodeOffset are rolling values that almost every method advances modulo 128,
     * and their parity chooses between two branches.
     */
    private static int decodeOffset;
    /**
     * Single config object changed in place: initialize2 sets source, tenantId and appId,
     * refreshLanguage updates appId, and the trace listener updates tenantId, with each change
     * followed by Dispatcher.updateConfig.
     */
    private static final ConsentConfig primaryHelper;
    private static final PreferenceListener registry;
    /**
     * Set only at the very end of initialize2, so a later call returns early and refreshLanguage
     * does nothing until setup has finished.
     */
    private static boolean enabled;
    /**
     * Gates flushEvents and updateUserId, which do nothing while it is false.
     */
    private static boolean active;
    private static int counter;

    /**
     * Completion callback that flushes the registry first and then hands both of its lists to
     * Dispatcher.sendEvents with false as the third argument.
     */
    static final class BatchFlusher implements EventReporter.DoneCallback {
        private List<PerfMetrics.ValueSample> pendingEvents = new ArrayList<>();
        final List<PerfMetrics.EventRecord> batches = new ArrayList<>();

        @Override
        public final void onDone() {
            List<PerfMetrics.ValueSample> pending = pendingEvents;
            List<PerfMetrics.EventRecord> records = batches;
            AnalyticsCore.getRegistry().flush();
            Dispatcher.sendEvents(pending, records, false);
        }
    }

    /**
     * Log2 sink whose two methods have empty bodies, so every message and exception sent to it is
     * dropped.
     */
    static final class NoOpLogger implements Log2.LogSink {
        static int level = 4;
        private final boolean enabled;

        NoOpLogger() {
            enabled = false;
        }

        @Override
        public final void logException(String tag, String message, Throwable error) {
        }

        @Override
        public final void log(int level, String tag, String message) {
        }
    }

    /**
     * Runs the one-time setup and returns at once if enabled is already true. It throws a
     * RuntimeException when AppContext.appCore is null, both before the config is built and again
     * before the listeners are added.
     */
    public static void initialize2(final Context context) {
        int next = decodeOffset + 73;
        counter = next % 128;
        int branch = next % 2 == 0 ? 47 : 21;
        // Both parity branches end up returning early when enabled is set, so the choice of branch
        // only changes counter.
        if (branch != 47) {
            if (enabled) {
                return;
            }
        } else {
            boolean wasEnabled = enabled;
            int failure = ((Object[]) null).length;
            if (wasEnabled) {
                return;
            }
        }
        // The sink is swapped before the Dispatcher calls, so any Log2 call from this point on
        // reaches a sink that drops it.
        Log2.setSink(new NoOpLogger());
        Dispatcher.init(context);
        Dispatcher.restore();
        Dispatcher.start();
        applySettings();
        loadSettings();
        final DeviceCheck.Info info = DeviceCheck.read(context);
        Host core = AppContext.appCore;
        if (core == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        int step = decodeOffset + 113;
        counter = step % 128;
        int parity = step % 2;
        String tenantId = core.getState().getTenantId();
        ConsentConfig config = primaryHelper;
        config.source = info.source;
        // The tenant id stored in the host state wins. TextUtils.isEmpty treats both null and ""
        // as empty, and in either case the device info's tenantId is used instead.
        if (TextUtils.isEmpty(tenantId)) {
            tenantId = info.tenantId;
            int emptyStep = decodeOffset + 25;
            counter = emptyStep % 128;
            int emptyParity = emptyStep % 2;
        }
        config.tenantId = tenantId;
        // appId holds only the language code of the current locale, for example "en" for an
        // English locale, and refreshLanguage compares against that same form.
        config.appId = LocaleProvider.instance.getLocale(false).getLanguage();
        Dispatcher.updateConfig(config);
        // The endpoint is set only once AppContext reports ready. The callback captures the final
        // info, so it uses the brandKey read above.
        AppContext.runWhenReady(context, new AppContext.Callback() {
            @Override
            public final void onReady() {
                Dispatcher.setEndpoint(info.brandKey, new TlsSocketFactory("TLSv1.2"));
            }
        });
        final Host host = AppContext.appCore;
        if (host == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        int hostStep = counter + 45;
        decodeOffset = hostStep % 128;
        if ((hostStep % 2 != 0 ? 36 : 49) == 36) {
            int failure = ((Object[]) null).length;
        }
        // Turns each status change into an optional event string and always calls reportStatus,
        // even when no event applies.
        host.addStatusListener(new Host.StatusListener() {
            private static int decodeState;
            private static int decodeStep = 1;
            private static int branchState;
            private static int branchStep = 1;
            // Source characters for decode. Each call first passes every entry through
            // CharTransform.transform into a new array, then reads a slice of it.
            private static char[] table = {'\u86d8', '\u8690', '\u868c', '\u868c', '\u8692', '\u8693', '\u868d',
                    '\u868c', '\u868e', '\u868c', '\u8691', '\u868c', '\u8689', '\u868d', '\u8689', '\u8688',
                    '\u8674', '\u87c4', '\u87ca', '\u87c4', '\u87c3', '\u87c5', '\u87c9', '\u86d5', '\u868c',
                    '\u868c', '\u868b', '\u8686', '\u8689', '\u8691', '\u8694', '\u8694', '\u8691', '\u868e',
                    '\u868b', '\u868a', '\u8684', '\u868c', '\u8689', '\u8627', '\u8624', '\u8622', '\u8629',
                    '\u8658', '\u865a', '\u8627', '\u8624', '\u8622', '\u8629', '\u865a', '\u8658', '\u8622',
                    '\u865f', '\u8622', '\u8629', '\u8624', '\u8627', '\u8627', '\u8624', '\u8667', '\u8627',
                    '\u862b', '\u862e', '\u8629', '\u8667', '\u86da', '\u8692', '\u86b2', '\u86b1', '\u8694',
                    '\u8697', '\u8690', '\u86b2', '\u86b2', '\u868e', '\u868a', '\u868e', '\u8692', '\u8691',
                    '\u8692', '\u868b', '\u868b', '\u868a', '\u8686', '\u868e', '\u8692', '\u868c', '\u8692',
                    '\u868b', '\u8686', '\u868f', '\u8692'};

            @Override
            public final void onStatus(boolean connected, Host.SessionFlag reason) {
                String event = null;
                Object decoded;
                // appNotificationAction yields an event in both states. systemDisconnect,
                // consentPrompt and the three failure reasons yield one only when connected is
                // false, and any other reason leaves event null.
                switch (reason) {
                    case appNotificationAction: {
                        if (connected) {
                            int next = branchState + 123;
                            branchStep = next % 128;
                            // Both parity branches decode the same slice with the same arguments,
                            // so the event does not depend on the branch taken; only branchStep
                            // moves.
                            if ((next % 2 == 0 ? 0 : 1) != 0) {
                                int[] params = {39, 26, 87, 18};
                                Object[] out = new Object[1];
                                decode(null, true, params, out);
                                event = ((String) out[0]).intern();
                                break;
                            }
                            int[] params = {39, 26, 87, 18};
                            Object[] out = new Object[1];
                            decode(null, true, params, out);
                            event = ((String) out[0]).intern();
                            break;
                        }
                        byte[] flags = {1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 1, 1, 0,
                                1, 1};
                        int[] params = {65, 27, 2, 11};
                        Object[] out = new Object[1];
                        decode(flags, false, params, out);
                        decoded = out[0];
                        event = ((String) decoded).intern();
                        break;
                    }
                    case systemDisconnect:
                        // The condition holds only when connected is false.
                        if ((!connected ? 81 : 97) != 97) {
                            int next = branchStep + 67;
                            branchState = next % 128;
                            int parity = next % 2;
                            byte[] flags = {1, 1, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 0, 0};
                            int[] params = {23, 16, 0, 6};
                            Object[] out = new Object[1];
                            decode(flags, false, params, out);
                            event = ((String) out[0]).intern();
                            int after = branchState + 83;
                            branchStep = after % 128;
                            int afterParity = after % 2;
                        }
                        break;
                    case vpnExit:
                    case cannotStart:
                    case failed:
                        if (!connected) {
                            byte[] flags = {0, 1, 1, 1, 1, 0, 0};
                            int[] params = {16, 7, 184, 0};
                            Object[] out = new Object[1];
                            decode(flags, true, params, out);
                            decoded = out[0];
                            event = ((String) decoded).intern();
                        }
                        break;
                    case consentPrompt: {
                        // A connected consentPrompt breaks out with event still null.
                        if ((!connected ? 0 : 1) != 0) {
                            break;
                        }
                        int next = branchState + 13;
                        branchStep = next % 128;
                        Object value;
                        if ((next % 2 == 0 ? 1 : 0) != 0) {
                            byte[] flags = {0, 0, 1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1};
                            int[] params = {0, 16, 0, 0};
                            Object[] out = new Object[1];
                            decode(flags, true, params, out);
                            value = out[0];
                        } else {
                            byte[] flags = {0, 0, 1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1};
                            int[] params = {0, 16, 0, 0};
                            Object[] out = new Object[1];
                            decode(flags, true, params, out);
                            value = out[0];
                        }
                        event = ((String) value).intern();
                        break;
                    }
                    default:
                        break;
                }
                // event is null whenever the switch above found no mapping for the reason and
                // state.
                AnalyticsCore.reportStatus(connected, event);
            }

            // Rebuilds a string from the character table: per-character cipher, rotation, optional reversal and shift.
            private static void decode(byte[] flags, boolean reverse, int[] params, Object[] out) {
                IndexCursor cursor = new IndexCursor();
                int start = params[0];
                int length = params[1];
                int shift = params[2];
                int rotation = params[3];
                char[] source = table;
                // Transformed into a fresh array, so the static table itself is never changed
                // between calls.
                if (source != null) {
                    int sourceLength = source.length;
                    char[] transformed = new char[sourceLength];
                    for (int index = 0; index < sourceLength; index++) {
                        transformed[index] = CharTransform.transform(source[index]);
                    }
                    source = transformed;
                }
                // params[0] is the start index and params[1] the length. For {39, 26, 87, 18}, 26
                // characters are copied starting at index 39, so start plus length must not exceed
                // the table size.
                char[] chars = new char[length];
                System.arraycopy(source, start, chars, 0, length);
                // When flags is present, each character is combined with the previous output
                // character, starting from '\0', so every output depends on all the ones before
                // it. A flag of 1 picks the ListPreference.e.K call and 0 picks
                // CipherTable.CharCipher.mix, and flags needs at least length entries.
                int branch = flags != null ? 48 : 5;
                if (branch == 48) {
                    char[] mixed = new char[length];
                    cursor.index = 0;
                    char previous = '\0';
                    while (cursor.index < length) {
                        int next = decodeStep + 39;
                        decodeState = next % 128;
                        int parity = next % 2;
                        if (flags[cursor.index] == 1) {
                            int step = decodeStep + 61;
                            decodeState = step % 128;
                            if ((step % 2 != 0 ? 0 : 1) != 1) {
                                mixed[cursor.index] = ListPreference.e.K(chars[cursor.index], previous);
                                int failure = ((Object[]) null).length;
                            } else {
                                mixed[cursor.index] = ListPreference.e.K(chars[cursor.index], previous);
                            }
                        } else {
                            mixed[cursor.index] = CipherTable.CharCipher.mix(chars[cursor.index], previous);
                        }
                        previous = mixed[cursor.index];
                        // cursor.index is moved only by this call, so the loop ends only if
                        // Shuffler.advance moves it forward.
                        Shuffler.advance(cursor, cursor);
                    }
                    chars = mixed;
                }
                // Rotates left by rotation, which must lie between 0 and length. For example
                // "abcde" with rotation 2 has tail 3: "ab" goes to positions 3 and 4 and "cde" to
                // positions 0 to 2, giving "cdeab".
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    int tail = length - rotation;
                    System.arraycopy(copy, 0, chars, tail, rotation);
                    System.arraycopy(copy, rotation, chars, 0, tail);
                    int next = decodeStep + 89;
                    decodeState = next % 128;
                    int parity = next % 2;
                }
                // Reversal comes after rotation and before the shift, and this order of steps must
                // be kept for the output to come out the same.
                if ((reverse ? 32 : 47) == 32) {
                    char[] reversed = new char[length];
                    cursor.index = 0;
                    while ((cursor.index < length ? 1 : 0) == 1) {
                        reversed[cursor.index] = chars[length - cursor.index - 1];
                        cursor.index++;
                    }
                    chars = reversed;
                }
                // Subtracts the same value from every character. For example, a shift of 3 turns
                // 'd' into 'a'.
                if (shift > 0) {
                    cursor.index = 0;
                    while (cursor.index < length) {
                        chars[cursor.index] = (char) (chars[cursor.index] - params[2]);
                        cursor.index++;
                    }
                }
                out[0] = new String(chars);
            }
        });
        // Watches for long gaps between session updates and sends stats on every update.
        host.addSessionListener(new Events.SessionListener() {
            private long previousTime;

            {
                Host.State state = host.getState();
                // Seeded at registration, or 0 when the host has no timestamp, so the first update
                // can only trigger the check if a timestamp existed already.
                previousTime = state.hasTimestamp() ? state.getTimestamp() : 0L;
            }

            @Override
            public final void onSessionUpdate(Events.SessionStats stats) {
                Host.State state = host.getState();
                long currentTime;
                if (state.hasTimestamp()) {
                    currentTime = state.getTimestamp();
                } else {
                    currentTime = 0L;
                }
                long lastTime = previousTime;
                // The check fires only when the previous value is positive and the gap exceeds
                // 864000 timestamp units. For example, a previous value of 1,000,000 and a current
                // one of 1,900,000 differ by 900,000, which passes.
                if (lastTime > 0L && currentTime - lastTime > 864000L) {
                    SkuDetails details = PurchaseStore.getSkuDetails();
                    // Only details whose JSON type is "subs" qualify, and only their productId is
                    // passed on to reportToken.
                    if (details != null && "subs".equals(details.c.optString("type"))) {
                        String productId = details.c.optString("productId");
                        details.c.optString("price");
                        details.c.optLong("price_amount_micros");
                        details.c.optString("price_currency_code");
                        AnalyticsCore.reportToken(productId);
                    }
                }
                // Updated on every call, so the gap is always measured between two consecutive
                // updates.
                previousTime = currentTime;
                AnalyticsCore.getRegistry().sendStats();
            }
        });
        host.addTrafficListener(new Events.TrafficListener() {
            @Override
            public final void onTrafficUpdate(Events.Config dataUsage) {
                AnalyticsCore.getRegistry().reportPurchaseTimes();
            }
        });
        host.addKeyListener(new Host.KeyListener() {
            @Override
            public final void onKey(String key) {
                AnalyticsCore.getRegistry().updateKey(key);
            }
        });
        host.addLogListener(new Host.LogListener() {
            @Override
            public final void onLog(String log) {
                AnalyticsCore.getRegistry().sendLog(log);
            }
        });
        host.addTraceListener(new Host.TraceListener() {
            @Override
            public final void onTrace(String trace) {
                // The config changes only when the trace differs from the current tenantId. An
                // empty or null trace falls back to a new read of the device info's tenantId, and
                // the trace is forwarded either way.
                if (!AnalyticsCore.primaryHelper.tenantId.equals(trace)) {
                    AnalyticsCore.primaryHelper.tenantId = TextUtils.isEmpty(trace) ? DeviceCheck.read(context).tenantId : trace;
                    Dispatcher.updateConfig(AnalyticsCore.primaryHelper);
                }
                AnalyticsCore.getRegistry().sendTrace(trace);
            }
        });
        // enabled is set only after every listener is registered and the registry has started, so
        // an exception earlier in setup leaves it false and a later call runs setup again.
        obtainRegistry().start();
        enabled = true;
    }

    public static void refreshLanguage() {
        if (enabled) {
            String language = LocaleProvider.instance.getLocale(false).getLanguage();
            ConsentConfig helper = primaryHelper;
            // A push happens only when the locale's language code differs from the stored appId.
            // Both parity branches store the new code and call Dispatcher.updateConfig.
            int branch = !helper.appId.equals(language) ? 10 : 23;
            if (branch != 23) {
                int next = counter + 79;
                decodeOffset = next % 128;
                if ((next % 2 != 0 ? 94 : 53) != 53) {
                    helper.appId = language;
                    Dispatcher.updateConfig(helper);
                    int failure = 43 / 0;
                } else {
                    helper.appId = language;
                    Dispatcher.updateConfig(helper);
                }
                int step = decodeOffset + 29;
                counter = step % 128;
                int parity = step % 2;
            }
        }
    }

    /**
     * Calls Dispatcher.flush only when active is true; otherwise it only advances the rolling
     * values.
     */
    public static void flushEvents() {
        int next = counter + 21;
        decodeOffset = next % 128;
        int parity = next % 2;
        if ((active ? 15 : 14) != 14) {
            int step = counter + 125;
            decodeOffset = step % 128;
            if ((step % 2 != 0 ? 0 : 1) != 0) {
                Dispatcher.flush();
            } else {
                Dispatcher.flush();
                int failure = ((Object[]) null).length;
            }
        }
    }

    /**
     * Returns the package manager's installer name for this app. When that is null or empty, a
     * default string built by decodeString is returned instead.
     */
    public static String getInstallerPackage(Context context) {
        int next = counter + 81;
        decodeOffset = next % 128;
        String installer;
        lookup: {
            if (next % 2 != 0) {
                installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                boolean empty = TextUtils.isEmpty(installer);
                int failure = ((Object[]) null).length;
                int branch = empty ? 10 : 71;
                if (branch == 71) {
                    break lookup;
                }
            } else {
                installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                // A non-empty installer name skips the fallback and is returned unchanged.
                if ((TextUtils.isEmpty(installer) ? 69 : 56) != 69) {
                    break lookup;
                }
            }
            // Fallback path: the key, count and offset for decodeString are computed from platform
            // calls, and the result is interned before it is returned.
            int step = counter + 91;
            decodeOffset = step % 128;
            if (step % 2 != 0) {
                char key = (char) Color.green(1);
                int count = 92 % (ViewConfiguration.getMaximumDrawingCacheSize() >>> 61);
                int offset = 20936 / (ViewConfiguration.getJumpTapTimeout() % 56);
                Object[] out = new Object[1];
                decodeString(key, count, offset, out);
                installer = ((String) out[0]).intern();
            } else {
                char key = (char) Color.green(0);
                int count = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 7;
                int offset = (ViewConfiguration.getJumpTapTimeout() >> 16) + 1053;
                Object[] out = new Object[1];
                decodeString(key, count, offset, out);
                installer = ((String) out[0]).intern();
            }
        }
        int last = decodeOffset + 45;
        counter = last % 128;
        int parity = last % 2;
        return installer;
    }

    /**
     * Returns a new AnalyticsSettings typed as EventReporter, and both parity branches return the
     * same object.
     */
    static EventReporter createEventFlusher() {
        AnalyticsSettings settings = new AnalyticsSettings();
        int next = decodeOffset + 29;
        counter = next % 128;
        if ((next % 2 == 0 ? 0 : 1) != 1) {
            int failure = 80 / 0;
            return settings;
        }
        return settings;
    }

    /**
     * Same as updateUserId with sendTimer false.
     */
    public static void setUserId(String userId) {
        int next = counter + 29;
        decodeOffset = next % 128;
        updateUserId(userId, false);
    }

    /**
     * Returns value unchanged when it is null, when prefix is null, or when value does not start
     * with prefix. Otherwise it drops the prefix, so "abc123" with the prefix "abc" becomes "123".
     */
    private static String stripPrefix(String value, String prefix) {
        if (value != null) {
            int next = decodeOffset + 45;
            counter = next % 128;
            if (next % 2 == 0) {
                int failure = ((Object[]) null).length;
                if (prefix == null) {
                    return value;
                }
            } else if (prefix == null) {
                return value;
            }
            if (!value.startsWith(prefix)) {
                return value;
            }
            int step = counter + 115;
            decodeOffset = step % 128;
            if (step % 2 != 0) {
                value = value.substring(prefix.length());
                int failure = ((Object[]) null).length;
                return value;
            }
            value = value.substring(prefix.length());
            return value;
        }
        return value;
    }

    /**
     * Identifies the user with the Dispatcher only when active is true and userId differs from
     * lastToken. userId must not be null on that path, because equals is called on it.
     */
    public static void updateUserId(String userId, boolean sendTimer) {
        int next = counter + 63;
        decodeOffset = next % 128;
        int parity = next % 2;
        check: {
            if (parity != 0) {
                boolean wasActive = active;
                ((Object) null).hashCode();
                int flag = wasActive ? 1 : 0;
                if (flag != 1) {
                    break check;
                }
            } else if (!active) {
                break check;
            }
            int step = decodeOffset + 51;
            counter = step % 128;
            int stepParity = step % 2;
            if (!userId.equals(lastToken)) {
                double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                char key = (char) ((degrees > 0.0 ? 1
                        : degrees == 0.0 ? 0 : -1) + 29740);
                long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
                int count = (zoomTimeout < 0L ? -1 : zoomTimeout == 0L ? 0 : 1) + 14;
                int offset = 3075 - ExpandableListView.getPackedPositionChild(0L);
                Object[] out = new Object[1];
                decodeString(key, count, offset, out);
                // A prefix built by decodeString is removed from the id before it is sent, but
                // lastToken below keeps the raw id.
                String stripped = stripPrefix(userId, ((String) out[0]).intern());
                // The registry is flushed before Dispatcher.identify is called with the new id.
                getRegistry().flush();
                Dispatcher.identify(stripped, null, sendTimer);
                lastToken = userId;
            }
        }
        int last = decodeOffset + 87;
        counter = last % 128;
        if ((last % 2 != 0 ? 1 : 0) != 1) {
            int failure = ((Object[]) null).length;
        }
    }
}
