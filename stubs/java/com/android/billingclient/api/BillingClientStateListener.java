// Stand-in for Google Play Billing's BillingClientStateListener (the billing library is not rebuilt).
package com.android.billingclient.api;

public interface BillingClientStateListener
{
	void onSetupFinished(BillingResult result);

	void onDisconnected();
}
