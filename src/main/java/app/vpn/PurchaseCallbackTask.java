/*
 * Verifies a newly bought purchase on the shared task queue, then hands the original billing
 * result to the manager's onPurchaseFailed, clearing its pending sku.
 */
package app.vpn;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

final class PurchaseCallbackTask extends BillingClient.PurchaseTask
{
	private BillingClient manager;
	private BillingResult result;

	PurchaseCallbackTask(BillingClient manager, Purchase purchase, BillingResult result)
	{
		// The qualified super call binds this inner PurchaseTask to manager.
		manager.super(purchase);
		this.manager = manager;
		this.result = result;
	}

	@Override
	public final void onVerified(Purchase purchase, int resultCode)
	{
		super.onVerified(purchase, resultCode);

		this.manager.onPurchaseFailed(this.result, BillingClient.getPurchaseSku(purchase));
	}
}
