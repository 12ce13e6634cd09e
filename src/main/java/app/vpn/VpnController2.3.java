/*
 * Connects a host-facing VPN API to app-wide VPN services. start() creates the EventDispatcher and
 * registers this controller with the monitor, config, store, shared preferences, VPN state and, on
 * API 29 and later, the VPN-activation app op. After that, callbacks from those sources are handed
 * out by type to the observers in the listener sets. The EventDispatcher passes session refreshes,
 * events and state changes only to the newest pending item. The connection state, the status
 * request and the listener registration go through the shared monitor
 * (AppController.getMonitor()), so start() must run before any method that reaches queueState.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Receives callbacks from many sources through its interfaces; each one is handled on whatever
 * thread the source calls it.
 */
public final class VpnController2 extends AppController implements Host, Dispatcher.Callback, Lifecycle.Listener,
        AppConfig.Listener, VpnState.Listener, Store.ChangeListener, Store.Validator, Store.GatewayListener,
        SharedPreferences.OnSharedPreferenceChangeListener, AppOpsManager.OnOpChangedListener {
    static int opCounter;
    static int sequence2;

    private final Persistence.Storage settings;
    private final Host.State appState;
    private final Dispatcher.Logger logger;
    private final VpnApi.Config config;

    /**
     * A copy-on-write set, so each loop walks a snapshot and observers may add or remove
     * themselves during a callback without breaking the iteration; adding an observer twice keeps
     * one entry.
     */
    private final Set<VpnApi.Observer> listeners = new CopyOnWriteArraySet<>();

    private final ControllerHandler handler = new ControllerHandler(this);

    /**
     * Clients notified when the selected site changes; see onSharedPreferenceChanged.
     */
    private final Set<VpnApi.EventCallback> clientListeners = new CopyOnWriteArraySet<>();

    /**
     * Null until start() assigns it, so getSessionQueue() needs start() to have run first.
     */
    private EventDispatcher queueState;
    private VpnApi.SessionState settings2;
    /**
     * Timestamp of the last successful forced status request, used by requestForcedStatus() to
     * skip requests that come too soon after it.
     */
    private long lastConnectTime;

    /**
     * Adapts a dispatcher result to the public callback: a success reports the current profile and
     * a failure reports a translated reason.
     */
    final class ConfigCallback implements Dispatcher.ResultCallback {
        private final VpnApi.Callback callback;
        private VpnController2 owner;

        ConfigCallback(VpnApi.Callback callback) {
            this.owner = VpnController2.this;
            this.callback = callback;
        }

        @Override
        public final void onSuccess() {
            // The callback receives the profile first, and the running service is refreshed only
            // while the VPN state reports active.
            callback.onSuccess(owner.getProfile());
            if (AppController.getVpnState().isActive()) {
                AppController.getService().refresh();
            }
        }

        @Override
        public final void onFailure(Dispatcher.ResultCallback.Reason reason) {
            callback.onFailure(convertEvent(reason));
        }

        /**
         * Maps each reason one to one; any reason outside the five listed ones becomes
         * UnknownReason.
         */
        private VpnApi.Callback.Failure convertEvent(Dispatcher.ResultCallback.Reason reason) {
            switch (reason) {
                case BadParameter:
                    return VpnApi.Callback.Failure.BadParameter;
                case SubNotExt:
                    return VpnApi.Callback.Failure.SubNotExt;
                case InvalidToken:
                    return VpnApi.Callback.Failure.InvalidToken;
                case Again:
                    return VpnApi.Callback.Failure.Again;
                case RequestFailed:
                    return VpnApi.Callback.Failure.RequestFailed;
                default:
                    return VpnApi.Callback.Failure.UnknownReason;
            }
        }
    }

    /**
     * A stateless action: writeToParcel writes nothing and CREATOR builds a new instance without
     * reading the parcel, so a parcel round trip loses no data.
     */
    public static final class MainThreadAction implements VpnApi.Item.Action {
        public static final Parcelable.Creator<MainThreadAction> CREATOR
                = new Parcelable.Creator<MainThreadAction>() {
            @Override
            public MainThreadAction createFromParcel(Parcel source) {
                return new MainThreadAction();
            }

            @Override
            public MainThreadAction[] newArray(int size) {
                return new MainThreadAction[size];
            }
        };

        private MainThreadAction() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        /**
         * Updates the monitor directly when isMainThread() allows it; otherwise the call is
         * wrapped in a task and run on a handler bound to the main looper, which calls
         * notifyChanged() again from there.
         */
        @Override
        public final void notifyChanged() {
            if (VpnController2.isMainThread()) {
                AppController.getMonitor().update();
            } else {
                final MainThreadAction self = this;
                new HandlerBlockingTask() {
                    @Override
                    public final Object call() {
                        self.notifyChanged();
                        return null;
                    }
                }.runOnHandler(new Handler(Looper.getMainLooper()));
            }
        }
    }

    /**
     * Holds a deque of pending items, and only the last one added hears refreshes, events and
     * state changes; when the deque is empty these are dropped.
     */
    static final class EventDispatcher extends Base.EventSink {
        final Deque<VpnApi.Item> pending = new ArrayDeque<>();
        /**
         * Starts at 0, so a first state of 0 still gets through because of the rule for 0.
         */
        int lastState = 0;
        final Context context;
        private final SessionHandler sessionHandler;

        EventDispatcher(VpnController2 controller, VpnApi.Options options, ControllerHandler handler) {
            context = controller;
            sessionHandler = new SessionHandler(controller, options, handler);
        }

        @Override
        public final Base.EventSink.Handler getHandler() {
            return sessionHandler;
        }

        @Override
        public final void onRefresh() {
            if (!pending.isEmpty()) {
                pending.getLast().onRefresh();
            }
        }

        @Override
        public final void onEvent(VpnApi.Item.Event event) {
            if (!pending.isEmpty()) {
                pending.getLast().onEvent(event);
            }
        }

        @Override
        public final void onStateChanged(int state) {
            // The base sink always sees the change, even on API levels below 29 where the items
            // are skipped.
            super.onStateChanged(state);
            if (Build.VERSION.SDK_INT >= 29) {
                // The newest item hears every change, and state 0 even when repeated.
                if (!pending.isEmpty() && (state != lastState || state == 0)) {
                    pending.getLast().onStateChanged(state);
                }
                // Recorded even when no item is pending. For example, if 3 arrives with an empty
                // deque and then 3 arrives again after an item is added, the new item never hears
                // it.
                lastState = state;
            }
        }
    }

    /**
     * Setup order matters: the profile is cleared and the dispatcher is built before initialize()
     * receives it, and the monitor gets its storage and logger before its first update().
     */
    public final void start(int deviceId, VpnApi.Options options, Host.Delegate delegate, Diagnostics.Reporter reporter, Tracker tracker, String pkg) {
        Profile.of(this).set((String) null);
        queueState = new EventDispatcher(this, options, handler);
        initialize(new DelegateAdapter(delegate), 2131034120, queueState, reporter, tracker);
        Lifecycle.register(this);
        AppController.getMonitor().setStorage(settings);
        AppController.getMonitor().setLogger(logger);
        AppController.getMonitor().addCallback(this);
        AppController.getMonitor().update();
        AppController.getConfig().addListener(this);
        // The casts pick the register overload, because this class implements both Store.Validator
        // and Store.GatewayListener.
        AppController.getStore().register((Store.Validator) this);
        AppController.getStore().addChangeListener(this);
        AppController.getStore().register((Store.GatewayListener) this);
        AppController.getSettings().registerOnSharedPreferenceChangeListener(this);
        AppController.getVpnState().addListener(this);
        HalfDailyReceiver.schedule(this);
        // Syncs the monitor once the tracker reports that it is ready.
        AppController.getTracker().addCallback(new Tracker.ReadyCallback() {
            @Override
            public final void onReady() {
                AppController.getMonitor().sync();
            }
        });
        // The watch is registered with a null package name, which covers all packages; this is why
        // onOpChanged checks the package name.
        if (Build.VERSION.SDK_INT >= 29) {
            int i = sequence2 + 83;
            opCounter = i % 128;
            ((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE)).startWatchingMode("android:activate_vpn", null, 0, this);
        }
        int i2 = sequence2 + 113;
        opCounter = i2 % 128;
        if (i2 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Compares the main looper's thread with the calling thread.
     */
    private static boolean isMainThread() {
        int i = opCounter + 25;
        sequence2 = i % 128;
        boolean onMainThread = false;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            int i2 = sequence2 + 83;
            opCounter = i2 % 128;
            if (i2 % 2 == 0) {
                onMainThread = true;
            }
        }
        return onMainThread;
    }

    /**
     * Returns the live pending deque of the dispatcher, not a copy, so changes made through it are
     * seen by EventDispatcher.
     */
    private Deque<VpnApi.Item> getSessionQueue() {
        int i = sequence2 + 23;
        opCounter = i % 128;
        if (i % 2 == 0) {
            return queueState.pending;
        }
        Deque<VpnApi.Item> pending = queueState.pending;
        int i2 = 89 / 0;
        return pending;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Clients are told about a site-selection change only when the monitor has a selected
        // site; with no site selected, nothing is sent.
        if ("SiteSelectionActive".equals(key)) {
            int i = sequence2 + 91;
            opCounter = i % 128;
            if (i % 2 != 0) {
                Session.Site site = AppController.getMonitor().getSelectedSite();
                ((Object) null).hashCode();
                if (site == null) {
                    return;
                }
            } else if (AppController.getMonitor().getSelectedSite() == null) {
                return;
            }
            int i2 = sequence2 + 103;
            opCounter = i2 % 128;
            for (VpnApi.EventCallback client : clientListeners) {
                client.onSiteSelectionChanged();
            }
        } else if ("AppVpnOffPackages".equals(key)) {
            int i = opCounter + 97;
            sequence2 = i % 128;
            Iterator<VpnApi.Observer> iterator = listeners.iterator();
            if (i % 2 == 0) {
                ((Object) null).hashCode();
            }
            while (iterator.hasNext()) {
                VpnApi.Observer observer = iterator.next();
                if (observer instanceof Host.AppExclusionObserver) {
                    ((Host.AppExclusionObserver) observer).onExcludedAppsChanged();
                }
            }
        } else if ("settings_trusted_wifis".equals(key)) {
            for (VpnApi.Observer observer : listeners) {
                if (observer instanceof Host.TrustedWifiObserver) {
                    ((Host.TrustedWifiObserver) observer).onTrustedWifisChanged();
                    int i = sequence2 + 121;
                    opCounter = i % 128;
                }
            }
        } else if ("settings_automatic_killswitch".equals(key)) {
            int i = opCounter + 5;
            sequence2 = i % 128;
            boolean checkAutomaticKillswitchEnabled = isAutomaticKillswitch();
            Iterator<VpnApi.Observer> observerIterator = listeners.iterator();
            while (observerIterator.hasNext()) {
                int i2 = sequence2 + 125;
                opCounter = i2 % 128;
                VpnApi.Observer observer = observerIterator.next();
                if (observer instanceof Host.KillSwitchObserver) {
                    int i3 = opCounter + 23;
                    sequence2 = i3 % 128;
                    if (i3 % 2 == 0) {
                        ((Host.KillSwitchObserver) observer).onKillSwitchChanged(checkAutomaticKillswitchEnabled);
                        int i4 = 20 / 0;
                    } else {
                        ((Host.KillSwitchObserver) observer).onKillSwitchChanged(checkAutomaticKillswitchEnabled);
                    }
                }
            }
        } else if ("VpnNetworkPolicy".equals(key)) {
            int i = sequence2 + 125;
            opCounter = i % 128;
            Iterator<VpnApi.Observer> iterator = listeners.iterator();
            if (i % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            while (iterator.hasNext()) {
                VpnApi.Observer observer = iterator.next();
                if (observer instanceof Host.NetworkPolicyObserver) {
                    ((Host.NetworkPolicyObserver) observer).onNetworkPolicyChanged();
                }
            }
        }
    }

    @Override
    public final void onOpChanged(String op, String packageName) {
        int i = opCounter + 29;
        sequence2 = i % 128;
        if ("android:activate_vpn".equals(op) && getPackageName().equals(packageName)) {
            int i2 = sequence2 + 21;
            opCounter = i2 % 128;
            Iterator<VpnApi.Observer> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                int i3 = sequence2 + 49;
                opCounter = i3 % 128;
                VpnApi.Observer observer = iterator.next();
                boolean isMarker = observer instanceof VpnApi.MarkerListener;
                if (i3 % 2 != 0) {
                    ((Object) null).hashCode();
                }
                if (isMarker) {
                    Base.hasVpnPermission(this);
                }
            }
        }
    }

    /**
     * True only when isVpnReady() holds and the app config is active; if either check fails, the
     * result is false.
     */
    private static boolean isKillSwitchActive() {
        int i = sequence2 + 9;
        opCounter = i % 128;
        boolean z = true;
        if (!isVpnReady() || !AppController.getConfig().isActive()) {
            z = false;
        }
        int i2 = sequence2 + 83;
        opCounter = i2 % 128;
        if (i2 % 2 != 0) {
            ((Object) null).hashCode();
        }
        return z;
    }

    /**
     * The VPN counts as not ready when the monitor has no session or is not available; otherwise
     * the result comes from AppConfig.isReady().
     */
    private static boolean isVpnReady() {
        int i = sequence2 + 19;
        opCounter = i % 128;
        if (i % 2 != 0) {
            AppController.getMonitor().getSession();
            int i2 = 1 / 0;
        } else if (AppController.getMonitor().getSession() == null) {
            int i3 = sequence2 + 109;
            opCounter = i3 % 128;
            return false;
        }
        int i4 = opCounter + 33;
        sequence2 = i4 % 128;
        if (i4 % 2 != 0) {
            if (!AppController.getMonitor().isAvailable()) {
                int i5 = sequence2 + 109;
                opCounter = i5 % 128;
                return false;
            }
        } else {
            AppController.getMonitor().isAvailable();
            ((Object) null).hashCode();
        }
        AppController.getConfig();
        boolean ready = AppConfig.isReady();
        int i6 = sequence2 + 109;
        opCounter = i6 % 128;
        return ready;
    }

    @Override
    public final VpnApi.SessionStats getProfile() {
        int i = opCounter + 53;
        sequence2 = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return appState;
    }

    @Override
    public final Host.State getPolicy() {
        int i = opCounter + 107;
        sequence2 = i % 128;
        Host.State profile = appState;
        int i3 = opCounter + 9;
        sequence2 = i3 % 128;
        if (!(i3 % 2 == 0)) {
            return profile;
        }
        int i4 = 66 / 0;
        return profile;
    }

    @Override
    public final boolean requestForcedStatus() {
        long elapsed = TimeUtil.elapsedSince(lastConnectTime);
        if (elapsed >= 0L) {
            int i = sequence2 + 95;
            opCounter = i % 128;
            AppController.getMonitor();
            if (elapsed <= Dispatcher.getTimeoutSeconds() * 1000L) {
                int i2 = sequence2 + 81;
                opCounter = i2 % 128;
                return false;
            }
        }
        Dispatcher monitor = AppController.getMonitor();
        VpnApi.StatusCallback statusListener = new VpnApi.StatusCallback() {
            private VpnApi.StatusCallback next = null;

            @Override
            public final void onStatus(VpnApi.StatusResult result) {
                // Only a successful result moves lastConnectTime forward, so a failed request does
                // not start a new throttle window.
                if (result.isSuccess()) {
                    lastConnectTime = TimeUtil.now();
                }
                VpnApi.StatusCallback nextCallback = next;
                if (nextCallback != null) {
                    nextCallback.onStatus(result);
                }
            }
        };
        // Returns whatever the monitor reports for the "forceClientStatus" request.
        boolean z = monitor.request(statusListener, "forceClientStatus");
        int i3 = sequence2 + 77;
        opCounter = i3 % 128;
        if (i3 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return z;
    }

    /**
     * Maps a raw status code to a connection state: 0 and 4 give DISCONNECTED, 2 and 5 give
     * CONNECTING, and a code outside 0 to 6, such as 7, gives UNKNOWN.
     */
    private static VpnApi.ConnectionState stateFromCode(int code) {
        switch (code) {
            case 0:
            case 4:
                int i = sequence2 + 15;
                opCounter = i % 128;
                return VpnApi.ConnectionState.DISCONNECTED;
            case 1:
                VpnApi.ConnectionState connectionState = VpnApi.ConnectionState.NO_NETWORK;
                int i3 = sequence2 + 61;
                opCounter = i3 % 128;
                return connectionState;
            case 2:
            case 5:
                return VpnApi.ConnectionState.CONNECTING;
            case 3:
                return VpnApi.ConnectionState.CONNECTED;
            case 6:
                return VpnApi.ConnectionState.SUSPENDED;
            default:
                return VpnApi.ConnectionState.UNKNOWN;
        }
    }

    @Override
    public final VpnApi.ConnectionState getState() {
        int i = sequence2 + 21;
        opCounter = i % 128;
        VpnApi.ConnectionState connectionState = stateFromCode(AppController.getVpnState().getStatusCode());
        int i3 = opCounter + 3;
        sequence2 = i3 % 128;
        if (i3 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return connectionState;
    }

    @Override
    public final void dispatchEvent(VpnApi.FullListener client) {
        int i = opCounter + 75;
        sequence2 = i % 128;
        if (!(i % 2 == 0)) {
            addListener(client);
        } else {
            addListener(client);
            ((Object) null).hashCode();
        }
    }

    @Override
    public final void addListener(VpnApi.Observer observer) {
        listeners.add(observer);
        if (observer instanceof Host.AttachObserver) {
            int i = opCounter + 23;
            sequence2 = i % 128;
            if (!(i % 2 == 0)) {
                ((Host.AttachObserver) observer).onAttached();
            } else {
                ((Host.AttachObserver) observer).onAttached();
                int i2 = 52 / 0;
            }
        }
        if (AppLifecycleTracker.isStarted()) {
            int i = sequence2 + 113;
            opCounter = i % 128;
            if (i % 2 != 0) {
                ((Object) null).hashCode();
            }
            if (!(observer instanceof VpnApi.SessionListener) && !(observer instanceof VpnApi.TrafficListener)) {
                return;
            }
            AppController.getMonitor().update();
        }
    }

    @Override
    public final void removeListener(VpnApi.Observer listener) {
        int i = opCounter + 75;
        sequence2 = i % 128;
        listeners.remove(listener);
        if (i % 2 == 0) {
            int i2 = 49 / 0;
        }
        int i3 = sequence2 + 57;
        opCounter = i3 % 128;
    }
}
