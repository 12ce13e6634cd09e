/*
 * Acts as the host-side VPN controller: it reads timestamps, flags and sites from the config, VPN
 * state, store and monitor, toggles VPN enablement, and routes tunnel events to the item most
 * recently shown. EventDispatcher keeps a deque of pending items and forwards bind failures, site
 * errors and state changes to its last element. onItemShown moves an item to the tail of the
 * session queue and replays the dispatcher's last state to the dispatcher's last pending item.
 * ConfigCallback translates deactivation outcomes for an Events.Callback, and MainThreadAction
 * refreshes the monitor on the main thread. Many methods rewrite the two static counters as a side
 * effect.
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
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class VpnController2 extends AppController implements Host, Dispatcher.ActivationCallback, Lifecycle.Validator, Scheduler.SubscriptionDetailListener, Receiver.TimerListener, Listener.BrowsingListener, Listener.TrackingListener, Listener.GatewayListener, SharedPreferences.OnSharedPreferenceChangeListener, AppOpsManager.OnOpChangedListener {
    // Branch counters shared by the whole class; their parity selects the path taken.
    static int flowIndex;
    /**
     * Each update adds a constant to one counter and stores the result mod 128 in the other, so
     * both stay in 0..127 once written; for example, flowIndex 120 in onItemHidden gives 221 and
     * sets flowSeed to 93.
     */
    static int flowSeed;
    /**
     * Dispatcher whose pending deque and last recorded state onItemShown consults when an item
     * moves to the front.
     */
    private EventDispatcher stateListener;
    private final Events.Config config;
    private final Host.State state;
    private final WatchdogService2.Storage settings;
    /**
     * A copy-on-write set iterates over a snapshot, so observers can be added or removed while
     * another thread iterates without a ConcurrentModificationException.
     */
    private final Set<Events.Observer> listeners = new CopyOnWriteArraySet();


    /**
     * Adapts a Dispatcher deactivation result to an Events.Callback, reading the profile from the
     * enclosing controller captured at construction.
     */
    final class ConfigCallback implements Dispatcher.DeactivateCallback {

        private final Events.Callback callback;
        private VpnController2 owner;

        ConfigCallback(Events.Callback callback) {
            owner = VpnController2.this;
            this.callback = callback;
        }


        @Override
        public final void onComplete() {
            // The profile is read when completion arrives, not when the callback was created.
            callback.onSession(owner.getProfile());
            // The service refresh happens only while the VPN state reports running; otherwise
            // completion only notifies the callback.
            if (AppController.getVpnState().isRunning()) {
                getService().refresh();
            }
        }


        @Override
        public final void onError(DeactivateReason reason) {
            Events.Callback.ErrorReason errorReason;
            // Each listed DeactivateReason maps to the ErrorReason of the same name, and any other
            // constant becomes UnknownReason; a null reason throws NullPointerException from the
            // enum switch before the callback is reached.
            switch (reason) {
                case InvalidToken:
                    errorReason = Events.Callback.ErrorReason.InvalidToken;
                    break;
                case BadParameter:
                    errorReason = Events.Callback.ErrorReason.BadParameter;
                    break;
                case Again:
                    errorReason = Events.Callback.ErrorReason.Again;
                    break;
                case RequestFailed:
                    errorReason = Events.Callback.ErrorReason.RequestFailed;
                    break;
                case SubNotExt:
                    errorReason = Events.Callback.ErrorReason.SubNotExt;
                    break;
                default:
                    errorReason = Events.Callback.ErrorReason.UnknownReason;
                    break;
            }
            this.callback.onError(errorReason);
        }
    }


    /**
     * Stateless parcelable action: writeToParcel writes nothing and createFromParcel builds a
     * fresh instance, so a round trip through a Parcel yields an equivalent object.
     */
    public static final class MainThreadAction implements Events.Item.PendingAction {
        public static final Parcelable.Creator<MainThreadAction> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel parcel) {
                return new MainThreadAction((byte) 0);
            }

            @Override
            public Object[] newArray(int i) {
                return new MainThreadAction[i];
            }
        };

        private MainThreadAction() {
        }

        /**
         * The byte argument is ignored; it only gives the creator a public constructor to call.
         */
        public MainThreadAction(byte b) {
            this();
        }


        // Runs on the main thread; otherwise posts itself there.
        @Override
        public final void notifyChanged() {
            if (isMainThread()) {
                getMonitor().refresh();
                return;
            }
            // Off the main thread, a MainTask that calls notifyChanged again is posted to a
            // main-looper Handler, so the refresh happens later and this call returns before the
            // monitor is refreshed.
            final MainThreadAction evlpAction = this;
            new MainTask() {
                @Override
                public final Object call() {
                    evlpAction.notifyChanged();
                    return null;
                }
            }.runOnHandler(new Handler(Looper.getMainLooper()));
        }


        @Override
        public final int describeContents() {
            return 0;
        }


        @Override
        public final void writeToParcel(Parcel parcel, int i) {
        }
    }


    /**
     * Forwards tunnel events only to the newest pending item; when the deque is empty every event
     * is dropped.
     */
    static final class EventDispatcher extends Base.TunnelController {
        final Deque<Events.Item> pending = new ArrayDeque<>();
        /**
         * On API 29 and up, this holds the last state passed to setState, even when no item was
         * pending to receive it.
         */
        int lastSdkLevel = 0;
        final Context context;
        private final SessionDelegate delegate;


        EventDispatcher(VpnController2 owner, Events.NotificationProvider notificationProvider, Tracker tracker) {
            // The assignment compiles only because the controller is itself a Context, so the
            // dispatcher's network checks use the controller.
            context = owner;
            // One delegate is created per dispatcher and getComponents returns that same instance
            // every time.
            this.delegate = new SessionDelegate(owner, notificationProvider, tracker);
        }


        @Override
        public final TunnelListener getComponents() {
            return this.delegate;
        }


        @Override
        public final void onBindFailed() {
            if (!this.pending.isEmpty()) {
                this.pending.getLast().onBindFailed();
            }
        }


        @Override
        public final void reportError(Events.Item.SiteError error) {
            if (!this.pending.isEmpty()) {
                this.pending.getLast().onSiteError(error);
            }
        }


        @Override
        public final void setState(int state) {
            // The superclass always sees the state first, whatever the API level.
            super.setState(state);
            if (Build.VERSION.SDK_INT >= 29) {
                // Duplicate non-zero states are suppressed while 0 is always forwarded; for
                // example, the sequence 2, 2, 0, 0 reaches the item as 2, 0, 0.
                if (!this.pending.isEmpty() && (state != this.lastSdkLevel || state == 0)) {
                    this.pending.getLast().onStateChanged(state);
                }
                this.lastSdkLevel = state;
            }
        }
    }


    // Moves the item to the end of the session queue and reports the current state to it.
    @Override
    public final void onItemShown(Events.Item item) {
        // An item already at the tail skips the reorder and the replay and only gets
        // reportLatestState.
        if (!item.equals(getSessionQueue().peekLast())) {
            // For example, flowSeed 0 gives seed 27, which sets flowIndex to 27 and takes the odd
            // branch.
            int seed = flowSeed + 27;
            flowIndex = seed % 128;
            EventDispatcher evloop;
            if (seed % 2 != 0) {
                // Removing the last occurrence before addLast keeps the item from appearing twice
                // at the tail; only one earlier copy is removed.
                getSessionQueue().removeLastOccurrence(item);
                getSessionQueue().addLast(item);
                evloop = this.stateListener;
                // The two branches differ only in the API threshold below which the replay is
                // skipped; on API 29 and up, both continue to the dispatcher checks.
                if (Build.VERSION.SDK_INT < 9) {
                    reportLatestState();
                    return;
                }
            } else {
                getSessionQueue().removeLastOccurrence(item);
                getSessionQueue().addLast(item);
                evloop = this.stateListener;
                if (Build.VERSION.SDK_INT < 29) {
                    reportLatestState();
                    return;
                }
            }
            // With nothing pending, no state is replayed and only reportLatestState runs.
            if (!evloop.pending.isEmpty()) {
                // A stored state of 2 is reset to 0 once the network is online and validated;
                // setState(0) forwards 0 to the last pending item because 0 always passes the
                // duplicate filter.
                if (evloop.lastSdkLevel == 2 && Network2.isOnline(evloop.context) && Network2.isValidated(evloop.context)) {
                    evloop.setState(0);
                    reportLatestState();
                    return;
                }
                // The stored state is replayed unless it is 1 while the network type is not 1, in
                // which case the state is reset to 0 instead.
                if (evloop.lastSdkLevel != 1 || Network2.getNetworkType(evloop.context) == 1) {
                    evloop.pending.getLast().onStateChanged(evloop.lastSdkLevel);
                    int next = flowIndex + 85;
                    flowSeed = next % 128;
                } else {
                    evloop.setState(0);
                }
            }
        }
        // Every path ends by reporting the latest state, whether or not a reorder happened.
        reportLatestState();
    }


    @Override
    public final void onItemHidden(Events.Item item) {
        int seed = flowIndex + 101;
        flowSeed = seed % 128;
        if (seed % 2 == 0) {
            getSessionQueue().removeLastOccurrence(item);
            Object obj = null;
            obj.hashCode();
        } else {
            // removeLastOccurrence leaves the queue unchanged when the item is absent, so hiding
            // an unknown item is harmless.
            getSessionQueue().removeLastOccurrence(item);
        }
    }


    /**
     * Returns the current request's Account only when a request exists and the account is neither
     * expired nor consumed; every other case yields null.
     */
    @Override
    public final Events.SiteEvent getSession() {
        Request request = getMonitor().getCurrentRequest();
        if (request != null) {
            Account motd = request.getMotd();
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
                // Expiry is checked before consumption, so an expired account is refused even if
                // it has not been consumed.
                if (!motd.isConsumed()) {
                    int next = flowSeed + 89;
                    flowIndex = next % 128;
                    return motd;
                }
            }
        }
        return null;
    }


    @Override
    public final boolean setEnabled(boolean z) {
        // Delegates to the two-argument form with the appUi session flag.
        int seed = flowSeed + 21;
        flowIndex = seed % 128;
        boolean result = setEnabled(z, Host.SessionFlag.appUi);
        int next = flowSeed + 29;
        flowIndex = next % 128;
        return result;
    }


    @Override
    public final boolean setEnabled(boolean z, Host.SessionFlag sessionFlag) {
        int seed = flowSeed + 47;
        flowIndex = seed % 128;
        // Asking for the state the VPN is already in returns true without touching the VPN state.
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
        // Enabling is refused with false off the main thread, while disabling is accepted from any
        // thread.
        if (z && !isMainThread()) {
            return false;
        }
        // The result is true as soon as the request is handed to the VPN state; it does not report
        // whether the tunnel actually changed.
        AppController.getVpnState().setEnabled(z, sessionFlag);
        return true;
    }


    @Override
    public final void syncTunnel() {
        int seed = flowSeed + 25;
        flowIndex = seed % 128;
        // The flag passed to Base.sync follows the parity of the new seed; for example, flowSeed 3
        // gives 28, so sync receives true.
        Base.sync(seed % 2 == 0);
    }


    @Override
    public final Events.StatusProvider getStatusProvider() {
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
     * Reads the creation time from the config on every call instead of caching it.
     */
    @Override
    public final long getCreatedAt() {
        int seed = flowIndex + 21;
        flowSeed = seed % 128;
        long value = getConfig().getCreatedAt();
        int next = flowIndex + 11;
        flowSeed = next % 128;
        return value;
    }


    /**
     * Reads the update time from the config.
     */
    @Override
    public final long getUpdatedAt() {
        int seed = flowIndex + 1;
        flowSeed = seed % 128;
        long value;
        if (seed % 2 == 0) {
            value = getConfig().getUpdatedAt();
            Object obj = null;
            obj.hashCode();
        } else {
            value = getConfig().getUpdatedAt();
        }
        int next = flowIndex + 125;
        flowSeed = next % 128;
        return value;
    }


    /**
     * Reads the expiry time from the config.
     */
    @Override
    public final long getExpiresAt() {
        int seed = flowIndex + 37;
        flowSeed = seed % 128;
        long n;
        if (seed % 2 == 0) {
            n = getConfig().getExpiresAt();
            Object[] array = null;
            int length = array.length;
        } else {
            n = getConfig().getExpiresAt();
        }
        return n;
    }


    /**
     * Reads the start time from the VPN state.
     */
    @Override
    public final long getStartTime() {
        int seed = flowIndex + 45;
        flowSeed = seed % 128;
        if (seed % 2 == 0) {
            long e = getVpnState().getStartTime();
            int zero = 21 / 0;
            return e;
        }
        return getVpnState().getStartTime();
    }


    /**
     * Reads the end time from the VPN state.
     */
    @Override
    public final long getEndTime() {
        int seed = flowSeed + 79;
        flowIndex = seed % 128;
        long a;
        if (seed % 2 != 0) {
            a = getVpnState().getEndTime();
            int zero = 8 / 0;
        } else {
            a = getVpnState().getEndTime();
        }
        int next = flowSeed + 83;
        flowIndex = next % 128;
        if (next % 2 != 0) {
            Object[] array = null;
            int length = array.length;
        }
        return a;
    }


    @Override
    public final boolean isBlocked() {
        int seed = flowSeed + 11;
        flowIndex = seed % 128;
        boolean z = false;
        // Below API 29 this reports false without asking the service.
        if (Build.VERSION.SDK_INT >= 29) {
            if (getService().isBlocked()) {
                int next = flowIndex + 7;
                flowSeed = next % 128;
                z = true;
            }
        }
        return z;
    }


    @Override
    public final boolean isPaused() {
        int seed = flowSeed + 19;
        flowIndex = seed % 128;
        // As in isBlocked, the service is queried only on API 29 and up; older versions always
        // report not paused.
        if (Build.VERSION.SDK_INT >= 29) {
            int next = flowIndex + 65;
            flowSeed = next % 128;
            if (next % 2 == 0) {
                boolean paused = getService().isPaused();
                Object[] array = null;
                int length = array.length;
                if (paused) {
                    return true;
                }
            } else if (getService().isPaused()) {
                return true;
            }
        }
        int last = flowIndex + 77;
        flowSeed = last % 128;
        return false;
    }


    /**
     * Reads the enabled flag from the VPN state; setEnabled compares requests against this value.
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
     * Attachment is decided by Base for this controller instance.
     */
    @Override
    public final boolean isAttached() {
        int seed = flowSeed + 1;
        flowIndex = seed % 128;
        boolean d;
        if (seed % 2 != 0) {
            d = Base.isAttached(this);
            Object[] array = null;
            int length = array.length;
        } else {
            d = Base.isAttached(this);
        }
        return d;
    }


    /**
     * Reads the update time from the VPN state, not from the config as getUpdatedAt does.
     */
    @Override
    public final long getUpdateTime() {
        int seed = flowSeed + 73;
        flowIndex = seed % 128;
        long b;
        if (seed % 2 != 0) {
            b = getVpnState().getUpdateTime();
            Object[] array = null;
            int length = array.length;
        } else {
            b = getVpnState().getUpdateTime();
        }
        return b;
    }


    /**
     * Persists the auto-start preference through the store.
     */
    @Override
    public final void setAutoStart(boolean z) {
        int seed = flowSeed + 109;
        flowIndex = seed % 128;
        if (seed % 2 == 0) {
            getStore().setAutoStart(z);
        } else {
            getStore().setAutoStart(z);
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
     * Persists the notification preference through the store.
     */
    @Override
    public final void setShowNotifications(boolean z) {
        int seed = flowIndex + 51;
        flowSeed = seed % 128;
        if (seed % 2 != 0) {
            getStore().setShowNotifications(z);
        } else {
            getStore().setShowNotifications(z);
            Object obj = null;
            obj.hashCode();
        }
        int next = flowSeed + 85;
        flowIndex = next % 128;
    }


    @Override
    public final void confirmConsent() {
        int seed = flowSeed + 91;
        flowIndex = seed % 128;
        // Consent is only ever set to true here; nothing in this class clears it.
        getStore().setConsentGiven(true);
        int next = flowSeed + 87;
        flowIndex = next % 128;
        if (next % 2 != 0) {
            int zero = 70 / 0;
        }
    }


    /**
     * Reads the notification preference from the store.
     */
    @Override
    public final boolean isShowNotifications() {
        int seed = flowSeed + 79;
        flowIndex = seed % 128;
        boolean b = getStore().isShowNotifications();
        int next = flowSeed + 101;
        flowIndex = next % 128;
        return b;
    }


    /**
     * Readiness comes from the store, not from the VPN state.
     */
    @Override
    public final boolean isReady() {
        int seed = flowIndex + 95;
        flowSeed = seed % 128;
        boolean d;
        if (seed % 2 == 0) {
            d = getStore().isReady();
            int zero = 84 / 0;
        } else {
            d = getStore().isReady();
        }
        return d;
    }


    @Override
    public final Events.Site getSelectedSite() {
        int seed = flowSeed + 23;
        flowIndex = seed % 128;
        Request request;
        Request.Site site = null;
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


    @Override
    public final boolean selectSite(String str) {
        int seed = flowIndex + 91;
        flowSeed = seed % 128;
        Request n;
        if (seed % 2 != 0) {
            n = getMonitor().getCurrentRequest();
        } else {
            n = getMonitor().getCurrentRequest();
            Object obj = null;
            obj.hashCode();
        }
        // Succeeds only when a current request exists and its selectSite returns a non-null site;
        // a missing request or an unknown id yields false.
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
     * The default site comes straight from the monitor, so it does not check for a current request
     * as getSelectedSite does.
     */
    @Override
    public final Events.Site getDefaultSite() {
        int seed = flowIndex + 63;
        flowSeed = seed % 128;
        Request.Site d;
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


    @Override
    public final Events.Site getSite(String str) {
        Request request = getMonitor().getCurrentRequest();
        Request.Site site;
        // Looks the id up in the current request and yields null when there is no request or the
        // id is not found.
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
}
