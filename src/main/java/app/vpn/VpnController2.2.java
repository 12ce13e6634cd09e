/*
 * VpnController2 is the application controller that connects VPN configuration, billing and tunnel
 * events to the observers and listener sets the app registers. Its constructor builds four
 * anonymous helpers: a billing storage callback that reports failed results, a config listener
 * that refreshes state and tells server, plan and feature listeners when those parts of the
 * request change, an Events.Config for connect and disconnect times, and a Host.State answering
 * subscription queries. None of these helpers caches anything; each reads AppController's static
 * accessors at call time. Nested types turn deactivation results into Events.Callback calls,
 * reconnect the monitor on the main thread, and pass tunnel events to the newest pending item.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import org.json.JSONException;

/**
 * Besides the fields declared here, the helpers also read the inherited vpnStateObservers,
 * planListeners and vpnServiceReady members through the captured self reference.
 */
public final class VpnController2 extends AppController implements Host, Dispatcher.StateListener,
        Lifecycle.Observer, Scheduler.ChangeListener, Receiver.Callback, Listener.StartCallback,
        Listener.StopCallback, Listener.ErrorCallback, SharedPreferences.OnSharedPreferenceChangeListener,
        AppOpsManager.OnOpChangedListener {
    private static char[] charTable;
    static int counter;
    private Events.SessionState settings2;
    private VpnController2.EventDispatcher queueState;
    /**
     * Copy-on-write sets iterate over a snapshot, so an observer that registers or unregisters
     * while a notification loop runs causes no ConcurrentModificationException, and adding the
     * same observer twice keeps one entry.
     */
    private final Set<Events.Observer> listeners = new CopyOnWriteArraySet<>();
    private final Tracker handler = new Tracker(this);
    /**
     * These callbacks receive onServerChanged whenever a successful config change moves to another
     * server or server group.
     */
    private final Set<Events.EventCallback> clientListeners = new CopyOnWriteArraySet<>();
    private final Billing.Storage settings;
    private final Dispatcher.ConfigListener logger;
    private final Events.Config config;
    private final Host.State appState;

    /**
     * Inner, not static, so owner is bound to the enclosing controller instance when the callback
     * is created.
     */
    final class ConfigCallback implements Dispatcher.DeactivateCallback {
        private VpnController2 owner = VpnController2.this;
        private final Events.Callback callback;

        ConfigCallback(Events.Callback action) {
            super();
            this.callback = action;
        }

        @Override
        public final void onComplete() {
            // The session profile is delivered first; the service is refreshed afterwards and only
            // while the VPN is active, so an inactive tunnel is left untouched.
            this.callback.onSession(this.owner.getProfile());
            if (AppController.getVpnState().isActive()) {
                AppController.getService().refresh();
            }
        }

        @Override
        public final void onError(Dispatcher.DeactivateCallback.DeactivateReason reason) {
            Events.Callback.ErrorReason reason2;
            Events.Callback v0 = this.callback;
            // Each named reason maps to the ErrorReason of the same name; any other value goes to
            // UnknownReason, and a null reason throws NullPointerException because Java switches
            // on enums call ordinal().
            switch (reason) {
                case InvalidToken: {
                    reason2 = Events.Callback.ErrorReason.InvalidToken;
                    break;
                }
                case BadParameter: {
                    reason2 = Events.Callback.ErrorReason.BadParameter;
                    break;
                }
                case Again: {
                    reason2 = Events.Callback.ErrorReason.Again;
                    break;
                }
                case RequestFailed: {
                    reason2 = Events.Callback.ErrorReason.RequestFailed;
                    break;
                }
                case SubNotExt: {
                    reason2 = Events.Callback.ErrorReason.SubNotExt;
                    break;
                }
                default:
                    reason2 = Events.Callback.ErrorReason.UnknownReason;
            }
            v0.onError(reason2);
        }
    }

    /**
     * It has no fields, so writeToParcel writes nothing and createFromParcel just builds a new
     * instance; this lets it travel as the retry action handed to showError.
     */
    public static final class MainThreadAction implements Events.Item.SiteError {
        public static final Parcelable.Creator<MainThreadAction> CREATOR
                = new Parcelable.Creator<MainThreadAction>() {
            @Override
            public final MainThreadAction createFromParcel(Parcel parcel) {
                return new MainThreadAction();
            }

            @Override
            public final MainThreadAction[] newArray(int i) {
                return new MainThreadAction[i];
            }
        };

        private MainThreadAction() {
        }

        @Override
        public final void perform() {
            // Off the main thread the task posts itself to the main looper; the posted run then
            // sees isMainThread true and reconnects, so it re-enters only once.
            if (VpnController2.isMainThread()) {
                AppController.getMonitor().reconnect();
                return;
            }
            // Re-run on the main thread.
            new MainTask() {
                @Override
                public final Object call() {
                    MainThreadAction.this.perform();
                    return null;
                }
            }.runOn(new Handler(Looper.getMainLooper()));
        }

        @Override
        public final int describeContents() {
            // Zero because the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel data, int flags) {
        }
    }

    /**
     * Only the last item in pending receives tunnel events; while the deque is empty, revocations,
     * site status and state changes are dropped after the base handling.
     */
    static final class EventDispatcher extends Base.TunnelController {
        final Deque<Events.Item> pending = new ArrayDeque<>();
        /**
         * Starts at 0, the one state value that is never suppressed as a repeat.
         */
        int lastState = 0;
        final Context context;
        private final ForegroundNotifier delegate;

        EventDispatcher(VpnController2 controller,
                        Events.NotificationProvider notificationProvider,
                        Tracker handler) {
            // The controller is stored as the Context, so the dispatcher uses the
            // application-level context rather than an activity.
            this.context = controller;
            this.delegate = new ForegroundNotifier(controller,
                    notificationProvider, handler);
        }

        @Override
        public final Base.TunnelController.TunnelListener getListener() {
            return this.delegate;
        }

        @Override
        public final void onRevoked() {
            if (!pending.isEmpty()) {
                pending.getLast().onRevoked();
            }
        }

        @Override
        public final void onSiteStatus(Events.Item.SiteStatus siteStatus) {
            if (!this.pending.isEmpty()) {
                this.pending.getLast().onSiteStatus(siteStatus);
            }
        }

        @Override
        public final void onStateChanged(int value) {
            super.onStateChanged(value);
            // 0x1D is API level 29; on older releases only the superclass sees state changes and
            // lastState stays untouched.
            if (Build.VERSION.SDK_INT >= 0x1D) {
                if (!this.pending.isEmpty()) {
                    // Repeated nonzero states are filtered, but 0 always passes: the sequence 2,
                    // 2, 0, 0 forwards 2, 0, 0.
                    if ((value == this.lastState) && (value != 0)) {
                        return;
                    }

                    this.pending.getLast().onStateChanged(value);
                }

                // Updated even when pending is empty, so if state 3 arrives with no item and an
                // item is added before 3 arrives again, that second 3 is suppressed.
                this.lastState = value;
            }
        }
    }

    public VpnController2(Application application) {
        super(application);
        final VpnController2 self = this;
        this.settings = new Billing.Storage() {
            @Override
            public final void onStateChanged(boolean enabled) {
                // No action needed.
            }

            @Override
            public final void onResult(boolean success, String message) {
                // Errors are shown only for a failed result, only if some observer exists, and not
                // while the monitor is reconnecting.
                if (!self.vpnStateObservers.isEmpty() && !success
                        && !AppController.getMonitor().isReconnecting()) {
                    self.vpnStateObservers.getLast().showError(message, new MainThreadAction());
                }
            }
        };
        this.logger = new Dispatcher.ConfigListener() {
            @Override
            public final void onConfigChanged(boolean success, Request previousSettings, Request newSettings) {
                // A failed change is ignored completely; no refresh or notification happens.
                if (!success) {
                    return;
                }
                self.refreshState();
                // A null or default request counts as the base configuration, and the controller
                // connects on its own only when the scheduler has auto-connect enabled.
                if (newSettings == null || newSettings.isDefault()) {
                    AppController.getConfig();
                    if (Scheduler.isAutoConnectEnabled()) {
                        self.turnOn();
                    }
                }

                // A null new request counts as a server change; when it is non-null,
                // previousSettings must be non-null too, or getServer throws.
                boolean sameServer = newSettings != null
                        && newSettings.getServer().equals(previousSettings.getServer())
                        && newSettings.getServerGroup().equals(previousSettings.getServerGroup());
                if (!sameServer) {
                    for (Events.EventCallback callback : self.clientListeners) {
                        callback.onServerChanged();
                    }
                }

                // Plan listeners follow the same rule: a null new request, or one whose plan
                // differs, notifies every plan listener.
                if (newSettings == null || !newSettings.getPlan().equals(previousSettings.getPlan())) {
                    for (Host.PlanListener planListener : self.planListeners) {
                        planListener.onPlanChanged();
                    }
                }

                // A JSONException skips only the feature notification; server and plan listeners
                // have already been told by this point.
                try {
                    if (newSettings == null
                            || !JsonUtils.equal(previousSettings.getFeatures(), newSettings.getFeatures())) {
                        for (Events.Observer observer : self.listeners) {
                            // Only observers that also implement Host.ConfigObserver hear about
                            // feature changes; the others are skipped.
                            if (observer instanceof Host.ConfigObserver) {
                                ((Host.ConfigObserver) observer).onFeaturesChanged();
                            }
                        }
                    }
                } catch (JSONException ignored) {
                    // Malformed feature data is not passed on to observers.
                }
            }

            @Override
            public final void onError(ErrorDescriptor error) {
                // Config errors go to the observer returned by getLast, together with a
                // MainThreadAction that the observer can use to retry.
                if (self.vpnStateObservers.isEmpty()) {
                    return;
                }
                self.vpnStateObservers.getLast().showError(error.getMessage(),
                        new MainThreadAction());
            }
        };
        // Each getter reads the current config on every call, so values follow config updates
        // without re-creating this object.
        this.config = new Events.Config() {
            @Override
            public final long getConnectTime() {
                return AppController.getConfig().getConnectTime();
            }

            @Override
            public final long getDisconnectTime() {
                return AppController.getConfig().getDisconnectTime();
            }
        };
        // Apart from isServiceReady, every query is answered from AppController.getConfig() at
        // call time.
        this.appState = new Host.State() {
            private final int[] keyTable = {-1980631655, 1416948360, 1814021042, -940124428, -2119095942,
                    69503444, 1174409260, 1941218986, -1996756909, 656896780, 419041418, -1245006431,
                    1721773046, 684740513, -1230239598, -2042875888, -1757142861, 704637413};

            @Override
            public final boolean isServiceReady() {
                return self.vpnServiceReady;
            }

            @Override
            public final boolean hasActiveSubscription() {
                // An expiration time of 0 means none is recorded, so a premium flag without one
                // still reports no active subscription.
                return VpnController2.isPremium() && getExpirationTime() != 0L;
            }

            @Override
            public final long getActivationTime() {
                return AppController.getConfig().getActivationTime();
            }

            @Override
            public final long getExpirationTime() {
                return AppController.getConfig().getExpirationTime();
            }

            @Override
            public final Date getExpirationDate() {
                return AppController.getConfig().getExpirationDate();
            }

            @Override
            public final int getDeviceLimit() {
                return AppController.getConfig().getDeviceLimit();
            }

            @Override
            public final boolean isAutoRenewing() {
                return AppController.getConfig().isAutoRenewing();
            }

            @Override
            public final boolean isInGracePeriod() {
                return AppController.getConfig().isInGracePeriod();
            }

            @Override
            public final int getPlanLevel() {
                return AppController.getConfig().getPlanLevel();
            }

            @Override
            public final long getTrialEndTime() {
                return AppController.getConfig().getTrialEndTime();
            }

            @Override
            public final String getAccountId() {
                return AppController.getConfig().getAccountId();
            }

            @Override
            public final boolean hasPrimaryPlanType() {
                // The comparison is called on the decoded constant, so a null plan type gives
                // false rather than an exception.
                return decode(new int[]{494772710, 772995006, 595513177, 414661856}, 5).intern()
                        .equals(getPlanType());
            }

            @Override
            public final boolean isContinuousPlan() {
                // Calling equals on the literal makes a null plan type return false.
                return "continuous".equals(getPlanType());
            }

            @Override
            public final boolean hasSecondaryPlanType() {
                return decode(new int[]{288031556, -556201833}, 4).intern().equals(getPlanType());
            }

            @Override
            public final boolean isIapPurchase() {
                // Same null-safe pattern as the plan checks, here on the purchase source.
                return "iaps".equals(getPurchaseSource());
            }

            @Override
            public final boolean isExternalPurchase() {
                return "ext".equals(getPurchaseSource());
            }

            @Override
            public final String getPurchaseSource() {
                return AppController.getConfig().getPurchaseSource();
            }

            @Override
            public final long getPurchaseTime() {
                return AppController.getConfig().getPurchaseTime();
            }

            @Override
            public final String getPlanType() {
                return AppController.getConfig().getPlanType();
            }

            @Override
            public final String getProductId() {
                return AppController.getConfig().getProductId();
            }

            @Override
            public final long getTrafficUsed() {
                return AppController.getConfig().getTrafficUsed();
            }

            @Override
            public final long getTrafficLimit() {
                return AppController.getConfig().getTrafficLimit();
            }

            @Override
            public final int getServerCount() {
                return AppController.getConfig().getServerCount();
            }

            @Override
            public final String getOrderId() {
                return AppController.getConfig().getOrderId();
            }

            @Override
            public final String getAccountName() {
                return AppController.getConfig().getAccountName();
            }

            @Override
            public final long getLastCheckTime() {
                return AppController.getConfig().getLastCheckTime();
            }

            @Override
            public final long getNextCheckTime() {
                return AppController.getConfig().getNextCheckTime();
            }

            @Override
            public final long getRenewalTime() {
                return AppController.getConfig().getRenewalTime();
            }

            @Override
            public final long getCancelTime() {
                return AppController.getConfig().getCancelTime();
            }

            // Decodes a string stored as pairs of encrypted 32-bit words.
            private String decode(int[] data, int length) {
                // The BlockCipher object holds the cursor (index) and the two 32-bit halves that
                // every round reads and writes.
                BlockCipher state = new BlockCipher();
                char[] block = new char[4];
                char[] chars = new char[data.length * 2];
                int[] key = new int[keyTable.length];
                for (int i = 0; i < keyTable.length; i++) {
                    // Round keys are derived fresh on each call by passing every keyTable entry
                    // through KeyTransform.apply; the stored table itself is never used as a key.
                    key[i] = KeyTransform.apply(keyTable[i]);
                }
                state.index = 0;
                // Each pass reads data[index] and data[index + 1], so the array needs an element
                // after every index the cursor reaches.
                while (state.index < data.length) {
                    block[0] = (char) (data[state.index] >> 16);
                    block[1] = (char) data[state.index];
                    block[2] = (char) (data[state.index + 1] >> 16);
                    block[3] = (char) data[state.index + 1];
                    state.left = (block[0] << 16) + block[1];
                    state.right = (block[2] << 16) + block[3];
                    BlockCipher.prepare(key);
                    // Sixteen rounds: XOR the left half with that round's key, mix it into a new
                    // right half, and move the old right half to the left.
                    for (int round = 0; round < 16; round++) {
                        state.left ^= key[round];
                        int next = RoundMixer.mix(state, BlockCipher.round(state.left), state, state);
                        state.left = state.right;
                        state.right = next;
                    }
                    // Undoing the last round's swap before applying key[16] and key[17] is what
                    // makes the output match the block structure.
                    int swap = state.left;
                    state.left = state.right;
                    state.right = swap;
                    state.right ^= key[16];
                    state.left ^= key[17];
                    // The unsigned shift and char cast put each 32-bit half back as two 16-bit
                    // chars, stored in the order they were read.
                    block[0] = (char) (state.left >>> 16);
                    block[1] = (char) state.left;
                    block[2] = (char) (state.right >>> 16);
                    block[3] = (char) state.right;
                    BlockCipher.prepare(key);
                    chars[state.index * 2] = block[0];
                    chars[state.index * 2 + 1] = block[1];
                    chars[state.index * 2 + 2] = block[2];
                    chars[state.index * 2 + 3] = block[3];
                    // The cursor step is the only thing that moves state.index, so the loop ends
                    // only through this call.
                    BlockCursor.Step.advance(state, state);
                }
                // The length argument cuts off padding chars from the last block; it must not
                // exceed twice the length of data.
                return new String(chars, 0, length);
            }
        };
    }
}
