package app.vpn;

import com.android.billingclient.api.Purchase;

import app.vpn.lH;

final class PurchaseCallbackTask extends BillingClient.PurchaseTask
{
	private BillingClient manager;
	private lH result;

	PurchaseCallbackTask(BillingClient manager, Purchase purchase, lH result)
	{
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
