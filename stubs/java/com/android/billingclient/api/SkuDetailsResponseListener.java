// Stand-in for Google Play Billing's SkuDetailsResponseListener (the billing library is not rebuilt).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener
{
	void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails);
}
