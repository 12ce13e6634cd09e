/*
 * Sends analytics events whose names and keys all come from decode, which rebuilds text from the
 * shared encodedChars table using decodeKey and a per-call mask, length and offset.
 * reportPreferences reads stored preference values and may dispatch campaign parameters and track
 * an event of the non-empty ones. reportFlag, reportValue, reportStatus and reportToggle each
 * build a small payload and hand it to the logging or tracking calls. BatchFlusher flushes the
 * registry before dispatching its lists, and NoOpLogger discards everything logged through it.
 */
package app.vpn;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.android.billingclient.api.Purchase;
import com.guardsquare.dexguard.annotation.EncryptStrings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@EncryptStrings
public final class AnalyticsCore {

    private static int decodeParity;
    private static int decodeStep = 1;
    /**
     * Mixed into every decoded character, so a wrong key corrupts every event name and key at
     * once.
     */
    private static long decodeKey;
    /**
     * Source table for decode: a call with offset o and length n reads entries o through o+n-1, so
     * the table must be set and long enough for every call's range.
     */
    private static char[] encodedChars;
    /**
     * Written only by resetState; its final value there is (flowCounter + 123) % 128.
     */
    private static int flowState;
    /**
     * Gates reportPreferences, which returns at once while this is false.
     */
    private static boolean enabled = false;
    private static int flowCounter;

    /**
     * The registry report runs before the decoded event name is built and logged, so the flag is
     * recorded even if decoding or logging fails.
     */
    public static void reportFlag(boolean isPro, String installerPackageName) {
        registry().reportWithDefault(isPro, installerPackageName);

        Object[] out = new Object[1];
        decode((char) (TextUtils.lastIndexOf("", '0') + 1), Color.blue(0) + 10,
                2492 - (byte) KeyEvent.getModifierMetaStateMask(), out);
        logEvent(((String) out[0]).intern());
    }

    // The logger level follows the parity of the flow counter.
    private static void resetState() {
        // Example: flowCounter 2 gives step 7, which is odd, so level becomes 2 and flowState ends
        // at 125. A negative counter gives a negative remainder, so step % 2 is -1 and also takes
        // the else branch.
        int step = flowCounter + 5;
        flowState = step % 128;
        if (step % 2 == 0) {
            NoOpLogger.level = 4;
        } else {
            NoOpLogger.level = 2;
        }
        flowState = (flowCounter + 123) % 128;
    }


    /**
     * Reads six values under decoded keys, dispatches campaign parameters when the sixth is
     * non-empty, then tracks an event of the first five unless all five are empty.
     */
    public static void reportPreferences() {
        if (!enabled)
            return;

        SharedPreferences prefs = VpnApp.getSettings();
        Object[] out = new Object[1];
        double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        decode((char) (27693 - (ViewConfiguration.getMinimumFlingVelocity() >> 16)),
                10 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1),
                View.MeasureSpec.getSize(0) + 2979, out);
        // The first five reads default to null when the key is absent; the sixth defaults to "".
        String firstValue = prefs.getString(((String) out[0]).intern(), null);

        out = new Object[1];
        decode((char) (7832 - Color.blue(0)),
                Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()) + 9,
                2990 - Long.compare(SystemClock.currentThreadTimeMillis(), -1L), out);
        String secondValue = prefs.getString(((String) out[0]).intern(), null);

        out = new Object[1];
        decode((char) ((ViewConfiguration.getTapTimeout() >> 16) + 19568),
                ExpandableListView.getPackedPositionChild(0L) + 9,
                2999 - (ViewConfiguration.getDoubleTapTimeout() >> 16), out);
        String thirdValue = prefs.getString(((String) out[0]).intern(), null);

        out = new Object[1];
        decode((char) (29920 - TextUtils.indexOf("", "", 0)),
                Long.signum(SystemClock.elapsedRealtime()) + 10,
                3007 - (ViewConfiguration.getTouchSlop() >> 8), out);
        String fourthValue = prefs.getString(((String) out[0]).intern(), null);

        float complexValue = TypedValue.complexToFloat(0);
        double quartDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        out = new Object[1];
        decode((char) (43424 - (complexValue > 0.0F ? 1 : complexValue == 0.0F ? 0 : -1)),
                (ViewConfiguration.getLongPressTimeout() >> 16) + 12,
                (quartDegrees > 0.0 ? 1 : quartDegrees == 0.0 ? 0 : -1) + 3018, out);
        String fifthValue = prefs.getString(((String) out[0]).intern(), null);

        out = new Object[1];
        decode((char) (MotionEvent.axisFromString("") + 1),
                TextUtils.getTrimmedLength("") + 8,
                3029 - ImageFormat.getBitsPerPixel(0), out);
        String sixthValue = prefs.getString(((String) out[0]).intern(), "");
        // The sixth value alone decides whether campaign parameters are dispatched; the tracked
        // event below runs whether or not this branch is taken.
        if (!sixthValue.isEmpty())
        {
            float length = PointF.length(0.0F, 0.0F);
            Object[] nameOut = new Object[1];
            decode((char) ((length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 49857),
                    TextUtils.indexOf("", "", 0, 0) + 7,
                    View.resolveSizeAndState(0, 0, 0) + 3038, nameOut);
            String name = ((String) nameOut[0]).intern();
            // Arguments are not in read order: the fifth value goes second, ahead of the second,
            // third and fourth.
            CampaignParams params = new CampaignParams(name, firstValue, fifthValue, secondValue, thirdValue, fourthValue, sixthValue);
            // The registry is flushed before dispatch, so the dispatched parameters follow any
            // pending registry data.
            getRegistry().flush();
            Dispatcher.dispatch(params);
        }


        // nothing to report when every stored value is empty
        if (TextUtils.isEmpty(firstValue) && TextUtils.isEmpty(secondValue)
                && TextUtils.isEmpty(thirdValue) && TextUtils.isEmpty(fourthValue)
                && TextUtils.isEmpty(fifthValue))
        {
            // TextUtils.isEmpty treats null and "" alike, so absent keys and empty strings both
            // end the method here.
            return;
        }

        Map<String, Object> options = new HashMap<>();
        // From here each null becomes "" before it is stored, so the map always holds all five
        // keys with non-null values even when only one was set.
        if (firstValue == null)
        {
            firstValue = "";
        }

        out = new Object[1];
        decode((char) (-1 - MotionEvent.axisFromString("")),
                (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 24,
                KeyEvent.keyCodeFromString("") + 2147, out);
        options.put(((String) out[0]).intern(), firstValue);

        if (secondValue == null)
        {
            secondValue = "";
        }

        out = new Object[1];
        decode((char) (Drawable.resolveOpacity(0, 0) + 26508),
                24 - View.resolveSize(0, 0),
                2193 - Drawable.resolveOpacity(0, 0), out);
        options.put(((String) out[0]).intern(), secondValue);

        if (thirdValue == null)
        {
            thirdValue = "";
        }

        out = new Object[1];
        decode((char) (15119 - TextUtils.indexOf("", "")),
                21 - TextUtils.lastIndexOf("", '0', 0, 0),
                2125 - (KeyEvent.getMaxKeyCode() >> 16), out);
        options.put(((String) out[0]).intern(), thirdValue);

        if (fourthValue == null)
        {
            fourthValue = "";
        }

        out = new Object[1];
        decode((char) (Long.signum(android.os.Process.getElapsedCpuTime()) + 43150),
                TextUtils.indexOf("", "", 0) + 25,
                (ViewConfiguration.getMaximumFlingVelocity() >> 16) + 2217, out);
        options.put(((String) out[0]).intern(), fourthValue);

        if (fifthValue == null)
        {
            fifthValue = "";
        }

        out = new Object[1];
        decode((char) (ExpandableListView.getPackedPositionChild(0L) + 44996),
                Color.blue(0) + 22,
                2170 - TextUtils.indexOf("", '0'), out);
        options.put(((String) out[0]).intern(), fifthValue);

        out = new Object[1];
        decode((char) KeyEvent.normalizeMetaState(0),
                8 - (ViewConfiguration.getScrollBarFadeDuration() >> 16),
                TextUtils.getOffsetBefore("", 0) + 2943, out);
        // The event carries the five-entry options map built above.
        AnalyticsCore.trackEvent(((String) out[0]).intern(), options);
    }

    /**
     * Collects samples and records while a queue runs; when the queue reports it is done, it
     * dispatches them.
     */
    static final class BatchFlusher implements EventQueue.DoneCallback {

        final List<EventData.EventRecord> batches = new ArrayList<>();

        private List<EventData.ValueSample> pendingEvents = new ArrayList<>();

        @Override
        public final void onDone() {
            // Passes the same list objects held in the fields, so anything added to them before
            // this point is included.
            List<EventData.ValueSample> events  = pendingEvents;
            List<EventData.EventRecord> batches = this.batches;
            // Flushing first keeps the same order as the campaign dispatch: the registry is
            // flushed, then the data is dispatched.
            getRegistry().flush();
            Dispatcher.dispatch(events, batches, false);
        }
    }

    /**
     * A log sink whose methods do nothing; only the static level is shared, and resetState sets it
     * to 4 or 2.
     */
    static final class NoOpLogger implements Logger.LogSink {

        /**
         * Static, so it is shared by every instance.
         */
        static int level = 4;
        private final boolean enabled;

        NoOpLogger() {
            enabled = false;
        }

        @Override
        public final void log(int priority, String tag, String message) {}

        @Override
        public final void logException(String tag, String message, Throwable exception) {}
    }

    /**
     * Sends a one-entry map holding the caller's value under a decoded key; the final true
     * argument is passed to sendEvent unchanged.
     */
    public static void reportValue(String value) {
        Map<String, Object> map = new HashMap<>();
        Object[] out = new Object[1];
        decode((char) (ViewConfiguration.getKeyRepeatDelay() >> 16),
                14 - View.resolveSizeAndState(0, 0, 0),
                ExpandableListView.getPackedPositionGroup(0L) + 1793, out);
        map.put(((String) out[0]).intern(), value);
        out = new Object[1];
        decode((char) (43577 - (ViewConfiguration.getEdgeSlop() >> 16)),
                Color.alpha(0) + 11,
                2822 - Long.compare(SystemClock.currentThreadTimeMillis(), -1L), out);
        sendEvent(((String) out[0]).intern(), map, true);
    }

    /**
     * Chooses between two decoded event names from the value's prefix and attaches the value only
     * when flag is false.
     */
    private static void reportStatus(boolean flag, String value) {
        // The flag is applied to the registry before the event is built, whatever the value.
        Registry.applyFlag(flag);
        Map<String, Object> map = new HashMap<>();
        String eventName = null;
        if (value != null) {
            Object[] out = new Object[1];
            decode((char) (Long.signum(SystemClock.elapsedRealtime()) - 1),
                    TextUtils.indexOf("", '0', 0) + 13,
                    3045 - View.resolveSize(0, 0), out);
            // A null value skips this test and falls through to the fallback name below.
            if (value.startsWith(((String) out[0]).intern())) {
                out = new Object[1];
                decode((char) (24147 - (ViewConfiguration.getEdgeSlop() >> 16)),
                        23 - TextUtils.getTrimmedLength(""),
                        (ViewConfiguration.getScrollBarSize() >> 8) + 2733, out);
                eventName = ((String) out[0]).intern();
            }
        }
        // Covers both a null value and a value without the decoded prefix.
        if (eventName == null) {
            Object[] out = new Object[1];
            decode((char) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 58636),
                    10 - (KeyEvent.getMaxKeyCode() >> 16),
                    915 - View.combineMeasuredStates(0, 0), out);
            eventName = ((String) out[0]).intern();
        }
        // When flag is true the map stays empty. For example, flag true with value null tracks the
        // fallback name with no entries.
        if (!flag) {
            // A missing value is replaced by decoded default text, so the map entry is never null.
            if (value == null) {
                Object[] out = new Object[1];
                decode((char) (KeyEvent.keyCodeFromString("") + 58636),
                        View.resolveSizeAndState(0, 0, 0) + 10,
                        915 - (ViewConfiguration.getScrollBarSize() >> 8), out);
                value = ((String) out[0]).intern();
            }
            float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            float complexValue = TypedValue.complexToFloat(0);
            Object[] out = new Object[1];
            decode((char) (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1),
                    Long.signum(ExpandableListView.getPackedPositionForGroup(0)) + 20,
                    1648 - (complexValue > 0.0F ? 1 : complexValue == 0.0F ? 0 : -1), out);
            map.put(((String) out[0]).intern(), value);
        }
        trackEvent(eventName, map);
    }

    /**
     * The map has exactly one entry: the caller's key, mapped to one of two decoded texts chosen
     * by on.
     */
    public static void reportToggle(String key, boolean on) {
        Map<String, Object> map = new HashMap<>();
        Object[] out = new Object[1];
        if (on) {
            decode((char) (android.os.Process.myPid() >> 22),
                    Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) + 3,
                    926 - Long.signum(SystemClock.uptimeMillis()), out);
        } else {
            decode((char) Color.green(0),
                    (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 3,
                    AndroidCharacter.getMirror('0') + 879, out);
        }
        // HashMap accepts a null key, so a null key is stored rather than rejected.
        map.put(key, ((String) out[0]).intern());
        out = new Object[1];
        decode((char) (55592 - TextUtils.lastIndexOf("", '0')),
                (ViewConfiguration.getTouchSlop() >> 8) + 13,
                View.MeasureSpec.getSize(0) + 2860, out);
        trackEvent(((String) out[0]).intern(), map);
    }

    // Rebuilds an encrypted string from the shared char table and stores it in out[0].
    private static void decode(char mask, int length, int offset, Object[] out) {
        DecodeCursor cursor = new DecodeCursor();
        long[] mixed = new long[length];
        cursor.position = 0;
        while (cursor.position < length) {
            // Each output char depends on the table entry at position + offset, the position
            // itself, decodeKey and mask. For example, length 3 with offset 10 reads entries 10,
            // 11 and 12.
            mixed[cursor.position] = CharMixer.mix(CharCodec.current.translate(encodedChars[cursor.position + offset]), cursor.position, decodeKey, mask);
            // The loop relies on this call to move cursor.position forward; if the position were
            // not advanced, the loop would never end.
            Purchase.h(cursor, cursor);
        }
        char[] chars = new char[length];
        cursor.position = 0;
        while (cursor.position < length) {
            // Narrowing the long to char keeps only its low 16 bits.
            chars[cursor.position] = (char) (int) mixed[cursor.position];
            Purchase.h(cursor, cursor);
        }
        // A length of 0 yields an empty string without reading the table.
        out[0] = new String(chars);
    }
}
