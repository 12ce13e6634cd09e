// Stand-in for Google Play Billing's PurchasesResponseListener (the billing library is not rebuilt).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener
{
	void onPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
