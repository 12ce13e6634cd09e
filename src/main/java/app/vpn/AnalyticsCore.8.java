/*
 * Gathers facts about the app, the device, the VPN client and the subscription, and writes each
 * one as a key/value pair through putValue. Each key name is built at run time by decryptString or
 * decryptChars rather than written as a literal. PreferenceListener.start drives the whole
 * sequence and needs WatchdogHelper.appCore to be set first. On its first run it also registers
 * itself for preference, configuration and VPN client callbacks. BatchFlusher flushes that
 * listener before passing its two lists to Dispatcher, and NoOpLogger is a log sink that discards
 * everything.
 */
package app.vpn;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import com.guardsquare.dexguard.annotation.EncryptStrings;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@EncryptStrings public final class AnalyticsCore {
    private static int counter;

    private static int decodeOffset;

    private static char[] charTable;

    /**
     * Completion callback that runs once an EventReporter finishes. It flushes the shared
     * PreferenceListener first and only then hands both lists to Dispatcher.dispatch with false,
     * so anything the flush writes is processed before the dispatch happens.
     */
    static final class BatchFlusher implements EventReporter.DoneCallback {
        private List<PerfMetrics.ValueSample> pendingEvents;
        final List<PerfMetrics.EventRecord> batches;

        @Override
        public final void onDone() {
            List<PerfMetrics.ValueSample> events = pendingEvents;
            List<PerfMetrics.EventRecord> batches = this.batches;
            AnalyticsCore.getPreferenceListener().flush();
            Dispatcher.dispatch(events, batches, false);
        }

        /**
         * Both lists start out empty and are only ever assigned here, so a dispatch that happens
         * before anything is added passes two empty lists rather than null.
         */
        BatchFlusher() {
            pendingEvents = new ArrayList<>();
            this.batches = new ArrayList<>();
        }
    }

    /**
     * Log sink whose log and logException both drop their input, whatever the priority, tag,
     * message or throwable. The constructor always leaves enabled false. The static level is
     * shared by every instance.
     */
    static final class NoOpLogger implements Logger3.LogSink {
        static int level = 4;

        private final boolean enabled;

        @Override
        public final void log(int priority, String tag, String msg) {

        }

        @Override
        public final void logException(String tag, String message, Throwable t) {

        }

        NoOpLogger() {
            this.enabled = false;
        }
    }

    private static boolean enabled;

    /**
     * One object acts as the SharedPreferences change listener and as the listener for the VPN
     * client's config, start, event, duration, stop, tick and reset callbacks. start connects it
     * to all of these sources.
     */
    static final class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener, VpnClient.OnConfigChange, VpnClient.OnStart, VpnClient.OnEvent, VpnController.DurationListener, VpnClient.OnStop, VpnClient.OnTick, VpnClient.OnReset {
        private static int counter;

        private static HashMap<String, Object> cache;


        private static int gateCounter;

        private static short[] cipherShorts;

        private static int cursor = 1;

        private static byte[] byteKeys;

        private static int hashSeed;
        private static char charKey;
        /**
         * Becomes true once start has registered this object as a listener. Later start calls
         * still report every value again but skip registration, so no callback is added twice.
         */
        private boolean enabled;
        private boolean dirty;
        private boolean disabled;

        /**
         * Reports every value in a fixed order, then registers listeners once. sendStats runs
         * before the appCore check below and performs the same check itself, so a missing appCore
         * raises the RuntimeException from inside sendStats before this method's own check is
         * reached.
         */
        final void start() {
            sendLanguage();
            sendStats();
            reportPreferenceState();
            reportInitialized();
            reportPurchaseCount();
            reportListSize();
            reportWifiProtection();
            reportPurchaseTimes();
            // WatchdogHelper.appCore must already be set. Otherwise start fails with a
            // RuntimeException, and the values reported before this point have already been
            // written.
            VpnController2 instance = WatchdogHelper.appCore;
            if (instance == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int step = cursor + 1;
            counter = step % 128;
            int parity = step % 2;
            reportFlag(instance.getFlag());
            VpnController.ServerDetails server = instance.getServerDetails();
            // If AutoSelectSite has never been stored, it counts as true.
            boolean autoSelectSite = VpnApp.getSettings().getBoolean("AutoSelectSite", true);
            String serverName;
            // With no current server, an empty string is reported as the server name, so
            // reportEvent never receives null.
            if ((server != null ? 55 : 78) != 55) {
                serverName = "";
            } else {
                int serverStep = cursor + 73;
                counter = serverStep % 128;
                int serverParity = serverStep % 2 != 0 ? 0 : 1;
                serverName = server.getName();
                if (serverParity == 0) {
                    try {
                        ((Object) null).hashCode();
                    } catch (Throwable e) {
                        throw e;
                    }
                }
            }
            reportEvent(autoSelectSite, serverName);
            // The policy returned here is used without a null check, both for the plan values and
            // inside sendStats.
            VpnClient.Subscription policy = instance.getPolicy();
            reportFlag(policy.getPlanFlag());
            sendTrace(policy.getPlanTrace());
            onToggle(policy.getPlanToggle());
            onToggle(instance.getToggle());
            sendTrace(instance.getTrace());
            reportFlag(instance.getExtraFlag());
            String installerPackage = AnalyticsCore.getInstallerPackage(VpnApp.getInstance());
            String firstInstaller = VpnApp.getSettings().getString("FirstInstaller", "");
            // FirstInstaller is appended only when it is non-empty and differs from the current
            // installer. For example, current "x" and first "y" gives "x/y", while equal values
            // leave "x" unchanged. A null current installer compares as unequal and is appended as
            // the text "null", giving "null/y".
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
            decryptString(installerSeed, installerMask, installerLength, installerShift, installerSalt, installerKey);
            // The key is interned before use. The value is the installer string worked out above.
            putValue(((String) installerKey[0]).intern(), installerPackage);
            int storeLength = 13 - ExpandableListView.getPackedPositionChild(0L);
            byte storeShift = (byte) (97 - ImageFormat.getBitsPerPixel(0));
            char[] storeChars = {};
            Object[] storeKey = new Object[1];
            decryptChars(storeLength, storeShift, storeChars, storeKey);
            // The store name is always the constant "googleplay", whatever the installer package
            // is.
            putValue(((String) storeKey[0]).intern(), "googleplay");
            // The first-use time is formatted in GMT with Locale.US, so the result does not depend
            // on the device's zone or locale. For example, 86400000 ms formats as "1970-01-02".
            Calendar firstUse = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            firstUse.setTimeInMillis(AppLifecycleTracker.getFirstUseTime());
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            int dateLength = TextUtils.getTrimmedLength("") + 9;
            byte dateShift = (byte) (View.resolveSize(0, 0) + 93);
            char[] dateChars = {};
            Object[] dateKey = new Object[1];
            decryptChars(dateLength, dateShift, dateChars, dateKey);
            putValue(((String) dateKey[0]).intern(), format.format(firstUse.getTime()));
            int deviceSeed = -575118449 - TextUtils.getOffsetAfter("", 0);
            int deviceMask = -1661505485 - (byte) KeyEvent.getModifierMetaStateMask();
            long groupPosition = ExpandableListView.getPackedPositionForGroup(0);
            int deviceLength = (groupPosition < 0L ? -1 : groupPosition == 0L ? 0 : 1) - 14;
            byte deviceShift = (byte) (5 - (ViewConfiguration.getScrollDefaultDelay() >> 16));
            short deviceSalt = (short) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 14);
            Object[] deviceKey = new Object[1];
            decryptString(deviceSeed, deviceMask, deviceLength, deviceShift, deviceSalt, deviceKey);
            // The device type comes from getDeviceType, which returns one of four fixed strings.
            putValue(((String) deviceKey[0]).intern(), getDeviceType(VpnApp.getInstance()));
            // Register the listeners only once.
            if (!enabled) {
                final PreferenceListener listener = this;
                // A configuration change is forwarded to the static onConfigChange with this
                // listener. Low-memory events are ignored.
                VpnApp.getInstance().registerComponentCallbacks(new ComponentCallbacks() {
                    @Override
                    public final void onConfigurationChanged(Configuration configuration) {
                        AnalyticsCore.PreferenceListener.onConfigChange(listener);
                    }

                    @Override
                    public final void onLowMemory() {

                    }
                });
                // This registers for settings changes and then for VPN client events, so later
                // updates reach the interface methods of this class.
                VpnApp.getSettings().registerOnSharedPreferenceChangeListener(this);
                instance.addListener(this);
                enabled = true;
            }
            int endStep = counter + 123;
            cursor = endStep % 128;
            int endParity = endStep % 2;
        }

        /**
         * Reports the default locale's language code, for example "en" for an English locale,
         * under its computed key.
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
            decryptString(seed, mask, length, shift, salt, languageKey);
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
         * Reports the plan state and billing period of the current subscription, and then the
         * number of whole days since first use, before handing off to reportRemainingStats. It
         * requires WatchdogHelper.appCore and throws the same RuntimeException as start when it is
         * missing.
         */
        final void sendStats() {
            int step = cursor + 87;
            counter = step % 128;
            int parity = step % 2;
            VpnClient instance = WatchdogHelper.appCore;
            if ((instance != null ? 57 : 88) != 57) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int policyStep = cursor + 55;
            counter = policyStep % 128;
            // The labelled blocks choose the path. Leaving "active" means the subscription is
            // active and the plan is classified further below. Leaving "reported" skips that,
            // because the inactive values are already written.
            reported: {
                VpnClient.Subscription policy;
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
                    decryptString(planSeed, planMask, planLength, planShift, planSalt, planKey);
                    String planName = ((String) planKey[0]).intern();
                    int valueSeed = -575118433 - android.os.Process.getGidForName("");
                    int valueMask = (ViewConfiguration.getDoubleTapTimeout() >> 16) - 1661505346;
                    int valueLength = -19 - ExpandableListView.getPackedPositionType(0L);
                    byte valueShift = (byte) (View.resolveSizeAndState(0, 0, 0) + 50);
                    short valueSalt = (short) (View.resolveSize(0, 0) + 89);
                    Object[] value = new Object[1];
                    decryptString(valueSeed, valueMask, valueLength, valueShift, valueSalt, value);
                    putValue(planName, ((String) value[0]).intern());
                    int periodLength = 22 - TextUtils.getCapsMode("", 0, 0);
                    byte periodShift = (byte) (108 - Gravity.getAbsoluteGravity(0, 0));
                    char[] periodChars = {};
                    Object[] periodKey = new Object[1];
                    decryptChars(periodLength, periodShift, periodChars, periodKey);
                    // An inactive subscription always reports a period of 0, boxed as an Integer.
                    putValue(((String) periodKey[0]).intern(), Integer.valueOf(0));
                    break reported;
                }
                // Active plans fall into three cases, each with its own computed value: trial
                // first, then renewing, then non-renewing. A trial takes the trial branch even if
                // it is also renewing.
                if ((policy.isTrial() ? 96 : 25) != 96) {
                    if (policy.isRenewing()) {
                        int planSeed = KeyEvent.getDeadChar(0, 0) - 575118434;
                        int planMask = ExpandableListView.getPackedPositionChild(0L) - 1661505361;
                        int planLength = ExpandableListView.getPackedPositionChild(0L) - 14;
                        byte planShift = (byte) (-18 - TextUtils.indexOf("", ""));
                        short planSalt = (short) ((ViewConfiguration.getTapTimeout() >> 16) - 91);
                        Object[] planKey = new Object[1];
                        decryptString(planSeed, planMask, planLength, planShift, planSalt, planKey);
                        String planName = ((String) planKey[0]).intern();
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        int valueSeed = -575118432 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1);
                        int valueMask = (ViewConfiguration.getLongPressTimeout() >> 16) - 1661505334;
                        int valueLength = Drawable.resolveOpacity(0, 0) - 27;
                        byte valueShift = (byte) ((ViewConfiguration.getEdgeSlop() >> 16) - 49);
                        short valueSalt = (short) ((android.os.Process.getThreadPriority(0) + 20 >> 6) - 47);
                        Object[] value = new Object[1];
                        decryptString(valueSeed, valueMask, valueLength, valueShift, valueSalt, value);
                        putValue(planName, ((String) value[0]).intern());
                    } else {
                        int planSeed = -575118434 - View.combineMeasuredStates(0, 0);
                        int planMask = -1661505362 - View.MeasureSpec.getMode(0);
                        int planLength = -15 - ExpandableListView.getPackedPositionType(0L);
                        float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                        byte planShift = (byte) ((fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) - 18);
                        short planSalt = (short) (-16777307 - Color.rgb(0, 0, 0));
                        Object[] planKey = new Object[1];
                        decryptString(planSeed, planMask, planLength, planShift, planSalt, planKey);
                        String planName = ((String) planKey[0]).intern();
                        int valueSeed = -575118453 - TextUtils.indexOf("", '0');
                        int valueMask = -1661505331 - TextUtils.indexOf("", '0', 0);
                        int valueLength = (ViewConfiguration.getMaximumFlingVelocity() >> 16) - 26;
                        byte valueShift = (byte) (Drawable.resolveOpacity(0, 0) - 60);
                        long groupPosition = ExpandableListView.getPackedPositionForGroup(0);
                        short valueSalt = (short) (-104
                                - (groupPosition < 0L ? -1 : groupPosition == 0L ? 0 : 1));
                        Object[] value = new Object[1];
                        decryptString(valueSeed, valueMask, valueLength, valueShift, valueSalt, value);
                        putValue(planName, ((String) value[0]).intern());
                    }
                } else {
                    // This is the trial branch. Its value comes from decryptChars, not from
                    // decryptString like the other two cases.
                    int planSeed = -575118435 - (byte) KeyEvent.getModifierMetaStateMask();
                    int planMask = -1661505362 - Drawable.resolveOpacity(0, 0);
                    long realtimeNanos = SystemClock.elapsedRealtimeNanos();
                    int planLength = (realtimeNanos < 0L ? -1 : realtimeNanos == 0L ? 0 : 1) - 16;
                    long groupPosition = ExpandableListView.getPackedPositionForGroup(0);
                    byte planShift = (byte) ((groupPosition < 0L ? -1 : groupPosition == 0L ? 0 : 1) - 18);
                    long cpuTime = android.os.Process.getElapsedCpuTime();
                    short planSalt = (short) (-90 - (cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1));
                    Object[] planKey = new Object[1];
                    decryptString(planSeed, planMask, planLength, planShift, planSalt, planKey);
                    String planName = ((String) planKey[0]).intern();
                    int valueLength = 7 - (ViewConfiguration.getTapTimeout() >> 16);
                    byte valueShift = (byte) (View.getDefaultSize(0, 0) + 53);
                    char[] valueChars = {};
                    Object[] value = new Object[1];
                    decryptChars(valueLength, valueShift, valueChars, value);
                    putValue(planName, ((String) value[0]).intern());
                }
                long groupPosition = ExpandableListView.getPackedPositionForGroup(0);
                int periodLength = 22 - (groupPosition < 0L ? -1 : groupPosition == 0L ? 0 : 1);
                byte periodShift = (byte) ((ViewConfiguration.getKeyRepeatDelay() >> 16) + 108);
                char[] periodChars = {};
                Object[] periodKey = new Object[1];
                decryptChars(periodLength, periodShift, periodChars, periodKey);
                // The period is the one from the policy, so every active case reports a real
                // period, while the inactive case above reports 0.
                putValue(((String) periodKey[0]).intern(), Integer.valueOf(policy.getPeriod()));
            }
            long currentTimeMillis = System.currentTimeMillis();
            long firstUseTime = AppLifecycleTracker.getFirstUseTime();
            // A first-use time of zero or less is treated as unknown and no day count is written.
            // A clock that reads earlier than the first use gives a negative difference, which is
            // also skipped.
            if (firstUseTime > 0L) {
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
                    decryptString(daysSeed, daysMask, daysLength, daysShift, daysSalt, daysKey);
                    putValue(((String) daysKey[0]).intern(), Long.valueOf(days));
                }
            }
            // Runs after the subscription and day values, so it comes last in every path that does
            // not throw.
            reportRemainingStats();
        }

        /**
         * Classifies the device and checks television first: either DeviceUtils.isTelevision, the
         * leanback feature or the television hardware feature returns "television". After that,
         * DeviceUtils.isChromebook returns "chromebook", a touchscreen returns "phone_or_tablet",
         * and anything else returns "other". A Chromebook that reports leanback is therefore
         * classed as a television.
         */
        private static String getDeviceType(Context context) {
            PackageManager packageManager = context.getPackageManager();
            if (!DeviceUtils.isTelevision(context) && !packageManager.hasSystemFeature("android.software.leanback")) {
                int step = counter + 23;
                cursor = step % 128;
                int parity = step % 2;
                if ((!packageManager.hasSystemFeature("android.hardware.type.television") ? 21 : 93) == 21) {
                    int chromeStep = counter + 81;
                    cursor = chromeStep % 128;
                    int chromeParity = chromeStep % 2;
                    if ((DeviceUtils.isChromebook() ? 25 : 53) != 25) {
                        // The touchscreen check is reached only for devices that are neither
                        // televisions nor Chromebooks.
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

    }


}
