/*
 * Reports in-app purchase stages and custom analytics events through static methods. The four
 * purchase methods check the enabled flag, build a ProductPurchase (plus an ErrorReport for
 * failures), call getPreferenceListener().flush() and then Dispatcher.dispatch with the matching
 * Dispatcher.Stage. The event methods fill a HashMap whose keys, like the event name itself, come
 * from decodeString, read back from slot 0 of a fresh one-element array and interned, and then
 * call sendEvent or trackEvent. Most methods also advance the shared flowSeed and flowCounter,
 * each recomputed from the other modulo 128. BatchFlusher follows the same flush-then-send order
 * when its callback fires.
 */
package app.vpn;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import com.guardsquare.dexguard.annotation.EncryptStrings;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static analytics reporting: purchase stages and custom events.
 * Event names and metric keys are decoded at runtime.
 */
@EncryptStrings
public final class AnalyticsCore {

    /**
     * Reports the CANCELLED stage for a purchase when reporting is enabled.
     */
    public static void reportCancelled(String productId) {
        // flowCounter becomes (flowSeed + 111) mod 128; for flowSeed 20 that is 131 % 128 = 3, and
        // the odd sum selects the first branch.
        int step = flowSeed + 111;
        flowCounter = step % 128;
        if (step % 2 != 0) {
            // In the odd branch a disabled reporter returns before any purchase object is built or
            // anything is flushed.
            if (!enabled) {
                return;
            }
        } else {
            boolean wasEnabled = enabled;
            int trap = 11 / 0;
            if (!wasEnabled) {
                return;
            }
        }
        // If anything in this block throws MandatoryFieldException, the CANCELLED stage is dropped
        // silently and the counter update below is skipped; other exceptions propagate to the
        // caller.
        try {
            Dispatcher.Stage stage = Dispatcher.Stage.CANCELLED;
            ProductPurchase purchase = new ProductPurchase(productId);
            // The preference listener is flushed before dispatching, the same order every purchase
            // report and BatchFlusher use.
            getPreferenceListener().flush();
            // A cancellation carries no error report, hence the null third argument.
            Dispatcher.dispatch(stage, purchase, null);
        } catch (ProductPurchase.MandatoryFieldException ignored) {
            return;
        }
        int next = flowSeed + 87;
        flowCounter = next % 128;
        int parity = next % 2;
    }

    /**
     * Reports the STARTED stage for a purchase with its amount and currency.
     */
    public static void reportStarted(String productId, long amount, String currencyCode) {
        // Here the roles swap: flowSeed is derived from flowCounter, e.g. flowCounter 120 gives
        // 135 % 128 = 7.
        int step = flowCounter + 15;
        flowSeed = step % 128;
        int parity = step % 2;
        // This enabled check does not depend on counter parity; a disabled reporter does nothing
        // beyond the flowSeed update above.
        if (enabled) {
            try {
                Dispatcher.Stage stage = Dispatcher.Stage.STARTED;
                // These expressions combine constants with platform calls; getMirror('0') returns
                // '0' since digits have no mirror form, and a right shift by 16 of any
                // non-negative value below 65536 contributes 0.
                char ch = (char) (28085 - AndroidCharacter.getMirror('0'));
                int left = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 5;
                int key = 3071 - (ViewConfiguration.getKeyRepeatTimeout() >> 16);
                Object[] obj = new Object[1];
                // The String read back from obj[0] is interned and becomes the purchase's second
                // constructor argument, between the product id and the amount.
                decodeString(ch, left, key, obj);
                ProductPurchase purchase = new ProductPurchase(
                        productId,
                        ((String) obj[0]).intern(),
                        amount,
                        currencyCode,
                        true
                );
                getPreferenceListener().flush();
                Dispatcher.dispatch(stage, purchase, null);
            } catch (ProductPurchase.MandatoryFieldException ignored) {
                return;
            }
            int next = flowCounter + 87;
            flowSeed = next % 128;
            int nextParity = next % 2;
        }
    }

    /**
     * Reports the COMPLETED stage for a purchase when reporting is enabled.
     */
    public static void reportCompleted(String productId) {
        // flowSeed = (flowCounter + 49) mod 128; with flowCounter 10 the sum 59 is odd and takes
        // the first branch.
        int step = flowCounter + 49;
        flowSeed = step % 128;
        if (step % 2 != 0) {
            boolean wasEnabled = enabled;
            int trap = 29 / 0;
            if (!wasEnabled) {
                return;
            }
        } else {
            // In the even branch a disabled reporter returns here before building the purchase.
            if (!enabled) {
                return;
            }
        }
        try {
            Dispatcher.Stage stage = Dispatcher.Stage.COMPLETED;
            // The (byte) 0 argument selects the two-parameter constructor overload rather than the
            // one-argument form used for cancellations.
            ProductPurchase purchase = new ProductPurchase(productId, (byte) 0);
            getPreferenceListener().flush();
            Dispatcher.dispatch(stage, purchase, null);
        } catch (ProductPurchase.MandatoryFieldException ignored) {
            return;
        }
        int next = flowSeed + 49;
        flowCounter = next % 128;
        int parity = next % 2;
    }

    /**
     * Reports the FAILED stage for a purchase together with an error report.
     */
    public static void reportFailed(String productId, String failureMessage) {
        // Unlike the other purchase methods, execution continues past this block into the counter
        // update below whether or not reporting is enabled.
        if (enabled) {
            try {
                Dispatcher.Stage stage = Dispatcher.Stage.FAILED;
                ProductPurchase purchase = new ProductPurchase(productId, (byte) 0);
                // Every failure uses the same fixed code string and the OTHER category; only
                // failureMessage differs between reports.
                ErrorReport error = new ErrorReport("-1003", ErrorReport.ErrorCategory.OTHER, failureMessage);
                getPreferenceListener().flush();
                // This is the only dispatch in the class that passes a non-null error report.
                Dispatcher.dispatch(stage, purchase, error);
            } catch (ProductPurchase.MandatoryFieldException ignored) {
                return;
            }
            // flowCounter set here is overwritten just below, since both values are computed from
            // flowSeed alone.
            int next = flowSeed + 25;
            flowCounter = next % 128;
            int parity = next % 2;
        }
        // For flowSeed 10 the sum is 105, flowCounter becomes 105 and the odd sum returns
        // immediately.
        int step = flowSeed + 95;
        flowCounter = step % 128;
        if (step % 2 != 0) {
            return;
        }
        int trap = 15 / 0;
    }

    /**
     * Sends an event carrying the given identifier, if any.
     */
    public static void reportToken(String identifier) {
        // The map is created even when identifier is null, so the event is still sent, then with
        // an empty map.
        AbstractMap<String, Object> metrics = new HashMap<>();
        if (identifier != null) {
            int step = flowSeed + 7;
            flowCounter = step % 128;
            int parity = step % 2;
            // currentThreadTimeMillis is never negative, so the comparison chain yields 1 and ch
            // evaluates to 0.
            long threadTime = SystemClock.currentThreadTimeMillis();
            char ch = (char) (1 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1));
            int left = 18 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
            int key = KeyEvent.normalizeMetaState(0) + 1630;
            Object[] obj = new Object[1];
            decodeString(ch, left, key, obj);
            metrics.put(((String) obj[0]).intern(), identifier);
        }
        // View.getDefaultSize(0, 0) returns its size argument for an unspecified measure spec, so
        // ch2 is 0.
        char ch2 = (char) View.getDefaultSize(0, 0);
        int left2 = 19 - TextUtils.indexOf("", "", 0);
        int key2 = 2873 - TextUtils.indexOf("", "");
        Object[] obj2 = new Object[1];
        decodeString(ch2, left2, key2, obj2);
        // The decoded event name, the map and true go to sendEvent whether or not identifier was
        // present.
        sendEvent(((String) obj2[0]).intern(), metrics, true);
        // flowSeed is derived from flowCounter, which the identifier branch may have just changed.
        int next = flowCounter + 51;
        flowSeed = next % 128;
        if (next % 2 != 0) {
            int trap = 53 / 0;
        }
    }

    /**
     * Tracks an event with up to two optional values.
     */
    public static void reportDetails(String key1, String val1) {
        // Either argument may be null; a null one is left out of the map, and the event is tracked
        // even when both are null.
        AbstractMap<String, Object> data = new HashMap<>();
        if (key1 != null) {
            // convertQuartSecToDecDegrees(0) is 0.0, so that comparison adds nothing and key stays
            // at the constant 2268.
            char ch = (char) (4567 - (ViewConfiguration.getMaximumFlingVelocity() >> 16));
            long threadTime = SystemClock.currentThreadTimeMillis();
            int left = (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1) + 17;
            double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
            int key = 2268 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
            Object[] obj = new Object[1];
            decodeString(ch, left, key, obj);
            // key1 is stored as a value under the decoded key; it is not used as a map key itself.
            data.put(((String) obj[0]).intern(), key1);
            int step = flowCounter + 47;
            flowSeed = step % 128;
            int parity = step % 2;
        }
        if (val1 != null) {
            int step = flowCounter + 23;
            flowSeed = step % 128;
            Object decoded;
            // Counter parity chooses between two ways of computing the decode arguments for val1's
            // key; either result is read from its slot and interned below.
            if (step % 2 != 0) {
                char ch2 = (char) TextUtils.getOffsetAfter("", 0);
                long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
                int left2 = 127 / (zoomTimeout < 0L ? -1 : zoomTimeout == 0L ? 0 : 1);
                int key2 = 30284 >> ViewConfiguration.getKeyRepeatDelay() / 117;
                Object[] obj2 = new Object[1];
                decodeString(ch2, left2, key2, obj2);
                decoded = obj2[0];
            } else {
                char ch2 = (char) TextUtils.getOffsetAfter("", 0);
                long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
                int left2 = 15 - (zoomTimeout < 0L ? -1 : zoomTimeout == 0L ? 0 : 1);
                int key2 = 2286 - (ViewConfiguration.getKeyRepeatDelay() >> 16);
                Object[] obj2 = new Object[1];
                decodeString(ch2, left2, key2, obj2);
                decoded = obj2[0];
            }
            // val1 goes under the key decoded by whichever branch ran.
            data.put(((String) decoded).intern(), val1);
        }
        // Color.alpha(0) and Color.red(0) are 0, and elapsedRealtime counts up from boot, so these
        // reduce to fixed values.
        char ch3 = (char) (26332 - Color.alpha(0));
        int left3 = 15 - Color.red(0);
        long uptime = SystemClock.elapsedRealtime();
        int key3 = (uptime < 0L ? -1 : uptime == 0L ? 0 : 1) + 2891;
        Object[] obj3 = new Object[1];
        decodeString(ch3, left3, key3, obj3);
        // This map goes to trackEvent, which takes no third flag, unlike sendEvent.
        trackEvent(((String) obj3[0]).intern(), data);
    }

    /**
     * Tracks an event only when both parameters are non-null.
     */
    public static void reportWithKeys(String key1, String key2) {
        // The same derivation reportCancelled starts with: flowCounter = (flowSeed + 111) mod 128.
        int step = flowSeed + 111;
        flowCounter = step % 128;
        if (step % 2 == 0) {
            int trap = 21 / 0;
        }
        // If either parameter is null nothing is tracked, yet the counter update below still runs.
        if (key1 != null && key2 != null) {
            AbstractMap<String, Object> data = new HashMap<>();
            char ch7 = (char) View.MeasureSpec.getMode(0);
            int left8 = Color.blue(0) + 23;
            int key8 = 1732 - View.combineMeasuredStates(0, 0);
            Object[] obj7 = new Object[1];
            decodeString(ch7, left8, key8, obj7);
            // Both parameters are stored as values under two separately decoded keys; if the keys
            // decoded equal, the second put would replace the first.
            data.put(((String) obj7[0]).intern(), key1);
            char ch9 = (char) ((byte) KeyEvent.getModifierMetaStateMask() + 1);
            int left9 = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 22;
            int key9 = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 1755;
            Object[] obj8 = new Object[1];
            decodeString(ch9, left9, key9, obj8);
            data.put(((String) obj8[0]).intern(), key2);
            char ch10 = (char) (4110 - (ViewConfiguration.getMinimumFlingVelocity() >> 16));
            int left10 = 63 - AndroidCharacter.getMirror('0');
            int key10 = 2756 - (ViewConfiguration.getJumpTapTimeout() >> 16);
            Object[] obj9 = new Object[1];
            decodeString(ch10, left10, key10, obj9);
            // The event name is decoded last, after the map is complete.
            trackEvent(((String) obj9[0]).intern(), data);
        }
        // flowCounter is recomputed from flowSeed, overwriting the value set on entry.
        int next = flowSeed + 105;
        flowCounter = next % 128;
        if (next % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Tracks an event carrying the given id.
     */
    public static void reportThreadInfo(String id) {
        // No null check: a null id is stored as a null value, which HashMap accepts, and the event
        // is tracked anyway.
        AbstractMap<String, Object> data = new HashMap<>();
        // getPackedPositionGroup(0L) is 0; thread priorities run from -20 to 19, so adding 20 and
        // shifting right by 6 gives 0 and left2 is 21.
        char ch2 = (char) ExpandableListView.getPackedPositionGroup(0L);
        int left2 = (android.os.Process.getThreadPriority(0) + 20 >> 6) + 21;
        int key2 = 1594 - (ViewConfiguration.getMaximumFlingVelocity() >> 16);
        Object[] obj3 = new Object[1];
        decodeString(ch2, left2, key2, obj3);
        data.put(((String) obj3[0]).intern(), id);
        // getAbsoluteGravity(0, 0) is 0, and the sign of getElapsedCpuTime adds 1 once the process
        // has used any CPU time.
        char ch3 = (char) (45156 - Gravity.getAbsoluteGravity(0, 0));
        int left3 = 15 - Color.blue(0);
        long cpuTime = android.os.Process.getElapsedCpuTime();
        int key3 = (cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1) + 2361;
        Object[] obj4 = new Object[1];
        decodeString(ch3, left3, key3, obj4);
        trackEvent(((String) obj4[0]).intern(), data);
        // flowSeed comes from flowCounter only after the event has been tracked.
        int step = flowCounter + 75;
        flowSeed = step % 128;
        if (step % 2 != 0) {
            ((Object) null).hashCode();
        }
    }

    /**
     * Sends an event with three numeric values and a text value.
     */
    public static void reportCounts(int countA, int countB, int countC, String userInput) {
        // The three ints are autoboxed to Integer values; userInput may be null and is then stored
        // as a null value.
        AbstractMap<String, Object> data = new HashMap<>();
        char ch1 = (char) (47489 - TextUtils.indexOf("", '0'));
        int left1 = TextUtils.indexOf("", "", 0, 0) + 17;
        double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        int decode1 = 1520 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
        Object[] obj2 = new Object[1];
        decodeString(ch1, left1, decode1, obj2);
        String key1 = ((String) obj2[0]).intern();
        data.put(key1, countA);
        char ch3 = (char) View.MeasureSpec.makeMeasureSpec(0, 0);
        int left3 = 19 - Color.argb(0, 0, 0, 0);
        int decode3 = 1559 - TextUtils.getTrimmedLength("");
        Object[] obj4 = new Object[1];
        decodeString(ch3, left3, decode3, obj4);
        String key2 = ((String) obj4[0]).intern();
        data.put(key2, countB);
        char ch4 = (char) Color.green(0);
        int left4 = (ViewConfiguration.getScrollDefaultDelay() >> 16) + 22;
        long threadTime = SystemClock.currentThreadTimeMillis();
        int decode4 = 1538 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1);
        Object[] obj5 = new Object[1];
        decodeString(ch4, left4, decode4, obj5);
        String key3 = ((String) obj5[0]).intern();
        data.put(key3, countC);
        char ch5 = (char) (android.os.Process.getGidForName("") + 1);
        int left5 = 21 - Color.green(0);
        // Color.rgb(0, 0, 0) is opaque black, 0xFF000000 or -16777216, so decode5 works out to
        // 1594.
        int decode5 = -16775622 - Color.rgb(0, 0, 0);
        Object[] obj6 = new Object[1];
        decodeString(ch5, left5, decode5, obj6);
        String key4 = ((String) obj6[0]).intern();
        data.put(key4, userInput);
        float maxVolume = AudioTrack.getMaxVolume();
        // AudioTrack.getMaxVolume() returns 1.0, so the sign comparison gives 1 and ch6 is 0.
        char ch6 = (char) (1 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1));
        int left6 = 17 - ExpandableListView.getPackedPositionChild(0L);
        int decode6 = 2552 - (byte) KeyEvent.getModifierMetaStateMask();
        Object[] obj7 = new Object[1];
        decodeString(ch6, left6, decode6, obj7);
        String key6 = ((String) obj7[0]).intern();
        // The fifth decoded String is the event name; all four values go out in one sendEvent
        // call.
        sendEvent(key6, data, true);
        // flowSeed follows from flowCounter; for flowCounter 0 the sum is 65, odd, so the method
        // returns here.
        int step = flowCounter + 65;
        flowSeed = step % 128;
        if (step % 2 != 0) {
            return;
        }
        int trap = 57 / 0;
    }

    /**
     * Sends an event with two text values.
     */
    public static void reportTiming(String eventType, String source) {
        // eventType and source are stored as values under two decoded keys; neither is
        // null-checked.
        AbstractMap<String, Object> data = new HashMap<>();

        char ch2 = (char) (ViewConfiguration.getScrollDefaultDelay() >> 16);
        long cpuTime = android.os.Process.getElapsedCpuTime();
        int left2 = 17 - (cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1);
        int decode2 = 1578 - (ViewConfiguration.getKeyRepeatTimeout() >> 16);
        Object[] obj2 = new Object[1];
        decodeString(ch2, left2, decode2, obj2);
        data.put(((String) obj2[0]).intern(), eventType);
        char ch1 = (char) ExpandableListView.getPackedPositionGroup(0L);
        int left1 = 21 - View.combineMeasuredStates(0, 0);
        int decode1 = 1594 - Color.green(0);
        Object[] obj1 = new Object[1];
        decodeString(ch1, left1, decode1, obj1);
        data.put(((String) obj1[0]).intern(), source);

        float maxVolume = AudioTrack.getMaxVolume();
        char ch0 = (char) (1 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1));
        int left0 = 18 - (android.os.Process.myTid() >> 22);
        // With Color.rgb(0, 0, 0) equal to -16777216, decode0 is 2571.
        int decode0 = -16774645 - Color.rgb(0, 0, 0);
        Object[] obj0 = new Object[1];
        decodeString(ch0, left0, decode0, obj0);
        String tag = ((String) obj0[0]).intern();

        sendEvent(tag, data, true);
        // flowCounter is recomputed from flowSeed after the send.
        int step = flowSeed + 35;
        flowCounter = step % 128;
        int parity = step % 2;
    }

    /**
     * Sends an event carrying a single value.
     */
    public static void reportMetrics(String val) {
        // The single value is stored under one decoded key, null included, and the event name is
        // decoded separately.
        AbstractMap<String, Object> metadata = new HashMap<>();
        char ch7 = (char) TextUtils.getTrimmedLength("");
        int left7 = (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 14;
        float friction = ViewConfiguration.getScrollFriction();
        // getScrollFriction is positive, so the comparison yields 1 and key7 is 1793.
        int key7 = 1794 - (friction > 0.0F ? 1 : friction == 0.0F ? 0 : -1);
        Object[] obj8 = new Object[1];
        decodeString(ch7, left7, key7, obj8);
        metadata.put(((String) obj8[0]).intern(), val);
        char ch10 = (char) ((android.os.Process.myTid() >> 22) + 3583);
        double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        int left10 = 13 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
        int key10 = 2795 - (ViewConfiguration.getFadingEdgeLength() >> 16);
        Object[] obj11 = new Object[1];
        decodeString(ch10, left10, key10, obj11);
        String event = ((String) obj11[0]).intern();
        sendEvent(event, metadata, true);
        // flowSeed = (flowCounter + 19) mod 128; for flowCounter 1 the sum 20 is even and returns
        // here.
        int step = flowCounter + 19;
        flowSeed = step % 128;
        if (step % 2 == 0) {
            return;
        }
        int trap = 73 / 0;
    }

    /**
     * Sends an event with two text values, the second parameter stored first.
     */
    public static void reportSource(String param, String evt) {
        // evt is stored first and param second, each under its own decoded key, then one event is
        // sent.
        AbstractMap<String, Object> metadata = new HashMap<>();
        char ch5 = (char) (ImageFormat.getBitsPerPixel(0) + 1);
        // getGidForName returns -1 when no group has the given name, which makes left5 11.
        int left5 = android.os.Process.getGidForName("") + 12;
        int key5 = 1806 - TextUtils.lastIndexOf("", '0', 0, 0);
        Object[] obj6 = new Object[1];
        decodeString(ch5, left5, key5, obj6);
        metadata.put(((String) obj6[0]).intern(), evt);
        long uptime = SystemClock.elapsedRealtime();
        // elapsedRealtime is positive, so its sign 1 minus 1 gives ch6 = 0.
        char ch6 = (char) ((uptime < 0L ? -1 : uptime == 0L ? 0 : 1) - 1);
        int left6 = (ViewConfiguration.getWindowTouchSlop() >> 8) + 14;
        int key6 = Gravity.getAbsoluteGravity(0, 0) + 1793;
        Object[] obj7 = new Object[1];
        decodeString(ch6, left6, key6, obj7);
        metadata.put(((String) obj7[0]).intern(), param);
        char ch7 = (char) (ViewConfiguration.getTapTimeout() >> 16);
        int left7 = 12 - android.os.Process.getGidForName("");
        int key7 = (ViewConfiguration.getKeyRepeatDelay() >> 16) + 2808;
        Object[] obj8 = new Object[1];
        decodeString(ch7, left7, key7, obj8);
        String evtType = ((String) obj8[0]).intern();
        sendEvent(evtType, metadata, true);
        int step = flowSeed + 33;
        flowCounter = step % 128;
        int parity = step % 2;
    }

    /**
     * Log sink that discards every message and exception: both overrides have empty bodies.
     */
    static final class NoOpLogger implements Log2.LogSink {
        /**
         * Static, so one value is shared by every instance; it starts at Log.INFO.
         */
        static int level = Log.INFO;
        private final boolean enabled;

        NoOpLogger() {
            // Always false: the field is final and this constructor is its only assignment.
            this.enabled = false;
        }

        @Override
        public void logException(String tag, String message, Throwable throwable) {
        }

        @Override
        public void log(int level, String tag, String message) {
        }
    }

    /**
     * Completion callback that, once signalled, hands the collected samples and records to the
     * dispatcher as batches.
     */
    static final class BatchFlusher implements EventReporter.DoneCallback {
        private List<PerfMetrics.ValueSample> pendingEvents = new ArrayList<>();
        /**
         * Package-visible and final, so other code in the package can add records before onDone
         * runs.
         */
        final List<PerfMetrics.EventRecord> batches = new ArrayList<>();

        @Override
        public void onDone() {
            // Both list references are passed in their state at callback time; the flush precedes
            // sendBatches, as in the purchase reports.
            List<PerfMetrics.ValueSample> samples = this.pendingEvents;
            List<PerfMetrics.EventRecord> records = this.batches;
            getPreferenceListener().flush();
            Dispatcher.sendBatches(samples, records, false);
        }
    }

    private static char[] charTable;
    // Opaque control-flow state; some parities deliberately raise runtime exceptions.
    private static int flowSeed;
    /**
     * Gates only the four purchase-stage methods; the event methods send regardless of its value.
     */
    private static boolean enabled;
    /**
     * Partner of flowSeed: each is rewritten as the other plus a constant below 128, modulo 128,
     * so starting from 0 both stay within 0..127.
     */
    private static int flowCounter;

}
