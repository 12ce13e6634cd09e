/*
 * Connects the app's VPN back end to its UI. The controller registers with the monitor,
 * subscription status, protection store, session timer, shared preferences and app-op service, and
 * passes each of their callbacks on to the matching registered listeners. Listeners sit in
 * copy-on-write sets, and dispatch picks targets by instanceof, so one object can receive several
 * kinds of event. The split-tunnel controllers that EventDispatcher holds form a session queue,
 * and messages, errors and tunnel states reach only its last element. start must run before the
 * rest, because it creates that dispatcher and attaches the callbacks that the constructor builds.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each listener interface implemented here is one that start registers this object for: monitor
 * observer, lifecycle validator, subscription details, session timer, the three protection layers
 * and preference changes. The app-op listener is registered only on API 29 and up.
 */
public final class VpnController2 extends AppController
        implements
        Events, Host, VpnClient,
        Dispatcher.Observer,
        Lifecycle.Validator,
        Scheduler.SubscriptionDetailListener,
        SessionTimer.TimerListener,
        ProtectionSettings.BrowsingListener,
        ProtectionSettings.TrackingListener,
        ProtectionSettings.GatewayListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        AppOpsManager.OnOpChangedListener {

    /**
     * The general listener set. Each dispatch method walks it and tests every element with
     * instanceof, so a single listener that implements several interfaces gets each matching
     * event. The copy-on-write set lets a listener register or unregister during dispatch without
     * a ConcurrentModificationException, and it ignores duplicates.
     */
    private final Set<Events.BaseListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Passed through EventDispatcher into SessionDelegate. SessionDelegate submits the foreground
     * notification to it under id 48 with a factory and acknowledges the icon resource when the
     * foreground stops.
     */
    private final WatchdogConnection handler = new WatchdogConnection(this);

    /**
     * Action listeners. They get onStop when the configured sites or groups change, onStart when a
     * site selection becomes active, and onAction with each flag name that FlagCache reports
     * ready.
     */
    private final Set<Events.ActionListener> clientListeners = new CopyOnWriteArraySet<>();

    /**
     * State callbacks. They get refreshState when the configuration's operators change, on
     * onRefresh, and when the operator id changes.
     */
    private final Set<Host.StateCallback> adObservers = new CopyOnWriteArraySet<>();

    /**
     * Refreshables that notifyObservers redraws whenever the tracking, browsing or gateway
     * protection layer reports a change.
     */
    private final Set<Host.Refreshable> frameCallbacks = new CopyOnWriteArraySet<>();

    /**
     * The counter pair built in the constructor. TrafficListeners receive it on each timer tick,
     * and getTrafficStats returns the same instance.
     */
    private final Events.TrafficStats2 config;

    /**
     * Configuration callback built in the constructor and added to the monitor in start. It reacts
     * to new configurations and configuration errors.
     */
    private final Dispatcher.ConfigListener logger;

    /**
     * Result callback that start hands to the monitor. Only failed results have an effect.
     */
    private final WatchdogService2.Storage storage;

    /**
     * The single SubscriptionState instance. getSessionStats, getPolicy, getState and every
     * session update share it, so listeners always see live values rather than a snapshot.
     */
    private final Host.State appState;

    /**
     * The connection state that StateListeners last heard. onCount compares against it to drop
     * repeats. It starts as UNKNOWN, so the first known code produces a notification.
     */
    private Events.ConnectionState connectionState = Events.ConnectionState.UNKNOWN;
    /**
     * Null until start creates it. getSessionQueue reads its deque, so no method that touches the
     * session queue may run before start.
     */
    private VpnController2.EventDispatcher dispatcher;

    /**
     * Time of the last successful forceClientStatus request that isActive sent. Failed requests
     * leave it unchanged.
     */
    private long lastConnectTime;

    /**
     * Cached protection-log settings. getDataUsage builds them lazily from the SdkProtlogConfig
     * preference. setConfigListener clears them, and a successful requestConfig reply replaces
     * them.
     */
    private Events.DataUsage settings2;

    /**
     * Images read from the assets archive, keyed by upper-case entry name. Every access is
     * synchronized on the map itself, because loadAssets and loadBitmap may run on different
     * threads.
     */
    private final Map<String, Bitmap> images = new HashMap<>();

    /**
     * The raw resource id of the assets archive, taken from start's deviceId argument. Zero makes
     * loadAssets return at once.
     */
    private int assetsResId;

    // Branch counters; each keeps its parity (sequence2 and flowSeed odd, the others even), which
    // picks the branch a call takes.
    static int sequence2 = 1;
    static int opCounter;
    static int flowSeed = 1;
    static int flowIndex;
    static int flowState;

    private static char[] keyChars4;
    static int keyIndex3;
    static int KeyStore;
    static {
        VpnController2.KeyStore = 1;
        // Fills keyChars4 when the class is loaded.
        VpnController2.initStatics();
        final int keyIndex3 = VpnController2.keyIndex3 + 7;
        VpnController2.KeyStore = keyIndex3 % 128;
        final int n = keyIndex3 % 2;
    }

    /**
     * A stateless exclusion listener that is sent along with every excluded-app message given to
     * the newest session. When notified it asks the monitor to refresh its state on the main
     * thread.
     */
    public static final class MainThreadAction implements Events.SplitTunnelController.ExclusionListener
    {
        /**
         * Ignores the parcel's contents and builds a new instance, which matches writeToParcel
         * writing nothing.
         */
        public static final Parcelable.Creator<MainThreadAction> CREATOR;

        private MainThreadAction() {
        }

        /**
         * The byte argument is ignored; this constructor only delegates to the private one, so
         * code outside the class can create instances.
         */
        public MainThreadAction(final byte b) {
            this();
        }

        // Runs directly on the main thread, otherwise posts itself to the main looper.
        @Override
        public final void notifyChanged() {
            if (isOnMainThread()) {
                AppController.getMonitor().notifyChanged();
            }
            else {
                // The posted task re-enters notifyChanged from the main looper, where the thread
                // check is repeated before the monitor is called.
                final MainTask mainTask = new MainTask() {
                    @Override
                    public final Object call() {
                        notifyChanged();
                        return null;
                    }
                };
                mainTask.runOnHandler(new Handler(Looper.getMainLooper()));
            }
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        /**
         * No fields to write; CREATOR rebuilds the action without reading the parcel.
         */
        @Override
        public final void writeToParcel(final Parcel parcel, final int n) {
        }

        static {
            CREATOR = new Parcelable.Creator<MainThreadAction>() {
                @Override
                public MainThreadAction createFromParcel(final Parcel parcel) {
                    return new MainThreadAction((byte)0);
                }

                @Override
                public MainThreadAction[] newArray(final int n) {
                    return new MainThreadAction[n];
                }
            };
        }
    }

    /**
     * The tunnel controller that start gives to AppController.start. It owns the session queue: a
     * deque of split-tunnel controllers whose last element is the current target. State changes,
     * errors and bind failures go only to that last element and are dropped while the deque is
     * empty.
     */
    static final class EventDispatcher extends Base.TunnelController
    {
        /**
         * The session queue. registerExclusion moves a controller to the end and
         * unregisterExclusion removes it, so the most recently registered controller that is still
         * present receives the events.
         */
        final Deque<Events.SplitTunnelController> pending;
        private final SessionDelegate delegate;
        final Context context;
        /**
         * The last value passed to setState on API 29 and up. Its initial value is 0.
         * registerExclusion replays it to a controller that has just moved to the end.
         */
        int lastSdkLevel;

        /**
         * On API 29 and up the value reaches the newest controller only when it differs from the
         * previous one or is 0. For example, setState(2) followed by setState(2) sets flags once,
         * while setState(0) twice sets them twice. The value is recorded even while the deque is
         * empty. Below API 29 only the superclass sees it, and lastSdkLevel stays at 0.
         */
        @Override
        public final void setState(final int n) {
            super.setState(n);
            if (Build.VERSION.SDK_INT >= 29) {
                if (!this.pending.isEmpty()) {
                    if (n != this.lastSdkLevel || n == 0) {
                        this.pending.getLast().setFlags(n);
                    }
                }
                this.lastSdkLevel = n;
            }
        }

        /**
         * Reaches only the newest controller; with no controller the error is lost.
         */
        @Override
        public final void reportError(final Events.SplitTunnelController.ExclusionError siteStatus) {
            if (!this.pending.isEmpty()) {
                this.pending.getLast().onExclusionError(siteStatus);
            }
        }

        /**
         * Clears the exclusions of the newest controller only; the others keep theirs.
         */
        @Override
        public final void onBindFailed() {
            if (!this.pending.isEmpty()) {
                this.pending.getLast().clearExclusions();
            }
        }

        @Override
        public final Base.TunnelController.TunnelListener getComponents() {
            return this.delegate;
        }

        /**
         * The context is the controller itself. Creating SessionDelegate here registers its timer,
         * subscription and state listeners and its broadcast receiver at once, so this runs
         * exactly when start builds the dispatcher.
         */
        EventDispatcher(final VpnController2 vpnController, final Events.NotificationProvider notificationProvider, final WatchdogConnection tracker) {
            this.pending = new ArrayDeque<Events.SplitTunnelController>();
            this.lastSdkLevel = 0;
            this.context = vpnController;
            this.delegate = new SessionDelegate(vpnController, notificationProvider, tracker);
        }
    }

    /**
     * Builds the storage, configuration and counter callbacks, with self captured for the inner
     * classes. None of them is attached to the monitor until start runs.
     */
    public VpnController2(Application application) {
        super(application);
        final VpnController2 self = this;
        // onStateChanged ignores the flag. onResult acts only on a failure.
        this.storage = new WatchdogService2.Storage() {
            @Override
            public final void onStateChanged(boolean enabled) {
                // No action needed.
            }

            // A failed result shows its message on the newest session with a MainThreadAction
            // attached. The message is skipped when there is no session or the monitor is
            // reconnecting.
            @Override
            public final void onResult(boolean success, String message) {
                if (!self.getSessionQueue().isEmpty() && !success
                        && !AppController.getMonitor().isReconnecting()) {
                    self.getSessionQueue().getLast().addExcludedApp(message, new MainThreadAction((byte) 0));
                }
            }
        };
        // On success, onConfigChanged runs in this order: report the session's message, possibly
        // re-enable protection, notify server listeners, then product listeners. Errors go to the
        // newest session.
        this.logger = new Dispatcher.ConfigListener() {
            @Override
            public final void onConfigChanged(boolean success, ServerConfig current, ServerConfig previous) {
                // A failed update stops here, so listeners keep the previous configuration's data.
                if (!success) {
                    return;
                }
                // Pushes the current message of the day, if any, to the newest session before any
                // listener hears about the new sites.
                self.reportLatestState();
                // A configuration after a null or empty one makes sites available again, and
                // protection is turned back on if Wi-Fi protection is enabled.
                if (previous == null || previous.hasNoSites()) {
                    AppController.getConfig();
                    if (AppController.getSettings().getBoolean("WifiProtection", false)) {
                        self.setEnabled(true, VpnClient.DisconnectReason.appUi);
                    }
                }

                // A null previous makes sameServer false, so server listeners are told about a
                // change at the first configuration.
                boolean sameServer = previous != null
                        && previous.getSites().equals(current.getSites())
                        && previous.getGroups().equals(current.getGroups());
                if (!sameServer) {
                    for (Events.ActionListener callback : self.clientListeners) {
                        callback.onStop();
                    }
                }

                // Product listeners are likewise notified whenever previous is null, not only
                // when the products differ.
                if (previous == null || !previous.getOperators().equals(current.getOperators())) {
                    for (Host.StateCallback planListener : self.adObservers) {
                        planListener.refreshState();
                    }
                }
            }

            // Shows the error's message on the newest session. With an empty queue the error is
            // dropped.
            @Override
            public final void onConfigError(ErrorDescriptor error) {
                if (self.getSessionQueue().isEmpty()) {
                    return;
                }
                self.getSessionQueue().getLast().addExcludedApp(error.getErrorMessage(),
                        new MainThreadAction((byte) 0));
            }
        };
        // The protection counters that the traffic listeners show (ZoomRingSwitch's trackers and
        // sites): trackers blocked and harmful sites blocked, as the back end counts them.
        this.config = new Events.TrafficStats2() {
            @Override
            public final long getRxBytes() {
                // Both counters read the subscription status on every call, so the listeners that
                // receive this object always get current values.
                return AppController.getConfig().getAntiTrackingCounter();
            }

            @Override
            public final long getTxBytes() {
                return AppController.getConfig().getBrowsingProtectionCounter();
            }
        };
        // Reads every value from AppController.getConfig() on demand, so this one instance never
        // needs replacing.
        this.appState = new SubscriptionState();
    }

    /**
     * Order matters. The dispatcher must exist before AppController.start, because it is passed in
     * as the tunnel controller. The monitor gets its storage and logger before its first refresh.
     */
    public final void start(int deviceId, Events.NotificationProvider options, VpnClient.VpnCallbacks delegate, AppLog.LogSink reporter, EventReporter tracker, String pkg) {
        // Kept for loadAssets, which treats it as a raw resource id.
        assetsResId = deviceId;
        dispatcher = new EventDispatcher(this, options, handler);
        // ListenerForwarder passes app lifecycle events to the delegate and checks for null each
        // time, so start accepts a null delegate.
        start(new ListenerForwarder(delegate), 2131034120, dispatcher, reporter, tracker);
        // Incoming status JSON is now checked by validate, which can show a message on the newest
        // session.
        Lifecycle.setValidator(this);
        AppController.getMonitor().setStorage(storage);
        AppController.getMonitor().addConfigListener(logger);
        AppController.getMonitor().addObserver(this);
        // This first refresh comes after the storage, logger and observer are attached, so its
        // results reach all three.
        AppController.getMonitor().refresh();
        AppController.getConfig().addDetailListener(this);
        AppController.getStore().addTrackingListener(this);
        AppController.getStore().addBrowsingListener(this);
        AppController.getStore().addGatewayListener(this);
        // From here on, onSharedPreferenceChanged maps writes of known keys to listener callbacks,
        // including the writes made by setAllowedApps, setProfiles and setRetry.
        AppController.getSettings().registerOnSharedPreferenceChangeListener(this);
        AppController.getVpnState().addTimerListener(this);
        HalfDailyReceiver.schedule(this);
        // Refreshes the monitor each time the tracker reports it is ready, not only at start.
        AppController.getTracker().addReadyCallback(new EventReporter.ReadyCallback() {
            @Override
            public final void onReady() {
                AppController.getMonitor().refresh();
            }
        });
        // A null package name watches the activate_vpn op for every package, so onOpChanged
        // filters for this app's own package.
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
    private static boolean isOnMainThread() {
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
     * Returns the dispatcher's live deque, not a copy, so changes made by callers show up in the
     * queue itself.
     */
    private Deque<Events.SplitTunnelController> getSessionQueue() {
        int i = sequence2 + 23;
        opCounter = i % 128;
        if (i % 2 == 0) {
            return dispatcher.pending;
        }
        Deque<Events.SplitTunnelController> pending = dispatcher.pending;
        int i2 = 89 / 0;
        return pending;
    }

    /**
     * Maps each known key to one listener type. The literal-first equals calls mean a null key,
     * which newer Android sends when preferences are cleared, matches no branch and is ignored
     * like any unknown key.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Action listeners hear onStart only while the monitor has a selected site; without one
        // the change is ignored.
        if ("SiteSelectionActive".equals(key)) {
            int i = sequence2 + 91;
            opCounter = i % 128;
            if (i % 2 != 0) {
                ServerConfig.Site site = AppController.getMonitor().getSelectedSite();
                ((Object) null).hashCode();
                if (site == null) {
                    return;
                }
            } else if (AppController.getMonitor().getSelectedSite() == null) {
                return;
            }
            int i2 = sequence2 + 103;
            opCounter = i2 % 128;
            for (Events.ActionListener client : clientListeners) {
                client.onStart();
            }
        } else if ("AppVpnOffPackages".equals(key)) {
            int i = opCounter + 97;
            sequence2 = i % 128;
            Iterator<Events.BaseListener> iterator = listeners.iterator();
            if (i % 2 == 0) {
                ((Object) null).hashCode();
            }
            while (iterator.hasNext()) {
                Events.BaseListener observer = iterator.next();
                if (observer instanceof Host.Tracker) {
                    ((Host.Tracker) observer).onExcludedPackagesChanged();
                }
            }
        } else if ("settings_trusted_wifis".equals(key)) {
            for (Events.BaseListener observer : listeners) {
                if (observer instanceof Host.Observer) {
                    ((Host.Observer) observer).onProfileIdsChanged();
                    int i = sequence2 + 121;
                    opCounter = i % 128;
                }
            }
        } else if ("settings_automatic_killswitch".equals(key)) {
            int i = opCounter + 5;
            sequence2 = i % 128;
            // The flag is read once before the loop, so every kill-switch observer gets the same
            // value even if it changes during dispatch.
            boolean checkAutomaticKillswitchEnabled = isSecure();
            Iterator<Events.BaseListener> observerIterator = listeners.iterator();
            while (observerIterator.hasNext()) {
                int i2 = sequence2 + 125;
                opCounter = i2 % 128;
                Events.BaseListener observer = observerIterator.next();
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
            Iterator<Events.BaseListener> iterator = listeners.iterator();
            if (i % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            while (iterator.hasNext()) {
                Events.BaseListener observer = iterator.next();
                if (observer instanceof Host.NetworkPolicyObserver) {
                    ((Host.NetworkPolicyObserver) observer).onNetworkPolicyChanged();
                }
            }
        }
    }

    /**
     * Reacts only to the activate_vpn op of this app's own package; other ops and packages are
     * ignored.
     */
    @Override
    public final void onOpChanged(String op, String packageName) {
        int i = opCounter + 29;
        sequence2 = i % 128;
        if ("android:activate_vpn".equals(op) && getPackageName().equals(packageName)) {
            int i2 = sequence2 + 21;
            opCounter = i2 % 128;
            Iterator<Events.BaseListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                int i3 = sequence2 + 49;
                opCounter = i3 % 128;
                Events.BaseListener observer = iterator.next();
                boolean isMarker = observer instanceof Events.MarkerListener;
                if (i3 % 2 != 0) {
                    ((Object) null).hashCode();
                }
                // Base.hasVpnPermission is called once for each MarkerListener found; the
                // listeners themselves get no call from this method.
                if (isMarker) {
                    Base.hasVpnPermission(this);
                }
            }
        }
    }

    /**
     * Returns the shared SubscriptionState, the same object that getPolicy and getState return.
     */
    @Override
    public final Events.SessionStats getSessionStats() {
        int i = opCounter + 53;
        sequence2 = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return appState;
    }

    /**
     * The subscription state also serves as the policy; isRestricted asks it whether features are
     * locked.
     */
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
    public final Host.State getState() {
        return getPolicy();
    }

    /**
     * Asks the back end for a fresh status, unless the last successful one is still fresh. With a
     * timeout of 30 seconds, any request within 30 000 ms of the last success returns false at
     * once. A negative elapsed time skips this check and sends the request.
     */
    @Override
    public final boolean isActive() {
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
        // Only a success stamps lastConnectTime. After a failure the next isActive call sends a
        // new request instead of waiting out the timeout.
        Dispatcher.ResponseCallback statusListener = new Dispatcher.ResponseCallback() {
            @Override
            public final void onSuccess() {
                lastConnectTime = TimeUtil.now();
            }

            @Override
            public final void onFailure(String reason) {
            }
        };
        // The result only says whether the monitor accepted the request; the status itself arrives
        // later through the monitor's callbacks.
        boolean z = monitor.request(statusListener, "forceClientStatus");
        int i3 = sequence2 + 77;
        opCounter = i3 % 128;
        if (i3 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return z;
    }

    /**
     * Maps a session timer count to a connection state. For example, count 5 gives CONNECTING,
     * count 4 gives DISCONNECTED like 0, and 7 or any negative value gives UNKNOWN.
     */
    private static Events.ConnectionState stateFromCode(int code) {
        switch (code) {
            case 0:
            case 4:
                int i = sequence2 + 15;
                opCounter = i % 128;
                return Events.ConnectionState.DISCONNECTED;
            case 1:
                Events.ConnectionState connectionState = Events.ConnectionState.NO_NETWORK;
                int i3 = sequence2 + 61;
                opCounter = i3 % 128;
                return connectionState;
            case 2:
            case 5:
                return Events.ConnectionState.CONNECTING;
            case 3:
                return Events.ConnectionState.CONNECTED;
            case 6:
                return Events.ConnectionState.SUSPENDED;
            default:
                return Events.ConnectionState.UNKNOWN;
        }
    }

    /**
     * Computed fresh from the session timer on each call. It can differ from the connectionState
     * field, which changes only when onCount runs.
     */
    @Override
    public final Events.ConnectionState getConnectionState() {
        int i = sequence2 + 21;
        opCounter = i % 128;
        Events.ConnectionState connectionState = stateFromCode(AppController.getVpnState().getCount());
        int i3 = opCounter + 3;
        sequence2 = i3 % 128;
        if (i3 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return connectionState;
    }

    /**
     * A full listener is registered like any other listener; setListener's instanceof checks
     * decide which events it gets.
     */
    @Override
    public final void registerFullListener(Events.FullListener client) {
        int i = opCounter + 75;
        sequence2 = i % 128;
        if (!(i % 2 == 0)) {
            setListener(client);
        } else {
            setListener(client);
            ((Object) null).hashCode();
        }
    }

    /**
     * An AttachObserver gets refreshState right away, even when it is already registered, because
     * the set ignores the duplicate but this check still runs.
     */
    @Override
    public final void setListener(Events.BaseListener observer) {
        listeners.add(observer);
        if (observer instanceof Host.AttachObserver) {
            int i = opCounter + 23;
            sequence2 = i % 128;
            if (!(i % 2 == 0)) {
                ((Host.AttachObserver) observer).refreshState();
            } else {
                ((Host.AttachObserver) observer).refreshState();
                int i2 = 52 / 0;
            }
        }
        // Once the app has started, a session or traffic listener triggers a monitor refresh so
        // it gets current data without waiting for the next change. Other observer types return
        // here without one.
        if (AppLifecycleTracker.isInForeground()) {
            int i = sequence2 + 113;
            opCounter = i % 128;
            if (i % 2 != 0) {
                ((Object) null).hashCode();
            }
            if (!(observer instanceof Events.SessionListener) && !(observer instanceof Events.TrafficListener)) {
                return;
            }
            AppController.getMonitor().refresh();
        }
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    @Override
    public final void unregisterListener(Events.BaseListener listener) {
        int i = opCounter + 75;
        sequence2 = i % 128;
        listeners.remove(listener);
        if (i % 2 == 0) {
            int i2 = 49 / 0;
        }
        int i3 = sequence2 + 57;
        opCounter = i3 % 128;
    }


    // Moves the item to the end of the session queue and reports the current state to it.
    @Override
    public final void registerExclusion(Events.SplitTunnelController item) {
        // If the item is already last, nothing moves and only the current session message is
        // reported to it.
        if (!item.equals(getSessionQueue().peekLast())) {
            int seed = flowSeed + 27;
            flowIndex = seed % 128;
            EventDispatcher evloop;
            if (seed % 2 != 0) {
                // Removing before adding keeps each controller in the deque at most once, as long
                // as only this method adds them.
                getSessionQueue().removeLastOccurrence(item);
                getSessionQueue().addLast(item);
                evloop = this.dispatcher;
                if (Build.VERSION.SDK_INT < 9) {
                    reportLatestState();
                    return;
                }
            } else {
                getSessionQueue().removeLastOccurrence(item);
                getSessionQueue().addLast(item);
                evloop = this.dispatcher;
                if (Build.VERSION.SDK_INT < 29) {
                    reportLatestState();
                    return;
                }
            }
            // Replays the recorded tunnel state to the controller now at the end. State 2 on an
            // online, validated network is reset through setState(0). State 1 is also reset when
            // the network type is not 1. Any other case passes the stored value straight to
            // setFlags. Examples: lastSdkLevel 1 with network type 1 gives setFlags(1);
            // lastSdkLevel 2 while offline gives setFlags(2).
            if (!evloop.pending.isEmpty()) {
                if (evloop.lastSdkLevel == 2 && Network2.isOnline(evloop.context) && Network2.isValidated(evloop.context)) {
                    evloop.setState(0);
                    reportLatestState();
                    return;
                }
                if (evloop.lastSdkLevel != 1 || Network2.getNetworkType(evloop.context) == 1) {
                    evloop.pending.getLast().setFlags(evloop.lastSdkLevel);
                    int next = flowIndex + 85;
                    flowSeed = next % 128;
                } else {
                    evloop.setState(0);
                }
            }
        }
        reportLatestState();
    }


    /**
     * Removes the last occurrence only. If the removed item was the last element, the one before
     * it becomes the event target. No state is replayed to it.
     */
    @Override
    public final void unregisterExclusion(Events.SplitTunnelController item) {
        int seed = flowIndex + 101;
        flowSeed = seed % 128;
        if (seed % 2 == 0) {
            getSessionQueue().removeLastOccurrence(item);
            Object obj = null;
            obj.hashCode();
        } else {
            getSessionQueue().removeLastOccurrence(item);
        }
    }


    /**
     * Returns the current request's message of the day only when it exists, has not expired and
     * has not been consumed; otherwise returns null. reportLatestState is the caller that delivers
     * it.
     */
    @Override
    public final Events.SessionInfo getSession() {
        ServerConfig request = getMonitor().getCurrentRequest();
        if (request != null) {
            // No request or no message gives null, so reportLatestState then sends nothing.
            app.vpn.Account motd = request.getMotd();
            if (motd != null) {
                int seed = flowSeed + 69;
                flowIndex = seed % 128;
                if (seed % 2 != 0) {
                    boolean expired = motd.isExpired();
                    Object[] array = null;
                    int length = array.length;
                    if (expired) {
                        return null;
                    }
                } else if (motd.isExpired()) {
                    return null;
                }
                if (!motd.isConsumed()) {
                    int next = flowSeed + 89;
                    flowIndex = next % 128;
                    return motd;
                }
            }
        }
        return null;
    }


    /**
     * Same as setEnabled with the appUi reason, so callers of this method share the UI's rules for
     * threads and no-op changes.
     */
    @Override
    public final boolean applyChange(boolean z) {
        int seed = flowSeed + 21;
        flowIndex = seed % 128;
        boolean result = setEnabled(z, VpnClient.DisconnectReason.appUi);
        int next = flowSeed + 29;
        flowIndex = next % 128;
        return result;
    }


    /**
     * Asking for the state the VPN is already in returns true without touching the session timer.
     */
    @Override
    public final boolean setEnabled(boolean z, VpnClient.DisconnectReason sessionFlag) {
        int seed = flowSeed + 47;
        flowIndex = seed % 128;
        if (z == isEnabled()) {
            int first = flowIndex + 103;
            flowSeed = first % 128;
            int second = flowIndex + 85;
            flowSeed = second % 128;
            if (second % 2 == 0) {
                Object obj = null;
                obj.hashCode();
            }
            return true;
        }
        // Only turning the VPN on must happen on the main thread; turning it off from a background
        // thread goes through. For example, setEnabled(false, reason) from a worker thread while
        // enabled reaches setEnabled on the timer and returns true.
        if (z && !isOnMainThread()) {
            return false;
        }
        AppController.getVpnState().setEnabled(z, sessionFlag);
        return true;
    }


    /**
     * Each call returns the status provider from CharTransform.getInstance5.
     */
    @Override
    public final Events.StatusProvider getStatus() {
        int seed = flowSeed + 105;
        flowIndex = seed % 128;
        CharTransform provider;
        if (seed % 2 == 0) {
            provider = CharTransform.getInstance5();
        } else {
            provider = CharTransform.getInstance5();
            int zero = 24 / 0;
        }
        return provider;
    }


    /**
     * Below API 29 this is always false. From 29 on it reports whether the VPN service is running.
     */
    @Override
    public final boolean isPaused() {
        int seed = flowSeed + 19;
        flowIndex = seed % 128;
        if (Build.VERSION.SDK_INT >= 29) {
            int next = flowIndex + 65;
            flowSeed = next % 128;
            if (next % 2 == 0) {
                boolean paused = getService().isRunning();
                Object[] array = null;
                int length = array.length;
                if (paused) {
                    return true;
                }
            } else if (getService().isRunning()) {
                return true;
            }
        }
        int last = flowIndex + 77;
        flowSeed = last % 128;
        return false;
    }


    /**
     * Read from the session timer on each call, so it always agrees with the check at the start of
     * setEnabled.
     */
    @Override
    public final boolean isEnabled() {
        int seed = flowSeed + 97;
        flowIndex = seed % 128;
        boolean enabled;
        if (seed % 2 != 0) {
            enabled = getVpnState().isEnabled();
            Object obj = null;
            obj.hashCode();
        } else {
            enabled = getVpnState().isEnabled();
        }
        return enabled;
    }


    /**
     * Returns the session timer's elapsed value.
     */
    @Override
    public final long getLastUpdate() {
        int seed = flowSeed + 73;
        flowIndex = seed % 128;
        long b;
        if (seed % 2 != 0) {
            b = getVpnState().getElapsed();
            Object[] array = null;
            int length = array.length;
        } else {
            b = getVpnState().getElapsed();
        }
        return b;
    }


    /**
     * Despite the name, sets the store's tracking protection to z.
     */
    @Override
    public final void setAutoStart(boolean z) {
        int seed = flowSeed + 109;
        flowIndex = seed % 128;
        if (seed % 2 == 0) {
            getStore().setTrackingProtection(z);
        } else {
            getStore().setTrackingProtection(z);
            int zero = 48 / 0;
        }
        int next = flowIndex + 11;
        flowSeed = next % 128;
        if (next % 2 == 0) {
            Object[] array = null;
            int length = array.length;
        }
    }


    /**
     * Reports the store's browsing protection flag.
     */
    @Override
    public final boolean isReady() {
        int seed = flowIndex + 95;
        flowSeed = seed % 128;
        boolean d;
        if (seed % 2 == 0) {
            d = getStore().isBrowsingProtection();
            int zero = 84 / 0;
        } else {
            d = getStore().isBrowsingProtection();
        }
        return d;
    }


    /**
     * The selected site of the current request, or null while no request is loaded.
     */
    @Override
    public final Events.ServerDetails getCurrentServer() {
        int seed = flowSeed + 23;
        flowIndex = seed % 128;
        ServerConfig request;
        ServerConfig.Site site = null;
        if (seed % 2 != 0) {
            request = getMonitor().getCurrentRequest();
            Object obj = null;
            obj.hashCode();
            if (request != null) {
                site = request.getSelectedSite();
            }
        } else {
            request = getMonitor().getCurrentRequest();
            if (request != null) {
                site = request.getSelectedSite();
            }
        }
        int next = flowIndex + 79;
        flowSeed = next % 128;
        if (next % 2 == 0) {
            int zero = 35 / 0;
        }
        return site;
    }


    /**
     * True only when a request is loaded and its selectSite returns a site for str.
     */
    @Override
    public final boolean hasServer(String str) {
        int seed = flowIndex + 91;
        flowSeed = seed % 128;
        ServerConfig n;
        if (seed % 2 != 0) {
            n = getMonitor().getCurrentRequest();
        } else {
            n = getMonitor().getCurrentRequest();
            Object obj = null;
            obj.hashCode();
        }
        // Both conditions are needed: without a request there is nothing to search, and a null
        // result means no matching site.
        if (n != null && n.selectSite(str) != null) {
            int first = flowIndex + 7;
            flowSeed = first % 128;
            int second = flowIndex + 69;
            flowSeed = second % 128;
            return true;
        }
        int next = flowIndex + 113;
        flowSeed = next % 128;
        return false;
    }


    /**
     * Comes straight from the monitor and does not depend on a loaded request.
     */
    @Override
    public final Events.ServerDetails getDefaultServer() {
        int seed = flowIndex + 63;
        flowSeed = seed % 128;
        ServerConfig.Site d;
        if (seed % 2 != 0) {
            d = getMonitor().getDefaultSite();
        } else {
            d = getMonitor().getDefaultSite();
            Object obj = null;
            obj.hashCode();
        }
        int next = flowSeed + 35;
        flowIndex = next % 128;
        if (next % 2 != 0) {
            Object obj = null;
            obj.hashCode();
        }
        return d;
    }


    /**
     * Looks the id up among the current request's sites; null without a request or a match.
     */
    @Override
    public final Events.ServerDetails getServer(String str) {
        ServerConfig request = getMonitor().getCurrentRequest();
        ServerConfig.Site site;
        if (request != null) {
            int seed = flowSeed + 15;
            flowIndex = seed % 128;
            site = request.getSiteById(str);
            if (seed % 2 != 0) {
                Object obj = null;
                obj.hashCode();
            }
        } else {
            site = null;
        }
        int next = flowSeed + 43;
        flowIndex = next % 128;
        if (next % 2 != 0) {
            Object[] array = null;
            int length = array.length;
        }
        return site;
    }


    /**
     * Returns the request's own site list, not a copy, or an immutable empty list while no request
     * is loaded.
     */
    @Override
    public final List<? extends Events.ServerDetails> getServers() {
        ServerConfig request = AppController.getMonitor().getCurrentRequest();
        List<ServerConfig.Site> list;
        if (request != null) {
            int i1 = opCounter + 3;
            sequence2 = i1 % 128;
            list = request.getSites();
            int i2 = opCounter + 11;
            sequence2 = i2 % 128;
            return list;
        }
        list = Collections.emptyList();
        return list;
    }

    /**
     * The set ignores duplicates, so registering the same callback twice delivers each event once.
     */
    @Override
    public final void addActionListener(final Events.ActionListener listener) {
        int i1 = sequence2 + 125;
        opCounter = i1 % 128;
        if (i1 % 2 == 0) {
            clientListeners.add(listener);
        } else {
            clientListeners.add(listener);
            int length = ((Object[]) null).length;
        }
        int i2 = sequence2 + 63;
        opCounter = i2 % 128;
    }

    /**
     * Adds the listener just like addActionListener; listeners that were set earlier stay
     * registered.
     */
    @Override
    public final void setActionListener(final Events.ActionListener listener) {
        addActionListener(listener);
    }

    /**
     * Loads the flag images of the configuration's sites (FlagCache, 128 pixels) and hands the name
     * of each one that is ready to the action listeners.
     */
    public final void registerImageListener() {
        FlagCache store = FlagCache.getInstance();
        final VpnController2 self = this;
        FlagCache.FlagReadyListener listener = new FlagCache.FlagReadyListener() {
            @Override
            public final void onFlagReady(String name) {
                for (Iterator<Events.ActionListener> iterator = self.clientListeners.iterator(); iterator.hasNext();) {
                    Events.ActionListener callback = iterator.next();
                    callback.onAction(name);
                }
            }
        };
        // Every flag that becomes ready at this size is passed, by name, to all action listeners
        // registered at that moment.
        store.addListener(128, listener);
        int i1 = sequence2 + 109;
        opCounter = i1 % 128;
        if (i1 % 2 == 0) {
            return;
        }
        ((Object) null).hashCode();
    }

    /**
     * An immutable empty list stands in for the products when no request is loaded.
     */
    @Override
    public final List<ServerConfig.Operator> getProducts() {
        int i1 = sequence2 + 111;
        opCounter = i1 % 128;
        ServerConfig request;
        List<ServerConfig.Operator> list;
        if (i1 % 2 == 0) {
            request = AppController.getMonitor().getCurrentRequest();
            if (request == null) {
                list = Collections.emptyList();
                return list;
            }
        } else {
            request = AppController.getMonitor().getCurrentRequest();
            ((Object) null).hashCode();
            if (request == null) {
                list = Collections.emptyList();
                return list;
            }
        }
        list = request.getOperators();
        int i2 = opCounter + 113;
        sequence2 = i2 % 128;
        return list;
    }

    /**
     * Returns null when no request is loaded. Otherwise returns whatever getOperatorByKey yields
     * for id.
     */
    @Override
    public final ServerConfig.Operator findProduct(String id) {
        int i1 = opCounter + 29;
        sequence2 = i1 % 128;
        ServerConfig.Operator feature = null;
        ServerConfig request;
        if (i1 % 2 == 0) {
            request = AppController.getMonitor().getCurrentRequest();
            int length = ((Object[]) null).length;
            if (request != null) {
                feature = request.getOperatorByKey(id);
            } else {
                int i2 = sequence2 + 85;
                opCounter = i2 % 128;
            }
        } else {
            request = AppController.getMonitor().getCurrentRequest();
            if (request != null) {
                feature = request.getOperatorByKey(id);
            } else {
                int i2 = sequence2 + 85;
                opCounter = i2 % 128;
            }
        }
        int i3 = opCounter + 57;
        sequence2 = i3 % 128;
        return feature;
    }

    /**
     * A callback that is already registered is not added twice, so each refresh reaches it once.
     */
    @Override
    public final void addStateCallback(Host.StateCallback callback) {
        int i1 = opCounter + 51;
        sequence2 = i1 % 128;
        adObservers.add(callback);
        int i2 = opCounter + 35;
        sequence2 = i2 % 128;
        if (i2 % 2 != 0) {
            return;
        }
        ((Object) null).hashCode();
    }

    /**
     * Removing an unknown callback does nothing.
     */
    @Override
    public final void removeStateCallback(Host.StateCallback callback) {
        int i1 = opCounter + 125;
        sequence2 = i1 % 128;
        adObservers.remove(callback);
        int i2 = opCounter + 59;
        sequence2 = i2 % 128;
    }

    /**
     * Returns null when both the given brand and the account's brand are null or empty.
     */
    @Override
    public final JSONObject getBrandConfig(String id) {
        int i1 = opCounter + 29;
        sequence2 = i1 % 128;
        // Without a brand, fall back to the one of the account
        if (id == null) {
            int i2 = opCounter + 85;
            sequence2 = i2 % 128;
            if (i2 % 2 == 0) {
                id = getAccount().getBrand();
                int quotient = 68 / 0;
            } else {
                id = getAccount().getBrand();
            }
        }
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        JSONObject object = AppController.getMonitor().getConfigJson(id);
        int i3 = opCounter + 9;
        sequence2 = i3 % 128;
        if (i3 % 2 == 0) {
            int length = ((Object[]) null).length;
            return object;
        }
        return object;
    }

    /**
     * An empty or null hash never reaches the monitor. The callback then gets onFailed, or nothing
     * happens if it is null.
     */
    @Override
    public final void requestIcon(String id, int code, int count, String value, boolean enabled, VpnClient.BannerCallback completion) {
        int i1 = opCounter + 109;
        sequence2 = i1 % 128;
        if (i1 % 2 != 0) {
            if (!TextUtils.isEmpty(id)) {
                AppController.getMonitor().sendRequest(id, code, count, value, enabled, completion);
                return;
            }
        } else {
            boolean empty = TextUtils.isEmpty(id);
            int quotient = 12 / 0;
            if (!empty) {
                AppController.getMonitor().sendRequest(id, code, count, value, enabled, completion);
                return;
            }
        }
        if (completion == null) {
            return;
        }
        completion.onFailed();
        int i2 = opCounter + 23;
        sequence2 = i2 % 128;
    }

    /**
     * Builds a new policy object on each call. Its methods read the current request every time, so
     * a policy kept by a caller still follows configuration changes.
     */
    @Override
    public final Host.StatsPolicy getStatsPolicy() {
        Host.StatsPolicy policy = new Host.StatsPolicy() {
            private static int decodeSequence;
            private static int decodeCounter = 1;
            private static int flowCounter = 1;
            private static int flowSequence;
            // Placeholder key schedule for the string cipher
            private static int[] keySchedule = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

            // Reports statistics as enabled while no request is loaded. A request with stats-mode
            // zero or below disables them. A missing key defaults to 1 and does not.
            @Override
            public final boolean isStatsEnabled() {
                ServerConfig request = AppController.getMonitor().getCurrentRequest();
                if (request != null) {
                    int i1 = flowSequence + 105;
                    flowCounter = i1 % 128;
                    if (request.getConfig().optInt("stats-mode", 1) <= 0) {
                        return false;
                    }
                    int i2 = flowSequence + 57;
                    flowCounter = i2 % 128;
                    if (i2 % 2 == 0) {
                        return false;
                    }
                }
                return true;
            }

            // False while no request is loaded or while the configuration's int under the key
            // built by decode is zero or below; that int defaults to 0 when absent.
            @Override
            public final boolean isFlagEnabled() {
                int i1 = flowCounter + 91;
                flowSequence = i1 % 128;
                ServerConfig request = AppController.getMonitor().getCurrentRequest();
                boolean enabled = false;
                if (request != null) {
                    JSONObject object = request.getConfig();
                    int[] encoded = {-1552625161, 647898091, -275209241, 170417152};
                    long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
                    int length = (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 6;
                    Object[] result = new Object[1];
                    decode(encoded, length, result);
                    if (object.optInt(((String) result[0]).intern(), 0) > 0) {
                        int i2 = flowSequence + 1;
                        flowCounter = i2 % 128;
                        if (i2 % 2 == 0) {
                            enabled = true;
                        }
                        enabled ^= true;
                        int i3 = flowSequence + 75;
                        flowCounter = i3 % 128;
                    }
                }
                int i4 = flowCounter + 69;
                flowSequence = i4 % 128;
                return enabled;
            }

            // Decodes an obfuscated string into out[0]
            private static void decode(int[] input, int length, Object[] out) {
                // Reads input two ints at a time, so its length must be even. Each pair becomes a
                // left and a right half, goes through the round loop with the round keys, has its
                // halves swapped and keys 16 and 17 applied, and is written back as four chars.
                // The key array needs at least 18 entries. out[0] keeps only the first length
                // chars.
                BlockState state = new BlockState();
                char[] block = new char[4];
                char[] output = new char[input.length * 2];
                int[] keys = keySchedule;
                if (keys != null) {
                    int keyCount = keys.length;
                    int[] decodedKeys = new int[keyCount];
                    for (int i = 0; i < keyCount; i++) {
                        decodedKeys[i] = KeyDecoder.decode(keys[i]);
                    }
                    keys = decodedKeys;
                }
                int count = keys.length;
                int[] roundKeys = new int[count];
                int[] source = keySchedule;
                if (source != null) {
                    int i1 = decodeCounter + 89;
                    decodeSequence = i1 % 128;
                    int sourceLength = source.length;
                    int[] copy = new int[sourceLength];
                    for (int i = 0; i < sourceLength; i++) {
                        int i2 = decodeSequence + 99;
                        decodeCounter = i2 % 128;
                        copy[i] = KeyDecoder.decode(source[i]);
                    }
                    int i3 = decodeSequence + 9;
                    decodeCounter = i3 % 128;
                    source = copy;
                }
                System.arraycopy(source, 0, roundKeys, 0, count);
                state.index = 0;
                while (state.index < input.length) {
                    block[0] = (char) (input[state.index] >> 16);
                    block[1] = (char) input[state.index];
                    block[2] = (char) (input[state.index + 1] >> 16);
                    block[3] = (char) input[state.index + 1];
                    state.left = (block[0] << 16) + block[1];
                    state.right = (block[2] << 16) + block[3];
                    BlockState.permute(roundKeys);
                    int round = 0;
                    while (round < 16) {
                        int i1 = decodeSequence + 43;
                        decodeCounter = i1 % 128;
                        if (i1 % 2 == 0) {
                            state.left |= roundKeys[round];
                            int next = RoundMixer.mix(state, BlockState.feistel(state.left), state, state);
                            state.left = state.right;
                            state.right = next;
                            round += 53;
                            continue;
                        }
                        state.left ^= roundKeys[round];
                        int next = RoundMixer.mix(state, BlockState.feistel(state.left), state, state);
                        state.left = state.right;
                        state.right = next;
                        round++;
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
                    BlockState.permute(roundKeys);
                    output[state.index * 2] = block[0];
                    output[state.index * 2 + 1] = block[1];
                    output[state.index * 2 + 2] = block[2];
                    output[state.index * 2 + 3] = block[3];
                    CipherSupport.Cursor.advance(state, state);
                }
                out[0] = new String(output, 0, length);
            }
        };
        int i1 = sequence2 + 125;
        opCounter = i1 % 128;
        return policy;
    }

    /**
     * Hands the sink to the monitor and returns whether it was accepted; the products arrive
     * through the sink later.
     */
    @Override
    public final boolean requestProducts(final Events.EventSink eventSink) {
        final int counter = opCounter + 115;
        sequence2 = counter % 128;
        final boolean posted = AppController.getMonitor().postEvent(eventSink);
        if (counter % 2 == 0) {
            final int length = ((Object[]) null).length;
        }
        return posted;
    }

    /**
     * Passes the purchase straight to the monitor. The returned flag only says whether the request
     * was posted; progress comes through the callback.
     */
    @Override
    public final boolean validatePurchase(final String methods, final String ntypes, final JSONObject jsonObject, final VpnClient.ProgressCallback progressCallback) {
        final int counter = sequence2 + 67;
        opCounter = counter % 128;
        final boolean b = counter % 2 != 0;
        final Dispatcher monitor = AppController.getMonitor();
        boolean b2;
        if (b) {
            b2 = monitor.postRequest(methods, ntypes, jsonObject, progressCallback);
            final Object o = null;
            o.hashCode();
        }
        else {
            b2 = monitor.postRequest(methods, ntypes, jsonObject, progressCallback);
        }
        return b2;
    }




    /**
     * The monitor reports back through a ConfigCallback, which turns its result into calls on
     * callback.
     */
    @Override
    public final void requestWithCallback(final String s, final Events.ErrorCallback callback) {
        if (!AppController.getMonitor().submit(s, new ConfigCallback(callback))) {
            final int counter = sequence2 + 7;
            opCounter = counter % 128;
            // A refused request fails at once with RequestIgnored, and the callback hears nothing
            // more about it.
            callback.onError(Events.ErrorCallback.ErrorReason.RequestIgnored);
            final int counter2 = opCounter + 65;
            sequence2 = counter2 % 128;
        }
    }

    /**
     * Asks the monitor to cancel through a new ConfigCallback. A refusal is reported as
     * RequestIgnored, and an accepted cancel reports through the adapter like requestWithCallback.
     */
    @Override
    public final void addErrorListener(final Events.ErrorCallback callback) {
        if (!AppController.getMonitor().cancel(new ConfigCallback(callback))) {
            final int counter = sequence2 + 57;
            opCounter = counter % 128;
            if (counter % 2 == 0) {
                callback.onError(Events.ErrorCallback.ErrorReason.RequestIgnored);
            }
            else {
                callback.onError(Events.ErrorCallback.ErrorReason.RequestIgnored);
                final int quotient = 63 / 0;
            }
        }
        final int counter2 = sequence2 + 103;
        opCounter = counter2 % 128;
    }


    /**
     * Zero while no request is loaded.
     */
    @Override
    public final long getElapsedTime() {
        final int counter = opCounter + 65;
        sequence2 = counter % 128;
        final ServerConfig n;
        if (counter % 2 != 0) {
            n = AppController.getMonitor().getCurrentRequest();
            if (n == null) {
                return 0L;
            }
        }
        else {
            n = AppController.getMonitor().getCurrentRequest();
            final Object o = null;
            o.hashCode();
            if (n == null) {
                return 0L;
            }
        }
        // optLong returns 0 when prot-log-duration is missing or not a number, so a configuration
        // without the key also gives 0.
        final long optLong = n.getConfig().optLong("prot-log-duration");
        final int counter2 = sequence2 + 61;
        opCounter = counter2 % 128;
        return optLong;
    }

    /**
     * Reads the current time as the subscription status reports it. checkConfig compares it with
     * the settings' expiry.
     */
    @Override
    public final long getUptime() {
        final int counter = opCounter + 125;
        sequence2 = counter % 128;
        final long s = AppController.getConfig().getNow();
        final int counter2 = sequence2 + 75;
        opCounter = counter2 % 128;
        if (counter2 % 2 != 0) {
            final int length = ((Object[]) null).length;
            return s;
        }
        return s;
    }

    /**
     * Built once from the stored preference and then served from the cache until setConfigListener
     * clears it or a successful reply replaces it.
     */
    @Override
    public final Events.DataUsage getDataUsage() {
        final int counter = sequence2 + 117;
        opCounter = counter % 128;
        if (this.settings2 == null) {
            try {
                this.settings2 = new LogSettings(new JSONObject(AppController.getSettings().getString("SdkProtlogConfig", "")));
            }
            catch (JSONException ex) {
                // A missing preference or text that is not valid JSON gives settings built from an
                // empty object: disabled, with every time 0.
                this.settings2 = new LogSettings(new JSONObject());
            }
        }
        final Events.DataUsage settings2 = this.settings2;
        final int counter2 = sequence2 + 83;
        opCounter = counter2 % 128;
        if (counter2 % 2 == 0) {
            return settings2;
        }
        final Object o2 = null;
        o2.hashCode();
        return settings2;
    }

    /**
     * Sets the protection-log state on the monitor and waits for one reply. A positive reply
     * updates the listener, the stored preference and the cache in that order. A negative reply or
     * a failed request reaches the listener as onKeyChanged with a reason string.
     */
    private void requestConfig(final Dispatcher.ConfigState configState, final Events.ConfigListener configListener) {
        final VpnController2 controller = this;
        AppController.getMonitor().setProtlog(configState, new Dispatcher.InfoCallback() {
            private static int opCounterB;
            private static int counter = 1;
            private static int sequence1 = 1;
            private static int infoCounter;
            private static char[] keyChars = {'\u86d8', '\u8692', '\u8692', '\u8696', '\u868e', '\u8689', '\u86d7', '\u868e',
                    '\u8693', '\u8693', '\u8690', '\u8691', '\u868c'};

            // A reply passes only when the status field equals ok; a missing field reads as error
            // and counts as a refusal.
            @Override
            public final void onInfo(final JSONObject jsonObject) {
                final int step = infoCounter + 65;
                sequence1 = step % 128;
                final boolean ok;
                if (step % 2 == 0) {
                    final Object[] decoded = new Object[1];
                    decodeString(new byte[] {0, 0, 1, 0, 0, 1}, true, new int[] {0, 6, 0, 0}, decoded);
                    ok = "ok".equals(jsonObject.optString(((String) decoded[0]).intern(), "error"));
                }
                else {
                    final Object[] decoded = new Object[1];
                    decodeString(new byte[] {0, 0, 1, 0, 0, 1}, true, new int[] {0, 6, 0, 0}, decoded);
                    ok = "ok".equals(jsonObject.optString(((String) decoded[0]).intern(), "error"));
                }
                if (ok) {
                    // The listener is given its own LogSettings instance, separate from the cached
                    // one built below from the same JSON.
                    configListener.onDataUpdate(new LogSettings(jsonObject));
                    // apply writes in the background, so getDataUsage keeps working from the cache
                    // rather than rereading the preference.
                    AppController.getSettingsEditor().putString("SdkProtlogConfig", jsonObject.toString()).apply();
                    controller.settings2 = new LogSettings(jsonObject);
                    final int step2 = infoCounter + 21;
                    sequence1 = step2 % 128;
                    return;
                }
                final Events.ConfigListener listener = configListener;
                final Object[] decoded = new Object[1];
                decodeString(new byte[] {1, 1, 1, 1, 1, 0, 1}, true, new int[] {6, 7, 0, 3}, decoded);
                // The server's reason text is preferred; only when it is absent does the built-in
                // default go to the listener.
                listener.onKeyChanged(jsonObject.optString("reason", ((String) decoded[0]).intern()));
            }

            @Override
            public final void onFailure() {
                final int step = infoCounter + 31;
                sequence1 = step % 128;
                // A transport failure reaches the listener with the fixed reason request-failed.
                configListener.onKeyChanged("request-failed");
                final int step2 = infoCounter + 87;
                sequence1 = step2 % 128;
            }

            // Builds a string from a slice of keyChars: unmask, chain-combine, rotate, reverse, shift.
            private static void decodeString(final byte[] mode, final boolean reverse, final int[] params, final Object[] out) {
                final IndexCursor cursor = new IndexCursor();
                // params holds offset, length, shift and rotation in that order. keyChars from
                // offset to offset plus length must exist, and mode, when given, needs one entry
                // per char.
                final int offset = params[0];
                final int length = params[1];
                final int shift = params[2];
                final int rotation = params[3];
                char[] source = keyChars;
                if (source != null) {
                    final int sourceLength = source.length;
                    final char[] unmasked = new char[sourceLength];
                    for (int i = 0; i < sourceLength; i++) {
                        final int step = opCounterB + 21;
                        counter = step % 128;
                        unmasked[i] = CharTransform.unmask(source[i]);
                    }
                    source = unmasked;
                }
                // The slice is copied so that the later steps never change keyChars.
                char[] copy = new char[length];
                System.arraycopy(source, offset, copy, 0, length);
                if (mode != null) {
                    final char[] combined = new char[length];
                    cursor.index = 0;
                    char previous = '\0';
                    while (cursor.index < length) {
                        final int step = counter + 23;
                        opCounterB = step % 128;
                        if (mode[cursor.index] == 1) {
                            combined[cursor.index] = DecoderForms.K(copy[cursor.index], previous);
                        }
                        else {
                            combined[cursor.index] = CipherTable.CharCipher.combine(copy[cursor.index], previous);
                        }
                        previous = combined[cursor.index];
                        Shuffler.advance(cursor, cursor);
                    }
                    copy = combined;
                }
                // Rotation r moves the first r chars to the end. For example, with length 5 and r
                // 2, abcde becomes cdeab.
                if (rotation > 0) {
                    final char[] rotated = new char[length];
                    System.arraycopy(copy, 0, rotated, 0, length);
                    final int rest = length - rotation;
                    System.arraycopy(rotated, 0, copy, rest, rotation);
                    System.arraycopy(rotated, rotation, copy, 0, rest);
                }
                if (reverse) {
                    final char[] reversed = new char[length];
                    cursor.index = 0;
                    final int step = counter + 111;
                    opCounterB = step % 128;
                    while (cursor.index < length) {
                        reversed[cursor.index] = copy[length - cursor.index - 1];
                        cursor.index++;
                    }
                    copy = reversed;
                }
                // Subtracts the shift from every char; a shift of 0 or less skips this step.
                if (shift > 0) {
                    cursor.index = 0;
                    while (cursor.index < length) {
                        copy[cursor.index] = (char) (copy[cursor.index] - params[2]);
                        cursor.index++;
                    }
                }
                out[0] = new String(copy);
            }
        });
        final int counter = opCounter + 23;
        sequence2 = counter % 128;
    }

    /**
     * Resets the monitor's protection log first. If the current settings are not enabled, the
     * cache and both stored keys are dropped, so a failed reply later leaves defaults behind. Then
     * it asks for the On state.
     */
    @Override
    public final void setConfigListener(final Events.ConfigListener configListener) {
        final int counter = opCounter + 115;
        sequence2 = counter % 128;
        AppController.getMonitor().resetProtlog();
        // getDataUsage rebuilds the cache here if it was empty, so the check always has settings
        // to read.
        if (!this.getDataUsage().isOverLimit()) {
            final int counter2 = sequence2 + 45;
            opCounter = counter2 % 128;
            if (counter2 % 2 != 0) {
                this.settings2 = null;
                AppController.getSettingsEditor().remove("SdkProtlogConfig").remove("SdkProtlogNext").apply();
                final int quotient = 41 / 0;
            }
            else {
                this.settings2 = null;
                AppController.getSettingsEditor().remove("SdkProtlogConfig").remove("SdkProtlogNext").apply();
            }
        }
        this.requestConfig(Dispatcher.ConfigState.On, configListener);
        final int counter3 = opCounter + 79;
        sequence2 = counter3 % 128;
    }

    /**
     * Asks for the Off state without resetting the log or dropping the stored settings. The
     * settings change only if the reply passes.
     */
    @Override
    public final void removeConfigListener(final Events.ConfigListener configListener) {
        final int counter = sequence2 + 89;
        opCounter = counter % 128;
        this.requestConfig(Dispatcher.ConfigState.Off, configListener);
        final int counter2 = sequence2 + 95;
        opCounter = counter2 % 128;
        if (counter2 % 2 == 0) {
            return;
        }
        final int quotient = 20 / 0;
    }

    /**
     * Resets the monitor's protection log and asks for the Clear state. Unlike setConfigListener,
     * it keeps the stored settings until a reply replaces them.
     */
    @Override
    public final void addConfigListener(final Events.ConfigListener configListener) {
        final int counter = sequence2 + 63;
        opCounter = counter % 128;
        AppController.getMonitor().resetProtlog();
        this.requestConfig(Dispatcher.ConfigState.Clear, configListener);
        final int counter2 = sequence2 + 13;
        opCounter = counter2 % 128;
        if (counter2 % 2 == 0) {
            return;
        }
        final Object o = null;
        o.hashCode();
    }


    /**
     * Returns false without scheduling when the config's validUntil is earlier than getUptime().
     */
    @Override
    public final boolean checkConfig(final Events.JsonConfigSource jsonConfigSource) {
        final int counter = sequence2 + 39;
        opCounter = counter % 128;
        final Events.DataUsage protlogConfig;
        if (counter % 2 != 0) {
            protlogConfig = this.getDataUsage();
            final long validUntil = protlogConfig.getUploaded();
            final long now = this.getUptime();
            final int quotient = 85 / 0;
            if (validUntil < now) {
                return false;
            }
        }
        else {
            protlogConfig = this.getDataUsage();
            if (protlogConfig.getUploaded() < this.getUptime()) {
                return false;
            }
        }
        // The stored next upload time wins. Without it the settings' end time is used. For
        // example, with logExp 1000, an uptime of 900 and nothing stored, the upload is scheduled
        // at logEnd.
        final long nextUpload = AppController.getSettings().getLong("SdkProtlogNext", protlogConfig.getLimit());
        // The returned flag is whatever the monitor's scheduleUpload returns.
        final boolean c = AppController.getMonitor().scheduleUpload(nextUpload, jsonConfigSource);
        final int counter2 = opCounter + 1;
        sequence2 = counter2 % 128;
        if (counter2 % 2 != 0) {
            return c;
        }
        final int quotient = 2 / 0;
        return c;
    }


    /**
     * Builds the ids from the stored trusted network strings on every call.
     */
    @Override
    public final Set<Events.ProfileId> getProfileIds() {
        int counter = flowSeed + 81;
        flowState = counter % 128;
        Set<Events.ProfileId> wifis =
                Events.ProfileId.fromStrings(PrefsStore.getStringSet("settings_trusted_wifis"));
        if (counter % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return wifis;
    }

    /**
     * Converts the ids to strings and stores them only when they differ from the stored set.
     */
    @Override
    public final void setProfiles(Set<Events.ProfileId> ids) {
        final Set<String> strings = Events.ProfileId.toStrings(ids);
        // An equal set is not written, so no preference write or trusted-network notification
        // happens for a call that changes nothing.
        if (!(strings.equals(PrefsStore.getStringSet("settings_trusted_wifis")))) {
            int counter = flowSeed + 53;
            flowState = counter % 128;
            boolean odd = counter % 2 != 0;
            AppController.getSettingsEditor().putStringSet("settings_trusted_wifis", strings).apply();
            if (odd) {
                int length = ((Object[]) null).length;
            }
        }
        int counter = flowState + 119;
        flowSeed = counter % 128;
    }

    /**
     * The stored trusted network types, 0 when none have been set.
     */
    @Override
    public final int getMode() {
        int counter = flowState + 97;
        flowSeed = counter % 128;
        int types = AppController.getSettings().getInt("settings_trusted_types", 0);
        counter = flowState + 3;
        flowSeed = counter % 128;
        if (counter % 2 == 0) {
            int zero = 97 / 0;
        }
        return types;
    }

    /** @see #getMode() */
    @Override
    public final void setMode(int filters) {
        int counter = flowState + 57;
        flowSeed = counter % 128;
        AppController.getSettingsEditor().putInt("settings_trusted_types", filters).apply();
        counter = flowState + 5;
        flowSeed = counter % 128;
    }

    /** Returns a set of package names that should not be routed through the VPN. */
    @Override
    public final Set<String> getExcludedPackages() {
        // The caller gets a fresh HashSet, so changing it leaves the set returned by getStringSet
        // untouched and nothing is stored.
        HashSet<String> packages = new HashSet<>(PrefsStore.getStringSet("AppVpnOffPackages"));
        int counter = flowSeed + 123;
        flowState = counter % 128;
        return packages;
    }

    /**
     * Asks BootReceiver whether boot completion was seen.
     */
    @Override
    public final boolean isBootDetected() {
        int counter = flowSeed + 7;
        flowState = counter % 128;
        boolean bootCompleted = BootReceiver.isBootCompleted();
        counter = flowSeed + 27;
        flowState = counter % 128;
        if (counter % 2 != 0) {
            int zero = 75 / 0;
        }
        return bootCompleted;
    }

    /** Stores the kill switch flag when it differs from the current one. */
    @Override
    public final void setRetry(boolean flag) {
        int counter = flowSeed + 51;
        flowState = counter % 128;
        if (counter % 2 != 0) {
            boolean current = isSecure();
            ((Object) null).hashCode();
            if (flag == current) {
                return;
            }
        } else if (flag == isSecure()) {
            return;
        }
        AppController.getSettingsEditor().putBoolean("settings_automatic_killswitch", flag).apply();
        counter = flowSeed + 123;
        flowState = counter % 128;
    }

    /**
     * Returns the stored kill switch flag, enabled by default.
     *
     * @see #setRetry(boolean)
     */
    @Override
    public final boolean isSecure() {
        int counter = flowSeed + 27;
        flowState = counter % 128;
        boolean enabled = AppController.getSettings().getBoolean("settings_automatic_killswitch", true);
        counter = flowSeed + 91;
        flowState = counter % 128;
        return enabled;
    }

    /**
     * Session listeners receive the shared state when either flag is true. Host.Listeners always
     * receive the first flag. For example, (false, true) sends a session update and then
     * onConnectivityChanged(false). A listener that implements both gets the session update first.
     */
    private void notifyConnectivity(boolean internet, boolean tunConnected) {
        Iterator<Events.BaseListener> iterator = listeners.iterator();
        int counter = flowState + 3;
        flowSeed = counter % 128;
        while (iterator.hasNext()) {
            final Events.BaseListener listener = iterator.next();
            // With both flags false, session listeners are skipped and only the connectivity
            // change goes out.
            if ((internet || tunConnected) && listener instanceof Events.SessionListener) {
                ((Events.SessionListener) listener).onSessionUpdate(appState);
            }
            if (listener instanceof Host.Listener) {
                counter = flowSeed + 83;
                flowState = counter % 128;
                ((Host.Listener) listener).onConnectivityChanged(internet);
            }
        }
    }

    /** Forwards {@link SessionTimer} ticks to the duration listeners. */
    @Override
    public final void onTime(long optString) {
        Iterator<Events.BaseListener> iterator = listeners.iterator();
        int counter = flowState + 93;
        flowSeed = counter % 128;
        while (iterator.hasNext()) {
            final Events.BaseListener baseListener = iterator.next();
            if (baseListener instanceof Events.DurationListener) {
                counter = flowSeed + 51;
                flowState = counter % 128;
                ((Events.DurationListener) baseListener).onDuration(optString);
            }
        }
        // After the durations, every traffic listener also gets the counters, so the counters
        // refresh once per timer tick.
        notifyPolicyUpdate();
    }

    /**
     * Identical states in a row are dropped. For example, counts 0 and then 4 both map to
     * DISCONNECTED, so the second one is silent. SessionDelegate's StateListener is among the
     * targets, so the notification follows each real change.
     */
    @Override
    public final void onCount(int optLong) {
        int counter = flowSeed + 57;
        flowState = counter % 128;
        final Events.ConnectionState state = stateFromCode(optLong);
        if (counter % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        // The field is updated before any listener is called, so a listener that reads the state
        // during the callback already sees the new value.
        if (state == connectionState) {
            counter = flowSeed + 11;
            flowState = counter % 128;
            return;
        }
        connectionState = state;
        for (final Events.BaseListener next : listeners) {
            if (next instanceof Events.StateListener) {
                counter = flowState + 55;
                flowSeed = counter % 128;
                ((Events.StateListener) next).onStateChanged(state);
            }
        }
        counter = flowSeed + 11;
        flowState = counter % 128;
    }

    /**
     * Sends the enabled flag to boolean listeners and the flag plus the disconnect reason to
     * protection listeners. A listener that implements both gets both calls, the boolean one
     * first.
     */
    @Override
    public final void onState(boolean optBoolean, VpnClient.DisconnectReason disconnectReason) {
        int counter = flowSeed + 7;
        flowState = counter % 128;
        Iterator<Events.BaseListener> iterator = listeners.iterator();
        if (counter % 2 != 0) {
            int zero = 35 / 0;
        }

        while (iterator.hasNext()) {
            counter = flowSeed + 113;
            flowState = counter % 128;
            final Events.BaseListener next = iterator.next();
            if (next instanceof Events.BooleanListener) {
                counter = flowState + 81;
                flowSeed = counter % 128;
                ((Events.BooleanListener) next).onEnabledChanged(optBoolean);
            }

            if (next instanceof VpnClient.ProtectionListener) {
                counter = flowState + 37;
                flowSeed = counter % 128;
                ((VpnClient.ProtectionListener) next).onProtectionChanged(optBoolean, disconnectReason);
                counter = flowSeed + 63;
                flowState = counter % 128;
            }
        }
    }

    /**
     * Passes the shared counter object to each traffic listener; they read its values when they
     * need them.
     */
    private void notifyPolicyUpdate() {
        final Iterator<Events.BaseListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            final Events.BaseListener baseListener = iterator.next();
            if (baseListener instanceof Events.TrafficListener) {
                int counter = flowState + 17;
                flowSeed = counter % 128;
                ((Events.TrafficListener) baseListener).onTraffic(config);
                counter = flowSeed + 97;
                flowState = counter % 128;
            }
        }
    }

    /**
     * A change of a protection layer redraws the layer views.
     */
    @Override
    public final void onTrackingChanged(boolean tracking) {
        notifyObservers();
    }

    @Override
    public final void onBrowsingChanged(boolean browsing) {
        notifyObservers();
    }

    @Override
    public final void onGatewayChanged() {
        notifyObservers();
    }

    /**
     * Public entry to the connectivity notification. The first flag is the one Host.Listeners
     * receive.
     */
    public final void refreshState(boolean serviceAvailable, boolean netAvailable) {
        int counter = flowState + 49;
        flowSeed = counter % 128;
        notifyConnectivity(serviceAvailable, netAvailable);
        if (counter % 2 == 0) {
            ((Object) null).hashCode();
        }
        counter = flowSeed + 21;
        flowState = counter % 128;
        if (counter % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Redraws each refreshable in registration order; there is nothing to pass, since each reads
     * the state it shows itself.
     */
    private void notifyObservers() {
        int counter = flowSeed + 1;
        flowState = counter % 128;
        Iterator<Host.Refreshable> iterator = frameCallbacks.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                counter = flowSeed + 79;
                flowState = counter % 128;
                return;
            }
            counter = flowState + 39;
            flowSeed = counter % 128;
            iterator.next().refresh();
            if (counter % 2 == 0) {
                int zero = 93 / 0;
            }
        }
    }

    /**
     * A site event reaches only the newest session, and only when a session exists and the event
     * is not null: one that asks for an app update as an alert (removeServer, AlertActivity), any
     * other as the message of the day (addServer).
     */
    private void reportLatestState() {
        final boolean empty = getSessionQueue().isEmpty();
        if (!empty) {
            int step = VpnController2.flowSeed + 3;
            VpnController2.flowState = step % 128;
            final Events.SessionInfo siteEvent = this.getSession();
            if (step % 2 != 0) {
                final int length = ((Object[]) null).length;
            }
            if (siteEvent != null) {
                if (siteEvent.isFavorite()) {
                    this.getSessionQueue().getLast().removeServer(siteEvent);
                } else {
                    this.getSessionQueue().getLast().addServer(siteEvent);
                }
            }
        }
        int step = VpnController2.flowSeed + 121;
        VpnController2.flowState = step % 128;
    }
    
    /**
     * Accepts status JSON only when both reason and message are non-empty. For example,
     * {"reason":"x"} without a message returns false and shows nothing.
     */
    @Override
    public final boolean validate(final JSONObject jsonObject) {
        final String reason = jsonObject.optString("reason");
        final String message = jsonObject.optString("message");
        boolean complete = false;
        if (!TextUtils.isEmpty(reason)) {
            int step = VpnController2.flowSeed + 79;
            VpnController2.flowState = step % 128;
            complete = !TextUtils.isEmpty(message);
        }
        if (!complete) {
            int step = VpnController2.flowSeed + 43;
            VpnController2.flowState = step % 128;
            return false;
        }
        // With an empty session queue the message is not shown, yet the method still returns true,
        // because the JSON itself was complete.
        if (!this.getSessionQueue().isEmpty()) {
            int step = VpnController2.flowSeed + 81;
            VpnController2.flowState = step % 128;
            this.getSessionQueue().getLast().addExcludedApp(message, new MainThreadAction((byte) 0));
            if (step % 2 != 0) {
                ((Object) null).hashCode();
            }
        }
        return true;
    }

    /**
     * Writes the excluded packages only when the set differs from the stored one.
     */
    @Override
    public final void setAllowedApps(final Set<String> set) {
        int step = VpnController2.flowState + 15;
        VpnController2.flowSeed = step % 128;
        if (step % 2 == 0) {
            final boolean unchanged = set.equals(PrefsStore.getStringSet("AppVpnOffPackages"));
            final int trap = 53 / 0;
            if (unchanged) {
                return;
            }
        }
        else if (set.equals(PrefsStore.getStringSet("AppVpnOffPackages"))) {
            return;
        }
        step = VpnController2.flowState + 103;
        VpnController2.flowSeed = step % 128;
        // A real write reaches Host.Tracker listeners through the AppVpnOffPackages branch of
        // onSharedPreferenceChanged.
        AppController.getSettingsEditor().putStringSet("AppVpnOffPackages", set).apply();
        step = VpnController2.flowSeed + 107;
        VpnController2.flowState = step % 128;
    }
    
    /**
     * Called from the static initialiser before any instance exists.
     */
    static void initStatics() {
        keyChars4 = new char[] { '\u86cb', '\u86b9', '\u8685', '\u86b8', '\u86b9', '\u868c', '\u868c' };
    }

    /**
     * Immutable protection-log settings parsed from one JSON object. isOverLimit returns the
     * enabled flag, getDownloaded logStart, getLimit logEnd and getUploaded logExp. Missing times
     * default to 0.
     */
    static final class LogSettings implements Events.DataUsage
    {
        private static int decodeSeed;
        private static int decodeState = 1;
        private static long decodeKey = -6504001087371241539L;
        private static int flowSeed = 1;
        private static int flowState;
        private final boolean enabled;
        private final long logStart;
        private final long logEnd;
        private final long logExpiry;

        LogSettings(final JSONObject jsonObject) {
            final char[] valueChars = { '\u5b56', '\u9846' };
            final int valueSeed = android.os.Process.getGidForName("") + 49938;
            final Object[] valueOut = new Object[1];
            decode(valueChars, valueSeed, valueOut);
            final String expected = ((String) valueOut[0]).intern();
            final char[] nameChars = { '\u5b5c', '\u24ba', '\ua482', '\u249c', '\ua4e1', '\u24fd', '\ua4d3' };
            final int nameSeed = 32749 - Color.red(0);
            final Object[] nameOut = new Object[1];
            decode(nameChars, nameSeed, nameOut);
            // Enabled only when the field named by the first decode holds exactly the text from
            // the second decode; a missing field reads as empty and does not match.
            this.enabled = expected.equals(jsonObject.optString(((String) nameOut[0]).intern(), ""));
            this.logStart = jsonObject.optLong("logStart", 0L);
            this.logEnd = jsonObject.optLong("logEnd", 0L);
            this.logExpiry = jsonObject.optLong("logExp", 0L);
        }
        
        @Override
        public final boolean isOverLimit() {
            int step = LogSettings.flowSeed + 59;
            LogSettings.flowState = step % 128;
            if (step % 2 == 0) {
                return this.enabled;
            }
            final boolean value = this.enabled;
            ((Object) null).hashCode();
            return value;
        }
        
        @Override
        public final long getDownloaded() {
            int step = LogSettings.flowSeed + 63;
            LogSettings.flowState = step % 128;
            final long value = this.logStart;
            step = LogSettings.flowSeed + 89;
            LogSettings.flowState = step % 128;
            return value;
        }
        
        @Override
        public final long getLimit() {
            int step = LogSettings.flowSeed + 121;
            LogSettings.flowState = step % 128;
            final long value = this.logEnd;
            if (step % 2 != 0) {
                ((Object) null).hashCode();
            }
            return value;
        }
        
        @Override
        public final long getUploaded() {
            int step = LogSettings.flowState + 107;
            LogSettings.flowSeed = step % 128;
            final long value = this.logExpiry;
            if (step % 2 == 0) {
                ((Object) null).hashCode();
            }
            return value;
        }
        
        /**
         * Makes two passes over data. The first mixes each char with CharMixer and decodeKey into
         * a long, and the second narrows each long to a char. The result has as many chars as
         * data.
         */
        private static void decode(final char[] data, final int seed, final Object[] out) {
            final CharCursor cursor = new CharCursor();
            cursor.seed = seed;
            final int length = data.length;
            final long[] mixed = new long[length];
            cursor.index = 0;
            while (cursor.index < data.length) {
                int step = LogSettings.decodeSeed + 41;
                LogSettings.decodeState = step % 128;
                if (step % 2 != 0) {
                    final int index = cursor.index;
                    final long value = CharMixer.mix(data[cursor.index], cursor, cursor);
                    mixed[index] = 0xafa20f2fd15dcc84L ^ LogSettings.decodeKey ^ value;
                    DecoderForms.M(cursor, cursor);
                    continue;
                }
                mixed[cursor.index] = CharMixer.mix(data[cursor.index], cursor, cursor) / (LogSettings.decodeKey + -5791049472794571644L);
                DecoderForms.M(cursor, cursor);
            }
            final char[] chars = new char[length];
            cursor.index = 0;
            while (cursor.index < data.length) {
                chars[cursor.index] = (char) (int) mixed[cursor.index];
                DecoderForms.M(cursor, cursor);
            }
            final String result = new String(chars);
            int step = LogSettings.decodeSeed + 47;
            LogSettings.decodeState = step % 128;
            if (step % 2 == 0) {
                final int trap = ((Object[]) null).length;
                out[0] = result;
                return;
            }
            out[0] = result;
        }
    }
    
    /**
     * Lifecycle events go to the delegate and are dropped when it is null. The exceptions are
     * onBackground, which stops the monitor first, and onChanged, which logs and reschedules
     * the monitor with a zero delay whether or not a delegate is set.
     */
    static final class ListenerForwarder implements AppLifecycleTracker.AppStateListener
    {
        private static int decodeSeed;
        private static int decodeState = 1;
        private static int flowState;
        private static int flowSeed = 1;
        private static int[] subkeys = new int[18];
        private final VpnClient.VpnCallbacks delegate;
        
        /**
         * The delegate may be null; each forwarding method checks it before the call.
         */
        ListenerForwarder(final VpnClient.VpnCallbacks delegate) {
            this.delegate = delegate;
        }
        
        /**
         * Forwards the first use as recordFirstInstaller.
         */
        @Override
        public final void onFirstUse() {
            final VpnClient.VpnCallbacks callback = this.delegate;
            if (callback != null) {
                int step = ListenerForwarder.flowSeed + 85;
                ListenerForwarder.flowState = step % 128;
                callback.recordFirstInstaller();
                step = ListenerForwarder.flowSeed + 7;
                ListenerForwarder.flowState = step % 128;
            }
        }
        
        /**
         * Forwards the new value to the delegate's onSiteSelected.
         */
        @Override
        public final void onVersionChanged(final String s) {
            final VpnClient.VpnCallbacks callback = this.delegate;
            if (callback != null) {
                int step = ListenerForwarder.flowSeed + 93;
                ListenerForwarder.flowState = step % 128;
                callback.onSiteSelected(s);
                if (step % 2 != 0) {
                    final int length = ((Object[]) null).length;
                }
            }
            int step = ListenerForwarder.flowState + 93;
            ListenerForwarder.flowSeed = step % 128;
            if (step % 2 == 0) {
                final int length = ((Object[]) null).length;
            }
        }
        
        /**
         * Forwards the first activity creation as onConnectStart.
         */
        @Override
        public final void onFirstActivityCreated() {
            int step = ListenerForwarder.flowSeed + 85;
            ListenerForwarder.flowState = step % 128;
            final VpnClient.VpnCallbacks callback = this.delegate;
            if (callback != null) {
                callback.onConnectStart();
            }
            step = ListenerForwarder.flowState + 109;
            ListenerForwarder.flowSeed = step % 128;
            if (step % 2 == 0) {
                final int trap = 87 / 0;
            }
        }
        
        @Override
        public final void onBackground() {
            AppController.getMonitor().stopRefresh();
            final VpnClient.VpnCallbacks callback = this.delegate;
            if (callback != null) {
                int step = ListenerForwarder.flowSeed + 3;
                ListenerForwarder.flowState = step % 128;
                if (step % 2 != 0) {
                    callback.onSessionStart();
                    final int trap = 99 / 0;
                }
                else {
                    callback.onSessionStart();
                }
                step = ListenerForwarder.flowSeed + 117;
                ListenerForwarder.flowState = step % 128;
            }
        }
        
        /**
         * Forwards the return to the foreground as onUserQuitCheck; without a delegate nothing
         * else happens.
         */
        @Override
        public final void onForeground() {
            int step = ListenerForwarder.flowState + 85;
            ListenerForwarder.flowSeed = step % 128;
            final VpnClient.VpnCallbacks callback = this.delegate;
            if (step % 2 == 0) {
                final int length = ((Object[]) null).length;
            }
            if (callback == null) {
                return;
            }
            step = ListenerForwarder.flowSeed + 99;
            ListenerForwarder.flowState = step % 128;
            callback.onUserQuitCheck();
            if (step % 2 != 0) {
                final int trap = 29 / 0;
            }
        }
        
        @Override
        public final void onChanged() {
            int step = ListenerForwarder.flowState + 21;
            ListenerForwarder.flowSeed = step % 128;
            if (step % 2 == 0) {
                final int[] tagData = { 716963643, 1256919370, 662323565, 360226154 };
                final int tagLength = 25 % View.resolveSize(1, 1);
                final Object[] tagOut = new Object[1];
                decode(tagData, tagLength, tagOut);
                final String tag = ((String) tagOut[0]).intern();
                final AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, tag, "onAppLanguageChange");
                }
            }
            else {
                final int[] tagData = { 716963643, 1256919370, 662323565, 360226154 };
                final int tagLength = 7 - View.resolveSize(0, 0);
                final Object[] tagOut = new Object[1];
                decode(tagData, tagLength, tagOut);
                final String tag = ((String) tagOut[0]).intern();
                final AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, tag, "onAppLanguageChange");
                }
            }
            AppController.getMonitor().schedule(0L);
            final VpnClient.VpnCallbacks service = this.delegate;
            if (service != null) {
                step = ListenerForwarder.flowSeed + 7;
                ListenerForwarder.flowState = step % 128;
                if (step % 2 == 0) {
                    service.onResumeSync();
                }
                else {
                    service.onResumeSync();
                    ((Object) null).hashCode();
                }
            }
            step = ListenerForwarder.flowSeed + 97;
            ListenerForwarder.flowState = step % 128;
        }
        
        /**
         * Same pairwise layout as the other block decoders: data must have an even length, the key
         * array needs 18 entries, and out[0] keeps the first length chars.
         */
        private static void decode(final int[] data, final int length, final Object[] out) {
            final BlockState state = new BlockState();
            final char[] block = new char[4];
            final char[] chars = new char[data.length * 2];
            int[] keys = ListenerForwarder.subkeys;
            if (keys != null) {
                final int step = ListenerForwarder.decodeSeed + 35;
                ListenerForwarder.decodeState = step % 128;
                final int count = keys.length;
                final int[] unmasked = new int[count];
                for (int i = 0; i < count; i++) {
                    unmasked[i] = KeyCodec.unmask(keys[i]);
                }
                keys = unmasked;
            }
            final int keyCount = keys.length;
            final int[] roundKeys = new int[keyCount];
            int[] source = ListenerForwarder.subkeys;
            if (source != null) {
                final int count = source.length;
                final int[] unmasked = new int[count];
                for (int i = 0; i < count; i++) {
                    final int step = ListenerForwarder.decodeState + 55;
                    ListenerForwarder.decodeSeed = step % 128;
                    unmasked[i] = KeyCodec.unmask(source[i]);
                }
                source = unmasked;
            }
            System.arraycopy(source, 0, roundKeys, 0, keyCount);
            state.index = 0;
            while (state.index < data.length) {
                block[0] = (char) (data[state.index] >> 16);
                block[1] = (char) data[state.index];
                block[2] = (char) (data[state.index + 1] >> 16);
                block[3] = (char) data[state.index + 1];
                state.left = (block[0] << 16) + block[1];
                state.right = (block[2] << 16) + block[3];
                BlockState.rotateKeys(roundKeys);
                for (int round = 0; round < 16; round++) {
                    final int step = ListenerForwarder.decodeState + 29;
                    ListenerForwarder.decodeSeed = step % 128;
                    state.left ^= roundKeys[round];
                    final int mixed = RoundMixer.combine(state, BlockState.round(state.left), state, state);
                    state.left = state.right;
                    state.right = mixed;
                }
                final int swap = state.left;
                state.left = state.right;
                state.right = swap;
                state.right ^= roundKeys[16];
                state.left ^= roundKeys[17];
                block[0] = (char) (state.left >>> 16);
                block[1] = (char) state.left;
                block[2] = (char) (state.right >>> 16);
                block[3] = (char) state.right;
                BlockState.rotateKeys(roundKeys);
                chars[state.index * 2] = block[0];
                chars[state.index * 2 + 1] = block[1];
                chars[state.index * 2 + 2] = block[2];
                chars[state.index * 2 + 3] = block[3];
                CursorOps.Block.advance(state, state);
            }
            out[0] = new String(chars, 0, length);
        }
    }


    /**
     * Adapts a Dispatcher.DeactivateCallback result to an Events.ErrorCallback.
     */
    final class ConfigCallback implements Dispatcher.DeactivateCallback {

        /**
         * The caller's callback. It receives either the session stats after success or one mapped
         * error reason.
         */
        private final Events.ErrorCallback callback;
        /**
         * The enclosing controller, whose shared subscription state is passed on after success.
         */
        private VpnController2 owner = VpnController2.this;

        ConfigCallback(final Events.ErrorCallback callback1) {
            callback = callback1;
        }

        /**
         * Passes the current stats on first. The service reconnects only while the VPN is active,
         * so an inactive VPN is not started by a completed request.
         */
        @Override
        public final void onComplete() {
            callback.onSession(owner.getSessionStats());
            if (AppController.getVpnState().isActive()) {
                AppController.getService().reconnect();
            }
        }

        /**
         * Maps each known reason to the reason of the same name. Any other value becomes
         * UnknownReason, so the callback always gets exactly one onError.
         */
        @Override
        public final void onError(final Dispatcher.DeactivateCallback.DeactivateReason deactivateReason) {
            final Events.ErrorCallback callback1 = callback;
            final Events.ErrorCallback.ErrorReason errorReason;
            switch (deactivateReason) {
                case InvalidToken: {
                    errorReason = Events.ErrorCallback.ErrorReason.InvalidToken;
                    break;
                }
                case BadParameter: {
                    errorReason = Events.ErrorCallback.ErrorReason.BadParameter;
                    break;
                }
                case Again: {
                    errorReason = Events.ErrorCallback.ErrorReason.Again;
                    break;
                }
                case RequestFailed: {
                    errorReason = Events.ErrorCallback.ErrorReason.RequestFailed;
                    break;
                }
                case SubNotExt: {
                    errorReason = Events.ErrorCallback.ErrorReason.SubNotExt;
                    break;
                }
                default: {
                    errorReason = Events.ErrorCallback.ErrorReason.UnknownReason;
                    break;
                }
            }
            callback1.onError(errorReason);
        }
    }

    /**
     * Keeps the VPN service's foreground notification in step with the tunnel. Timer,
     * subscription, connection-state and broadcast events each call onTunnelChanged(false). That
     * call refreshes a notification that is already up, or removes it once the VPN is off.
     */
    static final class SessionDelegate implements Base.TunnelController.TunnelListener {
        private static boolean useByteInput = true;
        private static boolean useCharInput = true;
        private static char[] table = {'\u2148', '\u2159', '\u2160', '\u21be', '\u2162', '\u2165', '\u2161'};
        private static int keySeed = 1239097845;
        private final Events.NotificationProvider config;
        /**
         * Receives the same notification id and a factory so it can rebuild the notification
         * itself.
         */
        private final WatchdogConnection notifier;
        /**
         * The running VPN service, set on creation and cleared on destruction. Null means there is
         * no notification to manage.
         */
        private Service service;
        /**
         * Channel of the last notification shown, on API 28 and up. Block-state broadcasts for
         * other channels are ignored.
         */
        private String channelId;
        /**
         * Builds a fresh notification from the provider on each request and ignores the id.
         */
        private final app.vpn.NotificationFactory notificationFactory = new app.vpn.NotificationFactory() {
            @Override
            public final Notification create(int id) {
                return config.buildNotification();
            }
        };
        /**
         * Set after a successful foreground start. It lets a later call with active false still
         * rebuild the notification while the VPN is on.
         */
        private boolean foregroundStarted;

        SessionDelegate(VpnController2 controller, Events.NotificationProvider provider, WatchdogConnection tracker) {
            config = provider;
            notifier = tracker;
            // Count and state changes from the session timer refresh the notification; timer ticks
            // do not.
            AppController.getVpnState().addTimerListener(new SessionTimer.TimerListener() {
                @Override public final void onCount(int status) {
                    SessionDelegate.this.onTunnelChanged(false);
                }

                @Override public final void onState(boolean stopped, VpnClient.DisconnectReason reason) {
                    SessionDelegate.this.onTunnelChanged(false);
                }

                @Override public final void onTime(long remaining) {}
            });
            // Only a subscription change flagged as changed refreshes the notification.
            AppController.getConfig().addChangeListener(new Scheduler.SubscriptionChangeListener() {
                @Override public final void onSubscriptionChanged(boolean active, boolean changed) {
                    if (changed) {
                        SessionDelegate.this.onTunnelChanged(false);
                    }

                }
            });
            // Registering as a listener of the controller gives each connection state change a
            // refresh as well.
            controller.setListener(new Events.StateListener() {
                @Override public final void onStateChanged(Events.ConnectionState state) {
                    SessionDelegate.this.onTunnelChanged(false);
                }
            });
            // Locale changes always refresh the notification. The block-state actions exist only
            // from API 28, so they are added only there.
            IntentFilter filter = new IntentFilter("android.intent.action.LOCALE_CHANGED");
            if (Build.VERSION.SDK_INT >= 28) {
                filter.addAction("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED");
                filter.addAction("android.app.action.APP_BLOCK_STATE_CHANGED");
            }

            controller.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override public final void onReceive(Context context, Intent intent) {
                    if (Build.VERSION.SDK_INT >= 28) {
                        // A channel block change counts only for the channel of the last
                        // notification. Before any notification, channelId is null and only a null
                        // extra would match.
                        if ("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED".equals(intent.getAction())) {
                            String stringExtra = intent.getStringExtra("android.app.extra.NOTIFICATION_CHANNEL_ID");
                            if (!TextUtils.equals(channelId, stringExtra)) {
                                return;
                            }
                        } else if ("android.app.action.APP_BLOCK_STATE_CHANGED".equals(intent.getAction())) {
                            boolean booleanExtra = intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false);
                            if (booleanExtra) {
                                return;
                            }
                        }
                    }

                    SessionDelegate.this.onTunnelChanged(false);
                }
            }, filter);
        }

        /**
         * Stores the service, so later tunnel events can put it in the foreground.
         */
        @Override
        public final void onServiceCreated(Service service1) {
            this.service = service1;
        }

        /**
         * Ignores the destruction of a service other than the stored one, so a newer service keeps
         * its notification.
         */
        @Override
        public final void onServiceDestroyed(Service service) {
            if (this.service != service) {
                return;
            }
            this.stopForegroundService();
            this.service = null;
        }

        /**
         * Without a service this does nothing. Otherwise it shows a notification when asked, or
         * when the VPN is on and one is already up, then stops the foreground once the VPN is off.
         */
        @Override
        public final void onTunnelChanged(boolean active) {
            if (this.service == null) {
                return;
            }

            Notification notification = null;
            // && binds tighter than ||. A notification is built when active, or when the VPN is on
            // while already in the foreground, so a re-check keeps the existing notification up.
            if (active || AppController.getVpnState().isEnabled() && foregroundStarted) {
                notification = config.buildNotification();
            }

            if (notification != null) {
                try {
                    if (Build.VERSION.SDK_INT >= 29) {
                        // From API 29, startForeground also needs the foreground service type
                        // flags, which Base supplies for this service.
                        service.startForeground(48, notification, Base.getForegroundServiceFlags(service));
                    } else {
                        service.startForeground(48, notification);
                    }

                    // The watchdog learns the id and factory only after startForeground succeeds,
                    // and the flag is set at the same point.
                    notifier.submit(48, notificationFactory);
                    foregroundStarted = true;
                } catch (IllegalStateException ise) {
                    byte[] bytes = {-121, -122, -123, -124, -125, -126, -127};
                    int offset = (ViewConfiguration.getDoubleTapTimeout() >> 16) + 127;
                    Object[] out = new Object[1];
                    decodeString(bytes, null, null, offset, out);
                    String simpleName = ((String) out[0]).intern();
                    String msg = ise.toString();
                    AppLog.LogSink logSink = AppLog.sink;
                    if (logSink != null) {
                        logSink.log(5, simpleName, msg);
                    }
                } catch (SecurityException se) {
                    // Below API 34 a security failure is rethrown. From 34 it is logged and
                    // reported as vpnerror:startforeground instead, so the service keeps running.
                    if (Build.VERSION.SDK_INT < 34) {
                        throw se;
                    }

                    byte[] bytes = {-121, -122, -123, -124, -125, -126, -127};
                    int offset = (android.os.Process.myTid() >> 22) + 127;
                    Object[] out = new Object[1];
                    decodeString(bytes, null, null, offset, out);
                    String simpleName = ((String) out[0]).intern();
                    String msg = se.toString();
                    AppLog.LogSink logSink = AppLog.sink;
                    if (logSink != null) {
                        logSink.log(5, simpleName, msg);
                    }

                    CrashLogger.reportError("vpnerror:startforeground", se, null);
                }

                // Recorded even when startForeground failed, because this step sits outside the
                // try.
                if (Build.VERSION.SDK_INT >= 28) {
                    channelId = notification.getChannelId();
                }
            }
            // Runs after any start, so active true with the VPN off shows the notification and
            // then removes it at once. The service is known to be non-null here, as
            // stopForegroundService requires.
            if (!AppController.getVpnState().isEnabled()) {
                stopForegroundService();
            }
        }

        /**
         * Removes the notification with the foreground state, tells the watchdog which icon
         * resource to acknowledge and clears the flag, so the next re-check will not rebuild it.
         */
        private void stopForegroundService() {
            Service service = this.service;
            config.shouldShow();
            service.stopForeground(true);
            this.notifier.acknowledge(config.getIconRes());
            foregroundStarted = false;
        }

        // Decodes an obfuscated string from one of the given inputs into out[0].
        private static void decodeString(byte[] bytes, char[] chars, int[] ints, int offset, Object[] out) {
            // Only the first input whose flag is set is read, from its last element backwards, and
            // every result char comes from the mapped table.
            DecodeState state = new DecodeState();
            char[] mappedTable = table;
            if (mappedTable != null) {
                int length = mappedTable.length;
                char[] mapped = new char[length];
                for (int index = 0; index < length; index++) {
                    mapped[index] = CharMapper.map(mappedTable[index]);
                }
                mappedTable = mapped;
            }
            int key = KeyUtil.derive(keySeed);
            if (useByteInput) {
                state.length = bytes.length;
                char[] result = new char[state.length];
                state.index = 0;
                while (state.index < state.length) {
                    result[state.index] = (char) (mappedTable[bytes[state.length - 1 - state.index] + offset] - key);
                    DecoderForms.o(state, state);
                }
                out[0] = new String(result);
                return;
            }
            if (useCharInput) {
                state.length = chars.length;
                char[] result = new char[state.length];
                state.index = 0;
                while (state.index < state.length) {
                    result[state.index] = (char) (mappedTable[chars[state.length - 1 - state.index] - offset] - key);
                    DecoderForms.o(state, state);
                }
                out[0] = new String(result);
                return;
            }
            state.length = ints.length;
            char[] result = new char[state.length];
            state.index = 0;
            while (state.index < state.length) {
                result[state.index] = (char) (mappedTable[ints[state.length - 1 - state.index] - offset] - key);
                state.index = state.index + 1;
            }
            out[0] = new String(result);
        }
    }



    /**
     * The same counter object that TrafficListeners receive on every tick.
     */
    @Override
    public final Events.TrafficStats2 getTrafficStats() {
        return config;
    }

    /**
     * Read directly from the session timer, not from the cached connectionState.
     */
    @Override
    public final boolean isConnected() {
        return AppController.getVpnState().isActive();
    }

    /**
     * The raw timer count; getConnectionState maps the same value to a state.
     */
    @Override
    public final int getStatusCode() {
        return AppController.getVpnState().getCount();
    }

    /**
     * Tracking protection.
     */
    @Override
    public final boolean isRunning() {
        return getStore().isTrackingProtection();
    }

    /**
     * Browsing protection.
     */
    @Override
    public final void setEnabled(boolean enabled) {
        getStore().setBrowsingProtection(enabled);
    }

    /**
     * An always-on VPN set in the system settings can be turned off only there.
     */
    @Override
    public final boolean isSystemManaged() {
        return getService().isAlwaysOn();
    }

    /**
     * Asks the monitor for fresh data; the results reach listeners through the usual callbacks.
     */
    @Override
    public final void reset() {
        AppController.getMonitor().refresh();
    }

    /**
     * Images from the assets archive come first. Their keys are upper case, so source must match
     * that case to find them.
     */
    @Override
    public final Bitmap loadBitmap(String source) {
        synchronized (images) {
            // containsKey and get run inside the same lock, so a concurrent loadAssets cannot slip
            // between them.
            if (images.containsKey(source)) {
                return images.get(source);
            }
        }
        // Else a flag image that the FlagCache loaded (registerImageListener)
        return FlagCache.getInstance().getBitmap(source);
    }

    /**
     * The account the user is logged in with: the operator that the client status names after an
     * operator login, none without one.
     */
    @Override
    public final List<? extends Events.AccountInfo> getAccounts() {
        String operatorId = AppController.getConfig().getOperatorId();
        return TextUtils.isEmpty(operatorId) ? Collections.<OperatorAccount>emptyList()
                : Collections.singletonList(new OperatorAccount(operatorId));
    }

    /**
     * Always returns an account, even when the operator id is empty; getAccounts and findAccount
     * are the ones that return nothing in that case.
     */
    @Override
    public final Host.Account getAccount() {
        return new OperatorAccount(AppController.getConfig().getOperatorId());
    }

    /**
     * Checks only that the id is non-empty: any such id gives an account without a lookup.
     */
    @Override
    public final Host.Account findAccount(String accountId) {
        return TextUtils.isEmpty(accountId) ? null : new OperatorAccount(accountId);
    }

    /**
     * Passes the code straight to the monitor; the callback reports the result.
     */
    @Override
    public final boolean redeem(String code, boolean voucher, Host.Callback callback) {
        return AppController.getMonitor().redeem(code, voucher, callback);
    }

    /**
     * The same value that the traffic counters report as received bytes.
     */
    @Override
    public final long getPrimaryRemaining() {
        return AppController.getConfig().getAntiTrackingCounter();
    }

    @Override
    public final long getSecondaryRemaining() {
        return AppController.getConfig().getBrowsingProtectionCounter();
    }

    /**
     * The total time from the subscription status; getAddedDuration gives the remaining time.
     */
    @Override
    public final long getBaseDuration() {
        return AppController.getConfig().getTotalTime();
    }

    @Override
    public final long getAddedDuration() {
        return AppController.getConfig().getRemaining();
    }

    /**
     * Any traffic counted so far means the VPN has been connected before.
     */
    @Override
    public final long getConnectionCount() {
        return AppController.getVpnState().getTotal();
    }

    /**
     * True while no subscription is active, via SubscriptionState.isLocked.
     */
    @Override
    public final boolean isRestricted() {
        return getPolicy().isLocked();
    }

    /**
     * The client key that the diagnostics screen shows: the client certificate's subject up to its
     * first comma, keeping the part before the first '-' and replacing the word characters of the
     * rest with 'x' ("ab-cd-ef" gives "ab-xx-xx"); "" without a certificate, comma or '-'.
     */
    public final String getMaskedKey() {
        java.security.cert.X509Certificate certificate = AppController.getMonitor().getCertificate();
        if (certificate == null) {
            return "";
        }
        String key = certificate.getSubjectX500Principal().getName();
        try {
            // A subject without a comma makes indexOf return -1, and the substring then throws
            // IndexOutOfBoundsException, which the catch turns into an empty string. For example,
            // CN=ab-cd-ef,O=x gives CN=ab and cd-ef.
            String[] split = key.substring(0, key.indexOf(44)).split("-", 2);
            // Letters, digits and underscores become x while dashes stay, so CN=ab and cd-ef give
            // CN=ab-xx-xx. A part with no dash splits into one piece and gives an empty string.
            return split.length != 2 ? "" : split[0] + "-" + split[1].replaceAll("\\w", "x");
        } catch (IndexOutOfBoundsException ex) {
            return "";
        }
    }

    /**
     * The purchase stored on the device that the back end has not confirmed yet.
     */
    @Override
    public final List<String> getPendingItems() {
        String purchase = BillingClient.getStoredPurchaseJson();
        return TextUtils.isEmpty(purchase) ? Collections.<String>emptyList() : Collections.singletonList(purchase);
    }

    /**
     * Starts the VPN service, which starts the watchdog while protection is on.
     */
    public final void startServices() {
        Base.startVpnService(this);
    }

    /**
     * Reads the images packed in the raw resource given to start: a zip archive whose entry
     * names, without the extension and in upper case, are the names loadBitmap takes.
     */
    public final void loadAssets() {
        // Without a resource id from start there is nothing to read.
        if (assetsResId == 0) {
            return;
        }
        // try-with-resources closes the archive, and through it the resource stream, even when
        // decoding fails.
        try (ZipInputStream zip = new ZipInputStream(getResources().openRawResource(assetsResId))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Each decode reads only the current entry, because the zip stream ends at the
                // entry's end. Entries that are not images decode to null and are skipped.
                Bitmap bitmap = BitmapFactory.decodeStream(zip);
                if (bitmap == null) {
                    continue;
                }
                String name = entry.getName();
                // Folder and extension are stripped. For example, flags/de.png becomes DE. A name
                // such as .hidden keeps its dot, because a dot at position 0 is not treated as an
                // extension.
                name = name.substring(name.lastIndexOf('/') + 1);
                if (name.lastIndexOf('.') > 0) {
                    name = name.substring(0, name.lastIndexOf('.'));
                }
                synchronized (images) {
                    // A later entry with the same name replaces the earlier image.
                    images.put(name.toUpperCase(Locale.US), bitmap);
                }
            }
        } catch (IOException | Resources.NotFoundException e) {
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(5, "VpnController2", "assets: " + e);
            }
        }
    }

    /**
     * Hands the listeners added during start the current state once.
     */
    public final void finishInit() {
        // connectionState starts as UNKNOWN, so a known count here reaches every StateListener,
        // while an UNKNOWN count sends nothing.
        onCount(AppController.getVpnState().getCount());
        reportLatestState();
    }

    /**
     * Every session listener gets the shared state. Only when statusChanged is true do VpnClient
     * listeners also get the active flag, which is read once before the loop so they all see the
     * same value.
     */
    @Override
    public final void onSubscriptionChanged(boolean changed, boolean statusChanged) {
        boolean active = appState.isActive();
        for (Events.BaseListener listener : listeners) {
            if (listener instanceof Events.SessionListener) {
                ((Events.SessionListener) listener).onSessionUpdate(appState);
            }
            if (statusChanged && listener instanceof VpnClient.Listener) {
                ((VpnClient.Listener) listener).onStateChanged(active);
            }
        }
    }

    /**
     * Each state callback refreshes; the callbacks read the products themselves.
     */
    @Override
    public final void onRefresh() {
        for (Host.StateCallback callback : adObservers) {
            callback.refreshState();
        }
    }

    @Override
    public final void onAffiliateIdChanged(String affiliateId) {
    }

    @Override
    public final void onCustomizationIdChanged(String customizationId, String previousCustomizationId) {
    }

    /**
     * The products depend on the operator.
     */
    @Override
    public final void onOperatorIdChanged(String operatorId) {
        onRefresh();
    }

    /**
     * An account is the operator the subscription comes through; its brand names the brand
     * configuration.
     */
    static final class OperatorAccount implements Host.Account, Events.AccountInfo {
        private final String id;

        OperatorAccount(String id) {
            this.id = id;
        }

        @Override
        public final String getBrand() {
            return id;
        }

        /**
         * Returns the operator id as well, just like getBrand.
         */
        @Override
        public final String getEmail() {
            return id;
        }

        /**
         * The printed name of the operator with this id in the current request; null without a
         * request or a match.
         */
        @Override
        public final String getDisplayName() {
            ServerConfig request = AppController.getMonitor().getCurrentRequest();
            ServerConfig.Operator operator = request != null ? request.getOperatorByKey(id) : null;
            return operator != null ? operator.getPrintedName() : null;
        }

        /** The operator login keeps no token or roles on the device. */
        @Override
        public final String getToken() {
            return "";
        }

        @Override
        public final List<String> getRoles() {
            return Collections.emptyList();
        }
    }

    /**
     * The subscription as the subscription status (AppController.getConfig()) holds it.
     */
    static final class SubscriptionState implements Host.State {
        /**
         * Every getter asks the subscription status again, so values are never cached here.
         */
        private static Scheduler status() {
            return AppController.getConfig();
        }

        @Override
        public final boolean isValid() {
            return status().isValid();
        }

        @Override
        public final boolean isActiveSession() {
            return status().isActive();
        }

        @Override
        public final boolean isActive() {
            return status().isActive();
        }

        /**
         * Expired only once a status has been received and it is no longer active.
         */
        @Override
        public final boolean isExpired() {
            return status().hasLastSync() && !status().isActive();
        }

        @Override
        public final int getCount() {
            return getDaysLeft();
        }

        /**
         * getEndTime is in seconds and is 0 without an end date. So with no date and a length of
         * 86 400, the start time is -86 400.
         */
        @Override
        public final long getStartTime() {
            return getEndTime() - getLength();
        }

        /**
         * Date milliseconds are divided by 1000; with no end date the result is 0.
         */
        @Override
        public final long getEndTime() {
            Date end = getDate();
            return end != null ? end.getTime() / 1000L : 0L;
        }

        @Override
        public final Date getDate() {
            return status().getSubscriptionEndDate();
        }

        @Override
        public final boolean isFree() {
            return "free".equals(getProductType());
        }

        @Override
        public final boolean isTrial() {
            return "trial".equals(getProductType());
        }

        @Override
        public final boolean isLimited() {
            return status().getEndCountdown() > 0L;
        }

        /**
         * Auto-renewal counts only for in-app purchases, so isCancelled is true for every other
         * source.
         */
        @Override
        public final boolean isAutoRenewing() {
            return isIap() && BillingClient.isStoredAutoRenewing();
        }

        @Override
        public final boolean isCancelled() {
            return !isAutoRenewing();
        }

        @Override
        public final boolean isIap() {
            return "iaps".equals(getSource());
        }

        @Override
        public final boolean isStorePurchase() {
            return isIap();
        }

        /**
         * Needs a strictly positive value, while canResume accepts any non-zero one. A value of -1
         * therefore allows canResume but not isConfirmable.
         */
        @Override
        public final boolean isConfirmable() {
            return status().getFixedRepurchasable() > 0L;
        }

        /**
         * Features that need a subscription are locked while none is active.
         */
        @Override
        public final boolean isLocked() {
            return !status().isActive();
        }

        @Override
        public final boolean isRestoreAllowed() {
            return !status().isActive();
        }

        @Override
        public final boolean isRestoreRequested() {
            return !TextUtils.isEmpty(getVoucherCode());
        }

        @Override
        public final boolean canResume() {
            return status().getFixedRepurchasable() != 0L;
        }

        @Override
        public final boolean canUpdate() {
            return status().getEolTime() > 0L;
        }

        @Override
        public final int getDaysLeft() {
            return status().getDaysLeft();
        }

        /**
         * A fixed number of days before renewal; getExpiryWarningDays gives the later warning at
         * 7.
         */
        @Override
        public final int getRenewalReminderDays() {
            return 14;
        }

        @Override
        public final int getExpiryWarningDays() {
            return 7;
        }

        @Override
        public final int getRenewalStatus() {
            return status().getSubscriptionStatus();
        }

        /**
         * One license while the subscription is active, otherwise none; getActiveLicenses returns
         * the same.
         */
        @Override
        public final int getLicenseCount() {
            return status().isActive() ? 1 : 0;
        }

        @Override
        public final long getActiveLicenses() {
            return getLicenseCount();
        }

        @Override
        public final long getRemaining() {
            return status().getRemaining();
        }

        @Override
        public final long getLength() {
            return status().getSubscriptionLength();
        }

        @Override
        public final long getExpiryTime() {
            return getEndTime();
        }

        @Override
        public final long getQuota() {
            return 0L;
        }

        @Override
        public final int getBagQuantity() {
            return 0;
        }

        @Override
        public final long getEolTime() {
            return status().getEolTime();
        }

        @Override
        public final long getEosTime() {
            return status().getIapEosTime();
        }

        @Override
        public final long getEosWarnTime() {
            return status().getIapEosWarningTime();
        }

        @Override
        public final long getEosEolWarnTime() {
            return status().getEolWarningTime();
        }

        @Override
        public final String getName() {
            return status().getSubscriptionType();
        }

        @Override
        public final String getSource() {
            return status().getSubscriptionSourceType();
        }

        @Override
        public final String getProductType() {
            return status().getSubscriptionType();
        }

        @Override
        public final String getProductId() {
            return status().getOperatorId();
        }

        @Override
        public final String getPlanId() {
            return status().getCustomizationId();
        }

        @Override
        public final String getAccountId() {
            return status().getOperatorId();
        }

        /**
         * Empty when no LocaleProvider has been set.
         */
        @Override
        public final String getCountry() {
            return LocaleProvider.instance != null ? LocaleProvider.instance.getLocale(false).getCountry() : "";
        }

        /**
         * isRestoreRequested treats any non-empty stored code as a restore request.
         */
        @Override
        public final String getVoucherCode() {
            return AppController.getSettings().getString("SubscriptionCode", "");
        }
    }
}
