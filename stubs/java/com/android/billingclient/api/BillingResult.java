// Stand-in for Google Play Billing's BillingResult (the billing library is not rebuilt): a response code and its message.
package com.android.billingclient.api;

public final class BillingResult
{
	public int responseCode;
	public String debugMessage;

	public static final class Builder
	{
		public int responseCode;
		public String debugMessage;
	}
}
