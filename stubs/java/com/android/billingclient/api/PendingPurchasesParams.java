// Stand-in for Google Play Billing's PendingPurchasesParams (the billing library is not rebuilt).
package com.android.billingclient.api;

public final class PendingPurchasesParams
{
	public static final class Builder
	{
		public boolean oneTimeProductsEnabled;
	}
}
