// Stand-in for Google Play Billing's SkuDetails (the billing library is not rebuilt): a product's store JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails
{
	/** The product JSON as the store gave it. */
	public final String a;
	/** The parsed product JSON. */
	public final JSONObject c;

	public SkuDetails(String json) throws JSONException
	{
		a = json;
		c = new JSONObject(json);
	}
}
