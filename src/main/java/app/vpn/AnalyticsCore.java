package app.vpn;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import com.guardsquare.dexguard.annotation.EncryptStrings;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// This file holds one section of the AnalyticsCore class: the batch flusher, a no-op logger,
// and the routines that map data to JSON and apply or refresh the persisted settings.
// Members used here and declared in other sections:
//   public static void updateUserId(String key, boolean z1)
//   private static void resetState()
//   private static void decodeString(char c1, int i1, int i2, Object[] os)
//   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
//   static final class PreferenceListener
@EncryptStrings
public final class AnalyticsCore {
    /**
     * Both counters are only ever set to a sum reduced mod 128, so they stay within 0..127; every
     * method here updates one from the other.
     */
    private static int branchSeed;
    private static final ConsentConfig consentConfig;
    private static final PreferenceListener preferenceListener;
    private static boolean syncUserId;
    private static boolean analyticsEnabled;
    private static int branchState;

    /**
     * Runs one flush: the preference listener is flushed first, then the collected samples and
     * records go to Dispatcher together.
     */
    static final class BatchFlusher implements EventReporter.Task {
        private List<PerfMetrics.ValueSample> samples = new ArrayList<>();
        /**
         * Package-visible so the code that queues this task can fill the records before it runs.
         */
        final List<PerfMetrics.EventRecord> records = new ArrayList<>();

        @Override
        public final void run() {
            // The lists are read into locals before the flush, so Dispatcher gets exactly the
            // lists held when run started.
            List<PerfMetrics.ValueSample> list = samples;
            List<PerfMetrics.EventRecord> list2 = records;
            AnalyticsCore.listener().flush();
            Dispatcher.dispatch(list, list2, false);
        }
    }

    /**
     * Discards every message and error; active is false from the only constructor.
     */
    static final class NoOpLogger implements Logger3.LogSink {
        /**
         * Static and mutable, so it is shared by every instance and is not tied to the no-op sink.
         */
        static int level = 4;
        private final boolean active;

        NoOpLogger() {
            this.active = false;
        }

        @Override
        public final void logException(String str, String str2, Throwable th) {
        }

        @Override
        public final void log(int i, String str, String str2) {
        }
    }

    /**
     * The counter updates do not affect the result; this always returns the single static
     * listener.
     */
    private static PreferenceListener listener() {
        int i1 = branchState + 1;
        branchSeed = i1 % 128;
        int i2 = i1 % 2;
        PreferenceListener listener = preferenceListener;
        int i3 = branchSeed + 49;
        branchState = i3 % 128;
        int i4 = i3 % 2;
        return listener;
    }

    /**
     * Writes obj under a key split into path segments, nesting one JSONObject per segment except
     * the last. Segments A, B, C give {A:{B:{C:obj}}}. Keys sharing a prefix merge into the same
     * nested object.
     */
    private static void putPath(JSONObject jSONObject, String str, Object obj) {
        try {
            char c1 = (char) (AndroidCharacter.getMirror('0') - 48);
            int i1 = Color.rgb(0, 0, 0) + 16777218;
            float scrollFriction = ViewConfiguration.getScrollFriction();
            int i2 = 2952 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1);
            Object[] os = new Object[1];
            decodeString(c1, i1, i2, os);
            // String.split takes a regular expression, so the separator is matched as a pattern. A
            // key made only of separators splits into an empty array and writes nothing.
            String[] split = str.split(((String) os[0]).intern());
            int i3;
            // split[0] is only read when the array has at least one element.
            if ((split.length > 0 ? 0 : 1) == 0) {
                int i4 = branchState + 69;
                branchSeed = i4 % 128;
                int i5 = i4 % 2;
                float scrollFriction1 = ViewConfiguration.getScrollFriction();
                char c2 = (char) (1 - (scrollFriction1 > 0.0F ? 1 : scrollFriction1 == 0.0F ? 0 : -1));
                int i6 = 9 - (ViewConfiguration.getTouchSlop() >> 8);
                int i7 = ExpandableListView.getPackedPositionType(0L) + 2953;
                Object[] os1 = new Object[1];
                decodeString(c2, i6, i7, os1);
                // A leading root segment is skipped.
                if ((((String) os1[0]).intern().equals(split[0]) ? 30 : 79) != 79) {
                    i3 = 1;
                } else {
                    i3 = 0;
                }
            } else {
                i3 = 0;
            }
            while (i3 < split.length) {
                String str2 = split[i3];
                if ((i3 == split.length - 1 ? 0 : 1) != 0) {
                    // optJSONObject returns null for a missing or non-object value, so a scalar
                    // already stored at an intermediate segment is replaced by a new object.
                    JSONObject optJSONObject = jSONObject.optJSONObject(str2);
                    if (optJSONObject == null) {
                        optJSONObject = new JSONObject();
                        jSONObject.put(str2, optJSONObject);
                    }
                    jSONObject = optJSONObject;
                } else {
                    int i4 = branchState + 3;
                    branchSeed = i4 % 128;
                    if (i4 % 2 != 0) {
                        jSONObject.put(str2, obj);
                        try {
                            ((Object) null).hashCode();
                        } catch (Throwable th) {
                            throw th;
                        }
                    } else {
                        jSONObject.put(str2, obj);
                    }
                }
                i3++;
                int i4 = branchSeed + 117;
                branchState = i4 % 128;
                int i5 = i4 % 2;
            }
        } catch (Throwable thrown) {
            // Any checked exception, including JSONException from put, leaves through rethrow
            // without being declared.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns null for a null or empty map, never an empty object. A key whose value cannot be
     * stored is logged and skipped, and the remaining keys are still written.
     */
    private static JSONObject toJson(Map<String, Object> map) {
        int i1;
        try {
            int i2 = branchSeed + 103;
            branchState = i2 % 128;
            i1 = i2 % 2 == 0 ? 1 : 0;
        } catch (Exception e) {
            throw e;
        }
        if (i1 != 0) {
            int i2;
            try {
                int i3 = 8 / 0;
                i2 = map != null ? 70 : 9;
            } catch (Throwable th) {
                throw th;
            }
            if (i2 == 9) {
                return null;
            }
        } else if ((map != null ? 1 : 0) == 0) {
            return null;
        }
        int i2 = branchSeed + 67;
        branchState = i2 % 128;
        int i3 = i2 % 2;
        if (!map.isEmpty()) {
            JSONObject jSONObject = new JSONObject();
            Iterator<String> it;
            try {
                it = map.keySet().iterator();
            } catch (Exception e) {
                throw e;
            }
            while ((it.hasNext() ? 80 : 3) != 3) {
                int i4 = branchState + 27;
                branchSeed = i4 % 128;
                int i5 = i4 % 2;
                String next = it.next();
                try {
                    // The unreachable throw lets this catch of JSONException compile, since
                    // putPath declares none.
                    if (false) {
                        throw (JSONException) null;
                    }
                    putPath(jSONObject, next, map.get(next));
                } catch (JSONException e) {
                    char c1 = (char) (View.MeasureSpec.getMode(0) + 3566);
                    long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                    int i6 = 15 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1);
                    int i7 = TextUtils.indexOf("", "", 0, 0) + 1186;
                    Object[] os = new Object[1];
                    decodeString(c1, i6, i7, os);
                    String tag = ((String) os[0]).intern();
                    String stackTraceString = Log.getStackTraceString(e);
                    AppLog.LogSink target = AppLog.sink;
                    // With no log target set, a failed key is dropped silently.
                    if (target != null) {
                        // Priority 5 matches android.util.Log.WARN.
                        target.log(5, tag, stackTraceString);
                    }
                }
            }
            return jSONObject;
        }
        return null;
    }

    /**
     * Loads analytics state from the host config and the stored settings. It throws if
     * AppContext.appCore has not been set.
     */
    public static void applySettings() {
        int i1 = branchState + 49;
        branchSeed = i1 % 128;
        missing: {
            Host host;
            if ((i1 % 2 != 0 ? 8 : 86) != 86) {
                host = AppContext.appCore;
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable th) {
                    throw th;
                }
                if (host == null) {
                    break missing;
                }
            } else {
                host = AppContext.appCore;
                if ((host != null ? 0 : 1) == 1) {
                    break missing;
                }
            }
            int i2 = branchSeed + 69;
            branchState = i2 % 128;
            int i3 = i2 % 2;
            // analyticsEnabled keeps the config flag even when it is false.
            if (analyticsEnabled = host.getConfig().isAnalyticsEnabled()) {
                SharedPreferences settings = AppController.getSettings();
                char c1 = (char) ((ViewConfiguration.getTapTimeout() >> 16) + 62171);
                int i4 = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 14;
                float minVolume = AudioTrack.getMinVolume();
                int i5 = (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 3057;
                Object[] os = new Object[1];
                decodeString(c1, i4, i5, os);
                // A missing setting counts as enabled. The stored value can only turn analytics
                // off, never on against the config.
                if (!settings.getBoolean(((String) os[0]).intern(), true)) {
                    // The user id is updated before collection is turned off.
                    if (syncUserId) {
                        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                        char c2 = (char) ((elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 12297);
                        int i6 = (ViewConfiguration.getScrollBarSize() >> 8) + 6;
                        int i7 = 401 - (android.os.Process.myTid() >> 22);
                        Object[] os1 = new Object[1];
                        decodeString(c2, i6, i7, os1);
                        updateUserId(((String) os1[0]).intern(), true);
                    }
                    setEnabled(false);
                    return;
                }
                // Collection is turned on before any user id update.
                setEnabled(true);
                if ((syncUserId ? 54 : 4) == 54) {
                    int i6 = branchState + 15;
                    branchSeed = i6 % 128;
                    if (i6 % 2 != 0) {
                        char c2 = (char) (ViewConfiguration.getWindowTouchSlop() + 122);
                        int i7 = ViewConfiguration.getMaximumDrawingCacheSize() * 8 * 2;
                        long uptimeMillis = SystemClock.uptimeMillis();
                        int i8 = 27313 << (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1);
                        Object[] os1 = new Object[1];
                        decodeString(c2, i7, i8, os1);
                        updateUserId(((String) os1[0]).intern(), false);
                        return;
                    }
                    char c2 = (char) (ViewConfiguration.getWindowTouchSlop() >> 8);
                    int i7 = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 5;
                    long uptimeMillis = SystemClock.uptimeMillis();
                    int i8 = 408 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1);
                    Object[] os1 = new Object[1];
                    decodeString(c2, i7, i8, os1);
                    updateUserId(((String) os1[0]).intern(), true);
                    return;
                }
            } else {
                setEnabled(false);
                int i4 = branchSeed + 89;
                branchState = i4 % 128;
                int i5 = i4 % 2;
            }
            return;
        }
        throw new RuntimeException("You must call initialize() first before getInstance()");
    }

    /**
     * Dispatcher and the listener always get the same value, Dispatcher first.
     */
    private static void setEnabled(boolean z) {
        int i1 = branchSeed + 119;
        branchState = i1 % 128;
        if ((i1 % 2 == 0 ? 1 : 0) != 0) {
            Dispatcher.setEnabled(z);
            listener().setEnabled(z);
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        } else {
            try {
                Dispatcher.setEnabled(z);
                listener().setEnabled(z);
            } catch (Exception e) {
                throw e;
            }
        }
        int i2 = branchSeed + 75;
        branchState = i2 % 128;
        int i3 = i2 % 2;
    }

    private static void refreshState() {
        int i1 = branchSeed + 123;
        branchState = i1 % 128;
        int i2 = i1 % 2;
        SharedPreferences settings = AppController.getSettings();
        char c1 = (char) TextUtils.getCapsMode("", 0, 0);
        int i3 = 23 - (ViewConfiguration.getWindowTouchSlop() >> 8);
        int i4 = TextUtils.getOffsetBefore("", 0) + 3091;
        Object[] os = new Object[1];
        decodeString(c1, i3, i4, os);
        settings.getBoolean(((String) os[0]).intern(), false);
        // resetState runs regardless of the stored flag.
        resetState();
        int i5 = branchState + 91;
        branchSeed = i5 % 128;
        if ((i5 % 2 != 0 ? 4 : 79) != 4) {
            return;
        }
        try {
            int length = ((Object[]) null).length;
            return;
        } catch (Throwable th) {
            throw th;
        }
    }

    // The hidden-string decoder called above has no body in the tree: it stores an empty string.
    private static void decodeString(char c1, int i1, int i2, Object[] os) {
        os[0] = "";
    }
}
