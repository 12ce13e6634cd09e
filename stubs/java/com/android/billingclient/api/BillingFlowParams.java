// Stand-in for Google Play Billing's BillingFlowParams (the billing library is not rebuilt): what a purchase flow is to buy.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams
{
	public boolean packageNameSet;
	public String accountId;
	public String profileId;
	public SubscriptionUpdate subscriptionUpdate;
	public ArrayList<SkuDetails> skuDetails;
	public boolean vrPurchaseFlow;
	public List<?> productDetails;

	public static final class Builder
	{
		public ArrayList<SkuDetails> skuDetails;
		public SubscriptionUpdate.Builder subscriptionUpdate = new SubscriptionUpdate.Builder();
	}

	public static final class SubscriptionUpdate
	{
		public String oldToken;
		public int prorationMode;
		public int replacementMode;
		public String externalTransactionId;

		public static final class Builder
		{
			public String oldToken;
			// a new purchase replaces no earlier one
			public boolean allowMissingToken = true;
		}
	}
}
