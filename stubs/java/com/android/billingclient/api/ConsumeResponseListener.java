// Stand-in for Google Play Billing's ConsumeResponseListener (the billing library is not rebuilt).
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
	void onConsumed(BillingResult result);
}
