/*
 * A store callback is never acted on where it arrives: it is re-posted to the billing manager's
 * handler, so the manager's listener runs on that handler's thread, and both lists are touched
 * only there. The query listener supplies the purchases already owned and a details list that the
 * store's answer is appended to. Success passes both lists on together, while any failure passes
 * the result alone with both lists null.
 */
package app.vpn;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Receives the store's details of the subscription products and hands them, together with the
 * owned purchases, to the billing callback on the billing manager's handler.
 */
final class SubscriptionDetailsListener implements SkuDetailsResponseListener
{
    private final SubscriptionQueryListener queryListener;
    private final List<SkuDetails> details;
    private final List<Purchase> purchases;

    SubscriptionDetailsListener(final SubscriptionQueryListener queryListener, final List<SkuDetails> details, final List<Purchase> purchases) {
        this.queryListener = queryListener;
        this.details = details;
        this.purchases = purchases;
    }

    @Override
    public final void onSkuDetailsResponse(final BillingResult result, final List<SkuDetails> skuDetails) {
        // The manager is reached through the query listener's task; its handler and its listener
        // are both used below.
        final BillingManager manager = this.queryListener.task.manager;
        manager.handler.post(() -> {
            // Response code 0 is the billing library's OK. Any other code, or a null list, is
            // reported with null purchases and null details, so the listener sees a failure.
            if (result.responseCode == 0 && skuDetails != null) {
                // Appends to the list given at construction, so details already in it stay ahead
                // of these.
                details.addAll(skuDetails);
                manager.listener.onPurchasesResult(result, purchases, details);
                return;
            }
            manager.listener.onPurchasesResult(result, null, null);
        });
    }
}
