/*
 * Keeps one in-memory copy of the client status the server returns and mirrors it into the app's
 * shared preferences. That status covers subscription dates, fail time, type, source, disable
 * reason, feature settings and three protection counters. updateStatus stamps the response time,
 * raises the counters, and passes the JSON to applyServerResponse, which updates the fields,
 * persists them and notifies listeners. loadFromPreferences restores the same fields when the
 * instance is built and again after reset. Current time is the server's "now" plus a locally
 * tracked age. isActive, isValid, getRemaining and getDaysLeft compare that sum with failTime and
 * subscriptionEnds. Listener callbacks run either on the caller's thread or are posted to the main
 * looper through handler.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the client status received from the server (subscription state,
 * protection counters and feature settings) and keeps it in the shared preferences.
 */
public final class Scheduler {
    /**
     * Static counters that methods update as they run. Each update takes a sum modulo 128, so the
     * stored values stay in 0..127.
     */
    private static int opCounterB;
    private static int opCounterA = 1;
    private static int opCounter;
    private static int opState;
    /**
     * From the "subend-countdown" feature. It is reset to 0 when a response carries no features
     * object.
     */
    private long endCountdown;
    /**
     * The last now + nowAge value computed by computeTotalTime. The next checked call compares
     * against it to tell whether failTime was crossed in between.
     */
    private long accumulatedTime;
    private long showVoucherEntry;
    private long responseTime;
    private int showLogout;
    /**
     * End of the subscription in seconds. getSubscriptionEndDate and computeRemainingSeconds
     * multiply it by 1000 to get epoch milliseconds.
     */
    private long subscriptionEnds;
    private String productBehavior;
    private long eolWarningTime;
    private long iapEosTime;
    /**
     * Seconds on the same scale as now + nowAge. Once the total passes this value,
     * evaluateSubscription stops reporting 1. A value of 0 means no fail time is known.
     */
    private long failTime;
    /**
     * The nowAge value that updateNowAge last wrote to preferences. It starts at 0 for each
     * instance and is used to throttle later writes.
     */
    private long savedNowAge;
    /**
     * SystemClock.elapsedRealtime milliseconds of the last response. A value of 0 means there is
     * no usable response time, and getClientStatusAge then returns -1.
     */
    private long responseRealtime;
    private long iapEosWarningTime;
    /**
     * Seconds that have passed since the server's now value was received. updateNowAge recomputes
     * it.
     */
    private long nowAge;
    private long eolTime;
    /**
     * Baseline subtracted from browsingProtectionCounter by getBrowsingProtectionUsage.
     * resetOffsets clears it.
     */
    private int browsingProtectionCounterOffset;
    private String subscriptionSourceType;
    /**
     * Defaults to 0x7FFFFFFF when neither preferences nor the response's features supply a value.
     */
    private long fixedRepurchasable;
    private String disableReason;
    private String operatorId;
    /**
     * Baseline subtracted from antiTrackingCounter by getAntiTrackingUsage.
     */
    private int antiTrackingCounterOffset;
    /**
     * The nowAge loaded from preferences. Until the first sync in this process, updateNowAge adds
     * the time since TimeUtil.startTime() to this base.
     */
    private long nowAgeBase;
    /**
     * Elapsed-realtime seconds at which the last "now" was received. It stays 0 until then, and
     * that 0 is what getTotalTime, hasLastSync and updateNowAge test.
     */
    private long lastSyncTime;
    private boolean isEnabled;
    /**
     * Copy-on-write sets let a listener add or remove listeners during a callback, because
     * iteration walks a snapshot. Adding the same listener twice keeps one entry.
     */
    private final Set<SubscriptionDetailListener> detailListeners;
    private int antiVirusCounter;
    private String customizationId;
    /**
     * This build's version code. isAgeBelow trusts the stored status only when clientStatusVersion
     * equals it.
     */
    private int versionCode;
    private String subscriptionType;
    private int browsingProtectionCounter;
    private long subscriptionCreated;
    /**
     * Server time in seconds from the last response. It is not advanced locally; getTotalTime
     * returns it plus nowAge.
     */
    private long now;
    /**
     * The versionCode that was current when the stored response was received. updateStatus writes
     * it.
     */
    private int clientStatusVersion;
    /**
     * Time of the last log that isRefreshDue allowed. applyServerResponse sets it to 0 when the
     * fail time changes.
     */
    private long lastCheckTime;
    private String affiliateId;
    private final Set<SubscriptionChangeListener> changeListeners;
    /**
     * Bound to the main looper, so posted Runnables deliver listener callbacks on the main thread.
     */
    private Handler handler;
    private final Set<RefreshListener> refreshListeners;
    private int antiTrackingCounter;

    /**
     * Set by initKey in the static initializer and read by every decryptString call.
     */
    private static long decodeKey;

    static {
        // The static block runs before any static method, so initKey has set decodeKey before the
        // first decryptString call.
        Scheduler.opState = 1;
        initKey();
        View.MeasureSpec.getSize(0);
        Scheduler.opState = (Scheduler.opCounter + 35) % 128;
    }

    /**
     * Only getInstance calls this. The three listener sets are created before the try block, so
     * they exist even when the package lookup throws. In that case handler, isEnabled and every
     * loaded field keep their Java defaults.
     */
    private Scheduler() {
        super();
        this.changeListeners = new CopyOnWriteArraySet<SubscriptionChangeListener>();
        this.refreshListeners = new CopyOnWriteArraySet<RefreshListener>();
        this.detailListeners = new CopyOnWriteArraySet<SubscriptionDetailListener>();
        try {
            Context context0 = AppController.getInstance();
            this.versionCode = context0.getPackageManager().getPackageInfo(context0.getPackageName(), 0).versionCode;
            this.handler = new Handler(Looper.getMainLooper());
            this.isEnabled = DeviceCheck.isEnabled(context0);
            // Loading comes last because it logs the client-status age, which needs the fields
            // read just before it.
            this.loadFromPreferences();
        }
        catch(PackageManager.NameNotFoundException unused_ex) {
        }
    }

    /**
     * The listener receives onSubscriptionChanged from reset, from applyServerResponse, and from
     * the main-thread posts made by computeTotalTime.
     */
    public final void addChangeListener(SubscriptionChangeListener listener) {
        Scheduler.opCounter = (Scheduler.opState + 45) % 128;
        if(Scheduler.opCounter % 2 != 0) {
            this.changeListeners.add(listener);
            int unused = 20 / 0;
        }
        else {
            this.changeListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added leaves the set unchanged.
     */
    public final void removeChangeListener(SubscriptionChangeListener listener) {
        Scheduler.opState = (65 + Scheduler.opCounter) % 128;
        this.changeListeners.remove(listener);
        Scheduler.opState = (91 + Scheduler.opCounter) % 128;
    }

    /**
     * Only addDetailListener calls this, so refresh listeners are always detail listeners.
     */
    private void addRefreshListener(RefreshListener listener) {
        Scheduler.opState = (Scheduler.opCounter + 45) % 128;
        this.refreshListeners.add(listener);
        Scheduler.opState = (Scheduler.opCounter + 63) % 128;
    }

    /**
     * A SubscriptionDetailListener extends both other listener types, so one object goes into all
     * three sets. It then receives change, refresh and detail callbacks.
     */
    public final void addDetailListener(SubscriptionDetailListener listener) {
        Scheduler.opState = (41 + Scheduler.opCounter) % 128;
        if(Scheduler.opState % 2 != 0) {
            this.addChangeListener(listener);
            this.addRefreshListener(listener);
            this.detailListeners.add(listener);
            return;
        }

        try {
            this.addChangeListener(listener);
            this.addRefreshListener(listener);
            this.detailListeners.add(listener);
        }
        catch(Exception exception0) {
            throw exception0;
        }
        try {
            ((Object) null).hashCode();
        }
        catch(Throwable throwable0) {
            throw throwable0;
        }
    }

    private static Scheduler instance;
    /**
     * Builds the single instance on the first call, which also loads the preferences. Every later
     * call returns that same object.
     */
    public static Scheduler getInstance() {
        Scheduler.opCounter = (Scheduler.opState + 43) % 128;
        if(Scheduler.instance == null) {
            Scheduler.instance = new Scheduler();
        }

        Scheduler scheduler0 = Scheduler.instance;
        Scheduler.opState = (Scheduler.opCounter + 105) % 128;
        return scheduler0;
    }

    /**
     * Clears every stored client-status key and reloads the now-empty fields, then tells each
     * listener group what changed. It returns at once when no "SubscriptionEnds" key is stored,
     * since nothing has been saved. lastSyncTime, accumulatedTime and savedNowAge are not touched.
     */
    public final void reset() {
        Scheduler.opState = (Scheduler.opCounter + 9) % 128;
        SharedPreferences sharedPreferences0 = AppController.getSettings();
        if(!sharedPreferences0.contains("SubscriptionEnds")) {
            return;
        }

        // The log tag comes from decryptString. The message is logged at level 3 only when a sink
        // is installed.
        char[] chars0 = {};
        Object[] objects0 = new Object[1];
        Scheduler.decryptString(chars0, KeyEvent.getMaxKeyCode() >> 16, objects0);
        String s = ((String) objects0[0]).intern();
        AppLog.LogSink appLog$LogLevel0 = AppLog.sink;
        if(appLog$LogLevel0 != null) {
            appLog$LogLevel0.log(3, s, "Reset");
        }

        // These three ids are captured before clearing, so the detail loop below can compare old
        // and new values.
        String s1 = this.operatorId;
        String s2 = this.affiliateId;
        String s3 = this.customizationId;
        // apply() updates the in-memory preferences at once and writes the disk later. The
        // loadFromPreferences call right after therefore already sees the keys as removed.
        sharedPreferences0.edit().remove("ClientStatusVersion").remove("AntiTrackingCounter").remove("AntiTrackingCounterOffset").remove("BrowsingProtectionCounter").remove("BrowsingProtectionCounterOffset").remove("AntiVirusCounter").remove("SubscriptionCreated").remove("SubscriptionEnds").remove("SubscriptionFailTime").remove("SubscriptionNow").remove("SubscriptionNowAge").remove("SubscriptionEndCountdown").remove("SubscriptionFixedRepurchasable").remove("ShowVoucherEntry").remove("SubscriptionType").remove("SubscriptionSourceType").remove("SubscriptionDisableReason").remove("SubscriptionAffiliateId").remove("OperatorId").remove("CustomizationId").remove("ShowLogout").remove("ProductBehavior").remove("ClientStatusResponseTime").remove("").remove("").remove("").remove("").apply();
        // With the keys gone, every field falls back to its default: 0 for counters and times, ""
        // for most strings, -1 for showLogout and 0x7FFFFFFF for fixedRepurchasable.
        this.loadFromPreferences();
        Iterator<SubscriptionChangeListener> changeIterator = this.changeListeners.iterator();
        Scheduler.opState = (Scheduler.opCounter + 17) % 128;
        // These callbacks run on the caller's thread, not through handler.
        while(changeIterator.hasNext()) {
            Scheduler.opState = (Scheduler.opCounter + 123) % 128;
            if(Scheduler.opState % 2 == 0) {
                changeIterator.next().onSubscriptionChanged(false, false);
            }
            else {
                changeIterator.next().onSubscriptionChanged(true, true);
            }
        }

        // Counters and offsets were reset to 0, so usage views are asked to refresh.
        for(RefreshListener refreshListener: this.refreshListeners) {
            Scheduler.opCounter = (Scheduler.opState + 115) % 128;
            refreshListener.onRefresh();
        }

        for(SubscriptionDetailListener detailListener: this.detailListeners) {
            Scheduler.opCounter = (Scheduler.opState + 119) % 128;
            // Each id is reported only when the reload changed it. For example, a stored operator
            // id "x" that reloads as "" produces onOperatorIdChanged("").
            boolean sameOperator = TextUtils.equals(this.operatorId, s1);
            if(Scheduler.opCounter % 2 != 0) {
                int length = ((Object[]) null).length;
            }

            if(!sameOperator) {
                detailListener.onOperatorIdChanged(this.operatorId);
                Scheduler.opCounter = (Scheduler.opState + 105) % 128;
            }

            if(!TextUtils.equals(this.affiliateId, s2)) {
                detailListener.onAffiliateIdChanged(this.affiliateId);
            }

            if(!TextUtils.equals(this.customizationId, s3)) {
                // The previous customization id is passed as well, so the listener can compare the
                // two.
                detailListener.onCustomizationIdChanged(this.customizationId, s3);
            }
        }
    }

    /**
     * Copies every persisted status field into memory, using fixed defaults for absent keys.
     */
    private void loadFromPreferences() {
        Scheduler.opState = (Scheduler.opCounter + 69) % 128;
        SharedPreferences sharedPreferences0 = AppController.getSettings();
        this.clientStatusVersion = sharedPreferences0.getInt("ClientStatusVersion", 0);
        this.antiTrackingCounter = sharedPreferences0.getInt("AntiTrackingCounter", 0);
        this.browsingProtectionCounter = sharedPreferences0.getInt("BrowsingProtectionCounter", 0);
        this.antiVirusCounter = sharedPreferences0.getInt("AntiVirusCounter", 0);
        this.antiTrackingCounterOffset = sharedPreferences0.getInt("AntiTrackingCounterOffset", 0);
        this.browsingProtectionCounterOffset = sharedPreferences0.getInt("BrowsingProtectionCounterOffset", 0);
        // getLong throws ClassCastException when a key holds an int. Fields read before the
        // failing key keep their long values, and the migration rereads the first five keys as
        // ints.
        try {
            this.subscriptionCreated = sharedPreferences0.getLong("SubscriptionCreated", 0L);
            this.subscriptionEnds = sharedPreferences0.getLong("SubscriptionEnds", 0L);
            this.failTime = sharedPreferences0.getLong("SubscriptionFailTime", 0L);
            this.now = sharedPreferences0.getLong("SubscriptionNow", 0L);
            this.nowAge = sharedPreferences0.getLong("SubscriptionNowAge", 0L);
            this.endCountdown = sharedPreferences0.getLong("SubscriptionEndCountdown", 0L);
            this.fixedRepurchasable = sharedPreferences0.getLong("SubscriptionFixedRepurchasable", 0x7FFFFFFFL);
            this.showVoucherEntry = sharedPreferences0.getLong("ShowVoucherEntry", 0L);
        }
        catch(ClassCastException unused_ex) {
            // endCountdown, fixedRepurchasable and showVoucherEntry keep their current in-memory
            // values in this path, and the migration writes those values back.
            this.migrateLegacyPreferences(sharedPreferences0);
        }

        // This loaded age becomes the base that updateNowAge extends until a response sets
        // lastSyncTime.
        this.nowAgeBase = this.nowAge;
        char[] chars0 = {};
        Object[] objects0 = new Object[1];
        Scheduler.decryptString(chars0, Color.argb(0, 0, 0, 0), objects0);
        // The default subscription type for a missing key is produced by decryptString.
        this.subscriptionType = sharedPreferences0.getString("SubscriptionType", ((String) objects0[0]).intern());
        char[] chars1 = {};
        Object[] objects1 = new Object[1];
        Scheduler.decryptString(chars1, (TextUtils.lastIndexOf("", '0', 0, 0) + 1), objects1);
        this.subscriptionSourceType = sharedPreferences0.getString("SubscriptionSourceType", ((String) objects1[0]).intern());
        this.disableReason = sharedPreferences0.getString("SubscriptionDisableReason", "");
        this.affiliateId = sharedPreferences0.getString("SubscriptionAffiliateId", "");
        this.operatorId = sharedPreferences0.getString("OperatorId", "");
        this.customizationId = sharedPreferences0.getString("CustomizationId", "");
        this.showLogout = sharedPreferences0.getInt("ShowLogout", -1);
        this.productBehavior = sharedPreferences0.getString("ProductBehavior", "");
        this.eolTime = sharedPreferences0.getLong("", 0x7FFFFFFFL);
        this.eolWarningTime = sharedPreferences0.getLong("", 0x7FFFFFFFL);
        this.iapEosTime = sharedPreferences0.getLong("", 0x7FFFFFFFL);
        this.iapEosWarningTime = sharedPreferences0.getLong("", 0x7FFFFFFFL);
        this.responseTime = sharedPreferences0.getLong("ClientStatusResponseTime", 0L);
        // The stored wall-clock milliseconds are converted to the elapsed-realtime base, so
        // getClientStatusAge can subtract from SystemClock.elapsedRealtime().
        this.responseRealtime = TimeUtil.toElapsedRealtime(this.responseTime);
        // A value of 0 means no usable response time was stored, so the age is not logged.
        if(this.responseRealtime != 0L) {
            Scheduler.opState = (Scheduler.opCounter + 105) % 128;
            Locale locale0 = Locale.US;
            Object[] objects2 = {this.getClientStatusAge()};
            char[] chars2 = {};
            Object[] objects3 = new Object[1];
            Scheduler.decryptString(chars2, View.MeasureSpec.getMode(0), objects3);
            String s = ((String) objects3[0]).intern();
            String s1 = String.format(locale0, "age of loaded clientstatus: %d", objects2);
            AppLog.LogSink appLog$LogLevel0 = AppLog.sink;
            if(appLog$LogLevel0 != null) {
                appLog$LogLevel0.log(3, s, s1);
                Scheduler.opCounter = (Scheduler.opState + 11) % 128;
            }
        }
    }

    /**
     * Handles preferences where the five time keys hold int values. It reads them as ints, widens
     * them to long, and rewrites them with three more fields through putLong, so the next load's
     * getLong calls succeed.
     */
    private void migrateLegacyPreferences(SharedPreferences sharedPreferences0) {
        Scheduler.opState = (Scheduler.opCounter + 3) % 128;
        this.subscriptionCreated = (long)sharedPreferences0.getInt("SubscriptionCreated", 0);
        this.subscriptionEnds = (long)sharedPreferences0.getInt("SubscriptionEnds", 0);
        this.failTime = (long)sharedPreferences0.getInt("SubscriptionFailTime", 0);
        this.now = (long)sharedPreferences0.getInt("SubscriptionNow", 0);
        this.nowAge = (long)sharedPreferences0.getInt("SubscriptionNowAge", 0);
        sharedPreferences0.edit().putLong("SubscriptionCreated", this.subscriptionCreated).putLong("SubscriptionEnds", this.subscriptionEnds).putLong("SubscriptionFailTime", this.failTime).putLong("SubscriptionNow", this.now).putLong("SubscriptionNowAge", this.nowAge).putLong("SubscriptionEndCountdown", this.endCountdown).putLong("SubscriptionFixedRepurchasable", this.fixedRepurchasable).putLong("ShowVoucherEntry", this.showVoucherEntry).apply();
        Scheduler.opCounter = (51 + Scheduler.opState) % 128;
        if(Scheduler.opCounter % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Persists the subscription and feature fields. The counters, offsets, response time and
     * client-status version have their own writers: saveCounters, resetOffsets and updateStatus.
     */
    private void saveToPreferences() {
        Scheduler.opCounter = (Scheduler.opState + 103) % 128;
        SharedPreferences.Editor sharedPreferences$Editor0 = AppController.getSettingsEditor();
        // apply() writes asynchronously, but readers of the same preferences see the new values at
        // once.
        sharedPreferences$Editor0.putLong("SubscriptionCreated", this.subscriptionCreated).putLong("SubscriptionEnds", this.subscriptionEnds).putLong("SubscriptionFailTime", this.failTime).putLong("SubscriptionNow", this.now).putLong("SubscriptionNowAge", this.nowAge).putLong("SubscriptionEndCountdown", this.endCountdown).putLong("SubscriptionFixedRepurchasable", this.fixedRepurchasable).putLong("ShowVoucherEntry", this.showVoucherEntry).putString("SubscriptionType", this.subscriptionType).putString("SubscriptionSourceType", this.subscriptionSourceType).putString("SubscriptionDisableReason", this.disableReason).putString("SubscriptionAffiliateId", this.affiliateId).putString("OperatorId", this.operatorId).putString("CustomizationId", this.customizationId).putInt("ShowLogout", this.showLogout).putString("ProductBehavior", this.productBehavior).putLong("", this.eolTime).putLong("", this.eolWarningTime).putLong("", this.iapEosTime).putLong("", this.iapEosWarningTime).apply();

        Scheduler.opState = (Scheduler.opCounter + 65) % 128;
        if(Scheduler.opState % 2 == 0) {
            int unused = 86 / 0;
        }
    }

    /**
     * Persists only the three raw counters. Their offsets are written by resetOffsets.
     */
    private void saveCounters() {
        Scheduler.opState = (Scheduler.opCounter + 25) % 128;
        AppController.getSettingsEditor().putInt("AntiTrackingCounter", this.antiTrackingCounter).putInt("BrowsingProtectionCounter", this.browsingProtectionCounter).putInt("AntiVirusCounter", this.antiVirusCounter).apply();
        Scheduler.opState = (33 + Scheduler.opCounter) % 128;
        if(!(Scheduler.opState % 2 == 0)) {
            return;
        }

        try {
            ((Object) null).hashCode();
        }
        catch(Throwable throwable0) {
            throw throwable0;
        }
    }

    /**
     * Zeroes both usage baselines, so usage equals the raw counter again. The zeros are persisted
     * before refresh listeners are notified.
     */
    private void resetOffsets() {
        this.antiTrackingCounterOffset = 0;
        this.browsingProtectionCounterOffset = 0;
        AppController.getSettingsEditor().putInt("AntiTrackingCounterOffset", this.antiTrackingCounterOffset).putInt("BrowsingProtectionCounterOffset", this.browsingProtectionCounterOffset).apply();
        // The refresh is posted to the main looper, so listeners run on the main thread whichever
        // thread called the usage getter.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                for(RefreshListener refreshListener: Scheduler.this.refreshListeners) {
                    refreshListener.onRefresh();
                }
            }
        });
        Scheduler.opCounter = (Scheduler.opState + 81) % 128;
    }

    /**
     * The cumulative value, raised by updateStatus and cleared by reset. No offset is subtracted.
     */
    public final int getAntiTrackingCounter() {
        Scheduler.opCounter = (Scheduler.opState + 85) % 128;
        int v = this.antiTrackingCounter;
        Scheduler.opCounter = (Scheduler.opState + 3) % 128;
        return v;
    }

    public final int getBrowsingProtectionCounter() {
        Scheduler.opCounter = (Scheduler.opState + 111) % 128;
        int v = this.browsingProtectionCounter;
        Scheduler.opCounter = (Scheduler.opState + 107) % 128;
        if(!(Scheduler.opCounter % 2 != 0)) {
            return v;
        }

        int unused = 81 / 0;
        return v;
    }

    /**
     * Returns antiTrackingCounter minus its offset. For example, counter 70 and offset 55 give 15.
     */
    public final int getAntiTrackingUsage() {
        Scheduler.opCounter = (Scheduler.opState + 51) % 128;
        if(Scheduler.opCounter % 2 != 0) {
            int length = ((Object[]) null).length;
        }

        // A counter below its offset means the counter fell back, for example after reset. Both
        // offsets are then zeroed, so counter 40 with offset 55 returns 40 instead of -15.
        if(this.antiTrackingCounter < this.antiTrackingCounterOffset) {
            Scheduler.opState = (Scheduler.opCounter + 73) % 128;
            this.resetOffsets();
            if(Scheduler.opState % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        }

        return this.getAntiTrackingCounter() - this.antiTrackingCounterOffset;
    }

    /**
     * Works like getAntiTrackingUsage. A counter below its offset zeroes both offsets first, so
     * the result is not negative.
     */
    public final int getBrowsingProtectionUsage() {
        if(this.browsingProtectionCounter < this.browsingProtectionCounterOffset) {
            Scheduler.opState = (Scheduler.opCounter + 121) % 128;
            this.resetOffsets();
            if(Scheduler.opState % 2 == 0) {
                ((Object) null).hashCode();
            }
        }

        int v = this.getBrowsingProtectionCounter() - this.browsingProtectionCounterOffset;
        Scheduler.opCounter = (Scheduler.opState + 123) % 128;
        if(Scheduler.opCounter % 2 != 0) {
            int length = ((Object[]) null).length;
        }

        return v;
    }

    /**
     * The anti-virus counter has no offset, so there is no separate usage getter.
     */
    public final int getAntiVirusCounter() {
        Scheduler.opState = (Scheduler.opCounter + 89) % 128;
        int v = this.antiVirusCounter;
        if(Scheduler.opState % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        Scheduler.opState = (Scheduler.opCounter + 93) % 128;
        return v;
    }

    public final String getAffiliateId() {
        Scheduler.opState = (Scheduler.opCounter + 7) % 128;
        String s = this.affiliateId;
        Scheduler.opCounter = (Scheduler.opState + 23) % 128;
        return s;
    }

    public final String getSubscriptionSourceType() {
        Scheduler.opState = (Scheduler.opCounter + 113) % 128;
        String s = this.subscriptionSourceType;
        Scheduler.opCounter = (Scheduler.opState + 89) % 128;
        return s;
    }

    /**
     * Maps the stored status to an int code. 0 means isActive() is false. When isActive() is true
     * and the disable reason matches a known value, that reason's code is returned. Otherwise 4 is
     * returned for a type equal to the decrypted constant with an empty source, and 1 in every
     * other case.
     */
    public final int getSubscriptionStatus() {
        int counter = Scheduler.opState + 41;
        Scheduler.opCounter = counter % 128;
        // isActive() is true when evaluateSubscription reports 2, so the disable-reason codes
        // apply only in that state.
        boolean active = this.isActive();
        if(counter % 2 != 0) {
            int unused = 84 / 0;
        }

        if(active && this.disableReason != null) {
            Scheduler.opState = (Scheduler.opCounter + 45) % 128;
            // A disable reason not listed below falls through to the type check.
            switch(this.disableReason) {
                case "moved-to-ext": {
                    return -2;
                }
                case "banned": {
                    return 3;
                }
                case "revocation": {
                    return 2;
                }
                case "continuous-termination": {
                    Scheduler.opCounter = (Scheduler.opState + 79) % 128;
                    return -3;
                }
                case "voucher-reuse": {
                    return -1;
                }
                default: {
                    break;
                }
            }
        }

        // The type is compared with a string that decryptString builds at runtime.
        if(active) {
            char[] chars0 = {};
            Object[] objects0 = new Object[1];
            Scheduler.decryptString(chars0, Drawable.resolveOpacity(0, 0), objects0);
            if(((String) objects0[0]).intern().equals(this.subscriptionType)) {
                Scheduler.opState = (Scheduler.opCounter + 81) % 128;
                boolean emptySource = "".equals(this.subscriptionSourceType);
                if(Scheduler.opState % 2 == 0) {
                    int unused = 36 / 0;
                }

                if(!emptySource) {
                    return 1;
                }

                Scheduler.opCounter = (Scheduler.opState + 69) % 128;
                return 4;
            }

            return 1;
        }

        return 0;
    }

    /**
     * Returns 0 when the last parsed response had no features object or no "subend-countdown" key.
     */
    public final long getEndCountdown() {
        Scheduler.opCounter = (Scheduler.opState + 45) % 128;
        long v = this.endCountdown;
        if(Scheduler.opCounter % 2 != 0) {
            ((Object) null).hashCode();
        }
        Scheduler.opState = (Scheduler.opCounter + 61) % 128;
        return v;
    }

    /**
     * Returns the 0x7FFFFFFF default when no value was supplied.
     */
    public final long getFixedRepurchasable() {
        Scheduler.opCounter = (Scheduler.opState + 23) % 128;
        long v = this.fixedRepurchasable;
        if(Scheduler.opCounter % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return v;
    }

    /**
     * The response default is 0x7FFFFFFF, but a fresh load from empty preferences gives 0.
     */
    public final long getShowVoucherEntry() {
        Scheduler.opCounter = (Scheduler.opState + 95) % 128;
        long v1 = showVoucherEntry;
        Scheduler.opState = (Scheduler.opCounter + 103) % 128;
        return v1;
    }

    /**
     * Returns -1 when the value was never supplied.
     */
    public final int getShowLogout() {
        Scheduler.opState = (Scheduler.opCounter + 23) % 128;
        int v = showLogout;
        Scheduler.opState = (Scheduler.opCounter + 61) % 128;
        return v;
    }

    /**
     * Returns "" when the features object did not supply a product behavior.
     */
    public final String getProductBehavior() {
        Scheduler.opCounter = (Scheduler.opState + 23) % 128;
        String s = this.productBehavior;
        if(Scheduler.opCounter % 2 != 0) {
            ((Object) null).hashCode();
        }
        Scheduler.opState = (Scheduler.opCounter + 111) % 128;
        return s;
    }

    /**
     * Detail listeners hear onOperatorIdChanged whenever this value changes through a response or
     * reset.
     */
    public final String getOperatorId() {
        Scheduler.opState = (Scheduler.opCounter + 29) % 128;
        String s = operatorId;
        Scheduler.opCounter = (Scheduler.opState + 35) % 128;
        return s;
    }

    /**
     * Returns "" by default. A change notifies detail listeners with both the new and the old id.
     */
    public final String getCustomizationId() {
        Scheduler.opCounter = (Scheduler.opState + 71) % 128;
        String s = this.customizationId;
        if(Scheduler.opCounter % 2 != 0) {
            int unused = 34 / 0;
        }
        Scheduler.opState = (Scheduler.opCounter + 37) % 128;
        if(!(Scheduler.opState % 2 == 0)) {
            return s;
        }

        ((Object) null).hashCode();
        return s;
    }

    /**
     * Returns 0x7FFFFFFF when the response's features did not set it.
     */
    public final long getEolTime() {
        Scheduler.opCounter = (Scheduler.opState + 95) % 128;
        long v = this.eolTime;
        if(Scheduler.opCounter % 2 != 0) {
            int unused = 44 / 0;
        }
        Scheduler.opCounter = (Scheduler.opState + 89) % 128;
        return v;
    }

    /**
     * Set as the minimum of the warning and eolTime, so after a response it is never later than
     * eolTime.
     */
    public final long getEolWarningTime() {
        Scheduler.opState = (Scheduler.opCounter + 75) % 128;
        long v = eolWarningTime;
        Scheduler.opState = (Scheduler.opCounter + 43) % 128;
        if(Scheduler.opState % 2 == 0) {
            int length = ((Object[]) null).length;
        }

        return v;
    }

    /**
     * Returns 0x7FFFFFFF by default, like the other end-of-service times.
     */
    public final long getIapEosTime() {
        Scheduler.opCounter = (Scheduler.opState + 5) % 128;
        long v = iapEosTime;
        Scheduler.opCounter = (Scheduler.opState + 119) % 128;
        return v;
    }

    /**
     * Clamped by Math.min so it is not later than iapEosTime.
     */
    public final long getIapEosWarningTime() {
        Scheduler.opState = (Scheduler.opCounter + 101) % 128;
        long v = this.iapEosWarningTime;
        if(Scheduler.opState % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        Scheduler.opState = (Scheduler.opCounter + 97) % 128;
        return v;
    }

    /**
     * The raw server time from the last response, not advanced. getTotalTime adds the elapsed age.
     */
    public final long getNow() {
        Scheduler.opCounter = (Scheduler.opState + 5) % 128;
        long v = now;
        Scheduler.opCounter = (Scheduler.opState + 35) % 128;
        if(Scheduler.opCounter % 2 != 0) {
            ((Object) null).hashCode();
        }

        return v;
    }

    /**
     * Static, and reads the preferences directly, so it needs no instance. updateStatus writes the
     * response time before parsing, while saveToPreferences writes the fail time only after a
     * successful parse. Requiring both keys excludes the case where only the response time was
     * stored.
     */
    public static boolean hasClientStatus() {
        if(AppController.getSettings().contains("ClientStatusResponseTime")) {
            Scheduler.opCounter = (Scheduler.opState + 91) % 128;
            if(AppController.getSettings().contains("SubscriptionFailTime")) {
                Scheduler.opCounter = (Scheduler.opState + 117) % 128;
                return true;
            }
        }

        Scheduler.opState = (Scheduler.opCounter + 69) % 128;
        return false;
    }

    /**
     * Returns true only when the stored status came from this app version and its age in seconds
     * lies in [0, v). For example, a response 30 s ago with v = 60 gives true. With no response
     * time the age is -1, which gives false.
     */
    public final boolean isAgeBelow(long v) {
        if(this.versionCode == this.clientStatusVersion) {
            long v1 = this.getClientStatusAge();
            if(v1 >= 0L && v1 < v) {
                Scheduler.opCounter = (Scheduler.opState + 95) % 128;
                return true;
            }

            return false;
        }

        Scheduler.opState = (Scheduler.opCounter + 83) % 128;
        Scheduler.opCounter = (Scheduler.opState + 23) % 128;
        if(Scheduler.opCounter % 2 != 0) {
            int unused = 78 / 0;
        }

        return false;
    }

    /**
     * Returns 0 after handleResponse, or when no response time could be loaded.
     */
    public final long getResponseRealtime() {
        Scheduler.opState = (Scheduler.opCounter + 61) % 128;
        long v = responseRealtime;
        Scheduler.opState = (Scheduler.opCounter + 103) % 128;
        if(Scheduler.opState % 2 == 0) {
            ((Object) null).hashCode();
        }

        return v;
    }

    /**
     * Whole seconds since the last response, truncated by integer division. For example, elapsed
     * 125400 ms minus response 65000 ms gives 60. It returns -1 when no response realtime is
     * recorded.
     */
    private long getClientStatusAge() {
        Scheduler.opState = (Scheduler.opCounter + 59) % 128;
        if(Scheduler.opState % 2 == 0 ? this.responseRealtime != 1L : this.responseRealtime != 0L) {
            long v = (SystemClock.elapsedRealtime() - this.responseRealtime) / 1000L;
            Scheduler.opState = (Scheduler.opCounter + 101) % 128;
            return v;
        }

        return -1L;
    }

    /**
     * Recomputes nowAge and persists it when needed. Before any sync in this process, the age is
     * the loaded base plus the seconds since TimeUtil.startTime(). After a sync, it is
     * TimeUtil.now() in seconds minus lastSyncTime. force skips the throttle and always writes.
     */
    public final void updateNowAge(boolean force) {
        if(this.lastSyncTime <= 0L) {
            this.nowAge = this.nowAgeBase + TimeUtil.elapsedSince(TimeUtil.startTime()) / 1000L;
        }
        else {
            // lastSyncTime is in elapsed-realtime seconds, and this difference measures the time
            // since that sync.
            this.nowAge = TimeUtil.now() / 1000L - this.lastSyncTime;
        }

        if(!force) {
            Scheduler.opCounter = (Scheduler.opState + 91) % 128;
            if(Scheduler.opCounter % 2 != 0) {
                ((Object) null).hashCode();
            }

            // An age that went backwards is always written, so the stored age follows resets of
            // the clock base.
            if(this.nowAge >= this.savedNowAge) {
                Scheduler.opState = (Scheduler.opCounter + 57) % 128;
                // A small advance that does not cross the fail time is not persisted
                if(Scheduler.opState % 2 == 0 ? this.nowAge % this.savedNowAge <= 150L : this.nowAge - this.savedNowAge <= 150L) {
                    Scheduler.opState = (Scheduler.opCounter + 61) % 128;
                    if(Scheduler.opState % 2 == 0) {
                        if(this.failTime < (this.savedNowAge & this.now)) {
                            return;
                        }
                    }
                    else if(this.failTime < this.savedNowAge + this.now) {
                        return;
                    }

                    // The write goes ahead when failTime fell between the last saved total and the
                    // current one. For example, now 1000, savedNowAge 100, nowAge 200 and failTime
                    // 1150: 1150 is at least 1100 and below 1200, so it is written. With failTime
                    // 1300 the write is skipped.
                    if(this.failTime >= this.now + this.nowAge) {
                        return;
                    }
                }
            }
        }

        SharedPreferences.Editor sharedPreferences$Editor0 = AppController.getSettingsEditor();
        sharedPreferences$Editor0.putLong("SubscriptionNowAge", this.nowAge).apply();
        // Later throttle checks compare against the value just persisted.
        this.savedNowAge = this.nowAge;
    }

    /**
     * Returns now + nowAge in seconds, or 0 when no server time is stored. With checkExpiration
     * set, it also detects whether the total crossed failTime since the previous call.
     */
    private long computeTotalTime(boolean checkExpiration) {
        Scheduler.opState = (Scheduler.opCounter + 57) % 128;
        if(this.now == 0L) {
            return 0L;
        }

        // Passing false lets updateNowAge throttle its preference write.
        this.updateNowAge(false);
        long v = this.now + this.nowAge;
        // accumulatedTime of 0 means there is no previous total to compare against, so the first
        // call never notifies.
        if(checkExpiration && this.accumulatedTime > 0L) {
            boolean wasExpired = false;
            if(this.accumulatedTime > this.failTime) {
                Scheduler.opState = (Scheduler.opCounter + 73) % 128;
                Scheduler.opCounter = (Scheduler.opState + 71) % 128;
                wasExpired = true;
            }

            // Notify when the fail time has been crossed in either direction
            if(wasExpired != (v > this.failTime)) {
                // The notification is posted to the main looper, so it may arrive after this
                // method returns.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        for(SubscriptionChangeListener changeListener: Scheduler.this.changeListeners) {
                            changeListener.onSubscriptionChanged(false, true);
                        }
                    }
                });
            }
        }

        // Stored even when checkExpiration is false, so the next checked call compares against the
        // newest total.
        this.accumulatedTime = v;
        return v;
    }

    /**
     * Returns -1 until a response with "now" is handled in this process, even when a now value was
     * loaded from preferences.
     */
    public final long getTotalTime() {
        Scheduler.opCounter = (Scheduler.opState + 111) % 128;
        if(this.lastSyncTime > 0L) {
            Scheduler.opCounter = (Scheduler.opState + 45) % 128;
            return this.computeTotalTime(true);
        }

        Scheduler.opState = (Scheduler.opCounter + 15) % 128;
        return -1L;
    }

    /**
     * Returns 0 when now or failTime is unknown (0). It returns 1 when now is at most failTime,
     * failTime is after creation, and the current total is at most failTime. Otherwise it returns
     * 2. For example, now 1000, failTime 2000, created 500 and total 1500 give 1. A total of 2100,
     * or a failTime of 400, gives 2.
     */
    private int evaluateSubscription(boolean checkExpiration) {
        if(this.now != 0L && this.failTime != 0L) {
            Scheduler.opCounter = (Scheduler.opState + 87) % 128;
            if(this.now <= this.failTime) {
                Scheduler.opState = (Scheduler.opCounter + 11) % 128;
                if(Scheduler.opState % 2 == 0) {
                    int length = ((Object[]) null).length;
                }

                if(this.failTime <= this.subscriptionCreated) {
                    return 2;
                }

                // The total is computed only on this path, so an expiry crossing is detected only
                // when the earlier checks pass.
                if(this.computeTotalTime(checkExpiration) <= this.failTime) {
                    Scheduler.opState = (Scheduler.opCounter + 3) % 128;
                    if(Scheduler.opState % 2 == 0) {
                        ((Object) null).hashCode();
                    }

                    return 1;
                }
            }

            return 2;
        }

        return 0;
    }

    /**
     * The result is true when evaluateSubscription yields 2. getSubscriptionStatus and
     * isUnsubscribed build on this.
     */
    public final boolean isActive() {
        boolean active;
        Scheduler.opState = (Scheduler.opCounter + 95) % 128;
        if(Scheduler.opState % 2 != 0) {
            active = this.evaluateSubscription(true) == 2;
        }
        else {
            this.evaluateSubscription(false);
            active = false;
        }

        Scheduler.opState = (Scheduler.opCounter + 75) % 128;
        if(Scheduler.opState % 2 == 0) {
            int unused = 56 / 0;
        }

        return active;
    }

    /**
     * Returns true only when evaluateSubscription(true) yields 1. That call can also post a
     * fail-time crossing notification.
     */
    public final boolean isValid() {
        boolean valid = true;
        if(this.evaluateSubscription(true) != 1) {
            Scheduler.opState = (Scheduler.opCounter + 35) % 128;
            valid = false;
        }

        Scheduler.opCounter = (Scheduler.opState + 51) % 128;
        if(Scheduler.opCounter % 2 != 0) {
            int length = ((Object[]) null).length;
        }

        return valid;
    }

    /**
     * Seconds on the now + nowAge scale. A value of 0 means no fail time was received.
     */
    public final long getFailTime() {
        Scheduler.opCounter = (Scheduler.opState + 117) % 128;
        long v = this.failTime;
        if(Scheduler.opCounter % 2 != 0) {
            int unused = 73 / 0;
        }
        Scheduler.opState = (Scheduler.opCounter + 33) % 128;
        return v;
    }

    /**
     * lastSyncTime is set only when a response with "now" is applied, so a value loaded from
     * preferences does not count.
     */
    public final boolean hasLastSync() {
        Scheduler.opState = (Scheduler.opCounter + 17) % 128;
        if(this.lastSyncTime == 0L) {
            return false;
        }

        Scheduler.opState = (Scheduler.opCounter + 39) % 128;
        return true;
    }

    // Returns true at most once a minute; used to limit the log output.
    private boolean isRefreshDue() {
        Scheduler.opState = (Scheduler.opCounter + 93) % 128;
        long v = TimeUtil.elapsedSince(this.lastCheckTime);
        if(Scheduler.opState % 2 == 0) {
            int unused = 31 / 0;
        }

        if(v <= 60000L) {
            return false;
        }

        // The timestamp moves only when the check passes, so one log is allowed, and the next must
        // wait another full minute.
        this.lastCheckTime = TimeUtil.now();
        Scheduler.opState = (Scheduler.opCounter + 19) % 128;
        if(Scheduler.opState % 2 == 0) {
            int unused = 72 / 0;
        }

        return true;
    }

    /**
     * Returns 0 when neither now nor failTime is known. Past failTime it returns failTime minus
     * the total, which is negative. It returns -1 when the fail time does not follow creation, and
     * 0 between subscriptionEnds and failTime. Otherwise it returns the seconds left until
     * subscriptionEnds.
     */
    private long computeRemainingSeconds(boolean forDisplay) {
        if(this.now == 0L && this.failTime == 0L) {
            return 0L;
        }

        long v3 = this.computeTotalTime(true);
        if(v3 > this.failTime) {
            if(this.isRefreshDue()) {
                Scheduler.opState = (Scheduler.opCounter + 13) % 128;
                Locale locale0 = Locale.US;
                Object[] objects0 = {this.subscriptionType, this.now, this.nowAge, this.failTime};
                char[] chars0 = {};
                float complexToFloat = TypedValue.complexToFloat(0);
                int tagSeed = complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1;
                Object[] objects1 = new Object[1];
                Scheduler.decryptString(chars0, tagSeed, objects1);
                String s = ((String) objects1[0]).intern();
                String s1 = String.format(locale0, "Expired: %s now=%d %d failtime=%d", objects0);
                AppLog.LogSink appLog$LogLevel0 = AppLog.sink;
                if(appLog$LogLevel0 != null) {
                    appLog$LogLevel0.log(3, s, s1);
                    Scheduler.opCounter = (Scheduler.opState + 35) % 128;
                }
            }

            // The seconds overdue, as a negative number. For example, failTime 1000 and total 1300
            // give -300.
            return this.failTime - v3;
        }

        if(this.failTime <= this.subscriptionCreated) {
            Scheduler.opCounter = (Scheduler.opState + 71) % 128;
            if(Scheduler.opCounter % 2 != 0) {
                int unused = 8 / 0;
            }

            return -1L;
        }

        // Here the total is at or past the end but not past failTime, so the remainder is reported
        // as 0.
        if(v3 >= this.subscriptionEnds) {
            if(this.isRefreshDue()) {
                Locale locale2 = Locale.US;
                Object[] objects4 = {this.subscriptionType, this.now, this.nowAge, this.subscriptionEnds};
                char[] chars2 = {};
                Object[] objects5 = new Object[1];
                Scheduler.decryptString(chars2, Long.signum(ExpandableListView.getPackedPositionForGroup(0)), objects5);
                String s4 = ((String) objects5[0]).intern();
                String s5 = String.format(locale2, "In grace period: %s now=%d %d ends=%d", objects4);
                AppLog.LogSink appLog$LogLevel2 = AppLog.sink;
                if(appLog$LogLevel2 != null) {
                    Scheduler.opCounter = (Scheduler.opState + 13) % 128;
                    appLog$LogLevel2.log(3, s4, s5);
                    Scheduler.opState = (Scheduler.opCounter + 95) % 128;
                }
            }

            return 0L;
        }

        if(!forDisplay) {
            // The exact seconds left: ends 5000 and total 4000 give 1000.
            long remaining = this.subscriptionEnds - v3;
            Scheduler.opState = (Scheduler.opCounter + 59) % 128;
            if(Scheduler.opState % 2 == 0) {
                ((Object) null).hashCode();
            }

            return remaining;
        }

        // For display, the end is measured from the start of the current local day, so time
        // already elapsed today still counts.
        Calendar calendar0 = new GregorianCalendar();
        calendar0.setTimeInMillis(this.subscriptionEnds * 1000L);
        Calendar calendar1 = new GregorianCalendar();
        calendar1.setTimeInMillis(v3 * 1000L);
        if(this.isRefreshDue()) {
            Locale locale1 = Locale.US;
            DateFormat dateFormat0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale1);
            Object[] objects2 = {this.subscriptionType, dateFormat0.format(calendar1.getTime()), dateFormat0.format(calendar0.getTime())};
            char[] chars1 = {};
            Object[] objects3 = new Object[1];
            Scheduler.decryptString(chars1, Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) + 1, objects3);
            String s2 = ((String) objects3[0]).intern();
            String s3 = String.format(locale1, "type:%s, now: %s end: %s", objects2);
            AppLog.LogSink appLog$LogLevel1 = AppLog.sink;
            if(appLog$LogLevel1 != null) {
                Scheduler.opCounter = (Scheduler.opState + 79) % 128;
                if(Scheduler.opCounter % 2 == 0) {
                    appLog$LogLevel1.log(3, s2, s3);
                }
                else {
                    appLog$LogLevel1.log(4, s2, s3);
                }
            }
        }

        // Fields 11, 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and SECOND. Milliseconds are
        // already 0, because the time was set from whole seconds. For example, at 10:00 with the
        // end at 12:00 three days later, the difference is 3.5 days, or 302400 s.
        calendar1.set(11, 0);
        calendar1.set(12, 0);
        calendar1.set(13, 0);
        return (calendar0.getTimeInMillis() - calendar1.getTimeInMillis()) / 1000L;
    }

    /**
     * Returns the exact seconds left, not the day-aligned value that getDaysLeft uses.
     */
    public final long getRemaining() {
        Scheduler.opState = (Scheduler.opCounter + 63) % 128;
        long v = this.computeRemainingSeconds(false);
        Scheduler.opState = (Scheduler.opCounter + 51) % 128;
        if(Scheduler.opState % 2 == 0) {
            int unused = 90 / 0;
        }

        return v;
    }

    /**
     * Returns 5 when no server time is stored.
     */
    public final int getDaysLeft() {
        if(this.now != 0L) {
            Scheduler.opCounter = (Scheduler.opState + 117) % 128;
            if(Scheduler.opCounter % 2 == 0) {
                if(this.subscriptionEnds == 0L) {
                    return 5;
                }
            }
            else if(this.subscriptionEnds == 1L) {
                return 5;
            }

            // Uses the day-aligned remainder and floors it. For example, 302400 s becomes 3, and a
            // negative remainder such as -300 becomes -1.
            double v1 = this.computeRemainingSeconds(true) / 86400.0;
            int result = (int)Math.floor(v1);
            Scheduler.opCounter = (Scheduler.opState + 107) % 128;
            return result;
        }

        return 5;
    }

    /**
     * The Calendar uses the default time zone, but the returned Date is the same instant either
     * way.
     */
    public final Date getSubscriptionEndDate() {
        Calendar calendar0 = new GregorianCalendar();
        calendar0.setTimeInMillis(this.subscriptionEnds * 1000L);
        Date date0 = calendar0.getTime();
        Scheduler.opState = (Scheduler.opCounter + 125) % 128;
        return date0;
    }

    public final long getSubscriptionLength() {
        Scheduler.opCounter = (Scheduler.opState + 75) % 128;
        long v = Scheduler.opCounter % 2 == 0 ? this.subscriptionEnds - this.subscriptionCreated : this.subscriptionEnds & this.subscriptionCreated;
        return v;
    }

    /**
     * The type string last parsed from "sub". It defaults to the value produced by decryptString.
     */
    public final String getSubscriptionType() {
        Scheduler.opState = (Scheduler.opCounter + 45) % 128;
        String s = subscriptionType;
        Scheduler.opCounter = (Scheduler.opState + 123) % 128;
        return s;
    }

    /**
     * Applies the "sub" object of a server response. The four getLong and getString reads come
     * first, so a missing required key throws before any field changes. The method then logs and
     * returns false. On success it persists the fields, notifies change listeners on the caller's
     * thread, and returns true.
     */
    private boolean applyServerResponse(JSONObject jsonObject) {
        try {
            JSONObject subscriptionObj = jsonObject.getJSONObject("sub");
            long creationEpoch = subscriptionObj.getLong("subscriptionCreated");
            long endEpoch = subscriptionObj.getLong("subscriptionEnds");
            long failTimeEpoch = subscriptionObj.getLong("failTime");
            String subscriptionTypeValue = subscriptionObj.getString("subscriptionType");
            String subscriptionSourceValue = subscriptionObj.optString("subscriptionSource");
            // The checks below run only while the device check is enabled and no fail time is
            // known yet.
            if(this.isEnabled && this.failTime == 0L) {
                char[] chars0 = {};
                Object[] objects0 = new Object[1];
                Scheduler.decryptString(chars0, ViewConfiguration.getScrollBarSize() >> 8, objects0);
                if(((String) objects0[0]).intern().equals(subscriptionTypeValue)) {
                    char[] chars1 = {};
                    Object[] objects1 = new Object[1];
                    Scheduler.decryptString(chars1, ViewConfiguration.getMaximumFlingVelocity() >> 16, objects1);
                    if(((String) objects1[0]).intern().equals(subscriptionSourceValue)) {
                        // This response is ignored while no fail time is known
                        Scheduler.opCounter = (Scheduler.opState + 41) % 128;
                        return false;
                    }
                }
            }

            // The status before the update is captured so the notification can say whether the
            // evaluated state changed. Passing false avoids posting an expiry notification.
            int previousSubscriptionStatus = this.evaluateSubscription(false);
            boolean statusChangeMarker = false;
            if(this.subscriptionCreated != creationEpoch) {
                Scheduler.opCounter = (Scheduler.opState + 81) % 128;
                this.subscriptionCreated = creationEpoch;
                if(Scheduler.opCounter % 2 == 0) {
                    statusChangeMarker = true;
                }
            }

            if(this.subscriptionEnds != endEpoch) {
                this.subscriptionEnds = endEpoch;
                statusChangeMarker = true;
            }

            if(!(this.failTime == failTimeEpoch)) {
                this.failTime = failTimeEpoch;
                // Resetting the throttle timestamp lets isRefreshDue measure again from zero after
                // the fail time changes.
                this.lastCheckTime = 0L;
                statusChangeMarker = true;
            }

            if(!subscriptionTypeValue.equals(this.subscriptionType)) {
                this.subscriptionType = subscriptionTypeValue;
                statusChangeMarker = true;
            }

            // "now" has its own try block, so a response without it keeps the old now and nowAge
            // and leaves lastSyncTime unchanged.
            try {
                this.now = jsonObject.getLong("now");
                // A fresh server time starts with zero age, and setting lastSyncTime switches
                // updateNowAge to its post-sync formula.
                this.nowAge = 0L;
                if(this.lastSyncTime == 0L) {
                    statusChangeMarker = true;
                }

                this.lastSyncTime = SystemClock.elapsedRealtime() / 1000L;
            }
            catch(JSONException unused_ex) {
            }

            // optString returns "" for a missing key, and that empty value is replaced with the
            // result of decryptString.
            if(subscriptionSourceValue.isEmpty()) {
                char[] chars2 = {};
                Object[] objects2 = new Object[1];
                Scheduler.decryptString(chars2, (android.os.Process.getGidForName("") + 1), objects2);
                subscriptionSourceValue = ((String) objects2[0]).intern();
            }

            if(!subscriptionSourceValue.equals(this.subscriptionSourceType)) {
                this.subscriptionSourceType = subscriptionSourceValue;
                statusChangeMarker = true;
            }

            // optString returns "" when the key is absent, so a missing reason clears a stored
            // one.
            String disableReasonValue = subscriptionObj.optString("disableReason");
            if(!disableReasonValue.equals(this.disableReason)) {
                this.disableReason = disableReasonValue;
                statusChangeMarker = true;
            }

            JSONObject featuresObj = subscriptionObj.optJSONObject("features");
            // Without a features object, only endCountdown and fixedRepurchasable are reset, and
            // the change flag is set even when they already held their defaults. The ids,
            // showLogout, productBehavior and the end-of-life times keep their values.
            if(featuresObj == null) {
                this.endCountdown = 0L;
                this.fixedRepurchasable = 0x7FFFFFFFL;
                Scheduler.opCounter = (Scheduler.opState + 15) % 128;
                statusChangeMarker = true;
            }
            else {
                Scheduler.opState = (Scheduler.opCounter + 85) % 128;
                long endCountdownValue = featuresObj.optLong("subend-countdown");
                if(this.endCountdown != endCountdownValue) {
                    this.endCountdown = endCountdownValue;
                    statusChangeMarker = true;
                }

                long fixedRepurchasableValue = featuresObj.optLong("fixed-repurchasable", 0x7FFFFFFFL);
                if(!(this.fixedRepurchasable == fixedRepurchasableValue)) {
                    this.fixedRepurchasable = fixedRepurchasableValue;
                    statusChangeMarker = true;
                }

                String affiliateIdValue = featuresObj.optString("affiliate-id");
                if(!affiliateIdValue.equals(this.affiliateId)) {
                    this.affiliateId = affiliateIdValue;
                    // Detail listeners hear about the new affiliate id right away, before the
                    // values are persisted and before change listeners run.
                    for(SubscriptionDetailListener detailListener: this.detailListeners) {
                        detailListener.onAffiliateIdChanged(affiliateIdValue);
                    }

                    statusChangeMarker = true;
                }

                String operatorIdValue = featuresObj.optString("operator-id");
                if(!operatorIdValue.equals(this.operatorId)) {
                    this.operatorId = operatorIdValue;
                    for(SubscriptionDetailListener detailListener: this.detailListeners) {
                        detailListener.onOperatorIdChanged(operatorIdValue);
                    }

                    statusChangeMarker = true;
                }

                long showVoucherEntryValue = featuresObj.optLong("show-voucher-entry", 0x7FFFFFFFL);
                if(this.showVoucherEntry != showVoucherEntryValue) {
                    Scheduler.opCounter = (Scheduler.opState + 125) % 128;
                    this.showVoucherEntry = showVoucherEntryValue;
                    statusChangeMarker = true;
                }

                int showLogoutValue = featuresObj.optInt("show-logout", -1);
                if(this.showLogout != showLogoutValue) {
                    this.showLogout = showLogoutValue;
                    statusChangeMarker = true;
                }

                String productBehaviorValue = featuresObj.optString("product-behavior");
                if(!productBehaviorValue.equals(this.productBehavior)) {
                    this.productBehavior = productBehaviorValue;
                    statusChangeMarker = true;
                }

                // The old id is kept, so listeners receive both values.
                String oldCustomizationId = this.customizationId;
                this.customizationId = featuresObj.optString("customization-id");
                if(!this.customizationId.equals(oldCustomizationId)) {
                    Scheduler.opState = (Scheduler.opCounter + 103) % 128;
                    Iterator<SubscriptionDetailListener> detailIterator = this.detailListeners.iterator();
                    if(Scheduler.opState % 2 == 0) {
                        int length = ((Object[]) null).length;
                    }

                    while(detailIterator.hasNext()) {
                        detailIterator.next().onCustomizationIdChanged(this.customizationId, oldCustomizationId);
                    }

                    statusChangeMarker = true;
                }

                // The end-of-life fields are overwritten without change tracking, so they never
                // set the change flag. The warnings are clamped to their end times; for example,
                // eol 1000 with no warning key gives a warning of 1000.
                this.eolTime = featuresObj.optLong("freedome-eol", 0x7FFFFFFFL);
                this.eolWarningTime = Math.min(this.eolTime, featuresObj.optLong("freedome-eol-warning", 0x7FFFFFFFL));
                this.iapEosTime = featuresObj.optLong("", 0x7FFFFFFFL);
                this.iapEosWarningTime = Math.min(this.iapEosTime, featuresObj.optLong("freedome-iap-eos-warning", 0x7FFFFFFFL));
            }

            // Persisting before notifying means listeners that read the preferences already see
            // the new values.
            this.saveToPreferences();
            boolean subscriptionStatusChanged = false;
            // A different evaluation result marks a status change. For example, moving from 0 (no
            // fail time) to 1 sets it.
            if(this.evaluateSubscription(false) != previousSubscriptionStatus) {
                Scheduler.opState = (Scheduler.opCounter + 49) % 128;
                subscriptionStatusChanged = true;
            }

            // Change listeners run on the caller's thread, after every field is updated.
            for(SubscriptionChangeListener changeListener: this.changeListeners) {
                changeListener.onSubscriptionChanged(statusChangeMarker, subscriptionStatusChanged);
            }

            return true;
        }
        catch(JSONException jsonException0) {
            char[] chars3 = {};
            float pointLength = PointF.length(0.0F, 0.0F);
            int tagSeed = pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1;
            Object[] objects3 = new Object[1];
            Scheduler.decryptString(chars3, tagSeed, objects3);
            String s = ((String) objects3[0]).intern();
            String s1 = Log.getStackTraceString(jsonException0);
            AppLog.LogSink appLog$LogLevel0 = AppLog.sink;
            if(appLog$LogLevel0 != null) {
                appLog$LogLevel0.log(5, s, s1);
            }

            Scheduler.opCounter = (Scheduler.opState + 91) % 128;
            if(Scheduler.opCounter % 2 != 0) {
                int unused = 72 / 0;
            }

            return false;
        }
    }

    /**
     * Applies the subscription part without touching counters, response time or version. Clearing
     * responseRealtime afterwards makes getClientStatusAge return -1 and isAgeBelow return false
     * until the next updateStatus.
     */
    final void handleResponse(JSONObject jsonObject) {
        Scheduler.opState = (Scheduler.opCounter + 115) % 128;
        this.applyServerResponse(jsonObject);
        this.responseRealtime = 0L;
        Scheduler.opCounter = (Scheduler.opState + 91) % 128;
    }

    /**
     * Records the response's elapsed and wall-clock times and the app version, and persists them
     * before parsing anything. Those values are therefore kept even when the rest of the JSON
     * fails. It then merges the counters and applies the subscription block.
     */
    public final boolean updateStatus(JSONObject jsonObject) {
        this.responseRealtime = SystemClock.elapsedRealtime();
        this.responseTime = System.currentTimeMillis();
        this.clientStatusVersion = this.versionCode;
        AppController.getSettingsEditor().putLong("ClientStatusResponseTime", this.responseTime).putInt("ClientStatusVersion", this.clientStatusVersion).apply();
        // A missing "stats" or "stats-session" object is left null, and sumStat then treats it as
        // contributing nothing.
        JSONObject statsObj = null;
        try {
            statsObj = jsonObject.getJSONObject("stats");
        }
        catch(JSONException unused_ex) {
        }

        JSONObject statsSessionObj = null;
        try {
            statsSessionObj = jsonObject.getJSONObject("stats-session");
        }
        catch(JSONException unused_ex0) {
        }

        int antiTrackingTotal = Scheduler.sumStat("antiTracking", statsObj, statsSessionObj);
        int browsingProtectionTotal = Scheduler.sumStat("browsingProtection", statsObj, statsSessionObj);
        int antiVirusTotal = Scheduler.sumStat("antiVirus", statsObj, statsSessionObj);
        boolean statsChanged = false;
        // Counters only move upward. For example, stored 120 with totals of 130 becomes 130, but
        // totals of 110 leave 120.
        if(this.antiTrackingCounter < antiTrackingTotal) {
            Scheduler.opCounter = (Scheduler.opState + 97) % 128;
            this.antiTrackingCounter = antiTrackingTotal;
            statsChanged = true;
        }

        if(this.browsingProtectionCounter < browsingProtectionTotal) {
            Scheduler.opCounter = (Scheduler.opState + 49) % 128;
            this.browsingProtectionCounter = browsingProtectionTotal;
            statsChanged = true;
        }

        if(this.antiVirusCounter < antiVirusTotal) {
            Scheduler.opState = (Scheduler.opCounter + 77) % 128;
            this.antiVirusCounter = antiVirusTotal;
            Scheduler.opState = (Scheduler.opCounter + 15) % 128;
            statsChanged = true;
        }

        if(statsChanged) {
            Scheduler.opState = (Scheduler.opCounter + 123) % 128;
            // Counters are saved before the subscription block is applied, so a parse failure
            // there does not lose them.
            this.saveCounters();
            Scheduler.opCounter = (Scheduler.opState + 95) % 128;
        }

        // applyServerResponse returns true for any successfully parsed subscription block, so a
        // parsed response makes this method return true.
        boolean subscriptionChanged = this.applyServerResponse(jsonObject);
        if(statsChanged) {
            Scheduler.opCounter = (Scheduler.opState + 87) % 128;
            Iterator<RefreshListener> refreshIterator = this.refreshListeners.iterator();
            if(Scheduler.opCounter % 2 != 0) {
                ((Object) null).hashCode();
            }

            // Refresh listeners run on the caller's thread, after the change listeners from
            // applyServerResponse.
            while(refreshIterator.hasNext()) {
                refreshIterator.next().onRefresh();
            }
        }

        boolean hasChanges = statsChanged || subscriptionChanged;
        Scheduler.opCounter = (Scheduler.opState + 1) % 128;
        if(Scheduler.opCounter % 2 != 0) {
            ((Object) null).hashCode();
        }

        return hasChanges;
    }

    /**
     * Adds the key's value from both objects. optInt yields 0 for a missing key, and a null object
     * adds nothing; for example, stats 12 plus session 3 gives 15.
     */
    private static int sumStat(String statKey, JSONObject primaryObj, JSONObject secondaryObj) {
        Scheduler.opState = (Scheduler.opCounter + 61) % 128;
        int v = 0;
        if(primaryObj != null) {
            Scheduler.opState = (Scheduler.opCounter + 95) % 128;
            if(Scheduler.opState % 2 == 0) {
                v = primaryObj.optInt(statKey) * 0;
            }
            else {
                v = primaryObj.optInt(statKey) + 0;
            }
        }

        if(secondaryObj != null) {
            v += secondaryObj.optInt(statKey);
        }

        Scheduler.opState = (Scheduler.opCounter + 35) % 128;
        return v;
    }

    /** True when no subscription is active. */
    public final boolean isUnsubscribed() {
        // Negates isActive, so this is true whenever evaluateSubscription does not report 2.
        return !this.isActive();
    }

    /** Tells the refresh listeners that the stored usage counters were written. */
    public final void setDirty(boolean dirty) {
        // A false argument does nothing. A true one posts a refresh, so listeners run on the main
        // thread.
        if (!dirty) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                for (RefreshListener refreshListener : Scheduler.this.refreshListeners) {
                    refreshListener.onRefresh();
                }
            }
        });
    }

    /** The provider update waits for Google Play services only on devices that have them. */
    public final boolean waitForPlayServices() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // maps to false.
            AppController.getInstance().getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException notInstalled) {
            return false;
        }
    }

    /**
     * Turns an encoded char array into a String passed back through result[0]. KeyState.unpack
     * first expands the array using decodeKey and prefixLength. Each char from index 4 on is XORed
     * with one of the first four chars and then decoded by ByteCipher with its index counted from
     * 4. The first four chars are dropped from the result.
     */
    private static void decryptString(char[] encodedChars, int prefixLength, Object[] result) {
        KeyState keyState0 = new KeyState();
        char[] decodedChars = KeyState.unpack(Scheduler.decodeKey ^ 0x6132146C6E54FF15L, encodedChars, prefixLength);
        keyState0.position = 4;
        Scheduler.opCounterB = (Scheduler.opCounterA + 89) % 128;
        // The loop ends only once StreamCipher.advance has moved keyState.position to the array
        // length.
        while(keyState0.position < decodedChars.length) {
            Scheduler.opCounterB = (Scheduler.opCounterA + 49) % 128;
            keyState0.index = keyState0.position - 4;
            decodedChars[keyState0.position] = ByteCipher.instance.decode(decodedChars[keyState0.position] ^ decodedChars[keyState0.position % 4], keyState0.index, Scheduler.decodeKey);
            StreamCipher.advance(keyState0, keyState0);
        }

        result[0] = new String(decodedChars, 4, decodedChars.length - 4);
    }

    /**
     * The static initializer calls this before any decryptString call reads the key.
     */
    static void initKey() {
        Scheduler.decodeKey = 6158093765677222611L;
    }

    /**
     * Called after the counters or offsets change, sometimes through a handler post and sometimes
     * on the caller's thread.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * changed says whether a stored field changed, and statusChanged says whether the evaluated
     * subscription state changed. computeTotalTime posts (false, true) when the fail time is
     * crossed.
     */
    public interface SubscriptionChangeListener {
        void onSubscriptionChanged(boolean changed, boolean statusChanged);
    }

    /**
     * Added through addDetailListener, which also registers the object for change and refresh
     * callbacks.
     */
    public interface SubscriptionDetailListener extends SubscriptionChangeListener, RefreshListener {
        void onAffiliateIdChanged(String affiliateId);

        void onCustomizationIdChanged(String customizationId, String previousCustomizationId);

        void onOperatorIdChanged(String operatorId);
    }

}
