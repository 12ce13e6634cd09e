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
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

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
     * Copy-on-write sets let callbacks add or remove listeners during iteration, and adding the
     * same listener twice has no effect.
     */
    private final Set<Events.Observer> listeners = new CopyOnWriteArraySet<>();

    private final Tracker handler = new Tracker(this);

    private final Set<Events.EventCallback> clientListeners = new CopyOnWriteArraySet<>();

    private final Set<Host.StateCallback> adObservers = new CopyOnWriteArraySet<>();

    private final Set<Host.FrameCallback> frameCallbacks = new CopyOnWriteArraySet<>();

    private final Events.Config config;

    private final Dispatcher.ConfigListener logger;

    private final WatchdogService2.Storage storage;

    private final Host.State appState;

    private Events.ConnectionState connectionState = Events.ConnectionState.UNKNOWN;
    private VpnController2.EventDispatcher dispatcher;

    private long lastConnectTime;

    private Events.SessionState settings2;

    private static char[] keyChars4;
    static int keyIndex3;
    static int KeyStore;
    static {
        VpnController2.KeyStore = 1;
        VpnController2.initStatics();
        final int keyIndex3 = VpnController2.keyIndex3 + 7;
        VpnController2.KeyStore = keyIndex3 % 128;
        final int n = keyIndex3 % 2;
    }

    public static final class MainThreadAction implements Events.Item.SiteError
    {
        public static final Parcelable.Creator<MainThreadAction> CREATOR;

        private MainThreadAction() {
        }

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
                final MainTask mainTask = new MainTask() {
                    @Override
                    public final Object call() {
                        // The posted task calls this method again, which on the main thread takes
                        // the first branch.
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
         * Nothing is written because the class has no state, and createFromParcel reads nothing to
         * match.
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

    static final class EventDispatcher extends Base.TunnelController
    {
        final Deque<Events.Item> pending;
        private final SessionDelegate delegate;
        final Context context;
        int lastSdkLevel;

        @Override
        public final void setState(final int n) {
            super.setState(n);
            // Below API 29 only the base class sees the state, and lastSdkLevel stays at its
            // starting zero.
            if (Build.VERSION.SDK_INT >= 29) {
                if (!this.pending.isEmpty()) {
                    // A state is forwarded only when it differs from the last one seen or is zero,
                    // so repeated nonzero states reach the newest pending item just once, while
                    // zero always gets through.
                    if (n != this.lastSdkLevel || n == 0) {
                        this.pending.getLast().setState(n);
                    }
                }
                // This is recorded even when nothing is pending, so a repeat of that value is not
                // forwarded to an item added later.
                this.lastSdkLevel = n;
            }
        }

        @Override
        public final void reportError(final Events.Item.SiteStatus siteStatus) {
            // Errors go only to the most recently added item and are dropped while the queue is
            // empty.
            if (!this.pending.isEmpty()) {
                this.pending.getLast().reportError(siteStatus);
            }
        }

        @Override
        public final void onBindFailed() {
            if (!this.pending.isEmpty()) {
                this.pending.getLast().onBindFailed();
            }
        }

        @Override
        public final Base.TunnelController.TunnelListener getComponents() {
            return this.delegate;
        }

        EventDispatcher(final VpnController2 vpnController, final Events.NotificationProvider notificationProvider, final Tracker tracker) {
            this.pending = new ArrayDeque<Events.Item>();
            this.lastSdkLevel = 0;
            // The controller itself serves as the Context.
            this.context = vpnController;
            this.delegate = new SessionDelegate(vpnController, notificationProvider, tracker);
        }
    }
}
