/*
 * Declares what callers use for the subscription, account, products, redeeming and listener
 * registration, and extends Events, so an implementation also serves Events' members. The nested
 * interfaces describe what getState and getPolicy return, the account record, the redeem callback
 * and its error, and a set of single-purpose listeners. Most listeners extend Events.BaseListener,
 * while HostListener builds on VpnClient.Callback instead. State extends Events.SessionStats, so
 * every State also answers that interface's queries.
 */
package app.vpn;

import java.util.List;

import org.json.JSONObject;

/**
 * The account, licence and product facet of the controller (VpnController2 implements it).
 */
public interface Host extends Events {
    /**
     * getState and getPolicy both return State, so any code that reads one can read the other.
     */
    State getState();

    State getPolicy();

    Account getAccount();

    Account findAccount(String accountId);

    List<ServerConfig.Operator> getProducts();

    ServerConfig.Operator findProduct(String productId);

    JSONObject getBrandConfig(String brand);

    /**
     * The outcome can come back in two ways: the boolean return value, and the onResult or onError
     * methods of the given Callback.
     */
    boolean redeem(String code, boolean voucher, Callback callback);

    long getPrimaryRemaining();

    long getSecondaryRemaining();

    long getBaseDuration();

    long getAddedDuration();

    long getConnectionCount();

    boolean isRestricted();

    List<String> getPendingItems();

    /**
     * Registration goes through add and remove by callback object, so removing needs the same
     * object that was added.
     */
    void addStateCallback(StateCallback callback);

    void removeStateCallback(StateCallback callback);

    StatsPolicy getStatsPolicy();

    /**
     * The subscription as the last status reply from the back end gave it. Times are in seconds.
     */
    public interface State extends Events.SessionStats {
        boolean isActive();

        boolean isFree();

        boolean isTrial();

        boolean isLimited();

        boolean isAutoRenewing();

        boolean isCancelled();

        boolean isIap();

        boolean isStorePurchase();

        boolean isConfirmable();

        boolean isLocked();

        boolean isRestoreAllowed();

        boolean isRestoreRequested();

        boolean canResume();

        boolean canUpdate();

        int getDaysLeft();

        int getRenewalReminderDays();

        int getExpiryWarningDays();

        int getRenewalStatus();

        int getLicenseCount();

        long getActiveLicenses();

        long getRemaining();

        long getLength();

        long getExpiryTime();

        long getQuota();

        int getBagQuantity();

        long getEolTime();

        long getEosTime();

        long getEosWarnTime();

        long getEosEolWarnTime();

        String getName();

        String getSource();

        String getProductType();

        String getProductId();

        String getPlanId();

        String getAccountId();

        String getCountry();

        String getVoucherCode();
    }

    public interface Account {
        String getBrand();

        String getEmail();

        String getDisplayName();
    }

    public interface Callback {
        /**
         * Receives three ints rather than an object; this interface alone does not fix what they
         * mean.
         */
        void onResult(int eolFlip, int eolCounter, int token);

        void onError(Error error);
    }

    public interface Error {
        CharSequence getMessage();
    }

    public interface StatsPolicy {
        boolean isStatsEnabled();

        boolean isFlagEnabled();
    }

    /**
     * Told when the products or the subscription change; a callback with nothing to redo keeps the
     * no-op.
     */
    public interface StateCallback {
        /**
         * With no abstract method, StateCallback is not a functional interface: implement it with
         * a class, not a lambda, and override refreshState to react.
         */
        default void refreshState() {
        }
    }

    /**
     * Told when the protection layers change.
     */
    public interface Refreshable {
        /**
         * Exactly one abstract method, so a lambda or method reference can implement Refreshable.
         */
        void refresh();
    }

    public interface AttachObserver extends Events.BaseListener {
        /**
         * Abstract here, unlike StateCallback's default refreshState, so every AttachObserver must
         * supply a body.
         */
        void refreshState();
    }

    public interface Observer extends Events.BaseListener {
        void onProfileIdsChanged();
    }

    public interface Tracker extends Events.BaseListener {
        void onExcludedPackagesChanged();
    }

    public interface Listener extends Events.BaseListener {
        void onConnectivityChanged(boolean connected);
    }

    /**
     * Told the new key, log line and trace id of the host (AnalyticsCore registers all three).
     */
    public interface KeyListener extends Events.BaseListener {
        void onKey(String key);
    }

    public interface LogListener extends Events.BaseListener {
        void onLog(String log);
    }

    public interface TraceListener extends Events.BaseListener {
        void onTrace(String trace);
    }

    public interface KillSwitchObserver extends Events.BaseListener {
        void onKillSwitchChanged(boolean enabled);
    }

    public interface NetworkPolicyObserver extends Events.BaseListener {
        void onNetworkPolicyChanged();
    }

    /**
     * The application's lifecycle as AppLifecycleTracker and LocaleProvider report it.
     */
    public interface HostListener extends VpnClient.Callback {
        /**
         * HostListener extends VpnClient.Callback, so an implementer must also provide that
         * interface's abstract methods.
         */
        void onFirstUse();

        void onVersionChanged(String previousVersion);

        void onFirstActivityCreated();

        void onForeground();

        void onBackground();
    }
}
