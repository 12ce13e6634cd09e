/*
 * Deferred request queued by querySubscriptionPurchases. It first checks the manager's
 * subscription support flag, which handleSetupFinished fills before running deferred requests, and
 * then queries owned subscriptions, handing the answer to a SubscriptionQueryListener.
 */
package app.vpn;

import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.List;

final class SubscriptionQueryTask implements Runnable
{
    final BillingManager manager;
    final List skus;

    SubscriptionQueryTask(final BillingManager manager, final List skus) {
        this.manager = manager;
        this.skus = skus;
    }

    @Override
    public final void run() {
        // When subscriptions are unsupported the callback gets code 0 with a message and two empty
        // lists. run does not return here, so the purchase query below still starts and can lead
        // to a second callback.
        if (!this.manager.subscriptionsSupported) {
            final BillingManager.BillingCallback callback = this.manager.listener;
            final BillingResult.Builder builder = new BillingResult.Builder();
            builder.responseCode = 0;
            builder.debugMessage = "Subscriptions not supported on this device";
            final BillingResult result = new BillingResult();
            result.responseCode = builder.responseCode;
            result.debugMessage = builder.debugMessage;
            callback.onPurchasesResult(result, new ArrayList<>(), new ArrayList<>());
        }
        // Queries owned purchases of the subs type; the listener receives this task so it can
        // reach the manager and the requested SKUs.
        this.manager.billingClient.queryPurchases("subs", new SubscriptionQueryListener(this));
    }
}
