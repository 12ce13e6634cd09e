/*
 * Runs the app's VPN as an Android VpnService that answers three kinds of bind: from the system
 * VPN framework, from the app itself, and from the watchdog. When the app binds, the service
 * registers itself with the shared session status (VpnManager2), the config monitor and the
 * network client, and returns its binder for socket protection and network queries. handleVpnOn
 * then either starts the foreground tunnel through the static TunnelController or launches the
 * consent screen. setTunnelController must be called before onCreate, because onCreate, onDestroy
 * and several callbacks use that field directly. On API 29+ it also watches the fine-location app
 * op, and PidGuard kills an earlier process of the same package whose pid is recorded in settings.
 */
package app.vpn;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.telteno.vpn.core.WatchdogService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every listener interface itself, so one instance is registered with the Handler,
 * AppOpsManager, the session status and the config monitor. Registration happens in onCreate and
 * in onBind for the app action. Removal happens in onUnbind and onDestroy.
 */
public class Base extends VpnService implements Handler.Callback, AppOpsManager.OnOpChangedListener, SessionTimer.StateListener, SessionTimer.TimeListener, Dispatcher.ConfigListener {
    /**
     * Static and shared by all static helpers. stopTunnel, disableTunnel, markTunnelActive,
     * resetTunnelState and the error path of isVpnPrepared all dereference it, so it must be set
     * first.
     */
    static TunnelController tunnelController;
    /**
     * Bound to this service as its Callback and to the looper of the constructing thread. Work
     * from callbacks such as onRevoke and onOpChanged is posted here, so it runs after the
     * callback returns.
     */
    private final Handler handler = new Handler(this);
    /**
     * The one binder object handed out on app binds. It is also installed as socket protector and
     * network-client listener, so all three see the same methods.
     */
    private final BaseVpnBinder vpnCallbacks;
    /**
     * Runs once on every onTime tick, with this service passed to StatusUpdater.
     */
    private final Runnable pendingRestart = new StatusUpdater(this);
    /**
     * Filled by initKeyData from the static initializer, before any decryptString call can read
     * it.
     */
    private static int[] keyData;
    /**
     * Used as the action of the intent that handleVpnOn passes to startForegroundService.
     * onStartCommand then only logs it, because it differs from the system VPN action.
     */
    private static final String selfClassName;
    private ConnectivityManager connectivityManager;
    /**
     * Created in onCreate. It is started when the VPN turns on and stopped when the VPN is
     * disabled or the app unbinds. Readers check it for null because networkWatcher is built
     * before it is assigned.
     */
    private NetworkMonitor connectionMonitor;
    private VpnService2 vpnController;
    private HostResolver networkWatcher;
    /**
     * Non-null only while registered with the Application. handleVpnOn's null check keeps it from
     * being registered twice, and onDestroy unregisters it and clears it.
     */
    Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private AppOpsManager appOps;

    static {
        // Runs first in the static initializer, so keyData is set before any method of the class
        // runs.
        initKeyData();
        selfClassName = Base.class.getName() + "";
    }

    /**
     * A null newRequest means the shared config now reports no pending request. The VPN is then
     * brought up, but only if the status is already enabled. A non-null request only reconnects
     * when changed is true; an unchanged one is ignored.
     */
    @Override
    public final void onConfigChanged(boolean changed, ServerConfig oldRequest, ServerConfig newRequest) {
        if (newRequest == null) {
            if (!getVpnStatus().isEnabled()) {
                return;
            }
            // data is empty, so decryptString returns at its first check and the computed length
            // is never used. The same holds for every tag built this way in this class.
            int[] data = {};
            float complexToFloat = TypedValue.complexToFloat(0);
            int length = (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 14;
            Object[] out = new Object[1];
            decryptString(data, length, out);
            String tag = ((String) out[0]).intern();
            AppLog.LogSink logger = AppLog.sink;
            if (logger != null) {
                logger.log(3, tag, "vpn on, sites now available, connect");
            }
            // This is the same entry point used by onState(true) and by the app bind, so site
            // selection and the consent check live in one place.
            handleVpnOn();
            return;
        }
        if (changed) {
            vpnController.reconnect();
        }
    }

    /**
     * On disable, the controller process stops first and the service stops itself. On API 29+ the
     * tunnel state is reset to 0.
     */
    @Override
    public final void onState(boolean enabled, VpnClient.DisconnectReason flag) {
        if (!enabled) {
            this.vpnController.stopProcess();
            stopSelf();
            if (Build.VERSION.SDK_INT >= 29) {
                tunnelController.setState(0);
            }
            // The monitor is kept while TunnelSession still reports the system VPN binding as
            // running. The delayed stopMonitoring after that unbind stops it later if the status
            // is still disabled.
            if (!getDefaultManager().isRunning()) {
                this.connectionMonitor.stop();
            }
            return;
        }
        // The monitor starts before handleVpnOn, so the binder and HostResolver can find an
        // available network once the tunnel is built.
        this.connectionMonitor.start();
        handleVpnOn();
    }

    @Override
    public final void onTime(long time) {
        this.pendingRestart.run();
    }

    @Override
    public boolean handleMessage(Message message) {
        Runnable callback = message.getCallback();
        if (callback != null) {
            callback.run();
            return true;
        }
        return false;
    }

    /**
     * The anonymous binder reads connectionMonitor, connectivityManager and vpnController, which
     * are assigned in onCreate. Its methods are therefore only meaningful after onCreate has run.
     */
    public Base() {
        final Base thisService = this;
        this.vpnCallbacks = new BaseVpnBinder() {
            @Override
            public final boolean protectSocket(Socket socket) {
                return thisService.protect(socket);
            }

            @Override
            public final Network getActiveNetwork2() {
                // Prefers the monitor's network with a 0 ms wait, unlike the 3000 ms wait used by
                // HostResolver. If no monitor network is available, it falls back to
                // ConnectivityManager.getActiveNetwork.
                if (thisService.connectionMonitor != null && thisService.connectionMonitor.isAvailable()) {
                    return thisService.connectionMonitor.awaitNetwork(0L);
                }
                return thisService.connectivityManager.getActiveNetwork();
            }

            @Override
            public final boolean isRunning() {
                // Running means TunnelSession reports both running and established. isVpnActive
                // maps to TunnelSession's waiting state instead.
                return getDefaultManager().isRunningAndEstablished();
            }

            @Override
            public final boolean isVpnActive() {
                return getDefaultManager().isWaiting();
            }

            @Override
            public final boolean isAlwaysOn() {
                // VpnService.isAlwaysOn and isLockdownEnabled exist only from API 29, so older
                // devices always report false here.
                return Build.VERSION.SDK_INT >= 29 && thisService.isAlwaysOn();
            }

            @Override
            public final boolean isLockdown() {
                return Build.VERSION.SDK_INT >= 29 && thisService.isLockdownEnabled();
            }

            @Override
            public final void reconnect() {
                // A reconnect request from a client only stops the controller process through
                // vpnController.stopProcess.
                thisService.vpnController.stopProcess();
            }
        };
    }

    /**
     * Uses an explicit intent limited to this package, carrying the app action that onBind routes
     * to the app branch. Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is
     * not already running.
     */
    public static boolean bindToService(Context context, ServiceConnection serviceConnection) {
        Intent intent = new Intent(context, Base.class);
        intent.setAction("com.telteno.vpn.ACTION_BIND");
        intent.setPackage(context.getPackageName());
        return context.bindService(intent, serviceConnection, 1);
    }

    public static void setTunnelController(TunnelController tunnelController2) {
        tunnelController = tunnelController2;
    }

    /**
     * The session status is the VpnManager2 singleton, seen through its SessionTimer interface.
     */
    public static SessionTimer getVpnStatus() {
        return VpnManager2.getInstance();
    }

    public static void setStartRequested(boolean started) {
        VpnManager2.getInstance().setRegistered(started);
    }

    /**
     * Always starts Base, and also starts WatchdogService while the status is enabled. It returns
     * true in both of those cases. It returns false only when startService throws
     * IllegalStateException, which Android 8+ does for background starts.
     */
    public static boolean startVpnService(Context context) {
        try {
            context.startService(new Intent(context, Base.class));
            if (!getVpnStatus().isEnabled()) {
                return true;
            }
            context.startService(new Intent(context, WatchdogService.class));
        } catch (IllegalStateException exception) {
            int[] data = {};
            int length = 14 - View.MeasureSpec.getSize(0);
            Object[] out = new Object[1];
            decryptString(data, length, out);
            String tag = ((String) out[0]).intern();
            AppLog.LogSink logger = AppLog.sink;
            if (logger != null) {
                logger.log(5, tag, "StartService not allowed");
            }
            return false;
        }
        return true;
    }

    @Override
    public void onOpChanged(String op, String packageName) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < 29) {
            return;
        }
        if (!TextUtils.equals(packageName, getPackageName())) {
            return;
        }
        int mode = Network2.getFineLocationOpWith(this, this.appOps);
        if (mode == AppOpsManager.MODE_ALLOWED) {
            int[] data = {};
            int length = getApplicationInfo().targetSdkVersion - 20;
            Object[] out = new Object[1];
            decryptString(data, length, out);
            String tag = ((String) out[0]).intern();
            AppLog.LogSink logger = AppLog.sink;
            if (logger != null) {
                logger.log(3, tag, "SSID access allowed");
            }
            // FOREGROUND_SERVICE_TYPE_LOCATION is bit 8, the same bit getForegroundServiceFlags
            // adds. If the running foreground service lacks it, the tunnel is taken down through
            // applyTunnel(false).
            if ((getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) == 0) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Base.stopTunnel();
                    }
                });
            }
            // Short-circuit evaluation means startVpnService is only tried above API 29. If that
            // start throws, StringDecoder is not posted.
            if (Network2.hasFineLocation(this) && (sdk <= 29 || startVpnService(this))) {
                this.handler.post(new StringDecoder());
            }
            return;
        }
        if (mode != AppOpsManager.MODE_IGNORED) {
            return;
        }
        if (sdk >= 30 && Network2.hasFineLocation(this) && Network2.hasForegroundLocationOnly(this)) {
            // Without the location service type, the tunnel is disabled. With it, only the
            // controller state is adjusted by markTunnelActive.
            if ((getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) == 0) {
                int[] data = {};
                Object[] out = new Object[1];
                decryptString(data, 14, out);
                String tag = ((String) out[0]).intern();
                AppLog.LogSink logger = AppLog.sink;
                if (logger != null) {
                    logger.log(3, tag, "SSID access blocked (need service type)");
                }
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Base.disableTunnel();
                    }
                });
                return;
            }
            int[] data = {};
            long elapsedRealtime = SystemClock.elapsedRealtime();
            int length = 15 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1);
            Object[] out = new Object[1];
            decryptString(data, length, out);
            String tag = ((String) out[0]).intern();
            AppLog.LogSink logger = AppLog.sink;
            if (logger != null) {
                logger.log(3, tag, "SSID access blocked (need fg)");
            }
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Base.markTunnelActive();
                }
            });
            return;
        }
        // Reached for MODE_IGNORED below API 30, or when location is not foreground-only. These
        // cases are only logged, and the tunnel is left as is.
        int[] data = {};
        int length = TextUtils.indexOf("", "", 0) + 14;
        Object[] out = new Object[1];
        decryptString(data, length, out);
        String tag = ((String) out[0]).intern();
        AppLog.LogSink logger = AppLog.sink;
        if (logger != null) {
            logger.log(3, tag, "SSID access blocked");
        }
    }

    /**
     * stopTunnel and disableTunnel both end in applyTunnel(false). They are kept as separate
     * posted targets for the allowed and blocked paths.
     */
    private static void stopTunnel() {
        tunnelController.applyTunnel(false);
    }

    static void resetTunnelState() {
        tunnelController.setState(0);
    }

    private static void disableTunnel() {
        tunnelController.applyTunnel(false);
    }

    /**
     * Only state 2 moves to 1; any other state value is left unchanged.
     */
    private static void markTunnelActive() {
        if (tunnelController.getState() == 2) {
            tunnelController.setState(1);
        }
    }

    /**
     * PidGuard runs right after super.onCreate and before any field is set, so an older instance
     * is killed before this one builds its components.
     */
    @Override
    public void onCreate() {
        int[] data = {};
        int length = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 14;
        Object[] out = new Object[1];
        decryptString(data, length, out);
        String tag = ((String) out[0]).intern();
        AppLog.LogSink logger = AppLog.sink;
        if (logger != null) {
            logger.log(3, tag, "onCreate");
        }
        super.onCreate();
        PidGuard.enforceSingleInstance(this);
        this.appOps = (AppOpsManager) getSystemService("appops");
        this.connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        this.vpnController = VpnService2.getInstance(new ComponentsProvider());
        final Base thisService = this;
        // The NetworkSource checks connectionMonitor for null because the monitor is assigned only
        // after this HostResolver is constructed.
        this.networkWatcher = new HostResolver(new HostResolver.NetworkSource() {
            @Override
            public final boolean hasNetwork() {
                return thisService.connectionMonitor != null && thisService.connectionMonitor.isAvailable();
            }

            @Override
            public final Network getNetwork() {
                if (thisService.connectionMonitor != null && thisService.connectionMonitor.isAvailable()) {
                    // Waits up to 3000 ms for the monitor's network, where the binder's
                    // getActiveNetwork2 waits 0 ms. If no monitor network is available it returns
                    // null.
                    return thisService.connectionMonitor.awaitNetwork(3000L);
                }
                return null;
            }
        });
        this.connectionMonitor = new NetworkMonitor(this);
        // Notifies the controller's listener once per service creation. onDestroy sends the
        // matching onServiceDestroyed.
        tunnelController.getComponents().onServiceCreated(this);
        if (Build.VERSION.SDK_INT >= 29) {
            // The flag value 1 is AppOpsManager.WATCH_FOREGROUND_CHANGES, so foreground-only
            // changes also reach onOpChanged. onDestroy stops watching under the same SDK check.
            this.appOps.startWatchingMode("android:fine_location", null, 1, this);
            tunnelController.setState(0);
        }
    }

    /**
     * Teardown mirrors onCreate: it stops the op watch, drops the activity callbacks, notifies the
     * listener, and clears the PID record only if it still names this process.
     */
    @Override
    public void onDestroy() {
        int[] data = {};
        int length = "Tracker Mapper".codePointAt(2) - 83;
        Object[] out = new Object[1];
        decryptString(data, length, out);
        String tag = ((String) out[0]).intern();
        AppLog.LogSink logger = AppLog.sink;
        if (logger != null) {
            logger.log(3, tag, "onDestroy");
        }
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= 29) {
            this.appOps.stopWatchingMode(this);
        }
        if (this.lifecycleCallbacks != null) {
            getApplication().unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
            this.lifecycleCallbacks = null;
        }
        tunnelController.getComponents().onServiceDestroyed(this);
        PidGuard.clearPidRecord();
    }

    /**
     * Only logs; removing the app task does not stop the VPN here.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        int[] data = {};
        int length = super.getResources().getString(2131820866).substring(1, 2).length() + 13;
        Object[] out = new Object[1];
        decryptString(data, length, out);
        String tag = ((String) out[0]).intern();
        AppLog.LogSink logger = AppLog.sink;
        if (logger != null) {
            logger.log(3, tag, "onTaskRemoved");
        }
    }

    /**
     * Three bind actions are served. The system action marks the session running and returns
     * VpnService's own binder. The app action wires up listeners and returns vpnCallbacks. The
     * third action, logged as the watchdog bind, reports an event and returns a bare Binder. Any
     * other action, or a null intent, gets null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        int[] data = {};
        int length = super.getResources().getString(2131821719).substring(0, 1).codePointAt(0) - 26;
        Object[] out = new Object[1];
        decryptString(data, length, out);
        String tag = ((String) out[0]).intern();
        if (intent == null) {
            return null;
        }
        // "android.net.VpnService" is VpnService.SERVICE_INTERFACE, the action the system uses
        // when it binds to the VPN.
        if ("android.net.VpnService".equals(intent.getAction())) {
            AppLog.LogSink logger = AppLog.sink;
            if (logger != null) {
                logger.log(3, tag, "onBind(VpnService)");
            }
            getDefaultManager().markRunning();
            return super.onBind(intent);
        }
        if ("com.telteno.vpn.ACTION_BIND".equals(intent.getAction())) {
            AppLog.LogSink logger = AppLog.sink;
            if (logger != null) {
                logger.log(3, tag, "onBind(App)");
            }
            // Hooks the binder into socket protection and the network client before the status
            // listeners are added, so a state event arriving next can already protect sockets.
            ProtectedSocketFactory.setProtector(this.vpnCallbacks);
            AppController.getMonitor().getNetworkClient().setListener(this.vpnCallbacks);
            AppController.getMonitor().addConfigListener(this);
            getVpnStatus().addStateListener(this);
            getVpnStatus().addTimeListener(this);
            if (getVpnStatus().isEnabled()) {
                // Consent can be revoked while the process is stopped. In that case the enabled
                // status is turned off with systemDisconnect instead of starting a tunnel without
                // permission.
                if (isVpnPrepared(this)) {
                    AppLog.LogSink logger2 = AppLog.sink;
                    if (logger2 != null) {
                        logger2.log(3, tag, "");
                    }
                    this.connectionMonitor.start();
                    handleVpnOn();
                } else {
                    AppLog.LogSink logger2 = AppLog.sink;
                    if (logger2 != null) {
                        logger2.log(3, tag, "vpn -> off (consent removed while process was stopped)");
                    }
                    getVpnStatus().setEnabled(false, VpnClient.DisconnectReason.systemDisconnect);
                }
            } else {
                AppLog.LogSink logger2 = AppLog.sink;
                if (logger2 != null) {
                    logger2.log(3, tag, "");
                }
            }
            return this.vpnCallbacks;
        }
        if ("".equals(intent.getAction())) {
            // The restart delay extra defaults to 0 when the watchdog does not supply it.
            long restartDelay = intent.getLongExtra("restartDelay", 0L);
            String message = "onBind(Watchdog): " + restartDelay;
            AppLog.LogSink logger = AppLog.sink;
            if (logger != null) {
                logger.log(3, tag, message);
            }
            try {
                JSONObject event = new JSONObject().put("delay", restartDelay);
                // ApplicationExitInfo exists only from API 30, so older devices report the delay
                // alone.
                if (Build.VERSION.SDK_INT >= 30) {
                    ApplicationExitInfo lastExit = PermissionChecker.findLastExit(this);
                    if (lastExit != null) {
                        event.put("last_exit_description", lastExit.getDescription());
                    }
                }
                // A JSONException from put skips the event but not the return, so the watchdog
                // still gets a Binder.
                AppController.getTracker().sendEvent("vpninfo:watchdog-restart", event, false);
            } catch (JSONException ignored) {
            }
            return new Binder();
        }
        return null;
    }

    /**
     * Called because onUnbind returns true. The system action only marks the session running
     * again. The app action replays the whole onBind path, with its returned binder discarded, to
     * re-add the listeners that onUnbind removed.
     */
    @Override
    public void onRebind(Intent intent) {
        if (intent != null) {
            if ("android.net.VpnService".equals(intent.getAction())) {
                int[] data = {};
                float scrollFriction = ViewConfiguration.getScrollFriction();
                int length = 15 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1);
                Object[] out = new Object[1];
                decryptString(data, length, out);
                String tag = ((String) out[0]).intern();
                AppLog.LogSink logger = AppLog.sink;
                if (logger != null) {
                    logger.log(3, tag, "onRebind(VpnService)");
                }
                getDefaultManager().markRunning();
            } else if ("com.telteno.vpn.ACTION_BIND".equals(intent.getAction())) {
                onBind(intent);
            }
        }
    }

    /**
     * Returning true for every intent asks the system to call onRebind, rather than onBind, on
     * later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (intent != null) {
            if ("android.net.VpnService".equals(intent.getAction())) {
                int[] data = {};
                int length = 14 - (ViewConfiguration.getTapTimeout() >> 16);
                Object[] out = new Object[1];
                decryptString(data, length, out);
                String tag = ((String) out[0]).intern();
                AppLog.LogSink logger = AppLog.sink;
                if (logger != null) {
                    logger.log(3, tag, "onUnbind(VpnService)");
                }
                getDefaultManager().markStopped();
                // The monitor is not stopped at once. After 300 ms stopMonitoring stops it, but
                // only if the status has been disabled by then.
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        Base.this.stopMonitoring();
                    }
                }, 300L);
            } else if ("com.telteno.vpn.ACTION_BIND".equals(intent.getAction())) {
                int[] data = {};
                int length = getApplicationInfo().targetSdkVersion - 20;
                Object[] out = new Object[1];
                decryptString(data, length, out);
                String tag = ((String) out[0]).intern();
                AppLog.LogSink logger = AppLog.sink;
                if (logger != null) {
                    logger.log(3, tag, "onUnbind(App)");
                }
                // Undoes the app-bind registrations, clears the controller profile, and stops the
                // monitor regardless of the VPN status.
                getVpnStatus().removeStateListener(this);
                getVpnStatus().removeTimeListener(this);
                AppController.getMonitor().removeConfigListener(this);
                this.vpnController.clearProfile();
                this.connectionMonitor.stop();
            }
        }
        return true;
    }

    private void stopMonitoring() {
        if (!getVpnStatus().isEnabled()) {
            this.connectionMonitor.stop();
        }
    }

    /**
     * The system calls onRevoke when VPN permission is taken away. The disconnect is posted to the
     * handler so it runs after this callback returns, with systemDisconnect as the reason.
     */
    @Override
    public void onRevoke() {
        int[] data = {};
        Object[] out = new Object[1];
        decryptString(data, 14, out);
        String tag = ((String) out[0]).intern();
        AppLog.LogSink logger = AppLog.sink;
        if (logger != null) {
            logger.log(3, tag, "onRevoke");
        }
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                Base.this.disconnectWithReason(VpnClient.DisconnectReason.systemDisconnect);
            }
        });
    }

    /**
     * A system always-on start (VpnService.SERVICE_INTERFACE action) starts the VPN with reason
     * alwaysOn. The return value is START_NOT_STICKY (2) when the status is disabled, after
     * stopSelf. Otherwise it is START_STICKY (1), so a killed service is recreated with a null
     * intent, which is only logged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            int[] data = {};
            int length = 14 - TextUtils.getOffsetAfter("", 0);
            Object[] out = new Object[1];
            decryptString(data, length, out);
            String tag = ((String) out[0]).intern();
            AppLog.LogSink logger = AppLog.sink;
            if (logger != null) {
                logger.log(3, tag, "onStartCommand: null intent");
            }
        } else {
            StringBuilder sb = new StringBuilder("onStartCommand: ").append(intent.getAction());
            int[] data = {};
            Object[] out = new Object[1];
            decryptString(data, 14, out);
            String tag = ((String) out[0]).intern();
            String message = sb.toString();
            AppLog.LogSink logger = AppLog.sink;
            if (logger != null) {
                logger.log(3, tag, message);
            }
            if ("android.net.VpnService".equals(intent.getAction())) {
                VpnManager2.getInstance().startVpn(VpnClient.DisconnectReason.alwaysOn);
            }
        }
        if (!getVpnStatus().isEnabled()) {
            stopSelf();
            return 2;
        }
        return 1;
    }

    /**
     * With consent, the cert check and a selected site are both required. Then the site is set,
     * the service is promoted through startForegroundService, and the tunnel is applied. A failed
     * cert check or a missing site aborts the connection. Without consent, callbacks are
     * registered once and the consent screen is launched.
     */
    final void handleVpnOn() {
        if (isVpnPrepared(this)) {
            if (AppController.getMonitor().verifyCert()) {
                ServerConfig.Site site = AppController.getMonitor().getSelectedSite();
                if (site != null) {
                    this.vpnController.setSite(site);
                    Intent intent = new Intent(this, Base.class);
                    intent.setAction(selfClassName);
                    startForegroundService(intent);
                    tunnelController.applyTunnel(true);
                    return;
                }
                int[] data = {};
                float minVolume = AudioTrack.getMinVolume();
                int length = (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 14;
                Object[] out = new Object[1];
                decryptString(data, length, out);
                String tag = ((String) out[0]).intern();
                AppLog.LogSink logger = AppLog.sink;
                if (logger != null) {
                    logger.log(5, tag, "handleVpnOn: no site");
                }
                AppController.getMonitor().abortConnection();
                return;
            }
            int[] data = {};
            int length = KeyEvent.normalizeMetaState(0) + 14;
            Object[] out = new Object[1];
            decryptString(data, length, out);
            String tag = ((String) out[0]).intern();
            AppLog.LogSink logger = AppLog.sink;
            if (logger != null) {
                logger.log(5, tag, "handleVpnOn: verifyCert returned false");
            }
            AppController.getMonitor().abortConnection();
            return;
        }
        // The callback relaunches consent whenever any other activity is created while the status
        // is enabled. It skips VpnConsentActivity so consent does not trigger itself.
        if (this.lifecycleCallbacks == null) {
            final Base thisService = this;
            this.lifecycleCallbacks = new ActivityCallbacks() {
                @Override
                public final void onActivityCreated(Activity activity, Bundle bundle) {
                    if (!(activity instanceof VpnConsentActivity) && Base.getVpnStatus().isEnabled()) {
                        thisService.registerLifecycle();
                    }
                }
            };
            getApplication().registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
            registerLifecycle();
        }
    }

    private void registerLifecycle() {
        // The receiver gets this service and its handler, so the consent result comes back on the
        // service's looper.
        VpnConsentActivity.launch(this, new ConsentReceiver(this, this.handler));
    }

    /**
     * Tells the session to stop with the given reason, then stops the controller process.
     */
    private void disconnectWithReason(VpnClient.DisconnectReason sessionFlag) {
        VpnManager2.getInstance().stopVpn(sessionFlag);
        this.vpnController.stopProcess();
    }

    /**
     * VpnService.prepare returns null once consent has been given; any returned intent means
     * consent is still needed, so the result is false. A NullPointerException or
     * IllegalStateException from prepare is passed to handleTunnelError and also yields false. The
     * NPE is replaced by a new one whose message names the call.
     */
    private static boolean isVpnPrepared(Context context) {
        try {
            if (VpnService.prepare(context) != null) {
                return false;
            }
        } catch (NullPointerException exception) {
            tunnelController.handleTunnelError(new NullPointerException("VpnService.prepare"));
            return false;
        } catch (IllegalStateException exception) {
            tunnelController.handleTunnelError(exception);
            return false;
        }
        return true;
    }

    /**
     * Reads the activate_vpn op for this uid and package without throwing. Only mode 0
     * (MODE_ALLOWED) counts as permission.
     */
    public static boolean hasVpnPermission(Context context) {
        return ((AppOpsManager) context.getSystemService("appops"))
                .checkOpNoThrow("android:activate_vpn", android.os.Process.myUid(), context.getPackageName()) == 0;
    }

    /**
     * Worked cases: on API 34 with the VPN op allowed, fine location held and its op at 0, the
     * result is 1024|8 = 1032. On API 34 with the location op not 0, it is 1024. On API 29 with
     * fine location, it is 8. Below 29 it is always 0.
     */
    public static int getForegroundServiceFlags(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        int flags;
        // 1024: system-exempted foreground service type
        if (sdk >= 34 && hasVpnPermission(context)) {
            flags = 1024;
        } else {
            flags = 0;
        }
        if (sdk >= 29 && Network2.hasFineLocation(context)) {
            if (sdk >= 34 && Network2.getFineLocationOp(context) != 0) {
                return flags;
            }
            // 8: location foreground service type
            flags |= 8;
        }
        return flags;
    }

    /**
     * Empty data returns the empty string before any key work, so length only matters for
     * non-empty input. Otherwise each pass reads two ints as one 64-bit block and runs 16 rounds
     * that XOR in roundKeys[0..15] and mix through CipherState2.feistel and CipherMix.combine. It
     * then swaps halves and XORs in roundKeys[16] and [17], so keyData needs at least 18 entries.
     * The output is cut to length chars.
     */
    private static void decryptString(int[] data, int length, Object[] out) {
        if (data.length == 0) { out[0] = ""; return; }
        CipherState2 state = new CipherState2();
        char[] block = new char[4];
        char[] chars = new char[data.length * 2];
        int[] keys = keyData;
        if (keys != null) {
            int count = keys.length;
            int[] decoded = new int[count];
            for (int index = 0; index < count; index++) {
                decoded[index] = DecoderForms.decode(keys[index]);
            }
            keys = decoded;
        }
        int keyCount = keys.length;
        int[] roundKeys = new int[keyCount];
        int[] source = keyData;
        if (source != null) {
            int count = source.length;
            int[] decoded = new int[count];
            for (int index = 0; index < count; index++) {
                decoded[index] = DecoderForms.decode(source[index]);
            }
            source = decoded;
        }
        // roundKeys is a fresh decoded copy, so swapKeys reorders only this call's keys and never
        // keyData itself.
        System.arraycopy(source, 0, roundKeys, 0, keyCount);
        state.index = 0;
        while (state.index < data.length) {
            block[0] = (char) (data[state.index] >> 16);
            block[1] = (char) data[state.index];
            block[2] = (char) (data[state.index + 1] >> 16);
            block[3] = (char) data[state.index + 1];
            state.left = (block[0] << 16) + block[1];
            state.right = (block[2] << 16) + block[3];
            CipherState2.swapKeys(roundKeys);
            for (int round = 0; round < 16; round++) {
                state.left ^= roundKeys[round];
                int mixed = CipherMix.combine(state, CipherState2.feistel(state.left), state, state);
                state.left = state.right;
                state.right = mixed;
            }
            int left = state.left;
            state.left = state.right;
            state.right = left;
            state.right ^= roundKeys[16];
            state.left ^= roundKeys[17];
            block[0] = (char) (state.left >>> 16);
            block[1] = (char) state.left;
            block[2] = (char) (state.right >>> 16);
            block[3] = (char) state.right;
            CipherState2.swapKeys(roundKeys);
            // Each block writes four chars starting at index*2, so the chars array, sized
            // data.length*2, holds the whole output.
            chars[state.index * 2] = block[0];
            chars[state.index * 2 + 1] = block[1];
            chars[state.index * 2 + 2] = block[2];
            chars[state.index * 2 + 3] = block[3];
            CipherStep.Counter.advance(state, state);
        }
        out[0] = new String(chars, 0, length);
    }

    /**
     * Public entry that sets the controller state back to 0.
     */
    public static void resetTunnel() {
        resetTunnelState();
    }

    static void initKeyData() {
        keyData = new int[]{};
    }

    /**
     * Config errors are ignored by this service; only onConfigChanged acts.
     */
    @Override
    public final void onConfigError(ErrorDescriptor errorDescriptor) {
    }

    /**
     * TunnelSession tracks the system's VPN binding (markRunning, markStopped) separately from the
     * user-facing status in VpnManager2.
     */
    private static TunnelSession getDefaultManager() {
        return TunnelSession.getInstance();
    }

    /**
     * The view of the service offered to app-side code. The binder from onBind and NullVpnHost
     * both implement it.
     */
    public interface VpnHost {
        boolean isLockdown();

        boolean protectSocket(Socket socket);

        void reconnect();

        boolean isAlwaysOn();

        boolean isRunning();

        Network getActiveNetwork2();

        boolean isVpnActive();
    }

    /**
     * Every query returns false or null, and reconnect does nothing.
     */
    public static final class NullVpnHost implements VpnHost {
        @Override
        public final boolean isLockdown() {
            return false;
        }

        @Override
        public final boolean protectSocket(Socket socket) {
            return false;
        }

        @Override
        public final void reconnect() {
        }

        @Override
        public final boolean isAlwaysOn() {
            return false;
        }

        @Override
        public final boolean isVpnActive() {
            return false;
        }

        @Override
        public final Network getActiveNetwork2() {
            return null;
        }

        @Override
        public final boolean isRunning() {
            return false;
        }
    }

    /**
     * Passed to VpnService2.getInstance in onCreate. Its getters read the live fields of the
     * enclosing service, so getMonitor sees connectionMonitor even though that field is assigned
     * after this object is built.
     */
    final class ComponentsProvider implements ServiceComponents {
        private Base service;

        @Override
        public final VpnService.Builder newBuilder() {
            // VpnService.Builder is an inner class, so it needs the enclosing service instance to
            // be created.
            return this.service.new Builder();
        }

        @Override
        public final TunnelController getTunnelController() {
            return Base.tunnelController;
        }

        @Override
        public final NetworkMonitor getMonitor() {
            return this.service.connectionMonitor;
        }

        @Override
        public final HostResolver getNetworkWatcher() {
            return this.service.networkWatcher;
        }

        @Override
        public final VpnService getVpnService() {
            return this.service;
        }

        private ComponentsProvider() {
            this.service = Base.this;
        }
    }

    /**
     * Keeps the running process's pid under the "PID" setting, so a later service start can find
     * and kill an older process of the same package.
     */
    static final class PidGuard {
        /**
         * Key that DecoderForms.q mixes into every char in decodeString.
         */
        private static int charKey = 1434181370;

        static void enforceSingleInstance(Context context) {
            int pid = AppController.getSettings().getInt("PID", 0);
            // A recorded pid of 0, or one equal to this process, skips the check and goes straight
            // to rewriting the record.
            if (pid != 0 && pid != android.os.Process.myPid()) {
                Locale locale = Locale.US;
                File file = new File(String.format(locale, "/proc/%d/cmdline", pid));
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line = reader.readLine();
                    // The cmdline file separates its arguments with NUL characters, and trim
                    // removes those because they are below U+0020. So a process matches only if
                    // its name is exactly the package name, and a pid reused by another app does
                    // not.
                    if (line != null && context.getPackageName().equals(line.trim())) {
                        char[] data = {};
                        int offset = (ViewConfiguration.getScrollDefaultDelay() >> 16) + 153;
                        int rotation = 7 - (ViewConfiguration.getMaximumFlingVelocity() >> 16);
                        int length = TextUtils.getOffsetBefore("", 0) + 14;
                        Object[] out = new Object[1];
                        decodeString(true, data, offset, rotation, length, out);
                        String tag = ((String) out[0]).intern();
                        String message = String.format(locale, "kill other instance: pid=%d", pid);
                        AppLog.LogSink logger = AppLog.sink;
                        if (logger != null) {
                            logger.log(3, tag, message);
                        }
                        AppController.getTracker().sendEvent("vpnerror:service:kill-other", null, true);
                        // The other instance's process is killed only after the kill event has
                        // been sent.
                        android.os.Process.killProcess(pid);
                    }
                } catch (FileNotFoundException exception) {
                    // no process with the recorded pid
                } catch (IOException exception) {
                    char[] data = {};
                    int offset = 153 - View.MeasureSpec.getSize(0);
                    int rotation = (android.os.Process.getThreadPriority(0) + 20 >> 6) + 7;
                    int length = -16777202 - Color.rgb(0, 0, 0);
                    Object[] out = new Object[1];
                    decodeString(true, data, offset, rotation, length, out);
                    String tag = ((String) out[0]).intern();
                    String stackTraceString = Log.getStackTraceString(exception);
                    AppLog.LogSink logger = AppLog.sink;
                    if (logger != null) {
                        logger.log(5, tag, stackTraceString);
                    }
                }
            }
            // Always reached, even after a kill or a read error, so the record names this process
            // from here on.
            AppController.getSettingsEditor().putInt("PID", android.os.Process.myPid()).apply();
        }

        /**
         * Removes the record only when it names this process, so a newer instance's pid is never
         * erased.
         */
        static void clearPidRecord() {
            if (AppController.getSettings().getInt("PID", 0) == android.os.Process.myPid()) {
                AppController.getSettingsEditor().remove("PID").apply();
            }
        }

        /**
         * Empty data returns the empty string at once. Otherwise each char is shifted by offset
         * and passed through DecoderForms.q with charKey. The result is then rotated left by
         * rotation and reversed if asked. Example: "abcde" with rotation 2 becomes "cdeab", and
         * reversing that gives "baedc".
         */
        private static void decodeString(boolean reverse, char[] data, int offset, int rotation, int length, Object[] out) {
            if (data.length == 0) { out[0] = ""; return; }
            CharCipherState state = new CharCipherState();
            char[] result = new char[length];
            state.index = 0;
            while (state.index < length) {
                state.current = data[state.index];
                result[state.index] = (char) (state.current + offset);
                int index = state.index;
                result[index] = DecoderForms.q(result[index], charKey);
                CharCipherStep.advance(state, state);
            }
            if (rotation > 0) {
                state.rotation = rotation;
                char[] copy = new char[length];
                System.arraycopy(result, 0, copy, 0, length);
                // The chars in front of the rotation point move to the end, and the rest move to
                // the front.
                System.arraycopy(copy, 0, result, length - state.rotation, state.rotation);
                System.arraycopy(copy, state.rotation, result, 0, length - state.rotation);
            }
            if (reverse) {
                char[] reversed = new char[length];
                state.index = 0;
                while (state.index < length) {
                    reversed[state.index] = result[length - state.index - 1];
                    CharCipherStep.advance(state, state);
                }
                result = reversed;
            }
            out[0] = new String(result);
        }
    }

    /**
     * Abstract hooks the app supplies for tunnel changes, error reporting and bind failures. It
     * also holds an int state that Base resets to 0 and that markTunnelActive moves from 2 to 1.
     */
    public abstract static class TunnelController {
        private int state;

        public void setState(int state) {
            this.state = state;
        }

        final int getState() {
            return this.state;
        }

        /**
         * Forwards the on/off decision to the listener returned by getComponents.
         */
        private void applyTunnel(boolean enabled) {
            VpnManager2.getInstance().getCount();
            getComponents().onTunnelChanged(enabled);
        }

        static void logConsentRequired() {
            CrashLogger.reportError("vpnerror:opentun:consent", null, null);
        }

        /**
         * Every exception is reported first, then mapped by the first matching message. "Cannot
         * bind" on API 26 only leads to onBindFailed. "Cannot create interface" and "Unavailable
         * in lockdown mode" map to their exclusion errors. A SecurityException about
         * INTERACT_ACROSS_USERS counts only while AppVpnOffPackages is non-empty. Other exceptions
         * are only reported.
         */
        final void handleTunnelError(Exception exc) {
            CrashLogger.reportError("vpnerror:opentun:exception", exc, null);
            if (exc instanceof IllegalStateException) {
                String message = exc.getMessage();
                if (message != null) {
                    if (Build.VERSION.SDK_INT == 26 && message.contains("Cannot bind")) {
                        onBindFailed();
                        return;
                    }
                    if (message.contains("Cannot create interface")) {
                        reportError(Events.SplitTunnelController.ExclusionError.CANNOT_CREATE_INTERFACE);
                        return;
                    }
                    if (message.contains("Unavailable in lockdown mode")) {
                        reportError(Events.SplitTunnelController.ExclusionError.BLOCKED_BY_ALWAYS_ON_VPN_APP);
                    }
                }
                return;
            }
            if (exc instanceof SecurityException) {
                String message = exc.getMessage();
                if (message != null && message.contains("android.permission.INTERACT_ACROSS_USERS")
                        && !PrefsStore.getStringSet("AppVpnOffPackages").isEmpty()) {
                    reportError(Events.SplitTunnelController.ExclusionError.CANNOT_EXCLUDE_APPS_WITH_RESTRICTED_USER);
                }
            }
        }

        protected abstract TunnelListener getComponents();

        protected abstract void reportError(Events.SplitTunnelController.ExclusionError siteStatus);

        protected abstract void onBindFailed();

        public interface TunnelListener {
            void onTunnelChanged(boolean enabled);

            void onServiceDestroyed(Service service);

            void onServiceCreated(Service service);
        }
    }

    /**
     * Extends Binder so onBind can return it, and implements VpnHost so the app can call the
     * service through it. The private constructor limits subclasses to the anonymous one in Base's
     * constructor.
     */
    abstract static class BaseVpnBinder extends Binder implements VpnHost {
        private BaseVpnBinder() {
        }
    }

    /**
     * What VpnService2 receives from the service: the builder factory, the tunnel controller, the
     * monitor, the network watcher and the service itself.
     */
    interface ServiceComponents {
        NetworkMonitor getMonitor();

        VpnService getVpnService();

        HostResolver getNetworkWatcher();

        TunnelController getTunnelController();

        VpnService.Builder newBuilder();
    }
}
