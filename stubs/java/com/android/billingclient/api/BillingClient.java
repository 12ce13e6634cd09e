// Stand-in for Google Play Billing's BillingClient (the billing library is not rebuilt): the connection to the store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public abstract class BillingClient
{
	public abstract void connect(BillingClientStateListener listener);

	public abstract void disconnect();

	public abstract BillingResult supportsFeature(String feature);

	public abstract BillingResult launchPurchase(Activity activity, BillingFlowParams params);

	public abstract void consume(ConsumeParams params, ConsumeResponseListener listener);

	public abstract void querySkuDetails(SkuDetailsParams params, SkuDetailsResponseListener listener);

	public abstract void queryPurchases(String skuType, PurchasesResponseListener listener);

	public static final class Builder
	{
		public final Context context;
		public PurchasesUpdatedListener purchasesListener;
		public PendingPurchasesParams pendingPurchases;

		public Builder(Context context)
		{
			this.context = context;
		}
	}
}
