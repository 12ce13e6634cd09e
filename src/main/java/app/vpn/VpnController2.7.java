/*
 * Acts as the app-level VPN client. It keeps user settings in shared preferences: trusted Wi-Fi
 * profiles, trusted network types, packages kept off the VPN, and the kill switch flag. It also
 * relays events from the session timer, monitors and protection settings to registered listeners.
 * Listeners sit in one shared set and each notify method picks out its targets with instanceof, so
 * a single object can receive several kinds of event. Nested helpers map config manager results to
 * caller callbacks, move a refresh onto the main thread, and route engine events to the newest
 * pending request.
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
import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class VpnController2 extends VpnApp implements
        VpnClient,
        ConfigManager.Observer,
        SessionTimer.TimerListener,
        NetworkMonitor.Listener,
        TunnelMonitor.Listener,
        ProtectionSettings.BrowsingListener,
        ProtectionSettings.TrackingListener,
        ProtectionSettings.GatewayListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        AppOpsManager.OnOpChangedListener {

    // Counters advanced on most calls; their parity selects the branches below.
    static int sequence2;
    /**
     * Each counter is written as the other plus a constant, modulo 128, so once written both stay
     * in 0..127; for example opCounter 100 plus 81 gives 181, and 181 % 128 sets sequence2 to 53.
     */
    static int opCounter;
    /**
     * The single registry for every event kind below. Being copy-on-write, each notify loop walks
     * a snapshot, so a listener that registers or unregisters during a callback does not break the
     * loop, and adding the same listener twice keeps one entry.
     */
    private final Set<VpnApi.BaseListener> listeners = new CopyOnWriteArraySet<>();
    private final Set<VpnApi.ActionListener> clientListeners = new CopyOnWriteArraySet<>();
    /**
     * Kept apart from the listener registry; only notifyObservers walks it.
     */
    private final Set<VpnClient.BannerRefreshable> frameCallbacks = new CopyOnWriteArraySet<>();
    /**
     * Starts as UNKNOWN, so the first state that onCount derives as anything else reaches the
     * state listeners.
     */
    private VpnApi.ConnectionState connectionState = VpnApi.ConnectionState.UNKNOWN;
    private final WatchdogService2.Callback settings;
    private final VpnApi.TrafficStats2 config;
    private final VpnClient.Subscription appState;

    /** Maps the config manager's result to the caller's callback. */
    final class AccountRequestCallback implements ConfigManager.Callback {
        private final VpnApi.ResultCallback callback;

        AccountRequestCallback(VpnApi.ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onSuccess() {
            // The account info is delivered before any auto-connect starts, so the caller sees the
            // success first.
            callback.onSuccess(getAccountInfo());
            if (VpnApp.getAutoConnectSetting().isEnabled()) {
                VpnApp.getConnector().connect();
            }
        }

        @Override
        public final void onError(ConfigManager.Callback.Error error) {
            VpnApi.ResultCallback callback = this.callback;
            VpnApi.ResultCallback.Reason reason;
            switch (error) {
                case InvalidToken:
                    reason = VpnApi.ResultCallback.Reason.InvalidToken;
                    break;
                case BadParameter:
                    reason = VpnApi.ResultCallback.Reason.BadParameter;
                    break;
                case Again:
                    reason = VpnApi.ResultCallback.Reason.Again;
                    break;
                case RequestFailed:
                    reason = VpnApi.ResultCallback.Reason.RequestFailed;
                    break;
                case SubNotExt:
                    reason = VpnApi.ResultCallback.Reason.SubNotExt;
                    break;
                default:
                    reason = VpnApi.ResultCallback.Reason.UnknownReason;
                    break;
            }
            callback.onFailure(reason);
        }
    }

    /** Runs the config manager's refresh on the main thread. */
    public static final class ConfigAction implements VpnApi.Request.Action {
        /**
         * The parcel carries no fields because writeToParcel writes nothing, so unparcelling just
         * builds a fresh action.
         */
        public static final Parcelable.Creator<ConfigAction> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel parcel) {
                return new ConfigAction((byte) 0);
            }

            @Override
            public Object[] newArray(int size) {
                return new ConfigAction[size];
            }
        };

        private ConfigAction() {}

        /**
         * The byte argument is ignored and only provides a public constructor beside the private
         * one.
         */
        public ConfigAction(byte marker) {
            this();
        }

        @Override
        public final void execute() {
            // On the main thread the refresh runs at once.
            if (VpnController2.isMainThread()) {
                VpnApp.getMonitor().refresh();
                return;
            }
            ConfigAction action = this;
            // Off the main thread, the action wraps itself in a task posted to a handler on the
            // main looper. The task's call re-enters execute, which then takes the direct branch
            // when it runs on the main thread.
            new HandlerTask() {
                @Override
                public final Object call() {
                    action.execute();
                    return null;
                }
            }.postOn(new Handler(Looper.getMainLooper()));
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel parcel, int flags) {}
    }

    static final class EngineHost extends VpnEngine.Host {
        /**
         * Pending requests; engine events go only to the last one in the deque, and they are
         * dropped while it is empty.
         */
        final Deque<VpnApi.Request> requests = new ArrayDeque<>();
        /**
         * Starts at 0, so a first nonzero code always differs and is forwarded.
         */
        int lastCode = 0;
        final Context context;
        private final EngineDelegate delegate;

        EngineHost(VpnController2 controller, VpnApi.Location location, ConnectParams params) {
            context = controller;
            delegate = new EngineDelegate(controller, location, params);
        }

        @Override
        public final VpnEngine.Host.Delegate getDelegate() {
            return delegate;
        }

        @Override
        public final void onStopped() {
            if (!requests.isEmpty()) {
                requests.getLast().onStopped();
            }
        }

        @Override
        public final void onResult(VpnApi.Request.Result result) {
            if (!requests.isEmpty()) {
                requests.getLast().onResult(result);
            }
        }

        @Override
        public final void onStateCode(int code) {
            super.onStateCode(code);
            // Below API 29 no state code is forwarded and lastCode never changes.
            if (Build.VERSION.SDK_INT >= 29) {
                // Forwarded when the code changes, and always when it is zero.
                if (!requests.isEmpty() && (code != lastCode || code == 0)) {
                    requests.getLast().onStateCode(code);
                }
                // Updated even with no pending request, so a request added later does not get the
                // same nonzero code again.
                lastCode = code;
            }
        }
    }

    @Override
    public final Set<VpnApi.ProfileId> getTrustedWifis() {
        int counter = opCounter + 81;
        sequence2 = counter % 128;
        Set<VpnApi.ProfileId> wifis =
                VpnApi.ProfileId.fromStrings(PrefsStore.getStringSet2("settings_trusted_wifis"));
        if (counter % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return wifis;
    }

    @Override
    public final void setTrustedWifis(Set<VpnApi.ProfileId> ids) {
        final Set<String> strings = VpnApi.ProfileId.toStrings(ids);
        // Writes only when the converted set differs from the stored one, so passing an unchanged
        // set leaves preferences and their change listeners alone.
        if (!(strings.equals(PrefsStore.getStringSet2("settings_trusted_wifis")))) {
            int counter = opCounter + 53;
            sequence2 = counter % 128;
            boolean odd = counter % 2 != 0;
            // apply() commits asynchronously, so a read right after sees the new value in memory
            // while the disk write may still be pending.
            VpnApp.getSettingsEditor().putStringSet("settings_trusted_wifis", strings).apply();
            if (odd) {
                int length = ((Object[]) null).length;
            }
        }
        int counter = sequence2 + 119;
        opCounter = counter % 128;
    }

    @Override
    public final int getTrustedTypes() {
        int counter = sequence2 + 97;
        opCounter = counter % 128;
        // Returns 0 when nothing has been stored yet.
        int types = VpnApp.getSettings().getInt("settings_trusted_types", 0);
        counter = sequence2 + 3;
        opCounter = counter % 128;
        if (counter % 2 == 0) {
            int zero = 97 / 0;
        }
        return types;
    }

    /** @see #getTrustedTypes() */
    @Override
    public final void setTrustedTypes(int filters) {
        int counter = sequence2 + 57;
        opCounter = counter % 128;
        // Unlike setTrustedWifis, this stores the value without comparing it to the current one
        // first.
        VpnApp.getSettingsEditor().putInt("settings_trusted_types", filters).apply();
        counter = sequence2 + 5;
        opCounter = counter % 128;
    }

    /** Returns a set of package names that should not be routed through the VPN. */
    @Override
    public final Set<String> getVpnOffPackages() {
        // Copies the stored names into a new HashSet, so the caller gets its own set to change.
        HashSet<String> packages = new HashSet<>(PrefsStore.getStringSet2("AppVpnOffPackages"));
        int counter = opCounter + 123;
        sequence2 = counter % 128;
        return packages;
    }

    @Override
    public final boolean isAppVpnAllowed() {
        int counter = opCounter + 7;
        sequence2 = counter % 128;
        // The answer is simply whether the boot receiver has recorded boot completion.
        boolean bootCompleted = BootReceiver.isBootCompleted();
        counter = opCounter + 27;
        sequence2 = counter % 128;
        if (counter % 2 != 0) {
            int zero = 75 / 0;
        }
        return bootCompleted;
    }

    /** Stores the kill switch flag when it differs from the current one. */
    @Override
    public final void setAutomaticKillswitch(boolean flag) {
        int counter = opCounter + 51;
        sequence2 = counter % 128;
        if (counter % 2 != 0) {
            boolean current = isAutomaticKillswitch();
            ((Object) null).hashCode();
            if (flag == current) {
                return;
            }
        } else if (flag == isAutomaticKillswitch()) {
            // The comparison uses isAutomaticKillswitch, which defaults to true. So when nothing
            // is stored, passing true writes nothing, while passing false stores false.
            return;
        }
        // Reached only when the flag changes the effective value.
        VpnApp.getSettingsEditor().putBoolean("settings_automatic_killswitch", flag).apply();
        counter = opCounter + 123;
        sequence2 = counter % 128;
    }

    /**
     * Returns the stored kill switch flag, enabled by default.
     *
     * @see #setAutomaticKillswitch(boolean)
     */
    @Override
    public final boolean isAutomaticKillswitch() {
        int counter = opCounter + 27;
        sequence2 = counter % 128;
        boolean enabled = VpnApp.getSettings().getBoolean("settings_automatic_killswitch", true);
        counter = opCounter + 91;
        sequence2 = counter % 128;
        return enabled;
    }

    /**
     * Session listeners receive the shared session object when either flag is set. Client
     * listeners always get the internet flag alone. For example, internet false with tunConnected
     * true sends a session update, then onConnectivityChanged(false).
     */
    private void notifyConnectivity(boolean internet, boolean tunConnected) {
        Iterator<VpnApi.BaseListener> iterator = listeners.iterator();
        int counter = sequence2 + 3;
        opCounter = counter % 128;
        while (iterator.hasNext()) {
            final VpnApi.BaseListener listener = iterator.next();
            // A listener implementing both interfaces gets the session update before the
            // connectivity change.
            if ((internet || tunConnected) && listener instanceof VpnApi.SessionListener) {
                ((VpnApi.SessionListener) listener).onSessionUpdate(appState);
            }
            if (listener instanceof VpnClient.Listener) {
                counter = opCounter + 83;
                sequence2 = counter % 128;
                ((VpnClient.Listener) listener).onConnectivityChanged(internet);
            }
        }
    }

    /** Forwards {@link SessionTimer} ticks to the duration listeners. */
    @Override
    public final void onTime(long optString) {
        // Each duration listener receives the tick value unchanged.
        Iterator<VpnApi.BaseListener> iterator = listeners.iterator();
        int counter = sequence2 + 93;
        opCounter = counter % 128;
        while (iterator.hasNext()) {
            final VpnApi.BaseListener baseListener = iterator.next();
            if (baseListener instanceof VpnApi.DurationListener) {
                counter = opCounter + 51;
                sequence2 = counter % 128;
                ((VpnApi.DurationListener) baseListener).onDuration(optString);
            }
        }
    }

    @Override
    public final void onCount(int optLong) {
        int counter = opCounter + 57;
        sequence2 = counter % 128;
        // The raw code is mapped through stateFromCode before it is compared.
        final VpnApi.ConnectionState state = stateFromCode(optLong);
        if (counter % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        // A code that maps to the current state notifies no one, so repeated ticks of the same
        // state stay silent.
        if (state == connectionState) {
            counter = opCounter + 11;
            sequence2 = counter % 128;
            return;
        }
        // Stored before the loop, so a nested call with the same state during a callback returns
        // at the check above.
        connectionState = state;
        for (final VpnApi.BaseListener next : listeners) {
            if (next instanceof VpnApi.StateListener) {
                counter = sequence2 + 55;
                opCounter = counter % 128;
                ((VpnApi.StateListener) next).onStateChanged(state);
            }
        }
        counter = opCounter + 11;
        sequence2 = counter % 128;
    }

    @Override
    public final void onState(boolean optBoolean, VpnClient.DisconnectReason disconnectReason) {
        int counter = opCounter + 7;
        sequence2 = counter % 128;
        Iterator<VpnApi.BaseListener> iterator = listeners.iterator();
        if (counter % 2 != 0) {
            int zero = 35 / 0;
        }

        while (iterator.hasNext()) {
            counter = opCounter + 113;
            sequence2 = counter % 128;
            final VpnApi.BaseListener next = iterator.next();
            // A listener implementing both interfaces gets the plain enabled flag first, then the
            // flag with its disconnect reason.
            if (next instanceof VpnApi.BooleanListener) {
                counter = sequence2 + 81;
                opCounter = counter % 128;
                ((VpnApi.BooleanListener) next).onEnabledChanged(optBoolean);
            }

            if (next instanceof VpnClient.OnStateChange) {
                counter = sequence2 + 37;
                opCounter = counter % 128;
                ((VpnClient.OnStateChange) next).onStateChange(optBoolean, disconnectReason);
                counter = opCounter + 63;
                sequence2 = counter % 128;
            }
        }
    }

    @Override
    public final void notifyPolicyUpdate() {
        final Iterator<VpnApi.BaseListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            final VpnApi.BaseListener baseListener = iterator.next();
            if (baseListener instanceof VpnApi.TrafficListener) {
                int counter = sequence2 + 17;
                opCounter = counter % 128;
                ((VpnApi.TrafficListener) baseListener).onTraffic(config);
                counter = opCounter + 97;
                sequence2 = counter % 128;
            }
        }
    }

    @Override
    public final void onTrackingChanged(boolean tracking) {
        int counter = sequence2 + 29;
        opCounter = counter % 128;
        for (final VpnApi.BaseListener listener : listeners) {
            // The tracking flag is passed to configuration-change listeners.
            if (listener instanceof VpnClient.OnConfigChange) {
                counter = sequence2 + 97;
                opCounter = counter % 128;
                ((VpnClient.OnConfigChange) listener).onConfigChanged(tracking);
            }
        }
    }

    @Override
    public final void onBrowsingChanged(boolean browsing) {
        int counter = sequence2 + 55;
        opCounter = counter % 128;
        final Iterator<VpnApi.BaseListener> iterator = listeners.iterator();
        if (counter % 2 == 0) {
            ((Object) null).hashCode();
        }

        while (iterator.hasNext()) {
            counter = sequence2 + 39;
            opCounter = counter % 128;
            final VpnApi.BaseListener listener = iterator.next();
            // Only listeners implementing OnStart are told of browsing protection changes, through
            // onStart with the new flag.
            if (!(listener instanceof VpnClient.OnStart)) {
                continue;
            }
            counter = sequence2 + 109;
            opCounter = counter % 128;
            ((VpnClient.OnStart) listener).onStart(browsing);
        }
    }

    @Override
    public final void onBootCompleted() {
        for (final VpnApi.BaseListener listener : listeners) {
            int counter = opCounter + 125;
            sequence2 = counter % 128;
            if (listener instanceof VpnClient.BootListener) {
                counter = opCounter + 7;
                sequence2 = counter % 128;
                VpnClient.BootListener bootListener = (VpnClient.BootListener) listener;
                if (counter % 2 != 0) {
                    ((Object) null).hashCode();
                }
            }
        }
    }

    @Override
    public final void refreshState(boolean serviceAvailable, boolean netAvailable) {
        int counter = sequence2 + 49;
        opCounter = counter % 128;
        // The first argument becomes the internet flag and the second the tunnel flag, so either
        // one being true is enough to push a session update.
        notifyConnectivity(serviceAvailable, netAvailable);
        if (counter % 2 == 0) {
            ((Object) null).hashCode();
        }
        counter = opCounter + 21;
        sequence2 = counter % 128;
        if (counter % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Passes the token and, when present, the summary to the config manager and notifies the
     * message listeners.
     */
    @Override
    public final void updateAccount(String querySummary, String token) {
        int counter = sequence2 + 65;
        opCounter = counter % 128;
        final ConfigManager monitor = VpnApp.getMonitor();
        // The token is passed on unconditionally, even when empty or null.
        monitor.setToken(token);
        boolean empty = TextUtils.isEmpty(querySummary);
        if (counter % 2 == 0) {
            ((Object) null).hashCode();
        }
        // A null or empty summary leaves the config manager's stored summary as it was.
        if (!empty) {
            VpnApp.getMonitor().setQuerySummary(querySummary);
            counter = opCounter + 95;
            sequence2 = counter % 128;
        }

        for (final VpnApi.BaseListener baseListener : listeners) {
            if (baseListener instanceof VpnClient.MessageListener) {
                counter = sequence2 + 109;
                opCounter = counter % 128;
                ((VpnClient.MessageListener) baseListener).onMessage(querySummary);
                if (counter % 2 == 0) {
                    ((Object) null).hashCode();
                }
            }
        }
    }

    @Override
    public final void notifyMessage(String s) {
        int counter = sequence2 + 83;
        opCounter = counter % 128;
        final Iterator<VpnApi.BaseListener> iterator = listeners.iterator();
        if (counter % 2 == 0) {
            ((Object) null).hashCode();
        }

        while (iterator.hasNext()) {
            counter = opCounter + 37;
            sequence2 = counter % 128;
            final VpnApi.BaseListener next = iterator.next();
            // Notices go only to NoticeListener instances, and each one gets the text unchanged.
            if (next instanceof VpnClient.NoticeListener) {
                ((VpnClient.NoticeListener) next).onNotice(s);
            }
        }
    }

    @Override
    public final void notifyDomain(String s) {
        int counter = sequence2 + 123;
        opCounter = counter % 128;
        for (final VpnApi.BaseListener baseListener : listeners) {
            // Domain strings go only to DomainListener instances, each receiving the value as
            // passed.
            if (baseListener instanceof VpnClient.DomainListener) {
                counter = sequence2 + 79;
                opCounter = counter % 128;
                ((VpnClient.DomainListener) baseListener).onDomain(s);
            }
        }
    }

    @Override
    public final void notifyObservers() {
        int counter = opCounter + 1;
        sequence2 = counter % 128;
        // Walks the banner callbacks rather than the listener registry and asks each one to
        // refresh.
        Iterator<VpnClient.BannerRefreshable> iterator = frameCallbacks.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                counter = opCounter + 79;
                sequence2 = counter % 128;
                return;
            }
            counter = sequence2 + 39;
            opCounter = counter % 128;
            iterator.next().refresh();
            if (counter % 2 == 0) {
                int zero = 93 / 0;
            }
        }
    }
}
