// Stand-in for Google Play Billing's Purchase (the billing library is not rebuilt): a purchase as its store JSON and signature.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase
{
	/** Signature of the purchase JSON. */
	public final String c;
	/** The purchase JSON as the store gave it. */
	public final String d;
	/** The parsed purchase JSON. */
	public final JSONObject e;

	public Purchase(String json, String signature) throws JSONException
	{
		d = json;
		c = signature;
		e = new JSONObject(json);
	}

	/** The product ids (SKUs) of this purchase. */
	public List<String> d()
	{
		List<String> skus = new ArrayList<>();
		JSONArray ids = e.optJSONArray("productIds");
		if (ids != null) {
			for (int i = 0; i < ids.length(); i++) {
				skus.add(ids.optString(i));
			}
		} else if (e.has("productId")) {
			skus.add(e.optString("productId"));
		}
		return skus;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Purchase && d.equals(((Purchase) other).d) && String.valueOf(c).equals(String.valueOf(((Purchase) other).c));
	}

	@Override
	public int hashCode()
	{
		return d.hashCode();
	}
}
