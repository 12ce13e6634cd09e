package app.vpn;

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
        if (!this.manager.subscriptionsSupported) {
            final BillingManager.BillingCallback callback = this.manager.listener;
            final BillingResponse.Builder builder = new BillingResponse.Builder((byte) 0);
            builder.responseCode = 0;
            builder.debugMessage = "Subscriptions not supported on this device";
            final BillingResponse result = new BillingResponse();
            result.responseCode = builder.responseCode;
            result.debugMessage = builder.debugMessage;
            callback.onPurchasesResult(result, new ArrayList<>(), new ArrayList<>());
        }
        this.manager.billingClient.queryPurchases("subs", new SubscriptionQueryListener(this));
    }
}
