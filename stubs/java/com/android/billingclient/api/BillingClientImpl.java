// Stand-in for Google Play Billing's BillingClientImpl (the billing library and the store are not rebuilt).
// It answers as a store where nothing was bought: no purchases, no products, and a purchase flow that the
// user leaves without buying. Only a test's own call may change that, through the static lists below.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class BillingClientImpl extends BillingClient
{
	static final int OK = 0;
	static final int SERVICE_DISCONNECTED = -1;
	static final int FEATURE_NOT_SUPPORTED = -2;
	static final int USER_CANCELED = 1;
	static final int ITEM_NOT_OWNED = 8;

	/** Purchases the store reports as owned; empty unless a test adds some. */
	public static final List<Purchase> ownedPurchases = new ArrayList<>();
	/** Products the store knows; empty unless a test adds some. */
	public static final List<SkuDetails> storeProducts = new ArrayList<>();
	/** The purchase that the next purchase flow completes with; null (the flow is left without buying) unless a test sets it. */
	public static Purchase nextPurchase;

	private final PurchasesUpdatedListener purchasesListener;
	private boolean connected;

	public BillingClientImpl(PendingPurchasesParams pendingPurchases, Context context, PurchasesUpdatedListener listener, Object userChoiceListener)
	{
		this.purchasesListener = listener;
	}

	public BillingClientImpl(PendingPurchasesParams pendingPurchases, Context context)
	{
		this(pendingPurchases, context, null, null);
	}

	private static BillingResult result(int code, String message)
	{
		BillingResult result = new BillingResult();
		result.responseCode = code;
		result.debugMessage = message;
		return result;
	}

	private BillingResult checkConnected()
	{
		return connected ? null : result(SERVICE_DISCONNECTED, "Service disconnected");
	}

	@Override
	public void connect(BillingClientStateListener listener)
	{
		connected = true;
		listener.onSetupFinished(result(OK, ""));
	}

	@Override
	public void disconnect()
	{
		connected = false;
	}

	@Override
	public BillingResult supportsFeature(String feature)
	{
		BillingResult error = checkConnected();
		if (error != null) {
			return error;
		}
		return "subscriptions".equals(feature) ? result(OK, "") : result(FEATURE_NOT_SUPPORTED, "Feature not supported");
	}

	@Override
	public BillingResult launchPurchase(Activity activity, BillingFlowParams params)
	{
		BillingResult error = checkConnected();
		if (error != null) {
			return error;
		}
		Purchase purchase = nextPurchase;
		nextPurchase = null;
		if (purchasesListener != null) {
			if (purchase == null) {
				purchasesListener.onPurchasesUpdated(result(USER_CANCELED, "Purchase flow left without buying"), null);
			} else {
				ownedPurchases.add(purchase);
				List<Purchase> bought = new ArrayList<>();
				bought.add(purchase);
				purchasesListener.onPurchasesUpdated(result(OK, ""), bought);
			}
		}
		return result(OK, "");
	}

	@Override
	public void consume(ConsumeParams params, ConsumeResponseListener listener)
	{
		BillingResult error = checkConnected();
		if (error != null) {
			listener.onConsumed(error);
			return;
		}
		for (Purchase purchase : ownedPurchases) {
			if (purchase.e.optString("purchaseToken").equals(params.purchaseToken)) {
				ownedPurchases.remove(purchase);
				listener.onConsumed(result(OK, ""));
				return;
			}
		}
		listener.onConsumed(result(ITEM_NOT_OWNED, "Item not owned"));
	}

	@Override
	public void querySkuDetails(SkuDetailsParams params, SkuDetailsResponseListener listener)
	{
		BillingResult error = checkConnected();
		if (error != null) {
			listener.onSkuDetailsResponse(error, null);
			return;
		}
		List<SkuDetails> found = new ArrayList<>();
		for (SkuDetails details : storeProducts) {
			if (params.skus.contains(details.c.optString("productId")) && params.skuType.equals(details.c.optString("type"))) {
				found.add(details);
			}
		}
		listener.onSkuDetailsResponse(result(OK, ""), found);
	}

	@Override
	public void queryPurchases(String skuType, PurchasesResponseListener listener)
	{
		BillingResult error = checkConnected();
		if (error != null) {
			listener.onPurchasesResponse(error, new ArrayList<>());
			return;
		}
		listener.onPurchasesResponse(result(OK, ""), new ArrayList<>(ownedPurchases));
	}
}
