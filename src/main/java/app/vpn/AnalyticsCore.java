/*
 * Collects app analytics and forwards them to Dispatcher, gated by the analyticsEnabled flag that
 * applySettings derives from the host's stats policy. initialize2 runs once. It prepares
 * Dispatcher, applies the settings and fills the shared ConsentConfig. It then registers listeners
 * on the host, so that connection, session, traffic, key, log and trace changes become events or
 * property updates. The static report and track methods build small maps, turn them into JSON
 * through toJson and putPath, and pass them to dispatchEvent, which moves to the main thread
 * before calling Dispatcher.trackEvent. PreferenceListener keeps a cache of user properties, marks
 * it dirty on change and sends the whole cache in flush, which the dispatch paths call just before
 * handing anything else to Dispatcher. AnalyticsSettings is the EventReporter whose readiness
 * follows the "AllowAnalytics" setting.
 */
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
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.cdma.CdmaCellLocation;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import androidx.preference.ListPreference;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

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
     * Paired with branchState: the methods here add a small constant to one counter, store the sum
     * mod 128 in the other and test its parity to pick a branch. Both therefore stay in 0..127 and
     * never overflow.
     */
    private static int branchSeed;
    /**
     * Shared identity record handed to Dispatcher.addListener. initialize2 fills source, tenantId
     * and appId. refreshLanguage and the trace listener later change single fields and register
     * the same object again.
     */
    private static final ConsentConfig consentConfig;
    /**
     * The one PreferenceListener that every path reaches through listener(); it is created with
     * the class, so it is never null.
     */
    private static final PreferenceListener preferenceListener;
    /**
     * When true, applySettings also pushes an identifier through updateUserId while switching
     * reporting on or off.
     */
    private static boolean syncUserId;
    /**
     * Assigned in applySettings from the host's stats policy alone; the stored opt-out setting
     * changes Dispatcher and the listener but not this flag. The tracking, purchase and flush
     * paths read it before handing data to Dispatcher, and AnalyticsSettings.isEnabled returns it.
     */
    private static boolean analyticsEnabled;
    // Starts odd (and branchSeed even): every update adds an odd step to the other counter, so
    // the parities hold and the trap branches stay unreached.
    private static int branchState = 1;
    /**
     * Set to true as the last step of initialize2. Until then refreshLanguage does nothing;
     * afterwards a repeat initialize2 returns at once.
     */
    private static boolean initialized;
    /**
     * The raw identifier last passed on by updateUserId, kept before prefix stripping, so an
     * identical repeat is not sent twice.
     */
    private static String lastToken;

    static {
        consentConfig = new ConsentConfig();
        preferenceListener = new PreferenceListener();
    }

    /**
     * Done-callback that carries a list of samples and a list of event records into
     * Dispatcher.sendBatch. sendReport adds one record to batches and calls onDone itself, right
     * after building the instance.
     */
    static final class BatchFlusher implements EventReporter.DoneCallback {
        /**
         * sendReport adds only to batches, so on that path this list goes to Dispatcher.sendBatch
         * empty.
         */
        private List<PerfMetrics.ValueSample> samples = new ArrayList<>();
        final List<PerfMetrics.EventRecord> batches = new ArrayList<>();

        @Override
        public final void onDone() {
            List<PerfMetrics.ValueSample> list = samples;
            List<PerfMetrics.EventRecord> list2 = batches;
            // Pending cached properties are handed over before the batch, the same flush-then-send
            // order that dispatchEvent keeps.
            AnalyticsCore.listener().flush();
            Dispatcher.sendBatch(list, list2, false);
        }
    }

    /**
     * Log sink that initialize2 installs through Logger3.setDelegate. Both callbacks have empty
     * bodies, so everything routed through that delegate is dropped. The static level is written
     * by resetState.
     */
    static final class NoOpLogger implements Logger3.LogSink {
        /**
         * Overwritten by resetState with 4 or 2, depending on the parity of the counter step
         * computed there.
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
     * Returns the shared PreferenceListener; the arithmetic around it only moves the branch
     * counters and does not change what is returned.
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
     * Stores obj in a nested JSONObject along a path. str is split on a separator from
     * decodeString, and a leading root marker is dropped. Every segment except the last names a
     * child object, created on demand or reused when present; the last segment receives the value.
     * For example, segments a, b and c give {a:{b:{c:obj}}}. Exceptions are rethrown unchanged, so
     * a JSONException from put reaches toJson, which catches it per key.
     */
    private static void putPath(JSONObject jSONObject, String str, Object obj) {
        try {
            char c1 = (char) (AndroidCharacter.getMirror('0') - 48);
            int i1 = Color.rgb(0, 0, 0) + 16777218;
            float scrollFriction = ViewConfiguration.getScrollFriction();
            int i2 = 2952 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1);
            Object[] os = new Object[1];
            decodeString(c1, i1, i2, os);
            String[] split = str.split(((String) os[0]).intern());
            int i3;
            // With at least one segment, the first is compared with a second decoded marker. When
            // split gives no segments, i3 stays 0 and the loop below stores nothing.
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
                // Intermediate segments descend into child objects; only the final segment calls
                // put with the value.
                if ((i3 == split.length - 1 ? 0 : 1) != 0) {
                    // An existing child object is reused, so two paths that share a prefix are
                    // merged under one object. A non-object value already stored under that name
                    // makes optJSONObject return null and is replaced by a new empty object.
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
                        // JSONObject.put replaces any earlier value under the same name. A null
                        // obj removes the name instead of storing a JSON null.
                        jSONObject.put(str2, obj);
                    }
                }
                i3++;
                int i4 = branchSeed + 117;
                branchState = i4 % 128;
                int i5 = i4 % 2;
            }
        } catch (Throwable thrown) {
            // rethrow throws the original throwable, so a checked JSONException escapes here
            // without a throws clause and keeps its type for toJson's catch.
            throw rethrow(thrown);
        }
    }

    /**
     * Builds a JSONObject from a map whose keys are paths, calling putPath once per entry. A null
     * map and an empty map both give null, so callers such as sendEvent pass null JSON on. A key
     * whose put fails is logged with priority 5 through AppLog.sink, when a sink is set, and
     * skipped, while the other keys still go in.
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
        // An empty map also yields null rather than an empty object, so an event without
        // properties carries no JSON at all.
        if (!map.isEmpty()) {
            JSONObject jSONObject = new JSONObject();
            Iterator<String> it;
            try {
                it = map.keySet().iterator();
            } catch (Exception e) {
                throw e;
            }
            // Keys are visited in the map's iteration order. For a HashMap that order is
            // unspecified, which matters only when two paths write the same leaf, because the
            // later put wins.
            while ((it.hasNext() ? 80 : 3) != 3) {
                int i4 = branchState + 27;
                branchSeed = i4 % 128;
                int i5 = i4 % 2;
                String next = it.next();
                try {
                    if (false) {
                        throw (JSONException) null;
                    }
                    putPath(jSONObject, next, map.get(next));
                } catch (JSONException e) {
                    // On failure the warning's tag is decoded here and the stack trace becomes the
                    // message; no exception leaves toJson because of one bad key.
                    char c1 = (char) (View.MeasureSpec.getMode(0) + 3566);
                    long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                    int i6 = 15 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1);
                    int i7 = TextUtils.indexOf("", "", 0, 0) + 1186;
                    Object[] os = new Object[1];
                    decodeString(c1, i6, i7, os);
                    String tag = ((String) os[0]).intern();
                    String stackTraceString = Log.getStackTraceString(e);
                    AppLog.LogSink target = AppLog.sink;
                    if (target != null) {
                        target.log(5, tag, stackTraceString);
                    }
                }
            }
            return jSONObject;
        }
        return null;
    }

    /**
     * Recomputes analyticsEnabled from the host's stats policy, then switches Dispatcher and the
     * property listener to match a stored boolean setting. Throws when AppContext.appCore is not
     * set. When syncUserId is set, an identifier also goes through updateUserId. On the opt-out
     * path that happens before setEnabled(false); on the opt-in path it happens after
     * setEnabled(true). Called from initialize2, from PreferenceListener.onStart and from
     * syncPreference when the matching key changes.
     */
    public static void applySettings() {
        int i1 = branchState + 49;
        branchSeed = i1 % 128;
        // Leaving this labelled block early lands on the exception below, which is reached only
        // when appCore is null.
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
            // The assignment inside the condition stores the policy result even when it is false,
            // so the flag is already cleared when the else branch switches reporting off.
            if (analyticsEnabled = host.getStatsPolicy().isStatsEnabled()) {
                SharedPreferences settings = AppController.getSettings();
                char c1 = (char) ((ViewConfiguration.getTapTimeout() >> 16) + 62171);
                int i4 = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 14;
                float minVolume = AudioTrack.getMinVolume();
                int i5 = (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 3057;
                Object[] os = new Object[1];
                decodeString(c1, i4, i5, os);
                // A missing setting reads as true, so reporting stays on until the stored value
                // says otherwise. With the policy on and the setting off, analyticsEnabled stays
                // true while Dispatcher and the listener are turned off.
                if (!settings.getBoolean(((String) os[0]).intern(), true)) {
                    // updateUserId runs while Dispatcher is still enabled and analyticsEnabled is
                    // true, so its own enabled check passes and the identifier can still go out
                    // before everything is switched off.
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
                // Reporting is enabled before the identifier is sent, the reverse of the opt-out
                // order above.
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
                // When the policy says no, everything is switched off and updateUserId is not
                // called, whatever syncUserId holds.
                setEnabled(false);
                int i4 = branchSeed + 89;
                branchState = i4 % 128;
                int i5 = i4 % 2;
            }
            return;
        }
        // Thrown when appCore was null; the other appCore checks in this class throw the same
        // message.
        throw new RuntimeException("You must call initialize() first before getInstance()");
    }

    /**
     * Applies one on/off value to Dispatcher first and then to the PreferenceListener. The
     * listener's setEnabled passes the value to setDisabled unchanged, so its disabled flag ends
     * up equal to z.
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

    /**
     * Runs resetState, which sets NoOpLogger.level from the counter parity. Called once from
     * initialize2 right after applySettings, and again from PreferenceListener.onStop.
     */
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

    /**
     * Read by PreferenceListener.flush, so cached properties stay pending while the policy flag is
     * off.
     */
    static boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    /**
     * Throws the given throwable unchanged. Because of the generic T, a checked exception needs no
     * throws clause; the RuntimeException return type only lets callers write throw rethrow(...)
     * so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One-time setup, which must run after AppContext.appCore is set or it throws. Dispatcher is
     * initialized, cleared and prepared before applySettings calls Dispatcher.setEnabled.
     * DeviceCheck data then fills the consent record, and TLS setup waits until AppContext is
     * ready. Six host listeners are attached before the property listener starts. initialized
     * becomes true only at the very end, so an exception part way leaves it false and a later call
     * runs the whole sequence again.
     */
    public static void initialize2(final Context context) {
        int next = branchSeed + 73;
        branchState = next % 128;
        int branch = next % 2 == 0 ? 47 : 21;
        if (branch != 47) {
            if (initialized) {
                return;
            }
        } else {
            boolean wasEnabled = initialized;
            int failure = ((Object[]) null).length;
            if (wasEnabled) {
                return;
            }
        }
        // From here on, logging routed through the Logger3 delegate goes to the silent sink.
        Logger3.setDelegate(new NoOpLogger());
        Dispatcher.initialize(context);
        Dispatcher.clearState();
        Dispatcher.prepare();
        // applySettings needs Dispatcher prepared, since it calls Dispatcher.setEnabled. The
        // listener has not started yet, so its setDisabled only records the flag and does not
        // rebuild the cache.
        applySettings();
        refreshState();
        // DeviceCheck supplies the consent source, a fallback tenant id, and the brand key later
        // handed to Dispatcher.configure.
        final DeviceCheck.Info info = DeviceCheck.read(context);
        Host core = AppContext.appCore;
        if (core == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        int step = branchSeed + 113;
        branchState = step % 128;
        int parity = step % 2;
        // The host's account id wins; only a null or empty one falls back to DeviceCheck's
        // tenantId.
        String tenantId = core.getState().getAccountId();
        ConsentConfig config = consentConfig;
        config.source = info.source;
        if (TextUtils.isEmpty(tenantId)) {
            tenantId = info.tenantId;
            int emptyStep = branchSeed + 25;
            branchState = emptyStep % 128;
            int emptyParity = emptyStep % 2;
        }
        config.tenantId = tenantId;
        // appId holds the language code of the app locale from LocaleProvider, which
        // refreshLanguage later keeps in step.
        config.appId = LocaleProvider.instance.getLocale(false).getLanguage();
        // The filled record is registered with Dispatcher; later changes register the same object
        // again instead of creating a new one.
        Dispatcher.addListener(config);
        // The TLS socket factory and brand key reach Dispatcher only once AppContext reports
        // ready; info is final so the callback can read it.
        AppContext.runWhenReady(context, new AppContext.Callback() {
            @Override
            public final void onReady() {
                Dispatcher.configure(info.brandKey, new TlsSocketFactory("TLSv1.2"));
            }
        });
        // appCore is read again for the listener registrations and must still be set.
        final Host host = AppContext.appCore;
        if (host == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        int hostStep = branchState + 45;
        branchSeed = hostStep % 128;
        if ((hostStep % 2 != 0 ? 36 : 49) == 36) {
            int failure = ((Object[]) null).length;
        }
        // Turns connection changes into status events. The pair of connected flag and reason
        // selects a decoded text, or leaves it null when no case applies, and reportStatus then
        // records the flag and tracks the event. decode rebuilds each text from slices of the
        // static table.
        host.setListener(new VpnClient.ProtectionListener() {
            private static int decodeState;
            private static int decodeStep = 1;
            private static int branchState;
            private static int branchStep = 1;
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
            public final void onProtectionChanged(boolean connected, VpnClient.DisconnectReason reason) {
                String event = null;
                Object decoded;
                // Notification actions give a text in both states; system disconnects, exits,
                // start failures, failures and consent prompts give one only when disconnected.
                // Any other reason leaves event null.
                switch (reason) {
                    case appNotificationAction: {
                        if (connected) {
                            int next = branchState + 123;
                            branchStep = next % 128;
                            if ((next % 2 == 0 ? 0 : 1) != 0) {
                                // Both parity branches decode the same parameters, so the text
                                // does not depend on the counter.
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
                        // The disconnected case uses a flagged slice with parameters of its own,
                        // so connected and disconnected notification actions report different
                        // texts.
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
                // Called for every change, including those where event stayed null; reportStatus
                // handles null by choosing its default event name.
                AnalyticsCore.reportStatus(connected, event);
            }

            // Rebuilds a string from the character table: per-character cipher, rotation, optional reversal and shift.
            private static void decode(byte[] flags, boolean reverse, int[] params, Object[] out) {
                IndexCursor cursor = new IndexCursor();
                // params holds the slice start, the slice length, the downward shift and the left
                // rotation, in that order; flags and reverse switch the optional steps on.
                int start = params[0];
                int length = params[1];
                int shift = params[2];
                int rotation = params[3];
                // The table is first passed through CharTransform character by character into a
                // fresh array, so the static table itself stays unchanged between calls.
                char[] source = table;
                if (source != null) {
                    int sourceLength = source.length;
                    char[] transformed = new char[sourceLength];
                    for (int index = 0; index < sourceLength; index++) {
                        transformed[index] = CharTransform.transform(source[index]);
                    }
                    source = transformed;
                }
                char[] chars = new char[length];
                // The slice must lie inside the table; System.arraycopy throws
                // IndexOutOfBoundsException when start plus length runs past the end.
                System.arraycopy(source, start, chars, 0, length);
                int branch = flags != null ? 48 : 5;
                // With flags, each character is combined with the previous output character,
                // starting from '\0'. Flag 1 picks DecoderForms.K and 0 picks CharCipher.mix, so
                // every output character depends on all earlier ones.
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
                                mixed[cursor.index] = DecoderForms.K(chars[cursor.index], previous);
                                int failure = ((Object[]) null).length;
                            } else {
                                mixed[cursor.index] = DecoderForms.K(chars[cursor.index], previous);
                            }
                        } else {
                            mixed[cursor.index] = CipherTable.CharCipher.mix(chars[cursor.index], previous);
                        }
                        previous = mixed[cursor.index];
                        Shuffler.advance(cursor, cursor);
                    }
                    chars = mixed;
                }
                // Rotates the slice left by rotation. For example, length 5 and rotation 2 turn
                // ABCDE into CDEAB: copy[0..1] go to positions 3..4 and copy[2..4] to 0..2. A
                // rotation above length gives a negative tail and arraycopy throws.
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
                // Reversal runs after the rotation, so the order of these two steps changes the
                // result.
                if ((reverse ? 32 : 47) == 32) {
                    char[] reversed = new char[length];
                    cursor.index = 0;
                    while ((cursor.index < length ? 1 : 0) == 1) {
                        reversed[cursor.index] = chars[length - cursor.index - 1];
                        cursor.index++;
                    }
                    chars = reversed;
                }
                // Every character is lowered by the shift; 0 or a negative shift leaves the
                // characters as they are.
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
        // Compares the host's expiry value between session updates. When it grows by more than
        // 864000 from the previous update, the stored subscription product id goes out through
        // reportToken. Every update then refreshes the cached properties through sendStats.
        host.setListener(new Events.SessionListener() {
            private long previousTime;

            {
                Host.State state = host.getState();
                // previousTime starts from the state at registration, or 0 when the state has no
                // date; a zero previous value never triggers a report.
                previousTime = state.getDate() != null ? state.getExpiryTime() : 0L;
            }

            @Override
            public final void onSessionUpdate(Events.SessionStats stats) {
                Host.State state = host.getState();
                long currentTime;
                if (state.getDate() != null) {
                    currentTime = state.getExpiryTime();
                } else {
                    currentTime = 0L;
                }
                long lastTime = previousTime;
                // Example: previous 1,000,000 and current 2,000,000 differ by 1,000,000, which
                // exceeds 864000, so a token event is sent; a difference of exactly 864000 is not
                // enough.
                if (lastTime > 0L && currentTime - lastTime > 864000L) {
                    SkuDetails details = BillingClient.getStoredSkuDetails();
                    // Only stored SKU details whose type is "subs" lead to a report; null details
                    // or another type skip it.
                    if (details != null && "subs".equals(details.c.optString("type"))) {
                        String productId = details.c.optString("productId");
                        details.c.optString("price");
                        details.c.optLong("price_amount_micros");
                        details.c.optString("price_currency_code");
                        AnalyticsCore.reportToken(productId);
                    }
                }
                // Updated on every call, so each change is measured against the previous update
                // and not against the value at registration.
                previousTime = currentTime;
                AnalyticsCore.listener().sendStats();
            }
        });
        // Each traffic update stores the connection count and the sent and received byte totals in
        // the property cache; they go out with the next flush.
        host.setListener(new Events.TrafficListener() {
            @Override
            public final void onTraffic(Events.TrafficStats2 dataUsage) {
                AnalyticsCore.listener().reportPurchaseTimes();
            }
        });
        // A key change forces a resend of the whole property cache.
        host.setListener(new Host.KeyListener() {
            @Override
            public final void onKey(String key) {
                AnalyticsCore.listener().updateKey(key);
            }
        });
        host.setListener(new Host.LogListener() {
            @Override
            public final void onLog(String log) {
                AnalyticsCore.listener().sendLog(log);
            }
        });
        // A trace value that differs from the stored tenantId replaces it, falling back to
        // DeviceCheck's tenantId when empty, and the consent record is registered again. The
        // properties are then resent in either case.
        host.setListener(new Host.TraceListener() {
            @Override
            public final void onTrace(String trace) {
                if (!AnalyticsCore.consentConfig.tenantId.equals(trace)) {
                    AnalyticsCore.consentConfig.tenantId = TextUtils.isEmpty(trace) ? DeviceCheck.read(context).tenantId : trace;
                    Dispatcher.addListener(AnalyticsCore.consentConfig);
                }
                AnalyticsCore.listener().sendTrace(trace);
            }
        });
        // Starting the listener fills the cache and registers its callbacks; initialized goes true
        // only after that succeeds.
        listener().start();
        initialized = true;
    }

    /**
     * Does nothing before initialize2 has finished. Afterwards, only a change in the app locale's
     * language updates appId and registers the consent record again. For example, appId "en" and a
     * locale now in "de" store "de"; an unchanged language sends nothing.
     */
    public static void refreshLanguage() {
        if (initialized) {
            String language = LocaleProvider.instance.getLocale(false).getLanguage();
            ConsentConfig helper = consentConfig;
            int branch = !helper.appId.equals(language) ? 10 : 23;
            if (branch != 23) {
                int next = branchState + 79;
                branchSeed = next % 128;
                if ((next % 2 != 0 ? 94 : 53) != 53) {
                    helper.appId = language;
                    Dispatcher.addListener(helper);
                    int failure = 43 / 0;
                } else {
                    helper.appId = language;
                    Dispatcher.addListener(helper);
                }
                int step = branchSeed + 29;
                branchState = step % 128;
                int parity = step % 2;
            }
        }
    }

    /**
     * Asks Dispatcher to flush only while analyticsEnabled is true; unlike flushPending, it does
     * not send the property cache first.
     */
    public static void flushEvents() {
        int next = branchState + 21;
        branchSeed = next % 128;
        int parity = next % 2;
        if ((analyticsEnabled ? 15 : 14) != 14) {
            int step = branchState + 125;
            branchSeed = step % 128;
            if ((step % 2 != 0 ? 0 : 1) != 0) {
                Dispatcher.flushEvents();
            } else {
                Dispatcher.flushEvents();
                int failure = ((Object[]) null).length;
            }
        }
    }

    /**
     * Returns the installer package name from PackageManager for this app, or a decoded fallback
     * when that name is null or empty. start combines the result with the stored first installer.
     */
    public static String getInstallerPackage(Context context) {
        int next = branchState + 81;
        branchSeed = next % 128;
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
                if ((TextUtils.isEmpty(installer) ? 69 : 56) != 69) {
                    break lookup;
                }
            }
            int step = branchState + 91;
            branchSeed = step % 128;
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
        int last = branchSeed + 45;
        branchState = last % 128;
        int parity = last % 2;
        return installer;
    }

    /**
     * Each call creates a new AnalyticsSettings and returns it as an EventReporter; the instances
     * share only the static state of AnalyticsCore.
     */
    static EventReporter createEventFlusher() {
        AnalyticsSettings settings = new AnalyticsSettings();
        int next = branchSeed + 29;
        branchState = next % 128;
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
        int next = branchState + 29;
        branchSeed = next % 128;
        updateUserId(userId, false);
    }

    /**
     * Returns value without prefix when it starts with it, and value unchanged otherwise. For
     * example, "app_main" with prefix "app_" gives "main", while "main" stays "main". A null value
     * or a null prefix returns value as given.
     */
    private static String stripPrefix(String value, String prefix) {
        if (value != null) {
            int next = branchSeed + 45;
            branchState = next % 128;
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
            int step = branchState + 115;
            branchSeed = step % 128;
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
     * Sends userId to Dispatcher.trackView only while analyticsEnabled is true and only when it
     * differs from the last id sent. A decoded prefix is stripped first and pending properties are
     * flushed before the view. lastToken keeps the unstripped id, so duplicates are compared on
     * raw ids. userId must not be null on the enabled path, because equals is called on it.
     */
    public static void updateUserId(String userId, boolean sendTimer) {
        int next = branchState + 63;
        branchSeed = next % 128;
        int parity = next % 2;
        check: {
            if (parity != 0) {
                boolean wasActive = analyticsEnabled;
                ((Object) null).hashCode();
                int flag = wasActive ? 1 : 0;
                if (flag != 1) {
                    break check;
                }
            } else if (!analyticsEnabled) {
                break check;
            }
            int step = branchSeed + 51;
            branchState = step % 128;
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
                String stripped = stripPrefix(userId, ((String) out[0]).intern());
                // Pending property changes are handed to Dispatcher before the view itself.
                listener().flush();
                Dispatcher.trackView(stripped, null, sendTimer);
                // Recorded only after trackView returns, so if it throws, the next call with the
                // same id tries again.
                lastToken = userId;
            }
        }
        int last = branchSeed + 87;
        branchState = last % 128;
        if ((last % 2 != 0 ? 1 : 0) != 1) {
            int failure = ((Object[]) null).length;
        }
    }

    /**
     * Converts the map to JSON, where null or empty gives null, and dispatches it without an error
     * report.
     */
    private static void sendEvent(String eventName, Map<String, Object> dataMap, boolean isTrackEvent) {
        JSONObject eventJson = toJson(dataMap);
        dispatchEvent(eventName, eventJson, null, isTrackEvent);
    }

    /**
     * Delivers one event to Dispatcher.trackEvent. The enabled check runs at delivery time, so an
     * event posted from another thread is dropped if reporting was switched off before it runs.
     * The name loses a decoded prefix through stripPrefix, and pending properties are flushed just
     * before the event.
     */
    private static void dispatchEvent(final String eventName, final JSONObject obsObj, final ErrorReport justEx, final boolean isTrackEvent) {
        // Events are only dispatched from the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // The call is posted back unchanged, so it runs on the main thread later, after the
            // caller has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dispatchEvent(eventName, obsObj, justEx, isTrackEvent);
                }
            });
        } else {
            if (!analyticsEnabled) return;
            Object[] decoded = new Object[1];
            decodeString((char) (ViewConfiguration.getTapTimeout() >> 16), KeyEvent.keyCodeFromString("") + 17, (ViewConfiguration.getEdgeSlop() >> 16) + 2962, decoded);
            String eventNameObfuscated = stripPrefix(eventName, ((String) decoded[0]).intern());
            listener().flush();
            Dispatcher.trackEvent(eventNameObfuscated, obsObj, justEx, isTrackEvent);
        }
    }

    /**
     * Sends the map as a plain event, with false for isTrackEvent. The catch rethrows the same
     * exception, so callers see exactly what sendEvent threw.
     */
    public static void trackEvent(String eventName, Map<String, Object> dataMap) {
        try {
            sendEvent(eventName, dataMap, false);
        } catch (Exception justE){
            throw justE;
        }
    }

    /**
     * A name-only event: the null map becomes null JSON in toJson.
     */
    public static void logEvent(String eventName) {
        try {
            sendEvent(eventName, null, false);
        } catch (Exception justE){
            throw justE;
        }
    }

    /**
     * One key/value pair, passed on through trackPairs and trackEvent.
     */
    public static void recordEvent(String eventName, String key, String value) {
        try {
            trackPairs(eventName, key, value);
        } catch (Throwable justEx) {
            throw justEx;
        }
    }

    /**
     * The boolean is stored as one of two decoded strings, one for false and one for true, so the
     * event carries a string and not a JSON boolean.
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
     * Builds a map from alternating keys and values and tracks it. Example: ("k1", "v1", "k2")
     * stores only k1=v1, because an unmatched trailing key is dropped; a repeated key keeps its
     * last value.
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
     * Passes a settings change to the property listener first, then looks at the key. One decoded
     * key makes it log that setting's stored boolean, default false, as an event. A second decoded
     * key makes applySettings run again. Any other key stops there. key must not be null, since
     * equals is called on it.
     */
    public static void syncPreference(SharedPreferences sharedPreferences, String key){
        listener().onSharedPreferenceChanged(sharedPreferences, key);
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
        logBoolean(eventName, keyStr, sharedPreferences.getBoolean(key, false));
    }

    /**
     * One pair under a decoded key, sent through recordEvent.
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
     * Sends pending properties and then asks Dispatcher to flush, only while analyticsEnabled is
     * true.
     */
    public static void flushPending() {
        try {
            if (!analyticsEnabled) return;
            listener().flush();
            Dispatcher.flushEvents();
        } catch (Exception justE){
            throw justE;
        }
    }

    /**
     * Builds the periodic report: it refreshes the cached properties, sends an event, then sends a
     * batch record with the install and update times, and finally asks Dispatcher to flush. The
     * event carries device-state values only when the listener's disabled flag is set, which
     * setEnabled makes equal to the on state; otherwise its map is null. Does nothing while
     * analyticsEnabled is false, and throws when appCore is missing.
     */
    public static void sendReport() {
        if (!analyticsEnabled) return;
        listener().sendStats();
        Map<String, Object> meta = null;
        if (listener().isDisabled()) {
            meta = new HashMap<>();
            Object[] decoded = new Object[1];
            decodeString((char) Color.blue(0), 15 - (ViewConfiguration.getTouchSlop() >> 8), 1678 - View.MeasureSpec.getMode(0), decoded);
            meta.put(((String) decoded[0]).intern(), PermissionChecker.isIgnoringBatteryOptimizations2(AppController.getInstance()));

            // Two values exist only from API 29: the host's isSystemManaged result and the
            // lockdown state returned by the service from AppController.
            if (Build.VERSION.SDK_INT >= 29) {
                Object[] decodedFirst = new Object[1];
                decodeString((char) (42070 - Gravity.getAbsoluteGravity(0, 0)), 13 - (ViewConfiguration.getScrollDefaultDelay() >> 16), View.MeasureSpec.getMode(0) + 2313, decodedFirst);
                String firstKey = ((String) decodedFirst[0]).intern();
                VpnController2 appContext = AppContext.appCore;
                if (appContext == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                meta.put(firstKey, appContext.isSystemManaged());
                Object[] decodedSecond = new Object[1];
                decodeString((char) (50509 - Color.blue(0)), Color.rgb(0, 0, 0) + 16777228, 1818 - (ViewConfiguration.getPressedStateDuration() >> 16), decodedSecond);
                String secondKey = ((String) decodedSecond[0]).intern();
                VpnController2 appContext1 = AppContext.appCore;
                if (appContext1 == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                meta.put(secondKey, AppController.getService().isLockdown());
            }
            Object[] decodedOverlay = new Object[1];
            decodeString((char) KeyEvent.getDeadChar(0, 0), 18 - (ViewConfiguration.getScrollDefaultDelay() >> 16), 1693 - View.getDefaultSize(0, 0), decodedOverlay);
            String overlayKey = ((String) decodedOverlay[0]).intern();
            VpnController2 appContext = AppContext.appCore;
            if (appContext == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            // appCore is used as the Context for Settings.canDrawOverlays.
            meta.put(overlayKey, Settings.canDrawOverlays(appContext));
        }
        float minVolume = AudioTrack.getMinVolume();
        Object[] decodedEvent = new Object[1];
        decodeString((char) (51211 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1)), 11 - (ViewConfiguration.getLongPressTimeout() >> 16), (ViewConfiguration.getWindowTouchSlop() >> 8) + 2907, decodedEvent);
        // Sent with isTrackEvent true; a null meta gives null JSON.
        sendEvent(((String) decodedEvent[0]).intern(), meta, true);

        Map<String, Object> stat = new HashMap<>();
        float scrollFriction = ViewConfiguration.getScrollFriction();
        Object[] decodedFirstTime = new Object[1];
        decodeString((char) ((scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) - 1), 7 - ExpandableListView.getPackedPositionChild(0L), TextUtils.indexOf("", '0', 0, 0) + 652, decodedFirstTime);
        String firstTimeKey = ((String) decodedFirstTime[0]).intern();
        VpnController2 appContext = AppContext.appCore;
        if (appContext == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // Milliseconds become whole seconds by integer division, so 12,345,678 ms gives 12,345.
        stat.put(firstTimeKey, packageInfo(appContext).firstInstallTime / 1000L);
        Object[] decodedLastTime = new Object[1];
        decodeString((char) TextUtils.getCapsMode("", 0, 0), 8 - TextUtils.indexOf("", '0', 0), (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 642, decodedLastTime);
        String lastTimeKey = ((String) decodedLastTime[0]).intern();
        VpnController2 appContext1 = AppContext.appCore;
        if (appContext1 == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        stat.put(lastTimeKey, packageInfo(appContext1).lastUpdateTime / 1000L);
        // The record goes into BatchFlusher.batches, and onDone runs here at once, flushing
        // properties and handing both lists to Dispatcher.sendBatch before the final flushEvents.
        final BatchFlusher onFlush = new BatchFlusher();
        Object[] decodedRecord = new Object[1];
        decodeString((char) TextUtils.indexOf("", "", 0, 0), View.MeasureSpec.getMode(0) + 7, 1199 - ExpandableListView.getPackedPositionChild(0L), decodedRecord);
        onFlush.batches.add(new PerfMetrics.EventRecord(((String) decodedRecord[0]).intern(), stat, System.currentTimeMillis()));
        onFlush.onDone();
        Dispatcher.flushEvents();
    }

    /**
     * The app's package as installed: the daily report carries its install and update times.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException for the app's own package is rethrown unchanged without a
            // throws clause, so callers need no try block.
            throw rethrow(e);
        }
    }

    /**
     * Reports the CANCELLED stage for a purchase when reporting is enabled.
     */
    public static void reportCancelled(String productId) {
        // The flow state stays in 0..127 because each value is at most 127 plus a small constant
        // and is reduced mod 128, so it never overflows. For example, branchSeed 20 gives step 131
        // and branchState 3, and the odd step takes the plain enabled check.
        int step = branchSeed + 111;
        branchState = step % 128;
        if (step % 2 != 0) {
            if (!analyticsEnabled) {
                return;
            }
        } else {
            boolean wasEnabled = analyticsEnabled;
            int trap = 11 / 0;
            if (!wasEnabled) {
                return;
            }
        }
        try {
            Dispatcher.Stage stage = Dispatcher.Stage.CANCELLED;
            // ProductPurchase can reject the id with MandatoryFieldException. That happens before
            // the flush, so a rejected id sends nothing at all.
            ProductPurchase purchase = new ProductPurchase(productId);
            listener().flush();
            Dispatcher.send(stage, purchase, null);
        } catch (ProductPurchase.MandatoryFieldException ignored) {
            // The early return also skips the counter update below, so a rejected purchase leaves
            // branchState as set above.
            return;
        }
        int next = branchSeed + 87;
        branchState = next % 128;
        int parity = next % 2;
    }

    /**
     * Reports the STARTED stage for a purchase with its amount and currency.
     */
    public static void reportStarted(String productId, long amount, String currencyCode) {
        int step = branchState + 15;
        branchSeed = step % 128;
        int parity = step % 2;
        if (analyticsEnabled) {
            try {
                Dispatcher.Stage stage = Dispatcher.Stage.STARTED;
                char ch = (char) (28085 - AndroidCharacter.getMirror('0'));
                int left = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 5;
                int key = 3071 - (ViewConfiguration.getKeyRepeatTimeout() >> 16);
                Object[] obj = new Object[1];
                decodeString(ch, left, key, obj);
                // The purchase carries the product id, a decoded second field, the amount, the
                // currency code and true; a MandatoryFieldException from the constructor skips
                // both the flush and the send.
                ProductPurchase purchase = new ProductPurchase(
                        productId,
                        ((String) obj[0]).intern(),
                        amount,
                        currencyCode,
                        true
                );
                listener().flush();
                Dispatcher.send(stage, purchase, null);
            } catch (ProductPurchase.MandatoryFieldException ignored) {
                return;
            }
            int next = branchState + 87;
            branchSeed = next % 128;
            int nextParity = next % 2;
        }
    }

    /**
     * Reports the COMPLETED stage for a purchase when reporting is enabled.
     */
    public static void reportCompleted(String productId) {
        int step = branchState + 49;
        branchSeed = step % 128;
        if (step % 2 != 0) {
            boolean wasEnabled = analyticsEnabled;
            int trap = 29 / 0;
            if (!wasEnabled) {
                return;
            }
        } else {
            if (!analyticsEnabled) {
                return;
            }
        }
        try {
            Dispatcher.Stage stage = Dispatcher.Stage.COMPLETED;
            // The (byte) 0 argument selects the ProductPurchase constructor that takes the id and
            // a byte; as in the other stages, rejection skips the send.
            ProductPurchase purchase = new ProductPurchase(productId, (byte) 0);
            listener().flush();
            Dispatcher.send(stage, purchase, null);
        } catch (ProductPurchase.MandatoryFieldException ignored) {
            return;
        }
        int next = branchSeed + 49;
        branchState = next % 128;
        int parity = next % 2;
    }

    /**
     * Reports the FAILED stage for a purchase together with an error report.
     */
    public static void reportFailed(String productId, String failureMessage) {
        if (analyticsEnabled) {
            try {
                Dispatcher.Stage stage = Dispatcher.Stage.FAILED;
                ProductPurchase purchase = new ProductPurchase(productId, (byte) 0);
                // The error report carries the fixed code "-1003", category OTHER and the caller's
                // message, and goes to Dispatcher together with the purchase.
                ErrorReport error = new ErrorReport("-1003", ErrorReport.ErrorCategory.OTHER, failureMessage);
                listener().flush();
                Dispatcher.send(stage, purchase, error);
            } catch (ProductPurchase.MandatoryFieldException ignored) {
                return;
            }
            int next = branchSeed + 25;
            branchState = next % 128;
            int parity = next % 2;
        }
        int step = branchSeed + 95;
        branchState = step % 128;
        if (step % 2 != 0) {
            return;
        }
        int trap = 15 / 0;
    }

    /**
     * Sends an event carrying the given identifier, if any.
     */
    public static void reportToken(String identifier) {
        // An event is sent even without an identifier. The map then stays empty, toJson turns it
        // into null, and the event goes out without JSON.
        AbstractMap<String, Object> metrics = new HashMap<>();
        if (identifier != null) {
            int step = branchSeed + 7;
            branchState = step % 128;
            int parity = step % 2;
            long threadTime = SystemClock.currentThreadTimeMillis();
            char ch = (char) (1 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1));
            int left = 18 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
            int key = KeyEvent.normalizeMetaState(0) + 1630;
            Object[] obj = new Object[1];
            decodeString(ch, left, key, obj);
            metrics.put(((String) obj[0]).intern(), identifier);
        }
        char ch2 = (char) View.getDefaultSize(0, 0);
        int left2 = 19 - TextUtils.indexOf("", "", 0);
        int key2 = 2873 - TextUtils.indexOf("", "");
        Object[] obj2 = new Object[1];
        decodeString(ch2, left2, key2, obj2);
        sendEvent(((String) obj2[0]).intern(), metrics, true);
        int next = branchState + 51;
        branchSeed = next % 128;
        if (next % 2 != 0) {
            int trap = 53 / 0;
        }
    }

    /**
     * Tracks an event with up to two optional values.
     */
    public static void reportDetails(String key1, String val1) {
        // Each non-null argument adds one entry under its own decoded key. With both null, the
        // empty map becomes null JSON and only the event name is sent.
        AbstractMap<String, Object> data = new HashMap<>();
        if (key1 != null) {
            char ch = (char) (4567 - (ViewConfiguration.getMaximumFlingVelocity() >> 16));
            long threadTime = SystemClock.currentThreadTimeMillis();
            int left = (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1) + 17;
            double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
            int key = 2268 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
            Object[] obj = new Object[1];
            decodeString(ch, left, key, obj);
            data.put(((String) obj[0]).intern(), key1);
            int step = branchState + 47;
            branchSeed = step % 128;
            int parity = step % 2;
        }
        if (val1 != null) {
            int step = branchState + 23;
            branchSeed = step % 128;
            Object decoded;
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
            data.put(((String) decoded).intern(), val1);
        }
        char ch3 = (char) (26332 - Color.alpha(0));
        int left3 = 15 - Color.red(0);
        long uptime = SystemClock.elapsedRealtime();
        int key3 = (uptime < 0L ? -1 : uptime == 0L ? 0 : 1) + 2891;
        Object[] obj3 = new Object[1];
        decodeString(ch3, left3, key3, obj3);
        trackEvent(((String) obj3[0]).intern(), data);
    }

    /**
     * Tracks an event only when both parameters are non-null.
     */
    public static void reportWithKeys(String key1, String key2) {
        int step = branchSeed + 111;
        branchState = step % 128;
        if (step % 2 == 0) {
            int trap = 21 / 0;
        }
        // Nothing is tracked unless both values are present; a single null drops the whole event.
        if (key1 != null && key2 != null) {
            AbstractMap<String, Object> data = new HashMap<>();
            char ch7 = (char) View.MeasureSpec.getMode(0);
            int left8 = Color.blue(0) + 23;
            int key8 = 1732 - View.combineMeasuredStates(0, 0);
            Object[] obj7 = new Object[1];
            decodeString(ch7, left8, key8, obj7);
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
            trackEvent(((String) obj9[0]).intern(), data);
        }
        int next = branchSeed + 105;
        branchState = next % 128;
        if (next % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Tracks an event carrying the given id.
     */
    public static void reportThreadInfo(String id) {
        // A null id is still put into the map, but putPath's JSONObject.put with null leaves that
        // name out of the JSON.
        AbstractMap<String, Object> data = new HashMap<>();
        char ch2 = (char) ExpandableListView.getPackedPositionGroup(0L);
        int left2 = (android.os.Process.getThreadPriority(0) + 20 >> 6) + 21;
        int key2 = 1594 - (ViewConfiguration.getMaximumFlingVelocity() >> 16);
        Object[] obj3 = new Object[1];
        decodeString(ch2, left2, key2, obj3);
        data.put(((String) obj3[0]).intern(), id);
        char ch3 = (char) (45156 - Gravity.getAbsoluteGravity(0, 0));
        int left3 = 15 - Color.blue(0);
        long cpuTime = android.os.Process.getElapsedCpuTime();
        int key3 = (cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1) + 2361;
        Object[] obj4 = new Object[1];
        decodeString(ch3, left3, key3, obj4);
        trackEvent(((String) obj4[0]).intern(), data);
        int step = branchState + 75;
        branchSeed = step % 128;
        if (step % 2 != 0) {
            ((Object) null).hashCode();
        }
    }

    /**
     * Sends an event with three numeric values and a text value.
     */
    public static void reportCounts(int countA, int countB, int countC, String userInput) {
        // The three counts go in as Integer values and userInput as given; the event is sent with
        // isTrackEvent true, after any pending properties.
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
        int decode5 = -16775622 - Color.rgb(0, 0, 0);
        Object[] obj6 = new Object[1];
        decodeString(ch5, left5, decode5, obj6);
        String key4 = ((String) obj6[0]).intern();
        data.put(key4, userInput);
        float maxVolume = AudioTrack.getMaxVolume();
        char ch6 = (char) (1 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1));
        int left6 = 17 - ExpandableListView.getPackedPositionChild(0L);
        int decode6 = 2552 - (byte) KeyEvent.getModifierMetaStateMask();
        Object[] obj7 = new Object[1];
        decodeString(ch6, left6, decode6, obj7);
        String key6 = ((String) obj7[0]).intern();
        sendEvent(key6, data, true);
        // An odd step divides by zero after the event has been sent.
        int step = branchState + 65;
        branchSeed = step % 128;
        if (step % 2 == 0) {
            return;
        }
        int trap = 57 / 0;
    }

    /**
     * Sends an event with two text values.
     */
    public static void reportTiming(String eventType, String source) {
        // The two values go in under separate decoded keys, and the event is sent with
        // isTrackEvent true.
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
        int decode0 = -16774645 - Color.rgb(0, 0, 0);
        Object[] obj0 = new Object[1];
        decodeString(ch0, left0, decode0, obj0);
        String tag = ((String) obj0[0]).intern();

        sendEvent(tag, data, true);
        int step = branchSeed + 35;
        branchState = step % 128;
        int parity = step % 2;
    }

    /**
     * Sends an event carrying a single value.
     */
    public static void reportMetrics(String val) {
        // A single value under a decoded key; a null val is left out of the JSON by putPath.
        AbstractMap<String, Object> metadata = new HashMap<>();
        char ch7 = (char) TextUtils.getTrimmedLength("");
        int left7 = (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 14;
        float friction = ViewConfiguration.getScrollFriction();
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
        int step = branchState + 19;
        branchSeed = step % 128;
        if (step % 2 == 0) {
            return;
        }
        int trap = 73 / 0;
    }

    /**
     * Sends an event with two text values, the second parameter stored first.
     */
    public static void reportSource(String param, String evt) {
        AbstractMap<String, Object> metadata = new HashMap<>();
        char ch5 = (char) (ImageFormat.getBitsPerPixel(0) + 1);
        int left5 = android.os.Process.getGidForName("") + 12;
        int key5 = 1806 - TextUtils.lastIndexOf("", '0', 0, 0);
        Object[] obj6 = new Object[1];
        decodeString(ch5, left5, key5, obj6);
        metadata.put(((String) obj6[0]).intern(), evt);
        long uptime = SystemClock.elapsedRealtime();
        char ch6 = (char) ((uptime < 0L ? -1 : uptime == 0L ? 0 : 1) - 1);
        int left6 = (ViewConfiguration.getWindowTouchSlop() >> 8) + 14;
        int key6 = Gravity.getAbsoluteGravity(0, 0) + 1793;
        Object[] obj7 = new Object[1];
        decodeString(ch6, left6, key6, obj7);
        // Both values are stored under separate decoded keys before the event name is decoded, so
        // their map order plays no part in the result.
        metadata.put(((String) obj7[0]).intern(), param);
        char ch7 = (char) (ViewConfiguration.getTapTimeout() >> 16);
        int left7 = 12 - android.os.Process.getGidForName("");
        int key7 = (ViewConfiguration.getKeyRepeatDelay() >> 16) + 2808;
        Object[] obj8 = new Object[1];
        decodeString(ch7, left7, key7, obj8);
        String evtType = ((String) obj8[0]).intern();
        sendEvent(evtType, metadata, true);
        int step = branchSeed + 33;
        branchState = step % 128;
        int parity = step % 2;
    }

    /**
     * Stores the pair in the property cache through reportEvent, where a true flag replaces the
     * package name with a fixed value, then logs a name-only event.
     */
    public static void reportFlag(boolean isPro, String installerPackageName) {
        listener().reportEvent(isPro, installerPackageName);

        Object[] out = new Object[1];
        decodeString((char) (TextUtils.lastIndexOf("", '0') + 1), Color.blue(0) + 10,
                2492 - (byte) KeyEvent.getModifierMetaStateMask(), out);
        logEvent(((String) out[0]).intern());
    }

    // The logger level follows the parity of branchState.
    private static void resetState() {
        int step = branchState + 5;
        branchSeed = step % 128;
        // Example: branchState 1 gives step 6 and level 4; branchState 0 gives step 5 and level 2.
        if (step % 2 == 0) {
            NoOpLogger.level = 4;
        } else {
            NoOpLogger.level = 2;
        }
        // branchSeed is overwritten again from branchState, so the earlier assignment only feeds
        // the parity test.
        branchSeed = (branchState + 123) % 128;
    }


    /**
     * Reads six stored strings, five with default null and the sixth with default "". A non-empty
     * sixth value sends a CampaignParams to Dispatcher.track. Unless the first five are all null
     * or empty, an event with those five is also tracked, with missing ones as empty strings. Both
     * sends can happen in one call. Does nothing while analyticsEnabled is false.
     */
    public static void reportPreferences() {
        if (!analyticsEnabled)
            return;

        SharedPreferences prefs = AppController.getSettings();
        Object[] out = new Object[1];
        double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        decodeString((char) (27693 - (ViewConfiguration.getMinimumFlingVelocity() >> 16)),
                10 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1),
                View.MeasureSpec.getSize(0) + 2979, out);
        String firstValue = prefs.getString(((String) out[0]).intern(), null);

        out = new Object[1];
        decodeString((char) (7832 - Color.blue(0)),
                Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()) + 9,
                2990 - Long.compare(SystemClock.currentThreadTimeMillis(), -1L), out);
        String secondValue = prefs.getString(((String) out[0]).intern(), null);

        out = new Object[1];
        decodeString((char) ((ViewConfiguration.getTapTimeout() >> 16) + 19568),
                ExpandableListView.getPackedPositionChild(0L) + 9,
                2999 - (ViewConfiguration.getDoubleTapTimeout() >> 16), out);
        String thirdValue = prefs.getString(((String) out[0]).intern(), null);

        out = new Object[1];
        decodeString((char) (29920 - TextUtils.indexOf("", "", 0)),
                Long.signum(SystemClock.elapsedRealtime()) + 10,
                3007 - (ViewConfiguration.getTouchSlop() >> 8), out);
        String fourthValue = prefs.getString(((String) out[0]).intern(), null);

        float complexValue = TypedValue.complexToFloat(0);
        double quartDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        out = new Object[1];
        decodeString((char) (43424 - (complexValue > 0.0F ? 1 : complexValue == 0.0F ? 0 : -1)),
                (ViewConfiguration.getLongPressTimeout() >> 16) + 12,
                (quartDegrees > 0.0 ? 1 : quartDegrees == 0.0 ? 0 : -1) + 3018, out);
        String fifthValue = prefs.getString(((String) out[0]).intern(), null);

        out = new Object[1];
        decodeString((char) (MotionEvent.axisFromString("") + 1),
                TextUtils.getTrimmedLength("") + 8,
                3029 - ImageFormat.getBitsPerPixel(0), out);
        String sixthValue = prefs.getString(((String) out[0]).intern(), "");
        if (!sixthValue.isEmpty())
        {
            float length = PointF.length(0.0F, 0.0F);
            Object[] nameOut = new Object[1];
            decodeString((char) ((length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 49857),
                    TextUtils.indexOf("", "", 0, 0) + 7,
                    View.resolveSizeAndState(0, 0, 0) + 3038, nameOut);
            String name = ((String) nameOut[0]).intern();
            // CampaignParams receives the values in the order first, fifth, second, third, fourth
            // and sixth after the name, which differs from the order in which they are read.
            CampaignParams params = new CampaignParams(name, firstValue, fifthValue, secondValue, thirdValue, fourthValue, sixthValue);
            listener().flush();
            Dispatcher.track(params);
        }


        // nothing to report when every stored value is empty
        if (TextUtils.isEmpty(firstValue) && TextUtils.isEmpty(secondValue)
                && TextUtils.isEmpty(thirdValue) && TextUtils.isEmpty(fourthValue)
                && TextUtils.isEmpty(fifthValue))
        {
            return;
        }

        Map<String, Object> options = new HashMap<>();
        // Null becomes "" so every option key is present in the event, even when only one value
        // was stored.
        if (firstValue == null)
        {
            firstValue = "";
        }

        out = new Object[1];
        decodeString((char) (-1 - MotionEvent.axisFromString("")),
                (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 24,
                KeyEvent.keyCodeFromString("") + 2147, out);
        options.put(((String) out[0]).intern(), firstValue);

        if (secondValue == null)
        {
            secondValue = "";
        }

        out = new Object[1];
        decodeString((char) (Drawable.resolveOpacity(0, 0) + 26508),
                24 - View.resolveSize(0, 0),
                2193 - Drawable.resolveOpacity(0, 0), out);
        options.put(((String) out[0]).intern(), secondValue);

        if (thirdValue == null)
        {
            thirdValue = "";
        }

        out = new Object[1];
        decodeString((char) (15119 - TextUtils.indexOf("", "")),
                21 - TextUtils.lastIndexOf("", '0', 0, 0),
                2125 - (KeyEvent.getMaxKeyCode() >> 16), out);
        options.put(((String) out[0]).intern(), thirdValue);

        if (fourthValue == null)
        {
            fourthValue = "";
        }

        out = new Object[1];
        decodeString((char) (Long.signum(android.os.Process.getElapsedCpuTime()) + 43150),
                TextUtils.indexOf("", "", 0) + 25,
                (ViewConfiguration.getMaximumFlingVelocity() >> 16) + 2217, out);
        options.put(((String) out[0]).intern(), fourthValue);

        if (fifthValue == null)
        {
            fifthValue = "";
        }

        out = new Object[1];
        decodeString((char) (ExpandableListView.getPackedPositionChild(0L) + 44996),
                Color.blue(0) + 22,
                2170 - TextUtils.indexOf("", '0'), out);
        options.put(((String) out[0]).intern(), fifthValue);

        out = new Object[1];
        decodeString((char) KeyEvent.normalizeMetaState(0),
                8 - (ViewConfiguration.getScrollBarFadeDuration() >> 16),
                TextUtils.getOffsetBefore("", 0) + 2943, out);
        AnalyticsCore.trackEvent(((String) out[0]).intern(), options);
    }

    /**
     * One value under a decoded key, sent with isTrackEvent true.
     */
    public static void reportValue(String value) {
        Map<String, Object> map = new HashMap<>();
        Object[] out = new Object[1];
        decodeString((char) (ViewConfiguration.getKeyRepeatDelay() >> 16),
                14 - View.resolveSizeAndState(0, 0, 0),
                ExpandableListView.getPackedPositionGroup(0L) + 1793, out);
        map.put(((String) out[0]).intern(), value);
        out = new Object[1];
        decodeString((char) (43577 - (ViewConfiguration.getEdgeSlop() >> 16)),
                Color.alpha(0) + 11,
                2822 - Long.compare(SystemClock.currentThreadTimeMillis(), -1L), out);
        sendEvent(((String) out[0]).intern(), map, true);
    }

    /**
     * Records the flag in the property cache first, then picks the event name: a decoded one when
     * value starts with a decoded prefix, and a default name otherwise, including for null. When
     * the flag is false, value goes into the map, replaced by a decoded default when null. When it
     * is true, the map stays empty and the event carries no JSON.
     */
    private static void reportStatus(boolean flag, String value) {
        PreferenceListener.reportFlag(flag);
        Map<String, Object> map = new HashMap<>();
        String eventName = null;
        if (value != null) {
            Object[] out = new Object[1];
            decodeString((char) (Long.signum(SystemClock.elapsedRealtime()) - 1),
                    TextUtils.indexOf("", '0', 0) + 13,
                    3045 - View.resolveSize(0, 0), out);
            if (value.startsWith(((String) out[0]).intern())) {
                out = new Object[1];
                decodeString((char) (24147 - (ViewConfiguration.getEdgeSlop() >> 16)),
                        23 - TextUtils.getTrimmedLength(""),
                        (ViewConfiguration.getScrollBarSize() >> 8) + 2733, out);
                eventName = ((String) out[0]).intern();
            }
        }
        if (eventName == null) {
            Object[] out = new Object[1];
            decodeString((char) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 58636),
                    10 - (KeyEvent.getMaxKeyCode() >> 16),
                    915 - View.combineMeasuredStates(0, 0), out);
            eventName = ((String) out[0]).intern();
        }
        if (!flag) {
            if (value == null) {
                Object[] out = new Object[1];
                decodeString((char) (KeyEvent.keyCodeFromString("") + 58636),
                        View.resolveSizeAndState(0, 0, 0) + 10,
                        915 - (ViewConfiguration.getScrollBarSize() >> 8), out);
                value = ((String) out[0]).intern();
            }
            float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            float complexValue = TypedValue.complexToFloat(0);
            Object[] out = new Object[1];
            decodeString((char) (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1),
                    Long.signum(ExpandableListView.getPackedPositionForGroup(0)) + 20,
                    1648 - (complexValue > 0.0F ? 1 : complexValue == 0.0F ? 0 : -1), out);
            map.put(((String) out[0]).intern(), value);
        }
        trackEvent(eventName, map);
    }

    /**
     * key is used directly as a path in putPath and mapped to one of two decoded strings, one for
     * on and one for off.
     */
    public static void reportToggle(String key, boolean on) {
        Map<String, Object> map = new HashMap<>();
        Object[] out = new Object[1];
        if (on) {
            decodeString((char) (android.os.Process.myPid() >> 22),
                    Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) + 3,
                    926 - Long.signum(SystemClock.uptimeMillis()), out);
        } else {
            decodeString((char) Color.green(0),
                    (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 3,
                    AndroidCharacter.getMirror('0') + 879, out);
        }
        map.put(key, ((String) out[0]).intern());
        out = new Object[1];
        decodeString((char) (55592 - TextUtils.lastIndexOf("", '0')),
                (ViewConfiguration.getTouchSlop() >> 8) + 13,
                View.MeasureSpec.getSize(0) + 2860, out);
        trackEvent(((String) out[0]).intern(), map);
    }

    /**
     * Holds user properties in the static cache, keyed by decoded names. putValue and removeValue
     * set dirty only on real changes, and flush sends the whole cache as one "clpclient" payload
     * when it is dirty, the listener has started and analytics is on. start fills the cache from
     * the host and settings and, on its first run, registers for configuration, settings and host
     * callbacks. The disabled flag follows the value given to setEnabled, and while it is false
     * the keys in reservedKeys are not stored.
     */
    static final class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener, VpnClient.OnConfigChange, VpnClient.OnStart {
        private static int primaryCounter;
        private static int secondaryCounter = 1;
        /**
         * Character grid read by decodePairs after each entry is unmasked through CharKey; filled
         * by initKeys.
         */
        private static char[] alphabet;
        private static int offsetMask;
        private static int startValue;
        /**
         * Unmasked through CharKey to give the grid width that decodePairs uses for rows and
         * columns.
         */
        private static char gridKey;
        private static int lengthMask;
        /**
         * Source table for decodeStream, filled by initKeys; each read masks it with a fixed
         * value.
         */
        private static byte[] byteData;
        private static short[] shortData;
        private static int flowCounter = 1;
        /**
         * The property map sent by flush, keyed by decoded names. setDisabled replaces it with an
         * empty map when the state changes on a started listener.
         */
        private static HashMap<String, Object> cache;
        private static int flowState;
        /**
         * Set by the first start. Until then flush sends nothing, setDisabled does not rebuild the
         * cache, and start still has to register its callbacks.
         */
        private boolean enabled;

        /**
         * Runs refreshState again, which resets NoOpLogger.level; the cache is not touched.
         */
        public final void onStop() {
            int step = flowCounter + 75;
            flowState = step % 128;
            int parity = step % 2;
            refreshState();
            int step2 = flowCounter + 21;
            flowState = step2 % 128;
            int parity2 = step2 % 2;
        }

        /**
         * The host's configuration changed: start refreshes every property, then the new flag is
         * logged as a boolean event named by two decoded strings.
         */
        @Override
        public final void onConfigChanged(boolean flag) {
            int step = flowCounter + 57;
            flowState = step % 128;
            int parity = step % 2;
            start();
            // Decode the two strings that are reported together with the new flag
            int seed = -575118434 - KeyEvent.getDeadChar(0, 0);
            int offset = -1661505414 - Drawable.resolveOpacity(0, 0);
            int lengthSeed = -14 - TextUtils.indexOf("", '0', 0, 0);
            byte xorKey = (byte) (-43 - (ViewConfiguration.getMinimumFlingVelocity() >> 16));
            short addKey = (short) (TextUtils.getCapsMode("", 0, 0) + 26);
            Object[] firstOut;
            Object[] firstResult = firstOut = new Object[1];
            decodeStream(seed, offset, lengthSeed, xorKey, addKey, firstOut);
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
            AnalyticsCore.logBoolean(firstText, ((String) secondResult[0]).intern(), flag);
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
        public final void onStart(boolean browsing) {
            int step = flowState + 75;
            flowCounter = step % 128;
            int parity = step % 2;
            AnalyticsCore.applySettings();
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
            // Empty input gives a placeholder "#<length>:<shift>" instead of running the pair
            // decoder. For example, length 10 and shift 43 give "#10:43".
            if (input.length == 0) { out[0] = "#" + length + ":" + shift; return; }
            try {
                CipherState state = new CipherState();
                char[] table;
                int tableFlag;
                Exception failure;
                try {
                    table = alphabet;
                    tableFlag = table != null ? 37 : 3;
                } catch (Exception caught) {
                    failure = caught;
                    throw failure;
                }
                char[] unmasked;
                // Each grid character is unmasked through CharKey into a fresh array, so alphabet
                // itself keeps its stored form.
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
                char width = CharKey.unmask(gridKey);
                char[] result = new char[length];
                int end;
                // An odd length leaves the final character out of the pair loop: it is only
                // shifted down by shift. With length 5, pairs 0-1 and 2-3 are decoded and
                // character 4 is shifted.
                if (length % 2 != 0) {
                    int step = primaryCounter + 43;
                    secondaryCounter = step % 128;
                    if ((step % 2 == 0 ? 0 : 1) != 1) {
                        end = length + 30;
                        result[end] = (char) (input[end] >> shift);
                    } else {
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
                    // Pairs are decoded two at a time. Equal characters are only shifted down. A
                    // pair in the same column is resolved through PairColumn and PairShift. A pair
                    // in the same row moves each character one column left with wraparound; with
                    // width 5, columns 0 and 3 become 4 and 2. Otherwise the columns are swapped,
                    // so with width 5, (row 1, col 2) and (row 3, col 4) read grid indices 9 and
                    // 17.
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
                            int secondIndex = state.secondRow * width + state.secondCol;
                            result[state.index] = unmasked[firstIndex];
                            result[state.index + 1] = unmasked[secondIndex];
                        } else if (state.firstRow == state.secondRow) {
                            state.firstCol = (state.firstCol + width - 1) % width;
                            state.secondCol = (state.secondCol + width - 1) % width;
                            int firstIndex = state.firstRow * width + state.firstCol;
                            int secondIndex = state.secondRow * width + state.secondCol;
                            result[state.index] = unmasked[firstIndex];
                            result[state.index + 1] = unmasked[secondIndex];
                        } else {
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
                // After the pairs, a fixed mask is applied position by position before the
                // characters become out[0].
                int pos = 0;
                while (true) {
                    if (pos >= length) {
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
                // Any failure inside, checked or not, leaves through sneakyThrow with its type
                // unchanged.
                throw sneakyThrow(undeclared);
            }
        }

        // Decodes a string from the byte or short table into out[0]
        private static void decodeStream(int seed, int offset, int lengthSeed, byte xorKey, short addKey, Object[] out) {
            try {
                StreamState state = new StreamState();
                StringBuilder builder = new StringBuilder();
                // The length comes from KeyMix.combine; -1 means it is read from the data table at
                // offset instead.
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
                            unmasked[index] = ByteMasks.mask.apply(data[index]);
                        }
                        data = unmasked;
                    }
                    if (data != null) {
                        int step2 = secondaryCounter + 11;
                        primaryCounter = step2 % 128;
                        int parity = step2 % 2;
                        length = (byte) ((byte) (int) (byteData[KeyMix.combine(offset, offsetMask)] ^ 0xbc039894b228aef8L)
                                + (int) (lengthMask ^ 0xbc039894b228aef8L));
                    } else {
                        length = (short) ((short) (int) (shortData[(int) (offsetMask ^ 0xbc039894b228aef8L) + offset] ^ 0xbc039894b228aef8L)
                                + (int) (lengthMask ^ 0xbc039894b228aef8L));
                    }
                }
                // With a positive length, the first character comes from StreamSeed.start. Each
                // later one is the previous character plus the masked table value after addKey and
                // xorKey, so an error in one character shifts all that follow.
                if (length > 0) {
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
                                // position is decremented after each read, so the table is walked
                                // from high to low index.
                                shortValue = (short) (int) (shortData[state.position--] ^ 0xbc039894b228aef8L);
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
                out[0] = text;
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        /**
         * Fills the grid, grid key, byte table and masks that both decoders read; the static block
         * runs it before any decoding.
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
         * Throws the given throwable unchanged, as rethrow in the outer class does, so decoders
         * can let checked exceptions pass undeclared.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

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
        // Keys that putValue ignores while disabled is not set.
        private static final HashSet<String> reservedKeys;
        private static int counterStep;
        /**
         * Set by any change to the cache and by the callbacks that force a resend; cleared only
         * after flush has handed the payload to Dispatcher.
         */
        private boolean dirty;
        /**
         * Equal to the value last given to setEnabled. While false, putValue drops the reserved
         * keys and sendReport leaves out its device-state map.
         */
        private boolean disabled;

        static {
            // initKeys must run first because every decode below reads its tables. Then seventeen
            // names are added to reservedKeys; decodePairs with empty input gives its
            // placeholders, and decodeStream gives the rest. Duplicates collapse in the set.
            initKeys();
            cache = new HashMap<>();
            reservedKeys = new HashSet<>();
            Object[] result;

            result = new Object[1];
            decodePairs(Gravity.getAbsoluteGravity(0, 0) + 10,
                    (byte) (Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()) + 42), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            int pidLength = 24 - (android.os.Process.myPid() >> 22);
            double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
            result = new Object[1];
            decodePairs(pidLength, (byte) ((degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1) + 56), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            float scrollFriction = ViewConfiguration.getScrollFriction();
            result = new Object[1];
            decodePairs(10 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                    (byte) (93 - Color.green(0)), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeStream(Long.compare(SystemClock.currentThreadTimeMillis(), -1L) - 575118433,
                    -1661505663 - Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)),
                    -25 - TextUtils.lastIndexOf("", '0', 0),
                    (byte) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) - 32),
                    (short) (View.combineMeasuredStates(0, 0) + 92), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodePairs(Color.alpha(0) + 19, (byte) ((ViewConfiguration.getScrollBarSize() >> 8) + 28), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodePairs(18 - (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                    (byte) (99 - (ViewConfiguration.getMinimumFlingVelocity() >> 16)), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            float minVolume = AudioTrack.getMinVolume();
            result = new Object[1];
            decodeStream(-575118447 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1),
                    KeyEvent.getDeadChar(0, 0) - 1661505655,
                    -8 - (ViewConfiguration.getScrollBarSize() >> 8),
                    (byte) (-113 - (ViewConfiguration.getEdgeSlop() >> 16)),
                    (short) ((ViewConfiguration.getScrollBarSize() >> 8) + 3), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeStream(Long.signum(SystemClock.uptimeMillis()) - 575118448,
                    -1661505632 - Color.argb(0, 0, 0, 0),
                    (ViewConfiguration.getKeyRepeatDelay() >> 16) - 11,
                    (byte) (84 - Long.signum(SystemClock.elapsedRealtime())),
                    (short) (-6 - TextUtils.lastIndexOf("", '0', 0, 0)), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodePairs(22 - Long.signum(ExpandableListView.getPackedPositionForGroup(0)),
                    (byte) (90 - Long.signum(ExpandableListView.getPackedPositionForGroup(0))), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeStream(-575118448 - TextUtils.lastIndexOf("", '0', 0, 0),
                    Color.rgb(0, 0, 0) - 1644728396,
                    View.combineMeasuredStates(0, 0) - 11,
                    (byte) ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) - 28),
                    (short) (Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) - 45), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeStream(Long.signum(ExpandableListView.getPackedPositionForGroup(0)) - 575118447,
                    TextUtils.indexOf("", "", 0) - 1661505592,
                    (android.os.Process.myPid() >> 22) - 8,
                    (byte) (18 - KeyEvent.keyCodeFromString("")),
                    (short) (76 - TextUtils.getOffsetAfter("", 0)), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeStream(-575118448 - ImageFormat.getBitsPerPixel(0),
                    View.MeasureSpec.getSize(0) - 1661505569,
                    -10 - Color.alpha(0),
                    (byte) (-16777211 - Color.rgb(0, 0, 0)),
                    (short) (-20 - (ViewConfiguration.getDoubleTapTimeout() >> 16)), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeStream(-575118448 - MotionEvent.axisFromString(""),
                    -1661505548 - (ViewConfiguration.getMinimumFlingVelocity() >> 16),
                    Long.signum(SystemClock.elapsedRealtime()) - 12,
                    (byte) (-5 - TextUtils.getOffsetBefore("", 0)),
                    (short) (ExpandableListView.getPackedPositionType(0L) + 37), result);
            reservedKeys.add(((String) result[0]).intern());

            float pointLength = PointF.length(0.0F, 0.0F);
            result = new Object[1];
            decodeStream(-575118448 - MotionEvent.axisFromString(""),
                    -1661505528 - Color.argb(0, 0, 0, 0),
                    (ViewConfiguration.getKeyRepeatTimeout() >> 16) - 6,
                    (byte) (-84 - TextUtils.lastIndexOf("", '0')),
                    (short) (-76 - (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1)), result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodePairs(26 - View.combineMeasuredStates(0, 0), (byte) (78 - TextUtils.getCapsMode("", 0, 0)), new char[]{}, result);
            reservedKeys.add(((String) result[0]).intern());

            result = new Object[1];
            decodeStream(TextUtils.indexOf("", '0', 0, 0) - 575118446,
                    -1661505503 - (ViewConfiguration.getScrollBarFadeDuration() >> 16),
                    -12 - View.getDefaultSize(0, 0),
                    (byte) (62 - (ViewConfiguration.getScrollBarFadeDuration() >> 16)),
                    (short) ((ViewConfiguration.getEdgeSlop() >> 16) - 40), result);
            reservedKeys.add(((String) result[0]).intern());

            float otherPointLength = PointF.length(0.0F, 0.0F);
            result = new Object[1];
            decodeStream(-575118449 - Color.argb(0, 0, 0, 0),
                    -1661505484 - (otherPointLength > 0.0F ? 1 : otherPointLength == 0.0F ? 0 : -1),
                    (ViewConfiguration.getScrollBarFadeDuration() >> 16) - 14,
                    (byte) (5 - KeyEvent.getDeadChar(0, 0)),
                    (short) (14 - TextUtils.indexOf("", "", 0)), result);
            reservedKeys.add(((String) result[0]).intern());
        }

        /**
         * Private, so the single instance is the one AnalyticsCore creates in its static field.
         */
        private PreferenceListener() {}

        /**
         * A reserved key is ignored while disabled is false. Otherwise the value replaces the
         * cached one and sets dirty only when equals reports a difference. Example: Integer 3 over
         * Integer 3 leaves dirty as it was, but Integer 3 over Long 3 sets it, because
         * Integer.equals(Long) is false. value must not be null.
         */
        private void putValue(String key, Object value) {
            if (!disabled && reservedKeys.contains(key)) {
                return;
            }
            if (!value.equals(cache.get(key))) {
                cache.put(key, value);
                dirty = true;
            }
        }

        /**
         * Only a key that is present sets dirty; removing a missing key leaves the cache clean.
         */
        private void removeValue(String key) {
            if (cache.containsKey(key)) {
                cache.remove(key);
                dirty = true;
            }
        }

        /**
         * Sends the whole cache, not just the changes. dirty stays set while the listener has not
         * started or analytics is off, so the properties go out on the first flush after both
         * hold. An empty cache becomes a null JSON body through toJson.
         */
        final void flush() {
            if (!dirty) {
                return;
            }
            if (!enabled || !AnalyticsCore.isAnalyticsEnabled()) {
                return;
            }
            Dispatcher.registerHandler(new VersionedJsonPayload("clpclient", AnalyticsCore.toJson(cache)));
            ViewConfiguration.getDoubleTapTimeout();
            android.os.Process.getElapsedCpuTime();
            View.getDefaultSize(0, 0);
            AndroidCharacter.getMirror('0');
            ViewConfiguration.getZoomControlsTimeout();
            dirty = false;
        }

        /**
         * A change of state on a started listener discards the cache and runs start again, so the
         * rebuilt cache holds only what the new state allows. Before the first start only the flag
         * changes.
         */
        final void setDisabled(boolean disabled) {
            if (this.disabled == disabled) {
                return;
            }
            this.disabled = disabled;
            if (enabled) {
                cache = new HashMap<>();
                start();
            }
        }

        final boolean isDisabled() {
            return disabled;
        }






        private static int cursor = 1;


        private static int hashSeed;

        /**
         * Refreshes every property in a fixed order, then registers callbacks on the first run.
         * The helpers called first perform their own appCore checks. reportFlag writes the same
         * key on every call, so of its three calls here only the value from isReady remains.
         * sendTrace and onToggle here only force a resend of the cache through flush.
         */
        final void start() {
            sendLanguage();
            sendStats();
            reportPreferenceState();
            reportSecureEnabled();
            reportProfileCount();
            reportExcludedCount();
            reportWifiProtection();
            reportPurchaseTimes();
            VpnController2 instance = AppContext.appCore;
            if (instance == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int step = cursor + 1;
            counter = step % 128;
            int parity = step % 2;
            reportFlag(instance.isEnabled());
            Events.ServerDetails server = instance.getCurrentServer();
            // A missing AutoSelectSite setting reads as true; reportEvent then replaces the server
            // name with a fixed value.
            boolean autoSelectSite = AppController.getSettings().getBoolean("AutoSelectSite", true);
            String serverName;
            if ((server != null ? 55 : 78) != 55) {
                // Without a current server an empty name is stored, unless AutoSelectSite replaces
                // it.
                serverName = "";
            } else {
                int serverStep = cursor + 73;
                counter = serverStep % 128;
                int serverParity = serverStep % 2 != 0 ? 0 : 1;
                serverName = server.getDisplayName();
                if (serverParity == 0) {
                    try {
                        ((Object) null).hashCode();
                    } catch (Throwable e) {
                        throw e;
                    }
                }
            }
            reportEvent(autoSelectSite, serverName);
            Host.State policy = instance.getPolicy();
            reportFlag(policy.isTrial());
            sendTrace(policy.getAccountId());
            onToggle(policy.isAutoRenewing());
            onToggle(instance.isRunning());
            sendTrace(instance.getAccount().getBrand());
            reportFlag(instance.isReady());
            String installerPackage = AnalyticsCore.getInstallerPackage(AppController.getInstance());
            String firstInstaller = AppController.getSettings().getString("FirstInstaller", "");
            // Example: installer "a" with stored first installer "b" gives "a/b"; an empty or
            // equal first installer leaves the installer as it is.
            if ((!TextUtils.isEmpty(firstInstaller) ? 1 : 0) == 1) {
                int installerStep = cursor + 83;
                counter = installerStep % 128;
                int installerParity = installerStep % 2;
                if (!TextUtils.equals(installerPackage, firstInstaller)) {
                    installerPackage = new StringBuilder().append(installerPackage).append("/").append(firstInstaller).toString();
                }
            }
            // Decodes the key under which the installer package is reported.
            int installerSeed = -575118452 - (ViewConfiguration.getTapTimeout() >> 16);
            long threadTime = SystemClock.currentThreadTimeMillis();
            int installerMask = (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1) - 1661505427;
            int installerLength = TextUtils.lastIndexOf("", '0', 0, 0) - 18;
            byte installerShift = (byte) (12 - TextUtils.getOffsetBefore("", 0));
            short installerSalt = (short) (-73 - KeyEvent.normalizeMetaState(0));
            Object[] installerKey = new Object[1];
            decodeStream(installerSeed, installerMask, installerLength, installerShift, installerSalt, installerKey);
            putValue(((String) installerKey[0]).intern(), installerPackage);
            int storeLength = 13 - ExpandableListView.getPackedPositionChild(0L);
            byte storeShift = (byte) (97 - ImageFormat.getBitsPerPixel(0));
            char[] storeChars = {};
            Object[] storeKey = new Object[1];
            decodePairs(storeLength, storeShift, storeChars, storeKey);
            // The store value is a fixed string and does not depend on the installer found above.
            putValue(((String) storeKey[0]).intern(), "googleplay");
            Calendar firstUse = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            firstUse.setTimeInMillis(AppLifecycleTracker.getFirstUseTime());
            // The first-use time is formatted as yyyy-MM-dd with Locale.US, so the digits do not
            // depend on the device language.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            int dateLength = TextUtils.getTrimmedLength("") + 9;
            byte dateShift = (byte) (View.resolveSize(0, 0) + 93);
            char[] dateChars = {};
            Object[] dateKey = new Object[1];
            decodePairs(dateLength, dateShift, dateChars, dateKey);
            putValue(((String) dateKey[0]).intern(), format.format(firstUse.getTime()));
            int deviceSeed = -575118449 - TextUtils.getOffsetAfter("", 0);
            int deviceMask = -1661505485 - (byte) KeyEvent.getModifierMetaStateMask();
            long groupPosition = ExpandableListView.getPackedPositionForGroup(0);
            int deviceLength = (groupPosition < 0L ? -1 : groupPosition == 0L ? 0 : 1) - 14;
            byte deviceShift = (byte) (5 - (ViewConfiguration.getScrollDefaultDelay() >> 16));
            short deviceSalt = (short) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 14);
            Object[] deviceKey = new Object[1];
            decodeStream(deviceSeed, deviceMask, deviceLength, deviceShift, deviceSalt, deviceKey);
            putValue(((String) deviceKey[0]).intern(), getDeviceType(AppController.getInstance()));
            // Register the listeners only once.
            if (!enabled) {
                final PreferenceListener listener = this;
                // Configuration changes resend only the language; onLowMemory does nothing.
                AppController.getInstance().registerComponentCallbacks(new ComponentCallbacks() {
                    @Override
                    public final void onConfigurationChanged(Configuration configuration) {
                        listener.sendLanguage();
                    }

                    @Override
                    public final void onLowMemory() {

                    }
                });
                // From now on every settings change runs reportPreferenceState and flush through
                // onSharedPreferenceChanged.
                AppController.getSettings().registerOnSharedPreferenceChangeListener(this);
                // The host then calls onConfigChanged and onStart on this instance.
                instance.setListener(this);
                enabled = true;
            }
            int endStep = counter + 123;
            cursor = endStep % 128;
            int endParity = endStep % 2;
        }

        /**
         * Stores the language code of Locale.getDefault, for example "en"; it runs again on every
         * configuration change.
         */
        private void sendLanguage() {
            int step = cursor + 55;
            counter = step % 128;
            int parity = step % 2;
            String language = Locale.getDefault().getLanguage();
            int seed = TextUtils.lastIndexOf("", '0', 0, 0) - 575118440;
            int mask = MotionEvent.axisFromString("") - 1661505445;
            int length = TextUtils.getTrimmedLength("") - 24;
            byte shift = (byte) -TextUtils.indexOf("", '0', 0, 0);
            short salt = (short) ((ViewConfiguration.getPressedStateDuration() >> 16) + 70);
            Object[] languageKey = new Object[1];
            decodeStream(seed, mask, length, shift, salt, languageKey);
            putValue(((String) languageKey[0]).intern(), language);
            int endStep = cursor + 119;
            counter = endStep % 128;
            if ((endStep % 2 != 0 ? 91 : 76) != 76) {
                try {
                    int unused = 1 / 0;
                    return;
                } catch (Throwable e) {
                    throw e;
                }
            }
        }

        /**
         * Stores the plan value and period from the host policy, then the whole days since first
         * use, then the subscription product through reportSubscription. An inactive policy stores
         * a fixed value and period 0. An active trial stores a value from decodePairs, and an
         * active non-trial stores one of two values depending on auto-renewal. Every active case
         * stores getLength() as an Integer period. Throws without appCore.
         */
        final void sendStats() {
            int step = cursor + 87;
            counter = step % 128;
            int parity = step % 2;
            VpnClient instance = AppContext.appCore;
            if ((instance != null ? 57 : 88) != 57) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int policyStep = cursor + 55;
            counter = policyStep % 128;
            reported: {
                Host.State policy;
                active: {
                    if ((policyStep % 2 != 0 ? 1 : 0) != 0) {
                        policy = instance.getPolicy();
                        boolean isActive = policy.isActive();
                        try {
                            ((Object) null).hashCode();
                        } catch (Throwable e) {
                            throw e;
                        }
                        if (isActive) {
                            break active;
                        }
                    } else {
                        policy = instance.getPolicy();
                        if ((!policy.isActive() ? 41 : 33) == 33) {
                            break active;
                        }
                    }
                    // No active subscription: report the inactive state and a period of 0.
                    int inactiveStep = counter + 63;
                    cursor = inactiveStep % 128;
                    int inactiveParity = inactiveStep % 2;
                    int planSeed = ExpandableListView.getPackedPositionType(0L) - 575118434;
                    float pointLength = PointF.length(0.0F, 0.0F);
                    int planMask = -1661505362 - (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1);
                    int planLength = (ViewConfiguration.getMinimumFlingVelocity() >> 16) - 15;
                    byte planShift = (byte) (Color.rgb(0, 0, 0) + 16777198);
                    short planSalt = (short) (-91 - (ViewConfiguration.getMinimumFlingVelocity() >> 16));
                    Object[] planKey = new Object[1];
                    decodeStream(planSeed, planMask, planLength, planShift, planSalt, planKey);
                    String planName = ((String) planKey[0]).intern();
                    int valueSeed = -575118433 - android.os.Process.getGidForName("");
                    int valueMask = (ViewConfiguration.getDoubleTapTimeout() >> 16) - 1661505346;
                    int valueLength = -19 - ExpandableListView.getPackedPositionType(0L);
                    byte valueShift = (byte) (View.resolveSizeAndState(0, 0, 0) + 50);
                    short valueSalt = (short) (View.resolveSize(0, 0) + 89);
                    Object[] value = new Object[1];
                    decodeStream(valueSeed, valueMask, valueLength, valueShift, valueSalt, value);
                    putValue(planName, ((String) value[0]).intern());
                    int periodLength = 22 - TextUtils.getCapsMode("", 0, 0);
                    byte periodShift = (byte) (108 - Gravity.getAbsoluteGravity(0, 0));
                    char[] periodChars = {};
                    Object[] periodKey = new Object[1];
                    decodePairs(periodLength, periodShift, periodChars, periodKey);
                    putValue(((String) periodKey[0]).intern(), Integer.valueOf(0));
                    break reported;
                }
                // Only active policies reach this point; the trial test comes first, so
                // auto-renewal matters only for non-trial plans.
                if ((policy.isTrial() ? 96 : 25) != 96) {
                    if (policy.isAutoRenewing()) {
                        int planSeed = KeyEvent.getDeadChar(0, 0) - 575118434;
                        int planMask = ExpandableListView.getPackedPositionChild(0L) - 1661505361;
                        int planLength = ExpandableListView.getPackedPositionChild(0L) - 14;
                        byte planShift = (byte) (-18 - TextUtils.indexOf("", ""));
                        short planSalt = (short) ((ViewConfiguration.getTapTimeout() >> 16) - 91);
                        Object[] planKey = new Object[1];
                        decodeStream(planSeed, planMask, planLength, planShift, planSalt, planKey);
                        String planName = ((String) planKey[0]).intern();
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        int valueSeed = -575118432 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1);
                        int valueMask = (ViewConfiguration.getLongPressTimeout() >> 16) - 1661505334;
                        int valueLength = Drawable.resolveOpacity(0, 0) - 27;
                        byte valueShift = (byte) ((ViewConfiguration.getEdgeSlop() >> 16) - 49);
                        short valueSalt = (short) ((android.os.Process.getThreadPriority(0) + 20 >> 6) - 47);
                        Object[] value = new Object[1];
                        decodeStream(valueSeed, valueMask, valueLength, valueShift, valueSalt, value);
                        putValue(planName, ((String) value[0]).intern());
                    } else {
                        int planSeed = -575118434 - View.combineMeasuredStates(0, 0);
                        int planMask = -1661505362 - View.MeasureSpec.getMode(0);
                        int planLength = -15 - ExpandableListView.getPackedPositionType(0L);
                        float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                        byte planShift = (byte) ((fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) - 18);
                        short planSalt = (short) (-16777307 - Color.rgb(0, 0, 0));
                        Object[] planKey = new Object[1];
                        decodeStream(planSeed, planMask, planLength, planShift, planSalt, planKey);
                        String planName = ((String) planKey[0]).intern();
                        int valueSeed = -575118453 - TextUtils.indexOf("", '0');
                        int valueMask = -1661505331 - TextUtils.indexOf("", '0', 0);
                        int valueLength = (ViewConfiguration.getMaximumFlingVelocity() >> 16) - 26;
                        byte valueShift = (byte) (Drawable.resolveOpacity(0, 0) - 60);
                        long groupPosition = ExpandableListView.getPackedPositionForGroup(0);
                        short valueSalt = (short) (-104
                                - (groupPosition < 0L ? -1 : groupPosition == 0L ? 0 : 1));
                        Object[] value = new Object[1];
                        decodeStream(valueSeed, valueMask, valueLength, valueShift, valueSalt, value);
                        putValue(planName, ((String) value[0]).intern());
                    }
                } else {
                    int planSeed = -575118435 - (byte) KeyEvent.getModifierMetaStateMask();
                    int planMask = -1661505362 - Drawable.resolveOpacity(0, 0);
                    long realtimeNanos = SystemClock.elapsedRealtimeNanos();
                    int planLength = (realtimeNanos < 0L ? -1 : realtimeNanos == 0L ? 0 : 1) - 16;
                    long groupPosition = ExpandableListView.getPackedPositionForGroup(0);
                    byte planShift = (byte) ((groupPosition < 0L ? -1 : groupPosition == 0L ? 0 : 1) - 18);
                    long cpuTime = android.os.Process.getElapsedCpuTime();
                    short planSalt = (short) (-90 - (cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1));
                    Object[] planKey = new Object[1];
                    decodeStream(planSeed, planMask, planLength, planShift, planSalt, planKey);
                    String planName = ((String) planKey[0]).intern();
                    int valueLength = 7 - (ViewConfiguration.getTapTimeout() >> 16);
                    byte valueShift = (byte) (View.getDefaultSize(0, 0) + 53);
                    char[] valueChars = {};
                    Object[] value = new Object[1];
                    decodePairs(valueLength, valueShift, valueChars, value);
                    putValue(planName, ((String) value[0]).intern());
                }
                long groupPosition = ExpandableListView.getPackedPositionForGroup(0);
                int periodLength = 22 - (groupPosition < 0L ? -1 : groupPosition == 0L ? 0 : 1);
                byte periodShift = (byte) ((ViewConfiguration.getKeyRepeatDelay() >> 16) + 108);
                char[] periodChars = {};
                Object[] periodKey = new Object[1];
                decodePairs(periodLength, periodShift, periodChars, periodKey);
                // getLength is cast to int before boxing, so the period is stored as an Integer.
                putValue(((String) periodKey[0]).intern(), Integer.valueOf((int) policy.getLength()));
            }
            long currentTimeMillis = System.currentTimeMillis();
            long firstUseTime = AppLifecycleTracker.getFirstUseTime();
            // A first-use time of 0 or less, or one later than now, leaves the days entry as it
            // was.
            if (firstUseTime > 0L) {
                // Example: 200,000,000 ms since first use gives 2 days, since 2 × 86,400,000 =
                // 172,800,000 and 3 days would need 259,200,000.
                long sinceFirstUse = currentTimeMillis - firstUseTime;
                if (sinceFirstUse >= 0L) {
                    // Whole days since the first use.
                    long days = sinceFirstUse / 86400000L;
                    int daysSeed = Color.blue(0) - 575118432;
                    float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                    int daysMask = (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) - 1661505662;
                    int daysLength = (ViewConfiguration.getScrollDefaultDelay() >> 16) - 24;
                    byte daysShift = (byte) ((ViewConfiguration.getDoubleTapTimeout() >> 16) - 32);
                    short daysSalt = (short) (91 - TextUtils.lastIndexOf("", '0'));
                    Object[] daysKey = new Object[1];
                    decodeStream(daysSeed, daysMask, daysLength, daysShift, daysSalt, daysKey);
                    putValue(((String) daysKey[0]).intern(), Long.valueOf(days));
                }
            }
            reportSubscription();
        }

        /**
         * Returns "television" when PermissionChecker says so or the leanback or television
         * feature is present, "chromebook" when PermissionChecker.isChromebook is true, and
         * otherwise "phone_or_tablet" with a touchscreen and "other" without. The checks run in
         * that order, so a television with a touchscreen still reports "television".
         */
        private static String getDeviceType(Context context) {
            PackageManager packageManager = context.getPackageManager();
            if (!PermissionChecker.isTelevision(context) && !packageManager.hasSystemFeature("android.software.leanback")) {
                int step = counter + 23;
                cursor = step % 128;
                int parity = step % 2;
                if ((!packageManager.hasSystemFeature("android.hardware.type.television") ? 21 : 93) == 21) {
                    int chromeStep = counter + 81;
                    cursor = chromeStep % 128;
                    int chromeParity = chromeStep % 2;
                    if ((PermissionChecker.isChromebook() ? 25 : 53) != 25) {
                        if (!packageManager.hasSystemFeature("android.hardware.touchscreen")) {
                            return "other";
                        }
                        return "phone_or_tablet";
                    }
                    int chromebookStep = counter + 45;
                    cursor = chromebookStep % 128;
                    if (chromebookStep % 2 == 0) {
                        try {
                            ((Object) null).hashCode();
                            return "chromebook";
                        } catch (Throwable e) {
                            throw e;
                        }
                    }
                    return "chromebook";
                }
            }
            return "television";
        }


        private static int tableIndex;
        private static int tableOffset;
        private static byte[] cipherBytes;
        // flowCounter and flowState are advanced on every call and pick the branches below

        private void reportPreferenceState() {
            int next = flowCounter + 37;
            flowState = next % 128;
            int parity = next % 2;
            SharedPreferences preferences = AppController.getSettings();
            int keyLength = TextUtils.getTrimmedLength("") + 19;
            byte keySeed = (byte) (TextUtils.indexOf("", "") + 63);
            char[] keyChars = {};
            Object[] keyResult = new Object[1];
            decodePairs(keyLength, keySeed, keyChars, keyResult);
            Object decoded;
            String value;
            if ((preferences.getBoolean(((String) keyResult[0]).intern(), true) ? 16 : 15) != 15) {
                int branch = flowCounter + 67;
                flowState = branch % 128;
                if ((branch % 2 != 0 ? 1 : 0) == 0) {
                    int length = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 2;
                    float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                    byte seed = (byte) ((fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) + 126);
                    char[] chars = {'\b', '\u0018'};
                    Object[] result = new Object[1];
                    decodePairs(length, seed, chars, result);
                    value = ((String) result[0]).intern();
                } else {
                    int length = 5 - ViewConfiguration.getScrollBarFadeDuration() % 49;
                    float fraction = TypedValue.complexToFraction(1, 0.0F, 0.0F);
                    byte seed = (byte) ((fraction > 2.0F ? 1 : fraction == 2.0F ? 0 : -1) * 17);
                    char[] chars = {'\b', '\u0018'};
                    Object[] result = new Object[1];
                    decodePairs(length, seed, chars, result);
                    decoded = result[0];
                    value = ((String) decoded).intern();
                }
            } else {
                int length = 2 - TextUtils.indexOf("", '0');
                byte seed = (byte) (115 - Gravity.getAbsoluteGravity(0, 0));
                char[] chars = {};
                Object[] result = new Object[1];
                decodePairs(length, seed, chars, result);
                decoded = result[0];
                value = ((String) decoded).intern();
            }
            int nameLength = Color.green(0) + 19;
            long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
            byte nameSeed = (byte) ((packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 28);
            char[] nameChars = {};
            Object[] nameResult = new Object[1];
            decodePairs(nameLength, nameSeed, nameChars, nameResult);
            putValue(((String) nameResult[0]).intern(), value);
        }

        /**
         * Stores host.isSecure() as a Boolean; throws without appCore.
         */
        private void reportSecureEnabled() {
            int next = flowCounter + 51;
            flowState = next % 128;
            int parity = next % 2;
            int length = 18 - (ViewConfiguration.getWindowTouchSlop() >> 8);
            byte seed = (byte) (98 - TextUtils.lastIndexOf("", '0'));
            char[] chars = {};
            Object[] result = new Object[1];
            decodePairs(length, seed, chars, result);
            String key = ((String) result[0]).intern();
            Events host = AppContext.appCore;
            if ((host != null ? 92 : 90) == 90) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int after = flowState + 13;
            flowCounter = after % 128;
            int afterParity = after % 2;
            putValue(key, Boolean.valueOf(host.isSecure()));
        }

        /**
         * Stores the number of profile ids the host reports; throws without appCore.
         */
        private void reportProfileCount() {
            int base = (ViewConfiguration.getScrollBarSize() >> 8) - 575118447;
            float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            int offset = (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) - 1661505655;
            int count = Color.green(0) - 8;
            byte seed = (byte) (-114 - (byte) KeyEvent.getModifierMetaStateMask());
            short salt = (short) (3 - View.resolveSize(0, 0));
            Object[] result = new Object[1];
            decodeStream(base, offset, count, seed, salt, result);
            String key = ((String) result[0]).intern();
            Events host = AppContext.appCore;
            if ((host != null ? 25 : 99) != 25) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int next = flowCounter + 57;
            flowState = next % 128;
            int parity = next % 2;
            int branch = flowState + 73;
            flowCounter = branch % 128;
            int trap = branch % 2 == 0 ? 92 : 83;
            putValue(key, Integer.valueOf(host.getProfileIds().size()));
            if (trap == 92) {
                try {
                    ((Object) null).hashCode();
                } catch (Throwable error) {
                    throw error;
                }
            }
        }

        /**
         * Stores the number of excluded packages the host reports; throws without appCore.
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
            decodeStream(base, offset, count, seed, salt, result);
            String key = ((String) result[0]).intern();
            Events host = AppContext.appCore;
            if ((host != null ? 1 : 0) != 1) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int after = flowCounter + 121;
            flowState = after % 128;
            int afterParity = after % 2;
            putValue(key, Integer.valueOf(host.getExcludedPackages().size()));
        }

        /**
         * Stores the WifiProtection setting, false when missing, under a decoded name.
         */
        private void reportWifiProtection() {
            int next = flowState + 23;
            flowCounter = next % 128;
            Object decoded;
            if ((next % 2 == 0 ? 17 : 87) != 17) {
                int length = 22 - (ViewConfiguration.getMinimumFlingVelocity() >> 16);
                byte seed = (byte) (Gravity.getAbsoluteGravity(0, 0) + 90);
                char[] chars = {};
                Object[] result = new Object[1];
                decodePairs(length, seed, chars, result);
                decoded = result[0];
            } else {
                int length = 21 % (ViewConfiguration.getMinimumFlingVelocity() + 73);
                byte seed = (byte) (16 >> Gravity.getAbsoluteGravity(1, 0));
                char[] chars = {};
                Object[] result = new Object[1];
                decodePairs(length, seed, chars, result);
                decoded = result[0];
            }
            putValue(((String) decoded).intern(),
                    Boolean.valueOf(AppController.getSettings().getBoolean("WifiProtection", false)));
            int after = flowCounter + 7;
            flowState = after % 128;
            int afterParity = after % 2;
        }

        /**
         * Stores the host's connection count and the sent and received byte totals from its
         * traffic stats, all as Long values. Called from start and on every traffic update; the
         * values go out with the next flush.
         */
        final void reportPurchaseTimes() {
            Host host = AppContext.appCore;
            if ((host != null ? 12 : 77) == 77) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int next = flowCounter + 81;
            flowState = next % 128;
            int parity = next % 2;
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
            decodeStream(timeBase, timeOffset, timeCount, timeSeed, timeSalt, timeResult);
            putValue(((String) timeResult[0]).intern(), Long.valueOf(host.getConnectionCount()));

            int sentBase = -575118447 - (ViewConfiguration.getPressedStateDuration() >> 16);
            int sentOffset = Gravity.getAbsoluteGravity(0, 0) - 1661505548;
            float minVolume = AudioTrack.getMinVolume();
            int sentCount = -11 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
            byte sentSeed = (byte) ((ViewConfiguration.getScrollDefaultDelay() >> 16) - 5);
            short sentSalt = (short) (TextUtils.indexOf("", '0') + 38);
            Object[] sentResult = new Object[1];
            decodeStream(sentBase, sentOffset, sentCount, sentSeed, sentSalt, sentResult);
            putValue(((String) sentResult[0]).intern(), Long.valueOf(host.getTrafficStats().getTxBytes()));

            int receivedBase = Drawable.resolveOpacity(0, 0) - 575118447;
            long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
            int receivedOffset = (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) - 1661505528;
            long otherPackedPosition = ExpandableListView.getPackedPositionForGroup(0);
            int receivedCount = -6 - (otherPackedPosition < 0L ? -1 : otherPackedPosition == 0L ? 0 : 1);
            byte receivedSeed = (byte) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) - 83);
            short receivedSalt = (short) (View.resolveSizeAndState(0, 0, 0) - 76);
            Object[] receivedResult = new Object[1];
            decodeStream(receivedBase, receivedOffset, receivedCount, receivedSeed, receivedSalt, receivedResult);
            putValue(((String) receivedResult[0]).intern(), Long.valueOf(host.getTrafficStats().getRxBytes()));
        }

        /**
         * Stores value under one decoded key. When flag is true, the value is first replaced by a
         * fixed decoded string, so every true call stores the same value and the argument is lost.
         */
        final void reportEvent(boolean flag, String value) {
            int next = flowState + 89;
            flowCounter = next % 128;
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
                decodeStream(base, offset, count, seed, salt, result);
                value = ((String) result[0]).intern();
            }
            int length = 24 - Color.red(0);
            byte seed = (byte) (56 - (ViewConfiguration.getJumpTapTimeout() >> 16));
            char[] chars = {};
            Object[] result = new Object[1];
            decodePairs(length, seed, chars, result);
            putValue(((String) result[0]).intern(), value);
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
         * Stores one of two decoded values, one for true and one for false, under a single key in
         * the shared listener's cache; successive calls overwrite each other.
         */
        static void reportFlag(boolean flag) {
            int next = flowCounter + 55;
            flowState = next % 128;
            int parity = next % 2;
            PreferenceListener stats = AnalyticsCore.listener();
            Object decoded;
            if ((flag ? 11 : 25) != 11) {
                int length = (ViewConfiguration.getEdgeSlop() >> 16) + 3;
                byte seed = (byte) (Drawable.resolveOpacity(0, 0) + 115);
                char[] chars = {};
                Object[] result = new Object[1];
                decodePairs(length, seed, chars, result);
                decoded = result[0];
            } else {
                int length = 2 - View.resolveSizeAndState(0, 0, 0);
                byte seed = (byte) (126 - KeyEvent.normalizeMetaState(0));
                char[] chars = {'\b', '\u0018'};
                Object[] result = new Object[1];
                decodePairs(length, seed, chars, result);
                decoded = result[0];
            }
            String value = ((String) decoded).intern();
            int length = 10 - TextUtils.indexOf("", "");
            byte seed = (byte) (View.resolveSize(0, 0) + 43);
            char[] chars = {};
            Object[] result = new Object[1];
            decodePairs(length, seed, chars, result);
            stats.putValue(((String) result[0]).intern(), value);
            int after = flowState + 65;
            flowCounter = after % 128;
            int afterParity = after % 2;
        }

        /**
         * Stores the subscription product. For an active, unlocked state, stored SKU details are
         * looked up only for store purchases; without them the state's own product id is stored,
         * with them the SKU's productId. Every other state stores a fixed decoded value under a
         * third key. Throws without appCore.
         */
        private void reportSubscription() {
            Host host = AppContext.appCore;
            if ((host != null ? 0 : 1) == 1) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int counter = flowCounter;
            int fallback = 27;
            int next = counter + 27;
            flowState = next % 128;
            int parity = next % 2;
            Host.State state = host.getState();
            if ((state.isActive() ? 33 : 8) == 33) {
                int branch = flowState + 59;
                flowCounter = branch % 128;
                int branchParity = branch % 2;
                if ((!state.isLocked() ? 29 : fallback) == 29) {
                    SkuDetails details;
                    if (state.isStorePurchase()) {
                        int inner = flowState + 123;
                        flowCounter = inner % 128;
                        int innerParity = inner % 2;
                        details = BillingClient.getStoredSkuDetails();
                    } else {
                        details = null;
                    }
                    if ((details != null ? 8 : 90) != 8) {
                        int base = TextUtils.indexOf("", "", 0) - 575118434;
                        long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
                        int offset = -1661505467 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1);
                        float minVolume = AudioTrack.getMinVolume();
                        int count = -10 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
                        byte seed = (byte) (TextUtils.lastIndexOf("", '0', 0, 0) + 33);
                        short salt = (short) (ExpandableListView.getPackedPositionGroup(0L) - 122);
                        Object[] result = new Object[1];
                        decodeStream(base, offset, count, seed, salt, result);
                        putValue(((String) result[0]).intern(), state.getProductId());
                        return;
                    }
                    long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                    int base = (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) - 575118435;
                    int offset = -1661505467 - (ViewConfiguration.getLongPressTimeout() >> 16);
                    float complexToFloat = TypedValue.complexToFloat(0);
                    int count = -10 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1);
                    byte seed = (byte) (Color.rgb(0, 0, 0) + 16777248);
                    short salt = (short) (View.resolveSizeAndState(0, 0, 0) - 122);
                    Object[] result = new Object[1];
                    decodeStream(base, offset, count, seed, salt, result);
                    putValue(((String) result[0]).intern(), details.c.optString("productId"));
                    return;
                }
            }
            int keyBase = -575118434 - View.combineMeasuredStates(0, 0);
            long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
            int keyOffset = -1661505466 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            int keyCount = -9 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1);
            byte keySeed = (byte) ((ViewConfiguration.getTapTimeout() >> 16) + 32);
            short keySalt = (short) ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) - 122);
            Object[] keyResult = new Object[1];
            decodeStream(keyBase, keyOffset, keyCount, keySeed, keySalt, keyResult);
            String key = ((String) keyResult[0]).intern();
            float minVolume = AudioTrack.getMinVolume();
            int valueLength = 4 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
            byte valueSeed = (byte) (View.MeasureSpec.getSize(0) + 31);
            char[] valueChars = {};
            Object[] valueResult = new Object[1];
            decodePairs(valueLength, valueSeed, valueChars, valueResult);
            putValue(key, ((String) valueResult[0]).intern());
        }

        /** Analytics on or off: the detailed properties are kept only while it is on. */
        final void setEnabled(boolean on) {
            // on goes straight into setDisabled, so disabled ends up equal to on, and a change
            // rebuilds the cache on a started listener.
            setDisabled(on);
        }

        /** A setting changed: the preference state is read again and the properties go out. */
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            reportPreferenceState();
            flush();
        }

        /** The host's trace id changed: the properties go out again. */
        final void sendTrace(String trace) {
            // Forcing dirty makes flush send the cache even when no property has changed.
            dirty = true;
            flush();
        }

        /** The host's key changed: the properties go out again. */
        final void updateKey(String key) {
            dirty = true;
            flush();
        }

        /** The host logged an event: the properties go out again. */
        final void sendLog(String log) {
            dirty = true;
            flush();
        }

        /** A toggle of the host or its plan changed: the properties go out again. */
        final void onToggle(Object toggle) {
            dirty = true;
            flush();
        }
    }

    /**
     * EventReporter backed by the settings. isReady follows "AllowAnalytics", default false, and
     * isEnabled follows analyticsEnabled. Events and errors go through dispatchEvent. After start
     * registers it, every change of "AllowAnalytics" calls each ready callback, whichever way the
     * value changed.
     */
    static final class AnalyticsSettings implements EventReporter, SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Copy-on-write, so callbacks can be added while onSharedPreferenceChanged is iterating,
         * without a ConcurrentModificationException.
         */
        private final List<EventReporter.ReadyCallback> readyCallbacks = new CopyOnWriteArrayList<>();

        @Override
        public final void start() {
            AppController.getSettings().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void addReadyCallback(EventReporter.ReadyCallback readyCallback) {
            this.readyCallbacks.add(readyCallback);
        }

        @Override
        public final void sendEvent(String str, JSONObject jSONObject, boolean z) {
            // No error report; the isTrackEvent flag is passed through unchanged.
            dispatchEvent(str, jSONObject, null, z);
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
            if ("AllowAnalytics".equals(str)) {
                Iterator<EventReporter.ReadyCallback> it = this.readyCallbacks.iterator();
                while (it.hasNext()) {
                    it.next().onReady();
                }
            }
        }

        /**
         * The error report is built from the throwable, with str2 as its first argument, when one
         * is given, or from str2 with category OTHER when only str2 is given. When both are null
         * there is no report. The event is sent with isTrackEvent false.
         */
        @Override
        public final void sendError(String str, JSONObject jSONObject, Throwable th, String str2) {
            ErrorReport errorReport = null;
            if (th != null) {
                errorReport = new ErrorReport(str2, th);
            } else if (str2 != null) {
                errorReport = new ErrorReport(str2, ErrorReport.ErrorCategory.OTHER);
            }
            dispatchEvent(str, jSONObject, errorReport, false);
        }

        @Override
        public final boolean isEnabled() {
            return analyticsEnabled;
        }

        @Override
        public final boolean isReady() {
            // A missing setting counts as not ready.
            return AppController.getSettings().getBoolean("AllowAnalytics", false);
        }
    }
}
