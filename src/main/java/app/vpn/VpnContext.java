/*
 * Builds and wires the process-wide VPN controller, then reacts to its callbacks. The constructor
 * creates the notification, logging and analytics helpers, stores a new VpnController2 in the
 * static AppContext.appCore, starts it and attaches delegates, TV setup, a daily alarm and
 * listeners, with loadAssets and finishInit last. The callback methods read and write flags in the
 * shared settings from AppController.getSettings() and call back into the controller through
 * AppContext.appCore. ExitInfoReporter is a singleton that posts or cancels error notification 39
 * and sends one analytics event for flag 1.
 */
package app.vpn;

import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.os.Build;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.app.NotificationCompat;

import com.telteno.freedome.vpn.security.privacy.android.WebViewActivity;
import com.telteno.fs3d.FS3D;
import com.telteno.fs3d.FS3DLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements three callback interfaces so the controller it creates can call back into it; it
 * registers itself as action listener and base listener at the end of the constructor.
 */
public final class VpnContext extends ContextWrapper implements Events.ActionListener, VpnClient.VpnCallbacks, VpnClient.ProtectionListener {

    /**
     * Must run once per process, in the main process: a second construction throws because appCore
     * is already set, and construction in the watchdog process throws as well.
     */
    VpnContext(Application app) {
        super(app);

        // These three helpers are passed to start() below; notifications is initialized only after
        // the controller exists because initialize() needs it.
        VpnNotifications notifications = new VpnNotifications();
        SubscriptionSummary logger = new SubscriptionSummary();
        EventReporter reporter = AnalyticsCore.createEventFlusher();

        // A non-null appCore means a controller already exists in this process, so the stack trace
        // is logged and construction fails.
        if (AppContext.appCore != null) {
            PermissionChecker.logStackTrace();
            throw new RuntimeException("Already in initialized state");
        }
        if (AppContext.ensureWatchdogEnabled(app, false)) {
            throw new RuntimeException("Attempt to initialize SDK in watchdog process. Call isWatchdogProcess() from Application.onCreate().");
        }
        (AppContext.appCore = new VpnController2(app)).start(R.raw.assets, notifications, this, logger, reporter, null);
        // appCore is assigned before start() is invoked on the result, so code reached during
        // start() can already find the controller through AppContext.appCore.
        VpnController2 vpnController = AppContext.appCore;

        notifications.initialize(this, vpnController);

        AnalyticsCore.initialize2(app);

        FS3D.setUriRequestDelegate(new FlagUriDelegate(app));
        FS3DLog.setDelegate(new LogDelegate());

        // Services are started only after notifications and the FS3D delegates are in place.
        vpnController.startServices();

        // On a television device, mode 6 is set only on the first run, marked by the
        // TrustedTypesInitialized key, so a mode changed later is not overwritten on restart.
        if (PermissionChecker.isTelevision(this)) {
            if (!AppController.getSettings().contains("TrustedTypesInitialized")) {
                vpnController.setMode(6);
                AppController.getSettingsEditor().putBoolean("TrustedTypesInitialized", true).apply();
            }
            // WebViewActivity is enabled at runtime on TV; the check skips the call when it is
            // already enabled, and DONT_KILL_APP keeps the process running while the component
            // state changes.
            ComponentName untrustedComponent = new ComponentName(this, WebViewActivity.class);
            if (getPackageManager().getComponentEnabledSetting(untrustedComponent) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                getPackageManager().setComponentEnabledSetting(untrustedComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        }

        AlarmReceiver.scheduleDailyEvent(app);

        // Listeners are registered before loadAssets and finishInit, which run last.
        vpnController.registerExclusion(ExitInfoReporter.getInstance2(this));
        vpnController.addActionListener(this);
        vpnController.registerImageListener();
        vpnController.setListener((Events.BaseListener) this);
        vpnController.loadAssets();
        vpnController.finishInit();
    }

    @Override
    public void onAction(String action) {
        // TextUtils.isEmpty is true for null too, so null and empty action names evict nothing.
        if (!TextUtils.isEmpty(action)) {
            DrawableCache.evictBitmap(action);
        }
    }

    @Override
    public void onStart() {

    }


    @Override
    public void onStop() {
        // With AutoSelectSite on (true when unset), hasServer gets the current server's tag only
        // when it differs from the default server's, e.g. current "de" and default "fr" calls
        // hasServer("de"), while current "fr" does nothing; with no default server the call is
        // always made.
        if (AppController.getSettings().getBoolean("AutoSelectSite", true)) {
            Events vpnController = AppContext.appCore;
            if (vpnController == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            Events.ServerDetails lastServer = vpnController.getCurrentServer();
            if (lastServer != null) {
                String lastSite = lastServer.getTag();
                Events.ServerDetails defaultServer = vpnController.getDefaultServer();
                if ((defaultServer == null) || !defaultServer.getTag().equals(lastSite)) {
                    vpnController.hasServer(lastSite);
                }
            }
        }
    }

    @Override
    public void onProtectionChanged(boolean isOn, VpnClient.DisconnectReason reason) {
        // When protection goes off while WifiProtection is enabled and VpnHelper reports no VPN
        // connection, VpnHelper is asked to turn the VPN state back on.
        if (!isOn && AppController.getSettings().getBoolean("WifiProtection", false) && !VpnHelper.isVpnConnected()) {
            VpnHelper.applyVpnState(true);
        }
        // The reminder is tried only for the plain disconnected reason, not for other reasons such
        // as userQuit.
        if (!isOn && reason == VpnClient.DisconnectReason.disconnected) {
            ReminderManager.getInstance(this).tryShowReminder();
        }
    }

    @Override
    public void recordFirstInstaller() {
        // Stores the installer package under FirstInstaller, then starts an install-referrer
        // request.
        String firstInstaller = AnalyticsCore.getInstallerPackage(this);
        AppController.getSettingsEditor().putString("FirstInstaller", firstInstaller).apply();
        InstallReferrerParser.requestReferrer(this);
    }

    @Override
    public void onSiteSelected(String site) {
        // AutoSelectSite is seeded only once, on the first site selection, from
        // SiteSelectionActive: "nearest" (also its default) gives true, any other value false;
        // later selections leave it as it is.
        if (!AppController.getSettings().contains("AutoSelectSite")) {
            boolean activeSelection = "nearest".equals(AppController.getSettings().getString("SiteSelectionActive", "nearest"));
            AppController.getSettingsEditor().putBoolean("AutoSelectSite", activeSelection).apply();
        }

        // Once set, any later setFlags(1) posts the error notification regardless of the boot and
        // exit checks.
        ExitInfoReporter.getInstance2(this).suppressed = true;
    }

    @Override
    public void onResumeSync() {
        // Notification channels are created again and the analytics language refreshed each time a
        // sync resumes.
        NotificationHelper.createChannels(this);
        AnalyticsCore.refreshLanguage();
    }

    @Override
    public void onConnectStart() {
        AnalyticsCore.flushPending();

        // A new TutorialListener is made on each connect start; it is attached to the settings and
        // to the controller only when not yet registered and updateTutorialState() returns false.
        SubscriptionGate.TutorialListener listener = new SubscriptionGate.TutorialListener(this);
        if (!listener.registered && !listener.updateTutorialState()) {
            AppController.getSettings().registerOnSharedPreferenceChangeListener(listener);
            Events controller = AppContext.appCore;
            if (controller == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            controller.setListener(listener);
            listener.registered = true;
        }
    }

    @Override
    public void onSessionStart() {
        AnalyticsCore.flushEvents();
    }

    @Override
    public void onUserQuitCheck() {
        // UserQuit is one-shot: it is cleared first, then, if WifiProtection is on, protection is
        // enabled again with reason userQuit.
        if (AppController.getSettings().getBoolean("UserQuit", false)) {
            AppController.getSettingsEditor().putBoolean("UserQuit", false).apply();
            if (AppController.getSettings().getBoolean("WifiProtection", false)) {
                VpnClient vpnClient = AppContext.appCore;
                if (vpnClient == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                vpnClient.setEnabled(true, VpnClient.DisconnectReason.userQuit);
            }
        }
    }

    /**
     * Supplies the header text for the logger passed to the controller's start().
     */
    private static final class SubscriptionSummary extends Logger {

        @Override
        public String getPrefix() {
            // Locale.US keeps the numbers in ASCII digits; length is divided by 86400 seconds per
            // day, so a length of 2592000 prints as 30, followed by the stored purchase JSON on
            // its own line when present.
            StringBuilder sb = new StringBuilder();

            VpnClient vpnClient = AppContext.appCore;
            if (vpnClient == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            Host.State subscription = vpnClient.getState();

            sb.append(String.format(Locale.US, "Subscription: %s, length=%d, left=%d\n",
                            subscription.getName(),
                            subscription.getLength() / 86400L,
                            subscription.getDaysLeft()));

            String purchase = BillingClient.getStoredPurchaseJson();
            if (!TextUtils.isEmpty(purchase)) {
                sb.append(String.format(Locale.US, "%s\n", purchase));
            }

            return sb.toString();
        }
    }

    /**
     * Process-wide singleton: reported limits the flag 1 analytics event to one per instance, and
     * suppressed is set from onSiteSelected.
     */
    public static final class ExitInfoReporter extends ForwardingSiteListener {

        private static ExitInfoReporter instance;
        private final Context appContext;

        private boolean reported;
        private boolean suppressed;

        /**
         * Creates the instance on the first call; later calls ignore their context argument.
         */
        public static ExitInfoReporter getInstance2(Context context) {
            if (instance == null) {
                instance = new ExitInfoReporter(context);
            }
            return instance;
        }

        private ExitInfoReporter(Context context) {
            // Holds the application context so the static instance keeps no shorter-lived context.
            appContext = context.getApplicationContext();
        }

        @Override
        public void addServer(Events.SessionInfo info) {
            // The message-of-the-day notification is posted only after the EULA is accepted.
            if (VpnHelper.isEulaAccepted()) {
                MotdDialogFragment.postMotdNotification(appContext, info);
            }
        }

        @Override
        public void removeServer(Events.SessionInfo info) {
            AlertActivity.start(appContext, info);
        }

        @Override
        public void setFlags(int flag) {
            // Flag 0 clears notification 39 and returns before any analytics.
            if (flag == 0) {
                NotificationHelper.cancelNotification(39);
                return;
            }

            VpnClient vpnClient = AppContext.appCore;
            if (vpnClient == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }

            // Exit info exists only on API 30 (R) and above; below that it stays null and
            // isGmsStopExit returns false.
            boolean bootCycle = vpnClient.isBootDetected();
            ApplicationExitInfo exitInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? PermissionChecker.findLastExit(appContext) : null;

            // For flag 1 the notification only shows when suppressed, after a boot or after a GMS/installer stop
            if (suppressed || bootCycle || (flag != 1) || isGmsStopExit(exitInfo)) {
                // Flag 1 opens SplashActivity, any other non-zero flag LocationPermissionActivity;
                // NEW_TASK is needed because the activity is started from a non-activity context.
                Intent intent = new Intent(appContext, flag == 1 ? SplashActivity.class : LocationPermissionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                NotificationCompat.Builder notificationBuilder = NotificationHelper.buildNotification(appContext, "1270",
                                appContext.getString(R.string.error_notification_priority_title),
                                appContext.getString(R.string.error_notification_title),
                                true);
                // Ongoing with auto-cancel keeps it until tapped; only-alert-once applies to flags
                // other than 1, so re-posting flag 1 alerts each time. The pending intent uses
                // request code 39 to match the notification id, and FLAG_IMMUTABLE sets its
                // mutability.
                notificationBuilder
                        .setCategory(Notification.CATEGORY_ERROR)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(flag != 1)
                        .setContentIntent(
                                PendingIntent.getActivity(appContext.getApplicationContext(), 39, intent, PendingIntent.FLAG_IMMUTABLE));

                // Id 39 replaces any earlier error notification and is the same id that flag 0
                // cancels.
                NotificationHelper.postNotification(appContext, 39, notificationBuilder, null);
            }

            // Analytics for flag 1 is sent at most once per instance; reported is set after either
            // branch, even when the API 30+ branch sends nothing.
            if (!reported && flag == 1) {
                AbstractMap<String, Object> paramMap = new HashMap<>();
                Object[] keyHolder = new Object[1];
                // decryptString writes the map key for the battery-optimization value into
                // keyHolder[0].
                decryptString(Color.rgb(0, 0, 0) - 438512773,
                        View.resolveSizeAndState(0, 0, 0) + 1823140548,
                        (ViewConfiguration.getScrollBarSize() >> 8) - 73,
                        (byte) (-1 - (byte) KeyEvent.getModifierMetaStateMask()),
                        (short) (ViewConfiguration.getMaximumFlingVelocity() >> 16),
                        keyHolder);
                paramMap.put(((String) keyHolder[0]).intern(), PermissionChecker.isIgnoringBatteryOptimizations2(appContext));
                paramMap.put("boot_detected", bootCycle);
                // Whole seconds since boot, e.g. 125400 ms gives 125.
                paramMap.put("seconds_since_boot", SystemClock.elapsedRealtime()/1000);
                paramMap.put("build", Build.ID + "/" + Build.VERSION.INCREMENTAL);

                // On API 30+ without a detected boot, an event goes out only for a new exit after
                // the current boot: its timestamp differs from the stored FgLastExit and is later
                // than now minus elapsedRealtime, the boot time in wall-clock terms. With now
                // 1000000 ms and elapsed 400000 ms, boot is 600000, so an exit at 650000 counts
                // and one at 500000 does not.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !bootCycle) {
                    if ((exitInfo != null) && (exitInfo.getTimestamp() != AppController.getSettings().getLong("FgLastExit", 0)) && (exitInfo.getTimestamp() > (System.currentTimeMillis() - SystemClock.elapsedRealtime()))) {

                        // GregorianCalendar and SimpleDateFormat use the default time zone, so
                        // last_exit_timeofday is local time.
                        Calendar cal = new GregorianCalendar();
                        DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);

                        paramMap.put("last_exit_status", exitInfo.getStatus());
                        paramMap.put("last_exit_reason", exitInfo.getReason());
                        paramMap.put("last_exit_description", exitInfo.getDescription());
                        paramMap.put("last_exit_plevel", exitInfo.getImportance());

                        cal.setTimeInMillis(exitInfo.getTimestamp());
                        paramMap.put("last_exit_timeofday", dateFormat.format(cal.getTime()));
                        paramMap.put("time_since_last_exit", (System.currentTimeMillis() - exitInfo.getTimestamp()) / 1000);
                        // Storing the timestamp keeps the same exit from being reported twice
                        // across instances.
                        AppController.getSettingsEditor().putLong("FgLastExit", exitInfo.getTimestamp()).apply();

                        long threadTime = SystemClock.currentThreadTimeMillis();
                        Object[] eventHolder = new Object[1];
                        // decryptString writes the event name into eventHolder[0].
                        decryptString((android.os.Process.getThreadPriority(0) + 20 >> 6) - 455289991,
                                (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1) + 1823140561,
                                ImageFormat.getBitsPerPixel(0) - 68,
                                (byte) (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                                (short) Color.red(0),
                                eventHolder);
                        AnalyticsCore.trackEvent(((String) eventHolder[0]).intern(), paramMap);
                    }
                } else {
                    // Below API 30, or after a detected boot, the event is sent with the base
                    // parameters only.
                    Object[] eventHolder = new Object[1];
                    decryptString(TextUtils.lastIndexOf("", '0', 0) - 455289990,
                            (ViewConfiguration.getTapTimeout() >> 16) + 1823140562,
                            -69 - KeyEvent.keyCodeFromString(""),
                            (byte) (AndroidCharacter.getMirror('0') - 48),
                            (short) (ViewConfiguration.getScrollBarFadeDuration() >> 16),
                            eventHolder);
                    AnalyticsCore.trackEvent(((String) eventHolder[0]).intern(), paramMap);
                }
                reported = true;
            }
        }

        /**
         * Matches exits whose description starts with a GMS stop or ends with an installPackageLI
         * stop; false below API 30, for null info or for a null description.
         */
        private static boolean isGmsStopExit(ApplicationExitInfo exitInfo) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (exitInfo != null)) {
                String desc = exitInfo.getDescription();
                if (desc != null) {
                    return (desc.startsWith("stop com.google.android.gms due to") || desc.endsWith("due to installPackageLI"));
                }
            }
            return false;
        }


        /**
         * Fixed inputs read only by decryptString.
         */
        private static int keyShift = -1458863603;

        private static byte[] encodedBytes = new byte[]{-7, -14, 5, -1, 9, -13, -7, 9, -32, 21, -11, 22, -16, 7, 7, 2, -16, 12, -5, -14, -5, 3, 3, 14, -8, -20, 30, -21, 5, 13, -3, -7, -8, -8};
        private static short[] encodedShorts = null;

        private static int keyBase = 561888196;
        private static int keyMask = -1305956704;

        // Decodes an obfuscated string and stores it in output[0]
        private static void decryptString(int key, int index, int offset, byte xorByte, short delta, Object[] output) {
            DecodeState2 decodeState2 = new DecodeState2();
            StringBuilder sb = new StringBuilder();

            // A lookup result of -1 means the length is read from the table itself instead.
            int length = IndexMath.lookup(offset, keyMask);
            boolean useBytes = length == -1;
            if (useBytes) {
                byte[] localEncodedBytes = encodedBytes;
                if (localEncodedBytes != null) {
                    byte[] tempBytes = new byte[localEncodedBytes.length];
                    for (int i = 0; i < tempBytes.length; i++) {
                        tempBytes[i] = DecoderForms.mapByte(localEncodedBytes[i]);
                    }
                    localEncodedBytes = tempBytes;
                }

                if (localEncodedBytes != null) {
                    length = (byte) ((byte) (int) (encodedBytes[IndexMath.lookup(index, keyBase)] ^ 0xbc039894b228aef8L) + (int) (keyMask ^ 0xbc039894b228aef8L));
                } else {
                    length = (short) ((short) (int) (encodedShorts[(int) (keyBase ^ 0xbc039894b228aef8L) + index] ^ 0xbc039894b228aef8L) + (int) (keyMask ^ 0xbc039894b228aef8L));
                }
            }

            // A length of zero or less leaves the builder empty, so output[0] becomes "".
            if (length > 0) {
                // The start index sits near the end of the run because the loop below decrements
                // it on each read.
                decodeState2.index = index + length - 2 + (int) (keyBase ^ 0xbc039894b228aef8L) + ((useBytes) ? 1 : 0);

                ((StringBuilder) NativeTask.decodeString(decodeState2, key, keyShift, sb)).append(decodeState2.current);
                decodeState2.prev = decodeState2.current;

                byte[] tempBytes = encodedBytes;
                if (tempBytes != null) {
                    byte[] xoredBytes = new byte[tempBytes.length];
                    for (int i = 0; i < xoredBytes.length; i++) {
                        xoredBytes[i] = (byte) (int) (tempBytes[i] ^ 0xbc039894b228aef8L);
                    }
                    tempBytes = xoredBytes;
                }
                boolean isBytes = tempBytes != null;

                // count starts at 1 because one char is already appended, so the loop adds length
                // - 1 more, length chars in all.
                decodeState2.count = 1;
                while (decodeState2.count < length) {
                    if (isBytes) {
                        byte encoded = (byte) (int) (encodedBytes[decodeState2.index--] ^ 0xbc039894b228aef8L);
                        decodeState2.current = (char) (decodeState2.prev + ((byte) (encoded + delta) ^ xorByte));
                    } else {
                        short encoded = (short) (int) (encodedShorts[decodeState2.index--] ^ 0xbc039894b228aef8L);
                        decodeState2.current = (char) (decodeState2.prev + ((short) (encoded + delta) ^ xorByte));
                    }

                    sb.append(decodeState2.current);
                    decodeState2.prev = decodeState2.current;
                    decodeState2.count++;
                }
            }

            // output[0] is set on every path, possibly to an empty string.
            output[0] = sb.toString();
        }
    }
}
