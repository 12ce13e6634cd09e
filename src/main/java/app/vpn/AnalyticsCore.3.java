/*
 * Forwards app events, boolean preference changes, a periodic report and purchase stages to
 * Dispatcher, gated by the static enabled flag. Event calls run sendEvent, then mapToJson, then
 * dispatchEvent, which re-posts itself to the main looper when called from another thread, strips
 * a prefix from the name and dispatches. Every path that reaches Dispatcher calls
 * getRegistry().flush() first. Keys and several event names come from decodeString, which writes
 * its result into a one-element Object array that the caller casts to String and interns.
 */
package app.vpn;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import com.guardsquare.dexguard.annotation.EncryptStrings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

// Collects analytics events and purchase stages and hands them to the dispatcher.
@EncryptStrings
public final class AnalyticsCore {

    private static long lastFlushTime = 0;
    private static int branchState;
    /**
     * Checked by dispatchEvent, flushPending, sendReport and the three purchase-stage methods;
     * while it is false they return without touching the registry or Dispatcher.
     */
    private static boolean enabled;
    private static int branchSeed;

    /**
     * A simple no-op Logger.LogSink implementation that discards all log lines.
     */
    static final class NoOpLogger implements Logger.LogSink {

        static int level = 4;
        private final boolean enabled;

        NoOpLogger() {
            enabled = false;
        }

        /**
         * Discards every line; logException ignores its throwable as well.
         */
        @Override
        public void log(int priority, String tag, String message) {
        }

        @Override
        public void logException(String tag, String message, Throwable throwable) {
        }
    }

    /**
     * The map is converted before dispatchEvent checks enabled, so the JSON is built even when the
     * event is then dropped; logEvent passes a null map here.
     */
    private static void sendEvent(String eventName, Map<String, Object> dataMap, boolean isTrackEvent) {
        JSONObject eventJson = mapToJson(dataMap);
        dispatchEvent(eventName, eventJson, null, isTrackEvent);
    }

    /**
     * Parameters are final so the anonymous Runnable can capture them. A worker-thread caller
     * returns at once and the re-posted call later runs the enabled check, flush and dispatch on
     * the main thread, so its exceptions never reach that caller.
     */
    private static void dispatchEvent(final String eventName, final JSONObject obsObj, final ErrorReport justEx, final boolean isTrackEvent) {
        // Events are only dispatched from the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dispatchEvent(eventName, obsObj, justEx, isTrackEvent);
                }
            });
        } else {
            if (!enabled) return;
            Object[] decoded = new Object[1];
            // decodeString places the prefix string in decoded[0]; its arguments are computed from
            // framework calls each time.
            decodeString((char) (ViewConfiguration.getTapTimeout() >> 16), KeyEvent.keyCodeFromString("") + 17, (ViewConfiguration.getEdgeSlop() >> 16) + 2962, decoded);
            // Removes that decoded prefix from the event name before the name is handed to
            // Dispatcher.
            String eventNameObfuscated = stripPrefix(eventName, ((String) decoded[0]).intern());
            // The same flush-then-Dispatcher order recurs in every method below that reaches
            // Dispatcher.
            getRegistry().flush();
            Dispatcher.dispatch(eventNameObfuscated, obsObj, justEx, isTrackEvent);
        }
    }

    /**
     * The catch rethrows the same exception, so callers see any failure from sendEvent unchanged;
     * logEvent, recordEvent and trackPairs follow the same pattern.
     */
    public static void trackEvent(String eventName, Map<String, Object> dataMap) {
        try {
            sendEvent(eventName, dataMap, false);
        } catch (Exception justE){
            throw justE;
        }
    }

    public static void logEvent(String eventName) {
        try {
            sendEvent(eventName, null, false);
        } catch (Exception justE){
            throw justE;
        }
    }

    /**
     * Produces an event with exactly one key/value pair by way of trackPairs.
     */
    public static void recordEvent(String eventName, String key, String value) {
        try {
            trackPairs(eventName, key, value);
        } catch (Throwable justEx) {
            throw justEx;
        }
    }

    /**
     * The boolean becomes one of two decoded strings used as the value, so logBoolean("e", "k",
     * true) sends a map of one entry, k mapped to the string decoded in the else branch.
     */
    public static void logBoolean(String eventName, String key, boolean value) {
        String[] pairs = new String[2];
        pairs[0] = key;
        Object[] decoded = new Object[1];
        if (!value) {
            float maxVolume = AudioTrack.getMaxVolume();
            decodeString((char) (ViewConfiguration.getScrollBarFadeDuration() >> 16), 3 - TextUtils.getOffsetAfter("", 0), (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 926, decoded);
        } else {
            decodeString((char) View.combineMeasuredStates(0, 0), 2 - (android.os.Process.myPid() >> 22), 925 - (ViewConfiguration.getPressedStateDuration() >> 16), decoded);
        }
        pairs[1] = ((String) decoded[0]).intern();
        trackPairs(eventName, pairs);
    }

    /**
     * Pairs are read two at a time and a trailing odd element is dropped: ("e", "a", "1", "b")
     * yields only a→1. A repeated key keeps its later value, and no pairs yields an empty map.
     */
    public static void trackPairs(String eventName, String... pairs){
        try {
            Map<String, Object> map = new HashMap<>();
            // Arguments alternate between keys and values.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                map.put(pairs[i], pairs[i + 1]);
            }
            trackEvent(eventName, map);
        } catch (Throwable justEx) {
            throw justEx;
        }
    }

    /**
     * The registry is notified before anything else, for every key. The key is then compared with
     * two decoded names: one triggers applySettings, the other logs the preference's boolean
     * value, and any other key stops there. key must be non-null because key.equals is called on
     * it.
     */
    public static void syncPreference(SharedPreferences sharedPreferences, String key){
        getRegistry().onSharedPreferenceChanged(sharedPreferences, key);
        Object[] decodedKey = new Object[1];
        decodeString((char) TextUtils.indexOf("", "", 0, 0), Color.green(0) + 19, 2503 - TextUtils.indexOf("", "", 0), decodedKey);
        if (!key.equals(((String) decodedKey[0]).intern())) {
            Object[] decodedOther = new Object[1];
            decodeString((char) ((ViewConfiguration.getMinimumFlingVelocity() >> 16) + 62171), KeyEvent.keyCodeFromString("") + 14, 3057 - Color.red(0), decodedOther);
            if (key.equals(((String) decodedOther[0]).intern())) {
                applySettings();
            }
            return;
        }
        double quartSecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        char eventChar = (char) (quartSecDegrees > 0.0 ? 1 : quartSecDegrees == 0.0 ? 0 : -1);
        double quartSecDegrees1 = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        Object[] decodedEvent = new Object[1];
        decodeString(eventChar, (ViewConfiguration.getJumpTapTimeout() >> 16) + 19, (quartSecDegrees1 > 0.0 ? 1 : quartSecDegrees1 == 0.0 ? 0 : -1) + 2503, decodedEvent);
        String eventName = ((String) decodedEvent[0]).intern();
        float complexToFloat = TypedValue.complexToFloat(0);
        Object[] decodedName = new Object[1];
        decodeString((char) ((complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 33688), 7 - TextUtils.indexOf("", "", 0, 0), 2030 - View.resolveSize(0, 0), decodedName);
        String keyStr = ((String) decodedName[0]).intern();
        // A missing preference is read as false.
        logBoolean(eventName, keyStr, sharedPreferences.getBoolean(key, false));
    }

    /**
     * Records one pair whose key is a decoded string and whose value is axis.
     */
    public static void logWithValue(String fixEventName, String axis) {
        try {
            Object[] decoded = new Object[1];
            decodeString((char) (56145 - View.getDefaultSize(0, 0)), View.MeasureSpec.getMode(0) + 7, 2101 - (android.os.Process.myTid() >> 22), decoded);
            recordEvent(fixEventName, ((String) decoded[0]).intern(), axis);
        } catch (Exception justE){
            throw justE;
        }
    }

    /**
     * Unlike the event methods, this flushes without dispatching anything new;
     * Dispatcher.flushQueue runs only after the registry flush.
     */
    public static void flushPending() {
        try {
            if (!enabled) return;
            getRegistry().flush();
            Dispatcher.flushQueue();
        } catch (Exception justE){
            throw justE;
        }
    }

    /**
     * Sends two things in order: a track event whose metadata is null unless the registry reports
     * detailed mode, and then a stats record of first and last times sent through BatchFlusher,
     * after which Dispatcher.sendPending runs.
     */
    public static void sendReport() {
        if (!enabled) return;
        getRegistry().sendStats();
        Map<String, Object> meta = null;
        // Detailed metadata holds a permission check result, the overlay permission and, on API 29
        // or later, two AppContext state values.
        if (getRegistry().isDetailed()) {
            meta = new HashMap<>();
            Object[] decoded = new Object[1];
            decodeString((char) Color.blue(0), 15 - (ViewConfiguration.getTouchSlop() >> 8), 1678 - View.MeasureSpec.getMode(0), decoded);
            meta.put(((String) decoded[0]).intern(), PermissionChecker.check(AppController.getInstance()));

            if (Build.VERSION.SDK_INT >= 29) {
                Object[] decodedFirst = new Object[1];
                decodeString((char) (42070 - Gravity.getAbsoluteGravity(0, 0)), 13 - (ViewConfiguration.getScrollDefaultDelay() >> 16), View.MeasureSpec.getMode(0) + 2313, decodedFirst);
                String firstKey = ((String) decodedFirst[0]).intern();
                AppContext appContext = AppContextProvider.instance;
                // Each read of AppContextProvider.instance throws if it is null; by then sendStats
                // has already run and meta is partly filled, so nothing from this report is sent.
                if (appContext == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                meta.put(firstKey, appContext.getPrimaryState());
                Object[] decodedSecond = new Object[1];
                decodeString((char) (50509 - Color.blue(0)), Color.rgb(0, 0, 0) + 16777228, 1818 - (ViewConfiguration.getPressedStateDuration() >> 16), decodedSecond);
                String secondKey = ((String) decodedSecond[0]).intern();
                AppContext appContext1 = AppContextProvider.instance;
                if (appContext1 == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                meta.put(secondKey, appContext1.getSecondaryState());
            }
            Object[] decodedOverlay = new Object[1];
            decodeString((char) KeyEvent.getDeadChar(0, 0), 18 - (ViewConfiguration.getScrollDefaultDelay() >> 16), 1693 - View.getDefaultSize(0, 0), decodedOverlay);
            String overlayKey = ((String) decodedOverlay[0]).intern();
            AppContext appContext = AppContextProvider.instance;
            if (appContext == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            // Settings.canDrawOverlays needs a Context, taken from the same provider instance.
            meta.put(overlayKey, Settings.canDrawOverlays(appContext.getContext()));
        }
        float minVolume = AudioTrack.getMinVolume();
        Object[] decodedEvent = new Object[1];
        decodeString((char) (51211 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1)), 11 - (ViewConfiguration.getLongPressTimeout() >> 16), (ViewConfiguration.getWindowTouchSlop() >> 8) + 2907, decodedEvent);
        // isTrackEvent is true here, whereas trackEvent and logEvent pass false; meta may be null.
        sendEvent(((String) decodedEvent[0]).intern(), meta, true);

        Map<String, Object> stat = new HashMap<>();
        float scrollFriction = ViewConfiguration.getScrollFriction();
        Object[] decodedFirstTime = new Object[1];
        decodeString((char) ((scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) - 1), 7 - ExpandableListView.getPackedPositionChild(0L), TextUtils.indexOf("", '0', 0, 0) + 652, decodedFirstTime);
        String firstTimeKey = ((String) decodedFirstTime[0]).intern();
        AppContext appContext = AppContextProvider.instance;
        if (appContext == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // Milliseconds are divided by 1000 with truncation, so 1699999 becomes 1699 seconds.
        stat.put(firstTimeKey, appContext.getFirstTimeMillis() / 1000L);
        Object[] decodedLastTime = new Object[1];
        decodeString((char) TextUtils.getCapsMode("", 0, 0), 8 - TextUtils.indexOf("", '0', 0), (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 642, decodedLastTime);
        String lastTimeKey = ((String) decodedLastTime[0]).intern();
        AppContext appContext1 = AppContextProvider.instance;
        if (appContext1 == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        stat.put(lastTimeKey, appContext1.getLastTimeMillis() / 1000L);
        // The flusher starts with an empty pendingEvents list and gets one EventRecord stamped
        // with the current time.
        final BatchFlusher onFlush = new BatchFlusher();
        Object[] decodedRecord = new Object[1];
        decodeString((char) TextUtils.indexOf("", "", 0, 0), View.MeasureSpec.getMode(0) + 7, 1199 - ExpandableListView.getPackedPositionChild(0L), decodedRecord);
        onFlush.batches.add(new PerfMetrics.EventRecord(((String) decodedRecord[0]).intern(), stat, System.currentTimeMillis()));
        // onDone is called directly rather than waiting for a callback, so the batch is submitted
        // before sendPending.
        onFlush.onDone();
        Dispatcher.sendPending();
    }

    /**
     * Both lists are handed to Dispatcher.submitBatches by reference along with false, so records
     * added before onDone are included.
     */
    static final class BatchFlusher implements EventReporter.DoneCallback {

        private List<PerfMetrics.ValueSample> pendingEvents = new ArrayList<>();
        final List<PerfMetrics.EventRecord> batches = new ArrayList<>();

        @Override
        public final void onDone() {
            List<PerfMetrics.ValueSample> numPendingEvents = pendingEvents;
            List<PerfMetrics.EventRecord> eddBatches = batches;
            getRegistry().flush();
            Dispatcher.submitBatches(numPendingEvents, eddBatches, false);
        }
    }

    /**
     * Builds a purchase from action, a decoded second field, the time and success, and reports it
     * as the STARTED stage. If the ProductPurchase constructor throws MandatoryFieldException,
     * nothing is reported and the caller is not told.
     */
    public static void recordDuration(String action, long timeInMillis, String success) {
        try {
            if (!enabled) return;
            Object[] decoded = new Object[1];
            double quartSecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
            decodeString((char) (28037 - View.MeasureSpec.makeMeasureSpec(0, 0)), 5 - View.getDefaultSize(0, 0), 3071 - (quartSecDegrees > 0.0 ? 1 : quartSecDegrees == 0.0 ? 0 : -1), decoded);
            ProductPurchase purchase = new ProductPurchase(action, ((String) decoded[0]).intern(), timeInMillis, success);
            getRegistry().flush();
            Dispatcher.reportStage(Dispatcher.Stage.STARTED, purchase, null);
        } catch (ProductPurchase.MandatoryFieldException ignored) {
        }
    }

    /**
     * Reports the COMPLETED stage for a purchase built from action alone; a
     * MandatoryFieldException is swallowed the same way.
     */
    public static void logCompletion(String action) {
        try {
            if (!enabled) return;
            ProductPurchase purchase = new ProductPurchase(action);
            getRegistry().flush();
            Dispatcher.reportStage(Dispatcher.Stage.COMPLETED, purchase, null);
        } catch (ProductPurchase.MandatoryFieldException ignored) {
        }
    }

    /**
     * The error code is requestCode as a decimal string, so 404 becomes "404", with category OTHER
     * and text as the message; it travels with the FAILED stage.
     */
    public static void logFailure(String action, int requestCode, String text) {
        try {
            if (!enabled) return;
            ProductPurchase purchase = new ProductPurchase(action);
            ErrorReport report = new ErrorReport(String.valueOf(requestCode),
                    ErrorReport.ErrorCategory.OTHER, text);
            getRegistry().flush();
            Dispatcher.reportStage(Dispatcher.Stage.FAILED, purchase, report);
        } catch (ProductPurchase.MandatoryFieldException ignored) {
        }
    }
}
