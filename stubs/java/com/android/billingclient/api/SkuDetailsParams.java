// Stand-in for Google Play Billing's SkuDetailsParams (the billing library is not rebuilt): which products to look up.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams
{
	public List<String> skus;
	public String skuType;

	public static final class Builder
	{
		public List<String> skus;
		public String skuType;

		public SkuDetailsParams build()
		{
			if (skuType == null) {
				throw new IllegalArgumentException("SKU type must be set");
			}
			if (skus == null) {
				throw new IllegalArgumentException("SKU list must be set");
			}
			SkuDetailsParams params = new SkuDetailsParams();
			params.skus = skus;
			params.skuType = skuType;
			return params;
		}
	}
}
