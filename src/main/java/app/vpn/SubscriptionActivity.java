package app.vpn;

/**
 * The store screen: the subscription products to buy, and the remaining days of the current
 * subscription.
 */
public class SubscriptionActivity extends EolBaseActivity {

    /** Days left of the current subscription, as the host state counts them. */
    final int getRemainDays() {
        Host host = AppContext.appCore;
        if (host == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        return host.getState().getDaysLeft();
    }

    /** Builds the screen again from the account's current state. */
    static void reloadAccount(SubscriptionActivity activity) {
        activity.recreate();
    }
}
