/*
 * Keeps a key/value cache of settings and sends it as one JSON payload, with small helpers around
 * it. PreferenceListener writes to a static map through putValue and removeValue, marks itself
 * dirty on a real change, and flush sends the whole map to Dispatcher only when dirty, enabled and
 * AnalyticsCore.isAnalyticsEnabled() all hold. At class load its static block builds a set of
 * reserved keys that putValue drops unless disabled is true. BatchFlusher, on completion, flushes
 * the object from getInstance() and then hands its two lists to Dispatcher. NoOpLogger is a log
 * sink that discards every call.
 */
package app.vpn;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import com.guardsquare.dexguard.annotation.EncryptStrings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@EncryptStrings
public final class AnalyticsCore {

    private static boolean initialized;

    private static int decodeOffset;
    private static long lastFlushTime;
    private static char[] charTable;
    private static boolean enabled;
    private static int cursor;

    /**
     * Both sink methods have empty bodies, so any message or throwable passed to this logger is
     * dropped.
     */
    static final class NoOpLogger implements Logger3.LogSink {
        static int level = 4;
        private final boolean enabled;

        NoOpLogger() {
            enabled = false;
        }

        @Override
        public void log(int level, String tag, String message) {

        }

        @Override
        public void logException(String message, String tag, Throwable throwable) {

        }
    }

    /**
     * Completion callback that holds one list of event records and one list of value samples for a
     * single batch dispatch.
     */
    static final class BatchFlusher implements EventReporter.DoneCallback {
        final List<PerfMetrics.EventRecord> batches = new ArrayList<>();
        private List<PerfMetrics.ValueSample> pendingEvents = new ArrayList<>();

        /**
         * The order is fixed: getInstance().flush() runs before Dispatcher.dispatchBatch, which
         * receives the list objects held by this callback and false as its third argument.
         */
        @Override
        public void onDone() {
            List<PerfMetrics.ValueSample> captured = this.pendingEvents;
            List<PerfMetrics.EventRecord> batches = this.batches;
            getInstance().flush();
            Dispatcher.dispatchBatch(captured, batches, false);
        }
    }

    /**
     * Receives preference changes and client callbacks; the shown members keep the cache, send it
     * and switch the disabled mode.
     */
    static final class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener, VpnClient.OnConfigChange, VpnClient.OnStart, VpnClient.OnEvent, VpnController.EventSink, VpnClient.OnStop, VpnClient.OnTick, VpnClient.OnReset {
        private static int spareInt10;
        private static int spareInt11 = 1;
        private static char[] cipherChars;
        private static int gateCounter;
        private static int keyShift;
        private static char charKey;
        private static int cipherSeed;
        private static byte[] byteKeys;
        private static short[] cipherShorts;
        private static int counter = 1;
        /**
         * Static, so every instance reads and writes the same map; setDisabled replaces it with a
         * new map instead of clearing it.
         */
        private static HashMap<String, Object> cache;
        // Keys that putValue ignores while disabled is not set.
        private static final HashSet<String> reservedKeys;
        private static int counterStep;
        /**
         * Per instance, not shared like cache: set by putValue or removeValue on this instance
         * when the map really changes, and cleared only at the end of a flush that reached the
         * dispatch.
         */
        private boolean dirty;
        /**
         * Gates both flush and the cache reset in setDisabled.
         */
        private boolean enabled;
        /**
         * While true, putValue also stores reserved keys.
         */
        private boolean disabled;

        static {
            // Runs before any decode call in this block.
            initTables();
            // Both collections are created before the first add below, which would otherwise fail
            // on a null set.
            cache = new HashMap<>();
            reservedKeys = new HashSet<>();
            Object[] result;

            // Each entry follows one pattern: a fresh one-element array, a decode call that writes
            // a String into slot 0, then intern and add. A null in slot 0 passes the cast but
            // makes intern throw, which fails class initialization. Seventeen calls run, and the
            // HashSet collapses any duplicates.
            result = new Object[1];
            decodeChars(Gravity.getAbsoluteGravity(0, 0) + 10,
                    (byte) (Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()) + 42), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            // The ternary maps degrees to -1, 0 or 1, the same result as Math.signum, before it is
            // added into the byte argument.
            int pidLength = 24 - (android.os.Process.myPid() >> 22);
            double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
            result = new Object[1];
            decodeChars(pidLength, (byte) ((degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1) + 56), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            float scrollFriction = ViewConfiguration.getScrollFriction();
            result = new Object[1];
            decodeChars(10 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                    (byte) (93 - Color.green(0)), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            // decodeKeyed takes three ints, a byte and a short, and fills result the same way
            // decodeChars does.
            decodeKeyed(Long.compare(SystemClock.currentThreadTimeMillis(), -1L) - 575118433,
                    -1661505663 - Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)),
                    -25 - TextUtils.lastIndexOf("", '0', 0),
                    (byte) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) - 32),
                    (short) (View.combineMeasuredStates(0, 0) + 92), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeChars(Color.alpha(0) + 19, (byte) ((ViewConfiguration.getScrollBarSize() >> 8) + 28), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeChars(18 - (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                    (byte) (99 - (ViewConfiguration.getMinimumFlingVelocity() >> 16)), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            float minVolume = AudioTrack.getMinVolume();
            result = new Object[1];
            decodeKeyed(-575118447 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1),
                    KeyEvent.getDeadChar(0, 0) - 1661505655,
                    -8 - (ViewConfiguration.getScrollBarSize() >> 8),
                    (byte) (-113 - (ViewConfiguration.getEdgeSlop() >> 16)),
                    (short) ((ViewConfiguration.getScrollBarSize() >> 8) + 3), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeKeyed(Long.signum(SystemClock.uptimeMillis()) - 575118448,
                    -1661505632 - Color.argb(0, 0, 0, 0),
                    (ViewConfiguration.getKeyRepeatDelay() >> 16) - 11,
                    (byte) (84 - Long.signum(SystemClock.elapsedRealtime())),
                    (short) (-6 - TextUtils.lastIndexOf("", '0', 0, 0)), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeChars(22 - Long.signum(ExpandableListView.getPackedPositionForGroup(0)),
                    (byte) (90 - Long.signum(ExpandableListView.getPackedPositionForGroup(0))), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeKeyed(-575118448 - TextUtils.lastIndexOf("", '0', 0, 0),
                    Color.rgb(0, 0, 0) - 1644728396,
                    View.combineMeasuredStates(0, 0) - 11,
                    (byte) ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) - 28),
                    (short) (Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) - 45), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeKeyed(Long.signum(ExpandableListView.getPackedPositionForGroup(0)) - 575118447,
                    TextUtils.indexOf("", "", 0) - 1661505592,
                    (android.os.Process.myPid() >> 22) - 8,
                    (byte) (18 - KeyEvent.keyCodeFromString("")),
                    (short) (76 - TextUtils.getOffsetAfter("", 0)), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeKeyed(-575118448 - ImageFormat.getBitsPerPixel(0),
                    View.MeasureSpec.getSize(0) - 1661505569,
                    -10 - Color.alpha(0),
                    (byte) (-16777211 - Color.rgb(0, 0, 0)),
                    (short) (-20 - (ViewConfiguration.getDoubleTapTimeout() >> 16)), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeKeyed(-575118448 - MotionEvent.axisFromString(""),
                    -1661505548 - (ViewConfiguration.getMinimumFlingVelocity() >> 16),
                    Long.signum(SystemClock.elapsedRealtime()) - 12,
                    (byte) (-5 - TextUtils.getOffsetBefore("", 0)),
                    (short) (ExpandableListView.getPackedPositionType(0L) + 37), result);
            reservedKeys.add(((String) result[0]).intern());

            float pointLength = PointF.length(0.0F, 0.0F);
            result = new Object[1];
            decodeKeyed(-575118448 - MotionEvent.axisFromString(""),
                    -1661505528 - Color.argb(0, 0, 0, 0),
                    (ViewConfiguration.getKeyRepeatTimeout() >> 16) - 6,
                    (byte) (-84 - TextUtils.lastIndexOf("", '0')),
                    (short) (-76 - (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1)), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeChars(26 - View.combineMeasuredStates(0, 0), (byte) (78 - TextUtils.getCapsMode("", 0, 0)), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeKeyed(TextUtils.indexOf("", '0', 0, 0) - 575118446,
                    -1661505503 - (ViewConfiguration.getScrollBarFadeDuration() >> 16),
                    -12 - View.getDefaultSize(0, 0),
                    (byte) (62 - (ViewConfiguration.getScrollBarFadeDuration() >> 16)),
                    (short) ((ViewConfiguration.getEdgeSlop() >> 16) - 40), result);
            reservedKeys.add(((String) result[0]).intern());

            float otherPointLength = PointF.length(0.0F, 0.0F);
            result = new Object[1];
            decodeKeyed(-575118449 - Color.argb(0, 0, 0, 0),
                    -1661505484 - (otherPointLength > 0.0F ? 1 : otherPointLength == 0.0F ? 0 : -1),
                    (ViewConfiguration.getScrollBarFadeDuration() >> 16) - 14,
                    (byte) (5 - KeyEvent.getDeadChar(0, 0)),
                    (short) (14 - TextUtils.indexOf("", "", 0)), result);
            reservedKeys.add(((String) result[0]).intern());
        }

        private PreferenceListener() {}

        /**
         * Example: with disabled false and a reserved key, the call returns at once. Otherwise,
         * with cache {"a"=1}, putValue("a", 1) changes nothing and leaves dirty as it was, while
         * putValue("a", 2) stores 2 and sets dirty. An absent key gives cache.get null, so the
         * value is stored. A null value throws at value.equals.
         */
        private void putValue(String key, Object value) {
            if (!disabled && reservedKeys.contains(key)) {
                return;
            }
            // equals is called on the new value, so a value type whose equals treats different
            // contents as equal will not be stored again.
            if (!value.equals(cache.get(key))) {
                cache.put(key, value);
                dirty = true;
            }
        }

        /**
         * Unlike putValue, there is no reserved-key check, so reserved keys can be removed in any
         * mode. The containsKey test keeps dirty unchanged when the key is absent.
         */
        private void removeValue(String key) {
            if (cache.containsKey(key)) {
                cache.remove(key);
                dirty = true;
            }
        }

        /**
         * Sends the whole map each time, not only the changed entries.
         */
        final void flush() {
            if (!dirty) {
                return;
            }
            // An early return here leaves dirty true, so the pending change goes out on a later
            // flush once the gates pass.
            if (!enabled || !AnalyticsCore.isAnalyticsEnabled()) {
                return;
            }
            // The map goes to AnalyticsCore.toJson and is wrapped with the "clpclient" label as
            // the payload's first argument.
            Dispatcher.dispatch(new VersionedJsonPayload("clpclient", AnalyticsCore.toJson(cache)));
            ViewConfiguration.getDoubleTapTimeout();
            android.os.Process.getElapsedCpuTime();
            View.getDefaultSize(0, 0);
            AndroidCharacter.getMirror('0');
            ViewConfiguration.getZoomControlsTimeout();
            // Reached only after dispatch returns; if dispatch throws, dirty stays true.
            dirty = false;
        }

        /**
         * A repeated value returns early and keeps the map. When enabled, a real change drops
         * every entry, including reserved keys stored while disabled, and then calls start().
         * Example: disabled true, a reserved key is put, then setDisabled(false) leaves an empty
         * map. When enabled is false, the map and its reserved entries are kept as they are.
         */
        final void setDisabled(boolean disabled) {
            if (this.disabled == disabled) {
                return;
            }
            this.disabled = disabled;
            if (enabled) {
                // dirty is not changed here, so it keeps whatever value it had before the swap.
                cache = new HashMap<>();
                start();
            }
        }

        final boolean isDisabled() {
            return disabled;
        }
    }
}
