/*
 * Collects named settings, connection counters and subscription state and hands each name/value
 * pair to recordPreference on a PreferenceListener, with every name produced by decode or
 * decodeIndexed and interned. BatchFlusher is a completion callback: it calls flush on the shared
 * instance and then passes its sample and batch lists to Dispatcher.dispatch. Every report method
 * that reads HostHolder.instance throws a RuntimeException when that holder is null, so
 * initialization has to happen before any of them runs. All instances and the static reportFlag
 * share the static flowCounter and flowState fields, and each call leaves them changed for the
 * next.
 */
package app.vpn;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import com.android.billingclient.api.SkuDetails;
import com.guardsquare.dexguard.annotation.EncryptStrings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@EncryptStrings
public final class AnalyticsCore {

    private static char[] cipherChars;
    private static boolean isEnabled;
    private static int cipherSeed;

    /**
     * Completion callback that ends a batch: it asks the shared instance to flush and then
     * dispatches the samples and records collected here.
     */
    static final class BatchFlusher implements EventReporter.DoneCallback {

        private List<PerfMetrics.ValueSample> pendingEvents = new ArrayList<>();
        final List<PerfMetrics.EventRecord> batches = new ArrayList<>();

        @Override
        public final void onDone() {
            // The two list references are read into locals before flush runs, so dispatch receives
            // exactly the list objects the fields held when onDone started.
            List<PerfMetrics.ValueSample> sentEvents = pendingEvents;
            List<PerfMetrics.EventRecord> sentBatches = batches;
            AnalyticsCore.getInstance().flush();
            // The third argument is always false on this path.
            Dispatcher.dispatch(sentEvents, sentBatches, false);
        }
    }

    /**
     * A single class serves as the settings-change listener and as every host and event interface
     * listed, so one object returned by AnalyticsCore.getInstance can be registered in all of
     * those roles.
     */
    static final class PreferenceListener
            implements SharedPreferences.OnSharedPreferenceChangeListener,
            Host.Listener, Host.Callback, Host.Notifier, Events.EventSink,
            Host.Tracker, Host.Observer, Host.Sampler {

        private static int tableIndex;
        private static int tableOffset;
        private static byte[] cipherBytes;
        private static short[] cipherShorts;
        // flowCounter and flowState are advanced on every call and pick the branches below
        private static int flowCounter = 1;
        private static HashMap<String, Object> properties;
        private static int flowState;
        private boolean flushScheduled;

        /**
         * Records one derived value for a boolean setting whose missing key counts as true. A true
         * setting picks between two decoded values by the parity of flowCounter + 67, a false
         * setting always uses a third decoded value, and the result is recorded under a fourth
         * decoded name.
         */
        private void reportPreferenceState() {
            int next = flowCounter + 37;
            flowState = next % 128;
            int parity = next % 2;
            SharedPreferences preferences = AppController.getSettings();
            int keyLength = TextUtils.getTrimmedLength("") + 19;
            byte keySeed = (byte) (TextUtils.indexOf("", "") + 63);
            char[] keyChars = {};
            Object[] keyResult = new Object[1];
            decode(keyLength, keySeed, keyChars, keyResult);
            Object decoded;
            String value;
            // The 16/15 ternary is just the boolean: true yields 16, which differs from 15, so the
            // first branch runs only when the setting is true or absent.
            if ((preferences.getBoolean(((String) keyResult[0]).intern(), true) ? 16 : 15) != 15) {
                // Worked example: with flowCounter at its initial 1, branch is 68, flowState
                // becomes 68, and the even parity sends control into the first of the two decodes
                // below.
                int branch = flowCounter + 67;
                flowState = branch % 128;
                if ((branch % 2 != 0 ? 1 : 0) == 0) {
                    int length = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 2;
                    float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                    byte seed = (byte) ((fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) + 126);
                    // The same two-character array is passed on both parity paths; only the length
                    // and seed expressions differ.
                    char[] chars = {'\b', '\u0018'};
                    Object[] result = new Object[1];
                    decode(length, seed, chars, result);
                    value = ((String) result[0]).intern();
                } else {
                    int length = 5 - ViewConfiguration.getScrollBarFadeDuration() % 49;
                    float fraction = TypedValue.complexToFraction(1, 0.0F, 0.0F);
                    byte seed = (byte) ((fraction > 2.0F ? 1 : fraction == 2.0F ? 0 : -1) * 17);
                    char[] chars = {'\b', '\u0018'};
                    Object[] result = new Object[1];
                    decode(length, seed, chars, result);
                    decoded = result[0];
                    value = ((String) decoded).intern();
                }
            } else {
                int length = 2 - TextUtils.indexOf("", '0');
                byte seed = (byte) (115 - Gravity.getAbsoluteGravity(0, 0));
                char[] chars = {};
                Object[] result = new Object[1];
                decode(length, seed, chars, result);
                decoded = result[0];
                value = ((String) decoded).intern();
            }
            // The name under which the chosen value is recorded is decoded after the value, and it
            // is the same on all three paths.
            int nameLength = Color.green(0) + 19;
            long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
            byte nameSeed = (byte) ((packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 28);
            char[] nameChars = {};
            Object[] nameResult = new Object[1];
            decode(nameLength, nameSeed, nameChars, nameResult);
            recordPreference(((String) nameResult[0]).intern(), value);
        }

        /**
         * Records the host's secure-enabled flag as a Boolean under a decoded key. The key is
         * decoded before the host check, so a missing host still costs one decode and one update
         * of flowState before the exception.
         */
        private void reportSecureEnabled() {
            int next = flowCounter + 51;
            flowState = next % 128;
            int parity = next % 2;
            int length = 18 - (ViewConfiguration.getWindowTouchSlop() >> 8);
            byte seed = (byte) (98 - TextUtils.lastIndexOf("", '0'));
            char[] chars = {};
            Object[] result = new Object[1];
            decode(length, seed, chars, result);
            String key = ((String) result[0]).intern();
            Events host = HostHolder.instance;
            // The 92/90 ternary only distinguishes null from non-null; a null holder means
            // initialization has not run yet, and the method stops here without recording
            // anything.
            if ((host != null ? 92 : 90) == 90) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int after = flowState + 13;
            flowCounter = after % 128;
            int afterParity = after % 2;
            recordPreference(key, Boolean.valueOf(host.isSecureEnabled()));
        }

        /**
         * Records how many profile ids the host reports, boxed as an Integer, under a key produced
         * by decodeIndexed.
         */
        private void reportProfileCount() {
            int base = (ViewConfiguration.getScrollBarSize() >> 8) - 575118447;
            float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            int offset = (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) - 1661505655;
            int count = Color.green(0) - 8;
            byte seed = (byte) (-114 - (byte) KeyEvent.getModifierMetaStateMask());
            short salt = (short) (3 - View.resolveSize(0, 0));
            Object[] result = new Object[1];
            decodeIndexed(base, offset, count, seed, salt, result);
            String key = ((String) result[0]).intern();
            Events host = HostHolder.instance;
            if ((host != null ? 25 : 99) != 25) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            // flowState is taken from flowCounter and then flowCounter from the new flowState, so
            // the two fields move in step. Starting from flowCounter = 1, flowState becomes 58 and
            // flowCounter becomes 3.
            int next = flowCounter + 57;
            flowState = next % 128;
            int parity = next % 2;
            int branch = flowState + 73;
            flowCounter = branch % 128;
            int trap = branch % 2 == 0 ? 92 : 83;
            recordPreference(key, Integer.valueOf(host.getProfileIds().size()));
            if (trap == 92) {
                try {
                    ((Object) null).hashCode();
                } catch (Throwable error) {
                    throw error;
                }
            }
        }

        /**
         * Records the number of excluded packages the host reports. Unlike the other report
         * methods, it advances flowCounter from flowState first.
         */
        private void reportExcludedCount() {
            int next = flowState + 25;
            flowCounter = next % 128;
            int parity = next % 2;
            int base = View.combineMeasuredStates(0, 0) - 575118447;
            int offset = Color.argb(0, 0, 0, 0) - 1661505632;
            int count = (ViewConfiguration.getScrollBarFadeDuration() >> 16) - 11;
            byte seed = (byte) ((ViewConfiguration.getEdgeSlop() >> 16) + 83);
            float scrollFriction = ViewConfiguration.getScrollFriction();
            short salt = (short) (-4 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1));
            Object[] result = new Object[1];
            decodeIndexed(base, offset, count, seed, salt, result);
            String key = ((String) result[0]).intern();
            // The host is read only after the key is built, so an uninitialized holder fails after
            // the decode but before anything is recorded.
            Events host = HostHolder.instance;
            if ((host != null ? 1 : 0) != 1) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int after = flowCounter + 121;
            flowState = after % 128;
            int afterParity = after % 2;
            recordPreference(key, Integer.valueOf(host.getExcludedPackages().size()));
        }

        /**
         * Records the "WifiProtection" setting, which defaults to false when it has never been
         * stored. Its key comes from one of two decodes chosen by the parity of flowState + 23.
         */
        private void reportWifiProtection() {
            int next = flowState + 23;
            flowCounter = next % 128;
            Object decoded;
            // An odd sum selects the first decode: with flowState 0, next is 23, the ternary
            // yields 87, and 87 differs from 17.
            if ((next % 2 == 0 ? 17 : 87) != 17) {
                int length = 22 - (ViewConfiguration.getMinimumFlingVelocity() >> 16);
                byte seed = (byte) (Gravity.getAbsoluteGravity(0, 0) + 90);
                char[] chars = {};
                Object[] result = new Object[1];
                decode(length, seed, chars, result);
                decoded = result[0];
            } else {
                int length = 21 % (ViewConfiguration.getMinimumFlingVelocity() + 73);
                byte seed = (byte) (16 >> Gravity.getAbsoluteGravity(1, 0));
                char[] chars = {};
                Object[] result = new Object[1];
                decode(length, seed, chars, result);
                decoded = result[0];
            }
            // The setting is read at record time rather than cached, so each call reports the
            // value currently stored.
            recordPreference(((String) decoded).intern(),
                    Boolean.valueOf(AppController.getSettings().getBoolean("WifiProtection", false)));
            int after = flowCounter + 7;
            flowState = after % 128;
            int afterParity = after % 2;
        }

        /**
         * Records three host counters in a fixed order: session time, bytes sent and bytes
         * received, each boxed as a Long under its own decoded key. The host check comes before
         * any state change, so an uninitialized holder leaves the shared counters untouched.
         */
        final void reportPurchaseTimes() {
            Host host = HostHolder.instance;
            if ((host != null ? 12 : 77) == 77) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int next = flowCounter + 81;
            flowState = next % 128;
            int parity = next % 2;
            // Both updates start from the same flowCounter, so the second value overwrites the
            // first. With flowCounter = 1, flowState is first 82 and ends as 66.
            int second = flowCounter + 65;
            flowState = second % 128;
            int secondParity = second % 2;

            int timeBase = -575118448 - ImageFormat.getBitsPerPixel(0);
            int timeOffset = (ViewConfiguration.getKeyRepeatTimeout() >> 16) - 1661505569;
            float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            int timeCount = -10 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1);
            byte timeSeed = (byte) ((ViewConfiguration.getMinimumFlingVelocity() >> 16) + 5);
            short timeSalt = (short) (MotionEvent.axisFromString("") - 19);
            Object[] timeResult = new Object[1];
            decodeIndexed(timeBase, timeOffset, timeCount, timeSeed, timeSalt, timeResult);
            // getSessionTime is called after its key is decoded, and each counter is read only
            // when its own entry is recorded.
            recordPreference(((String) timeResult[0]).intern(), Long.valueOf(host.getSessionTime()));

            int sentBase = -575118447 - (ViewConfiguration.getPressedStateDuration() >> 16);
            int sentOffset = Gravity.getAbsoluteGravity(0, 0) - 1661505548;
            float minVolume = AudioTrack.getMinVolume();
            int sentCount = -11 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
            byte sentSeed = (byte) ((ViewConfiguration.getScrollDefaultDelay() >> 16) - 5);
            short sentSalt = (short) (TextUtils.indexOf("", '0') + 38);
            Object[] sentResult = new Object[1];
            decodeIndexed(sentBase, sentOffset, sentCount, sentSeed, sentSalt, sentResult);
            recordPreference(((String) sentResult[0]).intern(), Long.valueOf(host.getBytesSent()));

            int receivedBase = Drawable.resolveOpacity(0, 0) - 575118447;
            long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
            int receivedOffset = (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) - 1661505528;
            long otherPackedPosition = ExpandableListView.getPackedPositionForGroup(0);
            int receivedCount = -6 - (otherPackedPosition < 0L ? -1 : otherPackedPosition == 0L ? 0 : 1);
            byte receivedSeed = (byte) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) - 83);
            short receivedSalt = (short) (View.resolveSizeAndState(0, 0, 0) - 76);
            Object[] receivedResult = new Object[1];
            decodeIndexed(receivedBase, receivedOffset, receivedCount, receivedSeed, receivedSalt, receivedResult);
            recordPreference(((String) receivedResult[0]).intern(), Long.valueOf(host.getBytesReceived()));
        }

        /**
         * Records a value under a decoded key. When flag is set, the caller's value is discarded
         * and a fixed decoded value is recorded in its place. The labeled block lets an unset flag
         * jump straight to recording.
         */
        final void reportEvent(boolean flag, String value) {
            int next = flowState + 89;
            flowCounter = next % 128;
            // Breaking out of this block skips the replacement and keeps the caller's value
            // unchanged.
            replace: {
                if (next % 2 == 0) {
                    int selected;
                    try {
                        int trap = ((Object[]) null).length;
                        selected = flag ? 1 : 0;
                    } catch (Throwable error) {
                        throw error;
                    }
                    if (selected == 0) {
                        break replace;
                    }
                } else if ((flag ? 28 : 33) != 28) {
                    break replace;
                }
                // a set flag replaces the given value with a fixed one
                int base = Color.red(0) - 575118452;
                int offset = TextUtils.getOffsetAfter("", 0) - 1661505370;
                int count = -23 - Color.argb(0, 0, 0, 0);
                byte seed = (byte) (-71 - (ViewConfiguration.getPressedStateDuration() >> 16));
                short salt = (short) (TextUtils.indexOf("", "", 0, 0) - 45);
                Object[] result = new Object[1];
                decodeIndexed(base, offset, count, seed, salt, result);
                value = ((String) result[0]).intern();
            }
            // The key is decoded after the value has been settled, so it is the same whichever
            // path produced the value.
            int length = 24 - Color.red(0);
            byte seed = (byte) (56 - (ViewConfiguration.getJumpTapTimeout() >> 16));
            char[] chars = {};
            Object[] result = new Object[1];
            decode(length, seed, chars, result);
            recordPreference(((String) result[0]).intern(), value);
            int after = flowState + 31;
            flowCounter = after % 128;
            if (after % 2 == 0) {
                try {
                    ((Object) null).hashCode();
                    return;
                } catch (Throwable error) {
                    throw error;
                }
            }
        }

        /**
         * Static entry point that obtains the shared instance through AnalyticsCore.getInstance
         * and records one of two decoded values, chosen by flag, under a single decoded key.
         * Because the instance is fetched before any decoding, any failure in getInstance happens
         * before a string is built.
         */
        static void reportFlag(boolean flag) {
            int next = flowCounter + 55;
            flowState = next % 128;
            int parity = next % 2;
            PreferenceListener stats = AnalyticsCore.getInstance();
            Object decoded;
            // A false flag gives 25, which differs from 11, so false takes the first decode and
            // true takes the two-character decode.
            if ((flag ? 11 : 25) != 11) {
                int length = (ViewConfiguration.getEdgeSlop() >> 16) + 3;
                byte seed = (byte) (Drawable.resolveOpacity(0, 0) + 115);
                char[] chars = {};
                Object[] result = new Object[1];
                decode(length, seed, chars, result);
                decoded = result[0];
            } else {
                int length = 2 - View.resolveSizeAndState(0, 0, 0);
                byte seed = (byte) (126 - KeyEvent.normalizeMetaState(0));
                char[] chars = {'\b', '\u0018'};
                Object[] result = new Object[1];
                decode(length, seed, chars, result);
                decoded = result[0];
            }
            String value = ((String) decoded).intern();
            int length = 10 - TextUtils.indexOf("", "");
            byte seed = (byte) (View.resolveSize(0, 0) + 43);
            char[] chars = {};
            Object[] result = new Object[1];
            decode(length, seed, chars, result);
            stats.recordPreference(((String) result[0]).intern(), value);
            int after = flowState + 65;
            flowCounter = after % 128;
            int afterParity = after % 2;
        }

        /**
         * Records either a subscription detail or a fallback value. An active, unpaused,
         * subscribed state with stored SKU details records that SKU's "productId". An active,
         * unpaused state without stored details records the state's purchase data. An inactive or
         * paused state falls through to a fixed decoded value under its own key.
         */
        private void reportSubscription() {
            Host host = HostHolder.instance;
            if ((host != null ? 0 : 1) == 1) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int counter = flowCounter;
            // The local fallback holds 27, the same amount added to flowCounter just below, and it
            // also serves as the paused result of the ternary at the second check.
            int fallback = 27;
            int next = counter + 27;
            flowState = next % 128;
            int parity = next % 2;
            Host.State state = host.getState();
            // An inactive state gives 8, which fails the comparison with 33 and skips straight to
            // the fallback record at the end of the method.
            if ((!state.isInactive() ? 33 : 8) == 33) {
                int branch = flowState + 59;
                flowCounter = branch % 128;
                int branchParity = branch % 2;
                // A paused state makes the ternary return fallback (27), which is not 29, so a
                // paused state also ends in the fallback record.
                if ((!state.isPaused() ? 29 : fallback) == 29) {
                    SkuDetails details;
                    // Stored SKU details are fetched only for a subscribed state; for any other
                    // state details stays null and the purchase-data path is taken.
                    if (state.isSubscribed()) {
                        int inner = flowState + 123;
                        flowCounter = inner % 128;
                        int innerParity = inner % 2;
                        details = BillingStore.getStoredSkuDetails();
                    } else {
                        details = null;
                    }
                    // A null details gives 90, which differs from 8, so this branch records
                    // purchase data and returns. Each early return keeps the method from also
                    // writing the fallback entry below.
                    if ((details != null ? 8 : 90) != 8) {
                        int base = TextUtils.indexOf("", "", 0) - 575118434;
                        long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
                        int offset = -1661505467 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1);
                        float minVolume = AudioTrack.getMinVolume();
                        int count = -10 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
                        byte seed = (byte) (TextUtils.lastIndexOf("", '0', 0, 0) + 33);
                        short salt = (short) (ExpandableListView.getPackedPositionGroup(0L) - 122);
                        Object[] result = new Object[1];
                        decodeIndexed(base, offset, count, seed, salt, result);
                        recordPreference(((String) result[0]).intern(), state.getPurchaseData());
                        return;
                    }
                    // Reached only when details is non-null. The productId read through details.c
                    // is recorded under a key from a separate decodeIndexed call.
                    long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                    int base = (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) - 575118435;
                    int offset = -1661505467 - (ViewConfiguration.getLongPressTimeout() >> 16);
                    float complexToFloat = TypedValue.complexToFloat(0);
                    int count = -10 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1);
                    byte seed = (byte) (Color.rgb(0, 0, 0) + 16777248);
                    short salt = (short) (View.resolveSizeAndState(0, 0, 0) - 122);
                    Object[] result = new Object[1];
                    decodeIndexed(base, offset, count, seed, salt, result);
                    recordPreference(((String) result[0]).intern(), details.c.optString("productId"));
                    return;
                }
            }
            // Shared fallback for the inactive and paused cases: a key from decodeIndexed and a
            // short value from decode are recorded as a pair.
            int keyBase = -575118434 - View.combineMeasuredStates(0, 0);
            long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
            int keyOffset = -1661505466 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            int keyCount = -9 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1);
            byte keySeed = (byte) ((ViewConfiguration.getTapTimeout() >> 16) + 32);
            short keySalt = (short) ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) - 122);
            Object[] keyResult = new Object[1];
            decodeIndexed(keyBase, keyOffset, keyCount, keySeed, keySalt, keyResult);
            String key = ((String) keyResult[0]).intern();
            float minVolume = AudioTrack.getMinVolume();
            int valueLength = 4 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
            byte valueSeed = (byte) (View.MeasureSpec.getSize(0) + 31);
            char[] valueChars = {};
            Object[] valueResult = new Object[1];
            decode(valueLength, valueSeed, valueChars, valueResult);
            recordPreference(key, ((String) valueResult[0]).intern());
        }
    }
}
