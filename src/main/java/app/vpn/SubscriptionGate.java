/*
 * Answers yes/no questions about a subscription state: whether it is eligible, deferred,
 * retryable, locked or voucher-backed, and whether the current time falls in windows bounded by
 * the state's end-of-sale and end-of-life times. Every window check goes through isWithinWindow,
 * which first asks a supplier about the state and then compares epoch seconds against a start and
 * end. Nearly every method also advances the shared static counter stateIndex, but no shown code
 * reads it to decide a result. The nested TutorialListener re-checks the state on preference and
 * session events and detaches itself once it is done.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public final class SubscriptionGate {
    /**
     * Starts at 1 and is only ever increased by positive steps modulo 128, so it stays in 0..127.
     */
    private static int stateIndex;

    static {
        stateIndex = 1;
        // initConstants does not touch stateIndex, so the block leaves it at 1 + 37 = 38.
        initConstants();
        SystemClock.uptimeMillis();
        TypedValue.complexToFloat(0);
        stateIndex = (stateIndex + 37) % 128;
    }

    public static boolean isTotal(Host.State state) {
        stateIndex = (stateIndex + 47) % 128;
        // Calling equals on the literal gives false rather than throwing when the product type is
        // null.
        return "total".equals(state.getProductType());
    }

    public static boolean isVendorProduct(ServerConfig.Operator product) {
        stateIndex = (stateIndex + 51) % 128;
        if (product == null) {
            stateIndex = (stateIndex + 101) % 128;
            return false;
        }
        return product.getKey().equals("6661000") || product.getOperatorName().startsWith("Examplesoft");
    }

    public static boolean isEligible(Host.State state) {
        // An inactive state is never eligible, whatever its times or renewal flags.
        if (!state.isActive()) {
            stateIndex = (stateIndex + 43) % 128;
            return false;
        }
        // The state is ruled out once either window has opened: the iaps end-of-sale window in
        // isEolDue, or the eos-eol warning window, whose supplier always passes so that only the
        // time decides.
        if (!isEolDue(state) && !isDueWithin(state, SubscriptionGate::alwaysTrue)) {
            stateIndex = (stateIndex + 87) % 128;
            // For an auto-renewing state that is not locked, eligibility rests solely on expiry.
            if (state.isAutoRenewing() && !isLocked(state)) {
                stateIndex = (stateIndex + 117) % 128;
                return state.isExpired();
            }
            // For example, 3 days left with a 7-day reminder gives true; with 10 days left the
            // result falls to the licence test below.
            if (state.getDaysLeft() < state.getRenewalReminderDays()) {
                stateIndex = (stateIndex + 91) % 128;
                return true;
            } else {
                // Only a "total" product with at most 5 licences is eligible here, so 5 passes and
                // 6 fails.
                return isTotal(state) && state.getLicenseCount() <= 5;
            }
        } else {
            return false;
        }
    }

    private static Boolean alwaysTrue() {
        stateIndex = (stateIndex + 37) % 128;
        Boolean t = true;
        stateIndex = (stateIndex + 113) % 128;
        return t;
    }

    /**
     * Follows the same renewal test as isEligible but compares against the expiry-warning days,
     * and it checks neither activity nor any time window.
     */
    private static boolean isDeferred(Host.State state) {
        stateIndex = (stateIndex + 61) % 128;
        if (state.isAutoRenewing() && !isLocked(state)) {
            stateIndex = (stateIndex + 15) % 128;
            return state.isExpired();
        }
        stateIndex = (stateIndex + 57) % 128;
        return state.getDaysLeft() < state.getExpiryWarningDays();
    }

    public static boolean isRetryable(Host.State state) {
        stateIndex = (stateIndex + 77) % 128;
        int status = state.getRenewalStatus();
        // Status 1 is always retryable; status -1 is retryable only if the state is also
        // cancelled; any other status is not.
        if (status != 1) {
            if (status == -1 && state.isCancelled()) {
                stateIndex = (stateIndex + 125) % 128;
                stateIndex = (stateIndex + 51) % 128;
                return true;
            }
            return false;
        }
        return true;
    }

    public static boolean shouldDefer(Host.State state) {
        stateIndex = (stateIndex + 93) % 128;
        boolean t = isDeferred(state);
        stateIndex = (stateIndex + 43) % 128;
        return t;
    }

    public static boolean hasPendingItems(Host.State state) {
        stateIndex = (stateIndex + 101) % 128;
        // The pending list is consulted only for a deferred state, so a non-deferred state returns
        // false even before the host is initialized.
        if (!isDeferred(state)) {
            stateIndex = (stateIndex + 25) % 128;
            return false;
        }
        stateIndex = (stateIndex + 71) % 128;
        Host core = AppContext.appCore;
        // Throws when the application core has not been set yet.
        if (core == null) throw new RuntimeException("You must call initialize() first before getInstance()");
        stateIndex = (stateIndex + 61) % 128;
        return !core.getPendingItems().isEmpty();
    }

    public static boolean isLocked(Host.State state) {
        // Locked means bought through the store while the stored auto-renew flag is off.
        return state.isStorePurchase()
                && !BillingClient.isStoredAutoRenewing();
    }

    private static boolean isIaps(Host.State state) {
        stateIndex = (stateIndex + 109) % 128;
        String sourceId = state.getSource();
        stateIndex = (stateIndex + 91) % 128;
        // Compares against the literal so that a null source counts as not iaps.
        return "iaps".equals(sourceId);
    }

    public static boolean isVoucherInvalid(Host.State state) {
        stateIndex = (stateIndex + 37) % 128;
        // The result is false only when the source is not "voucher" and the voucher code is null
        // or empty. A "voucher" source, or any source with a non-empty code, gives true.
        if (!"voucher".equals(state.getSource())) {
            stateIndex = (stateIndex + 87) % 128;
            String voucher = state.getVoucherCode();
            if (TextUtils.isEmpty(voucher)) {
                return false;
            }
        }
        stateIndex = (stateIndex + 95) % 128;
        return true;
    }

    // True when the supplier holds and the current time lies in [startTime, endTime).
    private static boolean isWithinWindow(Supplier<Boolean> window, long startTime, long endTime) {
        stateIndex = (stateIndex + 81) % 128;
        // The supplier is asked first, so the clock is read only when the state-specific condition
        // holds.
        if (window.get()) {
            // The state's times are the back end's, in seconds since 1970.
            long now = System.currentTimeMillis() / 1000L;
            stateIndex = (stateIndex + 23) % 128;
            // A start of zero or less disables the window, and the end is exclusive. With start
            // 1000 and end 2000, now 1999 is inside and 2000 is not. Long.MAX_VALUE as the end
            // leaves the window open.
            return startTime > 0 && now >= startTime && now < endTime;
        }
        return false;
    }

    /**
     * True for a non-iaps state once the clock has reached its end-of-life time.
     */
    public static boolean isDueNow(Host.State state) {
        Supplier<Boolean> window = () -> {
            stateIndex = (stateIndex + 5) % 128;
            Boolean t = isNotIaps(state);
            stateIndex = (stateIndex + 91) % 128;
            return t;
        };
        long startTime = state.getEolTime();
        Supplier<List<String>> levels = () -> {
            stateIndex = (stateIndex + 59) % 128;
            List<String> t = eolList();
            stateIndex = (stateIndex + 7) % 128;
            return t;
        };
        boolean due = isWithinWindow(window, startTime, Long.MAX_VALUE);
        stateIndex = (stateIndex + 13) % 128;
        return due;
    }

    private static Boolean isNotIaps(Host.State state) {
        stateIndex = (stateIndex + 35) % 128;
        return !isIaps(state);
    }

    private static List<String> eolList() {
        stateIndex = (stateIndex + 55) % 128;
        List<String> t = Collections.singletonList("eol");
        stateIndex = (stateIndex + 113) % 128;
        return t;
    }

    /**
     * True for a non-iaps state between its eos-eol warning time (inclusive) and its end-of-life
     * time (exclusive).
     */
    public static boolean isEolPending(Host.State state) {
        Supplier<Boolean> window = () -> {
            stateIndex = (stateIndex + 117) % 128;
            Boolean t = isNotIapsFlag(state);
            stateIndex = (stateIndex + 95) % 128;
            return t;
        };
        long startTime = state.getEosEolWarnTime();
        long endTime = state.getEolTime();
        Supplier<List<String>> levels = () -> {
            stateIndex = (stateIndex + 15) % 128;
            List<String> t = eosEolWarnList();
            stateIndex = (stateIndex + 1) % 128;
            return t;
        };
        boolean pending = isWithinWindow(window, startTime, endTime);
        stateIndex = (stateIndex + 95) % 128;
        return pending;
    }

    private static Boolean isNotIapsFlag(Host.State state) {
        stateIndex = (stateIndex + 119) % 128;
        Boolean ok = !isIaps(state);
        stateIndex = (stateIndex + 27) % 128;
        return ok;
    }

    private static List<String> eosEolWarnList() {
        stateIndex = (stateIndex + 1) % 128;
        List<String> t = Collections.singletonList("eos-eol-warn");
        stateIndex = (stateIndex + 9) % 128;
        return t;
    }

    /**
     * True for a non-iaps state once its eos-eol warning time has passed, with no upper bound.
     */
    public static boolean isEosEolDue(Host.State state) {
        Supplier<Boolean> window = () -> {
            stateIndex = (stateIndex + 125) % 128;
            return isNotIapsLocal(state);
        };
        boolean due = isDueWithin(state, window);
        stateIndex = (stateIndex + 7) % 128;
        return due;
    }

    private static Boolean isNotIapsLocal(Host.State state) {
        stateIndex = (stateIndex + 57) % 128;
        Boolean ok = !isIaps(state);
        stateIndex = (stateIndex + 81) % 128;
        return ok;
    }

    private static boolean isDueWithin(Host.State state, Supplier<Boolean> window) {
        // Despite the local name, this warning time is passed as the window's start, with
        // Long.MAX_VALUE as the end.
        long endTime = state.getEosEolWarnTime();
        Supplier<List<String>> levels = () -> {
            stateIndex = (stateIndex + 55) % 128;
            List<String> t = eolAndEosWarnList();
            stateIndex = (stateIndex + 39) % 128;
            return t;
        };
        boolean due = isWithinWindow(window, endTime, Long.MAX_VALUE);
        stateIndex = (stateIndex + 45) % 128;
        return due;
    }

    private static List<String> eolAndEosWarnList() {
        stateIndex = (stateIndex + 25) % 128;
        List<String> t = Arrays.asList("eol", "eos-eol-warn");
        stateIndex = (stateIndex + 113) % 128;
        return t;
    }

    /**
     * Unlike the checks above, the supplier here requires an iaps source, so only iaps states
     * become due once their end-of-sale time is reached.
     */
    public static boolean isEolDue(Host.State state) {
        Supplier<Boolean> window = () -> {
            stateIndex = (stateIndex + 99) % 128;
            return isIapsBoxed(state);
        };
        long startTime = state.getEosTime();
        Supplier<List<String>> levels = () -> {
            stateIndex = (stateIndex + 63) % 128;
            return eolWarnList();
        };
        boolean due = isWithinWindow(window, startTime, Long.MAX_VALUE);
        stateIndex = (stateIndex + 35) % 128;
        return due;
    }

    private static Boolean isIapsBoxed(Host.State state) {
        stateIndex = (stateIndex + 73) % 128;
        Boolean iapsFlag = isIaps(state);
        stateIndex = (stateIndex + 81) % 128;
        return iapsFlag;
    }

    private static List<String> eolWarnList() {
        stateIndex = (stateIndex + 45) % 128;
        return Arrays.asList("eol", "eos-eol-warn");
    }

    /**
     * True for an iaps state that has not expired, from its end-of-sale warning time up to but
     * excluding its end-of-sale time.
     */
    public static boolean isDueRange(Host.State state) {
        Supplier<Boolean> window = () -> {
            stateIndex = (stateIndex + 19) % 128;
            return isAutoRenewable(state);
        };
        long startTime = state.getEosWarnTime();
        long endTime = state.getEosTime();
        Supplier<List<String>> levels = () -> {
            stateIndex = (stateIndex + 9) % 128;
            List<String> t = eosWarnList();
            stateIndex = (stateIndex + 25) % 128;
            return t;
        };
        boolean due = isWithinWindow(window, startTime, endTime);
        stateIndex = (stateIndex + 47) % 128;
        return due;
    }

    private static Boolean isAutoRenewable(Host.State state) {
        stateIndex = (stateIndex + 49) % 128;
        boolean ok = !state.isExpired()
                && isIaps(state);
        stateIndex = (stateIndex + 53) % 128;
        return ok;
    }

    private static List<String> eosWarnList() {
        stateIndex = (stateIndex + 85) % 128;
        List<String> t = Collections.singletonList("eos-warn");
        stateIndex = (stateIndex + 81) % 128;
        return t;
    }

    /**
     * Always returns false, whatever the state.
     */
    public static boolean isFlagSet() {
        stateIndex = (stateIndex + 77) % 128;
        return false;
    }

    /**
     * Runs inside the static block before the field declarations below. Because those declarations
     * have no initializers, the values set here are not overwritten.
     */
    static void initConstants() {
        seedValue = 8634363299311122627L;
        marker = '\u37e0';
        mask = -732940320;
    }

    private static long seedValue;
    private static char marker;
    private static int mask;

    /**
     * Re-evaluates the subscription when the "TutorialDone" preference changes or a session update
     * arrives, and shows the reminder popup once the tutorial is done for an active trial or
     * expired state.
     */
    public static final class TutorialListener implements SharedPreferences.OnSharedPreferenceChangeListener, Events.SessionListener {
        private final Context context;
        /**
         * Must be set to true by whoever registers this listener with both the settings and the
         * host. It is cleared after both unregistrations, so they run at most once per
         * registration.
         */
        public boolean registered;

        public TutorialListener(Context context) {
            // Keeps the application context rather than the caller's context, which may be
            // shorter-lived.
            this.context = context.getApplicationContext();
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            // Changes to any other preference key are ignored.
            if ("TutorialDone".equals(key)) {
                updateTutorialState();
            }
        }

        /**
         * Returns false only for a trial or expired state that is inactive or has not finished the
         * tutorial, leaving the listener attached to try again on a later event.
         */
        public final boolean updateTutorialState() {
            Host core = AppContext.appCore;
            if (core == null) throw new RuntimeException("You must call initialize() first before getInstance()");
            Host.State state = core.getState();
            // States that are neither trial nor expired need no popup; they just detach the
            // listener and report handled.
            if (state.isTrial() || state.isExpired()) {
                if (state.isActive() && AppController.getSettings().getBoolean("TutorialDone", false)) {
                    if (registered) {
                        AppController.getSettings().unregisterOnSharedPreferenceChangeListener(this);
                        // The core is read again and checked before unregistering from it.
                        core = AppContext.appCore;
                        if (core == null) throw new RuntimeException("You must call initialize() first before getInstance()");
                        core.unregisterListener(this);
                        registered = false;
                    }
                    // Shown whether or not the listener was registered, so direct calls also
                    // trigger the popup.
                    ReminderManager.getInstance(context).showPopup();
                    return true;
                }
            } else {
                if (registered) {
                    AppController.getSettings().unregisterOnSharedPreferenceChangeListener(this);
                    core = AppContext.appCore;
                    if (core == null) throw new RuntimeException("You must call initialize() first before getInstance()");
                    core.unregisterListener(this);
                    registered = false;
                }
                return true;
            }
            return false;
        }

        @Override
        public final void onSessionUpdate(Events.SessionStats sessionStats) {
            // The session statistics themselves are not used; any session update simply triggers a
            // re-check.
            updateTutorialState();
        }
    }
}
