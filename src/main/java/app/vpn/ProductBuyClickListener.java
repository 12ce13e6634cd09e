/*
 * Starts a purchase for the SkuDetails captured at construction, through the billing manager of
 * the adapter's activity, on every click.
 */
package app.vpn;

import android.view.View;

import com.android.billingclient.api.SkuDetails;

final class ProductBuyClickListener implements View.OnClickListener
{
    private SkuAdapter outer;
    private SkuDetails details;

    ProductBuyClickListener(final SkuAdapter outer, final SkuDetails details) {
        super();
        this.outer = outer;
        this.details = details;
    }

    @Override
    public final void onClick(final View view) {
        outer.activity.billingManager.launchPurchase(details);
    }
}
