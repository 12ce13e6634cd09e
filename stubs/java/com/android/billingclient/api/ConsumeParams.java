// Stand-in for Google Play Billing's ConsumeParams (the billing library is not rebuilt): the token of the purchase to consume.
package com.android.billingclient.api;

public final class ConsumeParams
{
	public String purchaseToken;

	public static final class Builder
	{
		public String purchaseToken;
	}
}
