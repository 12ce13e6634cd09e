/*
 * Runs the subscription flow: fetchProducts asks the VPN core for the product list, parses its ids
 * and forwards them to the BillingManager, and onPurchasesResult caches the returned SkuDetails
 * and picks a purchase to restore. A picked or newly bought purchase is wrapped in a PurchaseTask
 * and run through the shared TaskQueue, which acknowledges it if needed and then has the core
 * validate it. Results land in settings under "SubscriptionPurchaseData_v2" and
 * "SubscriptionSkuDetails", which the static getters read back. pendingSku is shared between
 * launchPurchaseFlow, onPurchasesUpdated and onPurchaseFailed, and AppContext.appCore must be set
 * before any core call, or a RuntimeException is thrown.
 */
package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Handler;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the subscription purchase flow and the verification of purchases.
 */
public abstract class BillingClient implements BillingManager.BillingCallback, PurchasesUpdatedListener
{
	private final Context context;
	/**
	 * Receives this object both as its callback and as its purchases-updated listener, and dispose
	 * disconnects it.
	 */
	private final BillingManager billingClient;
	/**
	 * Filled in two steps: fetchProducts sets the product ids from the core, then
	 * onPurchasesResult sets the SkuDetails from billing.
	 */
	private final ProductCache productCache = new ProductCache();

	/**
	 * Product id of the purchase flow in progress; while it is non-empty launchPurchaseFlow
	 * refuses to start another flow, and onPurchaseFailed resets it to null.
	 */
	private String pendingSku;

	// state of the log tag decoder
	private static char[] charTable;
	/**
	 * These flags pick which input array decodeTag reads, and charKey is mapped by KeyMapper and
	 * subtracted from each table entry; initDecoder sets them all.
	 */
	private static boolean useCharInput;
	private static int charKey;
	private static boolean useByteInput;

	/**
	 * Runs initDecoder once when the class loads, so decodeTag has its table and key before any
	 * instance logs.
	 */
	static
	{
		initDecoder();
		ViewConfiguration.getFadingEdgeLength();
	}

	/**
	 * The BillingManager is created right away, so its callbacks can reach this object as soon as
	 * the constructor returns.
	 */
	BillingClient(Context ctx)
	{
		context = ctx;

		billingClient = new BillingManager(ctx, this, this);
	}

	void dispose()
	{
		billingClient.disconnect();
	}

	/**
	 * Holds every SkuDetails from billing plus a filtered list of those whose productId is a key
	 * of the core's product_list. productJson starts empty, so setSkuDetails called before
	 * parseProductIds keeps nothing in the filtered list.
	 */
	static final class ProductCache
	{
		/**
		 * Key for decodeProductTag; it is XORed with a constant for KeyStream.prepare and used
		 * directly by CharCipher.Mixer.
		 */
		private static long productKey = -8912370102775899116L;
		private final ArrayList<SkuDetails> allSkuDetails;
		private final ArrayList<SkuDetails> subscriptionSkus;
		private JSONObject productJson;

		ProductCache()
		{
			allSkuDetails = new ArrayList<>();
			subscriptionSkus = new ArrayList<>();
			productJson = new JSONObject();
		}

		/**
		 * Replaces both lists in place. Example: product_list keys {a, b} and details for a and c
		 * leave subscriptionSkus = [a]. A duplicate detail is kept twice.
		 */
		final void setSkuDetails(List<SkuDetails> allDetails)
		{
			allSkuDetails.clear();
			subscriptionSkus.clear();
			allSkuDetails.addAll(allDetails);
			for (SkuDetails d : allSkuDetails) {  // keep only the products that are in the product list
				if (productJson.has(d.c.optString("productId"))) {
					subscriptionSkus.add(d);
				}
			}
		}

		/**
		 * Replaces productJson with api_data's "product_list" object and returns its keys in
		 * iteration order. A missing or non-object entry throws JSONException before productJson
		 * changes. An empty list only logs a warning and still returns an empty list.
		 */
		final ArrayList<String> parseProductIds(JSONObject api_data) throws JSONException
		{
			ArrayList<String> productIds = new ArrayList<>();
			productJson = api_data.getJSONObject("product_list");
			if (productJson.length() == 0) {
				float scrollFriction = ViewConfiguration.getScrollFriction();
				Object[] out = new Object[1];
				decodeProductTag(new char[]{}, scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1, out);
				String tag = ((String) out[0]).intern();
				// The sink is read into a local once, so a change between the null check and the
				// call cannot cause a NullPointerException; every logging block in this class does
				// the same.
				AppLog.LogSink printer = AppLog.sink;
				if (printer != null) {
					printer.log(Log.WARN, tag, "product list is empty");
				}
			}
			Iterator<String> iterator = productJson.keys();
			while (iterator.hasNext()) {
				productIds.add(iterator.next());
			}
			String message = "product ids: " + productIds;
			float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
			Object[] out = new Object[1];
			decodeProductTag(new char[]{}, 1 - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1), out);
			String tag = ((String) out[0]).intern();
			AppLog.LogSink printer = AppLog.sink;
			if (printer != null) {
				printer.log(Log.DEBUG, tag, message);
			}
			return productIds;
		}

		/**
		 * Searches all details, not only the filtered subscription list; the first match wins, and
		 * a null or unknown sku gives null.
		 */
		final SkuDetails findSkuDetails(String sku)
		{
			if (sku == null) {
				return null;
			}
			for (SkuDetails s : allSkuDetails) {
				if (sku.equals(s.c.optString("productId"))) {
					return s;
				}
			}
			return null;
		}

		/**
		 * Returns the cache's own list, which setSkuDetails clears and refills in place, so
		 * callers see later updates.
		 */
		final List<SkuDetails> getSkuDetails()
		{
			return subscriptionSkus;
		}

		/**
		 * KeyStream.prepare returns a buffer whose first four chars serve as a rolling key. Each
		 * later char at index i is XORed with the char at i % 4 and mixed with offset i - 4 and
		 * productKey. The string is taken from index 4 onward, so those key chars are dropped.
		 */
		private static void decodeProductTag(char[] chars, int offset, Object[] out)
		{
			KeyStream stream = new KeyStream();
			char[] decoded = KeyStream.prepare(productKey ^ 0x6132146c6e54ff15L, chars, offset);
			stream.index = 4;
			while (stream.index < decoded.length) {
				stream.offset = stream.index - 4;
				decoded[stream.index] = CharCipher.Mixer.apply(decoded[stream.index] ^ decoded[stream.index % 4], stream.offset, productKey);
				StreamStepper.advance(stream, stream);
			}
			out[0] = new String(decoded, 4, decoded.length - 4);
		}
	}

	/**
	 * Callback for queryProducts; apiData is null whenever the result code is not 0.
	 */
	interface PurchaseListener
	{
		void onProductQueried(BillingResult result, JSONObject apiData);
	}

	/**
	 * Asks the core for products asynchronously. A ready state becomes result code 0 with the
	 * core's JSON, and any other state is turned into an error result by parseErrorResponse. The
	 * appCore check happens before any request, so a missing core throws at once.
	 */
	static void queryProducts(final PurchaseListener listener)
	{
		final VpnClient appCore = AppContext.appCore;
		if (appCore != null) {
			appCore.requestProducts(new Events.EventSink()
			{
				@Override
				public final void notifyEvent(Events.Readiness readiness)
				{
					// The JSON is read before the readiness check, so the cast to QueryResult
					// applies on both the success and the failure path.
					JSONObject apiData = ((VpnClient.QueryResult) readiness).getJson();
					if (readiness.isReadyState()) {
						BillingResult.Builder builder = new BillingResult.Builder();
						builder.responseCode = 0;
						builder.debugMessage = "Product query successful.";
						BillingResult result = new BillingResult();
						result.responseCode = builder.responseCode;
						result.debugMessage = builder.debugMessage;
						listener.onProductQueried(result, apiData);
						return;
					}
					listener.onProductQueried(parseErrorResponse(apiData), null);
				}
			});
			return;
		}

		throw new RuntimeException("You must call initialize() first before getInstance()");
	}

	// Queries the product list and requests the details of the listed products.
	void fetchProducts()
	{
		// On success the ids go to requestProductDetails. A JSON failure or a non-zero result
		// instead calls clearStoredPurchase(105) and sends the error text to analytics under a
		// decoded tag.
		queryProducts(new PurchaseListener()
		{
			// Static tables and keys read only by decodeQueryTag.
			private static short[] shortTable;
			private static byte[] byteTable = {};
			private static int lengthKey = -1305956669;
			private static int offsetKey = -680885052;
			private static int startKey = -260151165;

			@Override
			public final void onProductQueried(BillingResult result, JSONObject apiData)
			{
				if (result.responseCode == 0) {
					try {
						ArrayList<String> skuList = productCache.parseProductIds(apiData);
						requestProductDetails(skuList);
					} catch (JSONException e) {
						clearStoredPurchase(105);
						int start = (ViewConfiguration.getWindowTouchSlop() >> 8) - 1112983050;
						int offset = -1715612220 - Color.rgb(0, 0, 0);
						int lengthSeed = MotionEvent.axisFromString("") - 59;
						byte xorMask = (byte) (View.MeasureSpec.getMode(0) - 9);
						short addend = (short) (82 - (android.os.Process.getThreadPriority(0) + 20 >> 6));
						Object[] out = new Object[1];
						// The decoded tag is the analytics key for this parse error; e.toString()
						// carries the details.
						decodeQueryTag(start, offset, lengthSeed, xorMask, addend, out);
						AnalyticsCore.reportDetails(((String) out[0]).intern(), e.toString());
					}
					return;
				}
				clearStoredPurchase(105);
				long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
				int start = (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1) - 1112983049;
				float minVolume = AudioTrack.getMinVolume();
				int offset = -1698835004 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
				int lengthSeed = (byte) KeyEvent.getModifierMetaStateMask() - 59;
				byte xorMask = (byte) (-9 - (ViewConfiguration.getPressedStateDuration() >> 16));
				short addend = (short) (81 - ExpandableListView.getPackedPositionChild(0L));
				Object[] out = new Object[1];
				decodeQueryTag(start, offset, lengthSeed, xorMask, addend, out);
				AnalyticsCore.reportDetails(((String) out[0]).intern(), result.debugMessage);
			}

			// The length comes from IntMixer.mix. Only when that gives -1 is it read from
			// byteTable or shortTable. Each char after the first is the previous char plus ((value
			// + addend) ^ xorMask), with values read from the table walking backwards from
			// position. A length of zero or less yields an empty string.
			private static void decodeQueryTag(int start, int offset, int lengthSeed, byte xorMask, short addend, Object[] out)
			{
				DecodeState state = new DecodeState();
				StringBuilder builder = new StringBuilder();
				int length = IntMixer.mix(lengthSeed, lengthKey);
				boolean lengthFromTable = length == -1;
				if (lengthFromTable) {
					byte[] table = byteTable;
					if (table != null) {
						int tableLength = table.length;
						byte[] mapped = new byte[tableLength];
						for (int n = 0; n < tableLength; n++) {
							mapped[n] = ByteMapper.Table.mapByte(table[n]);
						}
						table = mapped;
					}
					if (table != null) {
						length = (byte) ((byte) (int) (byteTable[IntMixer.mix(offset, offsetKey)] ^ 0xbc039894b228aef8L)
								+ (int) (lengthKey ^ 0xbc039894b228aef8L));
					} else {
						length = (short) ((short) (int) (shortTable[(int) (offsetKey ^ 0xbc039894b228aef8L) + offset] ^ 0xbc039894b228aef8L)
								+ (int) (lengthKey ^ 0xbc039894b228aef8L));
					}
				}
				if (length > 0) {
					// position starts at the last table index to read and is decremented as each
					// value is consumed.
					state.position = offset + length - 2 + (int) (offsetKey ^ 0xbc039894b228aef8L) + (lengthFromTable ? 1 : 0);
					((StringBuilder) DecodeSupport.begin(state, start, startKey, builder)).append(state.current);
					state.previous = state.current;
					byte[] table = byteTable;
					if (table != null) {
						int tableLength = table.length;
						byte[] mapped = new byte[tableLength];
						for (int n = 0; n < tableLength; n++) {
							mapped[n] = (byte) (int) (table[n] ^ 0xbc039894b228aef8L);
						}
						table = mapped;
					}
					boolean fromBytes = table != null;
					// Starts at 1 because DecodeSupport.begin has already produced the first char.
					state.count = 1;
					while (state.count < length) {
						if (fromBytes) {
							byte value = (byte) (int) (byteTable[state.position--] ^ 0xbc039894b228aef8L);
							state.current = (char) (state.previous + ((byte) (value + addend) ^ xorMask));
						} else {
							short value = (short) (int) (shortTable[state.position--] ^ 0xbc039894b228aef8L);
							state.current = (char) (state.previous + ((short) (value + addend) ^ xorMask));
						}
						builder.append(state.current);
						state.previous = state.current;
						state.count++;
					}
				}
				out[0] = builder.toString();
			}
		});
	}

	/**
	 * Reads the "ProductQueryResult" extra; an absent extra or invalid JSON gives null, and the
	 * latter also logs the stack trace. On success it also replaces the cache's product list as a
	 * side effect.
	 */
	final List<String> parseProductQueryResult(Intent data)
	{
		final String productJson = data.getStringExtra("ProductQueryResult");
		if (productJson != null) {
			try {
				return productCache.parseProductIds(new JSONObject(productJson));
			} catch (JSONException e) {
				Object[] out = new Object[1];
				decodeTag(new byte[]{}, null, null, (ViewConfiguration.getScrollBarSize() >> 8) + 127, out);
				String tag = ((String) out[0]).intern();
				String stackTrace = Log.getStackTraceString(e);
				AppLog.LogSink printer = AppLog.sink;
				if (printer != null) {
					printer.log(Log.WARN, tag, stackTrace);
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the filtered subscription list, not every detail billing returned.
	 */
	final List<SkuDetails> getSkuDetailsList()
	{
		final List<SkuDetails> skuDetails = productCache.getSkuDetails();
		return skuDetails;
	}

	@Override public final void onSetupFinished(int billingResponseCode)
	{
		// In the Play Billing library code 3 is BILLING_UNAVAILABLE; every other setup code is
		// ignored here.
		if (billingResponseCode == 3) {
			clearStoredPurchase(107);
		}
	}

	/**
	 * Forwards the ids to the BillingManager; onPurchasesUpdated passes null here.
	 */
	final void requestProductDetails(List<String> skuList)
	{
		billingClient.querySubscriptionPurchases(skuList);
	}

	/**
	 * Maps the core's error.code to a billing result: 1000 and above is kept, and 0 to 999 is
	 * shifted by 2000. Example: code 404 with detail "x" gives 2404 and "404 x". A null response,
	 * a missing field or a negative code gives 6, which Play Billing defines as ERROR, with
	 * "Invalid response".
	 */
	private static BillingResult parseErrorResponse(JSONObject response)
	{
		if (response != null) {
			try {
				int webReason = response.getJSONObject("error").getInt("code");
				if (webReason >= 0) {
					BillingResult.Builder builder = new BillingResult.Builder();
					builder.responseCode = webReason >= 1000 ? webReason : webReason + 2000;
					builder.debugMessage = webReason + " " + response.getJSONObject("error").optString("detail");
					BillingResult result = new BillingResult();
					result.responseCode = builder.responseCode;
					result.debugMessage = builder.debugMessage;
					return result;
				}
			} catch (JSONException e) {
				// handled as an invalid response below
			}
		}

		BillingResult.Builder builder = new BillingResult.Builder();
		builder.responseCode = 6;
		builder.debugMessage = "Invalid response";
		BillingResult result = new BillingResult();
		result.responseCode = builder.responseCode;
		result.debugMessage = builder.debugMessage;
		return result;
	}

	// purchases as JSON for logging, without package name and purchase token
	static String serializePurchases(List<Purchase> allBought)
	{
		// A null list yields the text "null", while an empty list yields "[]".
		if (allBought != null) {
			List<String> datas = new ArrayList<>();
			for (Purchase b : allBought) {
				try {
					// putting null removes the key
					JSONObject data = new JSONObject(b.d).put("packageName", null).put("purchaseToken", null);
					datas.add(data.toString());
				} catch (JSONException e) {
					// skip purchases that are not valid JSON
				}
			}
			// List.toString joins the entries as "[{...}, {...}]".
			return datas.toString();
		}
		return "null";
	}

	/**
	 * Sorts the caller's list in place, newest first, then returns the first purchase that
	 * qualifies, or null. When autoRenewing is false and the core state neither allows nor
	 * requests a restore, a purchase is never returned: it is marked in use if its order id
	 * matches the stored one, otherwise it is skipped. Any other purchase with an order id
	 * different from the stored one is returned at once. A matching auto-renewing purchase is
	 * returned only when there are no active licenses and the state can resume; any other match is
	 * marked in use.
	 */
	private static Purchase findPurchaseToRestore(List<Purchase> purchases)
	{
		final VpnClient appCore = AppContext.appCore;
		if (appCore == null) {
			throw new RuntimeException("You must call initialize() first before getInstance()");
		}

		Host.State state = appCore.getState();
		sortByPurchaseTime(purchases);
		for (Purchase purchase : purchases) {
			if (!purchase.e.optBoolean("autoRenewing") && !state.isRestoreAllowed() && !state.isRestoreRequested()) {
				String orderId = purchase.e.optString("orderId");
				// An empty order id becomes null. getStoredOrderId returns "" when nothing is
				// stored, so a purchase without an order id never counts as matching.
				if (TextUtils.isEmpty(orderId)) {
					orderId = null;
				}
				if (TextUtils.equals(orderId, getStoredOrderId())) {
					markPurchaseInUse(purchase);
					continue;
				}
				String message = "purchase not valid for restore: " + String.join(",", purchase.d());
				Object[] out = new Object[1];
				decodeTag(new byte[]{}, null, null, 127 - (ViewConfiguration.getScrollBarSize() >> 8), out);
				String tag = ((String) out[0]).intern();
				AppLog.LogSink printer = AppLog.sink;
				if (printer != null) {
					printer.log(Log.DEBUG, tag, message);
				}
				continue;
			}
			String orderId = purchase.e.optString("orderId");
			if (TextUtils.isEmpty(orderId)) {
				orderId = null;
			}
			if (!TextUtils.equals(orderId, getStoredOrderId())) {
				String message = "purchase to restore: " + String.join(",", purchase.d());
				Object[] out = new Object[1];
				decodeTag(new byte[]{}, null, null, KeyEvent.getDeadChar(0, 0) + 127, out);
				String tag = ((String) out[0]).intern();
				AppLog.LogSink printer = AppLog.sink;
				if (printer != null) {
					printer.log(Log.DEBUG, tag, message);
				}
				return purchase;
			}
			if (purchase.e.optBoolean("autoRenewing")) {
				if (state.getActiveLicenses() <= 0L && state.canResume()) {
					String message = "subscription to resume: " + String.join(",", purchase.d());
					Object[] out = new Object[1];
					decodeTag(new byte[]{}, null, null, MotionEvent.axisFromString("") + 128, out);
					String tag = ((String) out[0]).intern();
					AppLog.LogSink printer = AppLog.sink;
					if (printer != null) {
						printer.log(Log.DEBUG, tag, message);
					}
					return purchase;
				}
			}
			markPurchaseInUse(purchase);
		}
		return null;
	}

	/**
	 * Stores purchase.d under "SubscriptionPurchaseData_v2" with the current time, so a later
	 * getStoredOrderId reflects this purchase. apply() writes in the background.
	 */
	static void markPurchaseInUse(Purchase purchase)
	{
		String message = "purchase already in use: " + String.join(",", purchase.d());
		float complexToFloat = TypedValue.complexToFloat(0);
		Object[] out = new Object[1];
		decodeTag(new byte[]{}, null, null, 127 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1), out);
		String tag = ((String) out[0]).intern();
		AppLog.LogSink printer = AppLog.sink;
		if (printer != null) {
			printer.log(Log.DEBUG, tag, message);
		}

		AppController.getSettingsEditor().putString("SubscriptionPurchaseData_v2", purchase.d).putLong("PurchaseDataUpdated", TimeUtil.now()).apply();
	}

	/**
	 * Uses the first entry of purchase.d(), or "" when that list is empty, so callers never get
	 * null.
	 */
	static String getPurchaseSku(Purchase purchase)
	{
		final List<String> skuList = purchase.d();
		String purchaseSku;
		if (!skuList.isEmpty()) {
			purchaseSku = skuList.get(0);
		} else {
			purchaseSku = "";
		}
		return purchaseSku;
	}

	/**
	 * Always logs the inventory result first. On code 0 with both lists present it caches the
	 * details, then ends in one of four ways: 101 when there are no purchases and no details, 102
	 * when there are no purchases or none to restore, or a queued PurchaseTask. Any other result
	 * calls clearStoredPurchase(108) and reports to analytics.
	 */
	@Override
	public void onPurchasesResult(BillingResult billingResult, List<Purchase> purchases, List<SkuDetails> allDetails)
	{
		String inventoryMessage = "onQueryInventoryFinished: " + billingResult.responseCode + " " + billingResult.debugMessage;
		Object[] inventoryOut = new Object[1];
		decodeTag(new byte[]{}, null, null, (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 127, inventoryOut);
		String inventoryTag = ((String) inventoryOut[0]).intern();
		AppLog.LogSink inventoryPrinter = AppLog.sink;
		if (inventoryPrinter != null) {
			inventoryPrinter.log(Log.INFO, inventoryTag, inventoryMessage);
		}
		if (billingResult.responseCode == 0 && purchases != null && allDetails != null) {

			productCache.setSkuDetails(allDetails);
			String purchasesMessage = "purchases: " + serializePurchases(purchases);
			Object[] purchasesOut = new Object[1];
			decodeTag(new byte[]{}, null, null, 127 - (ViewConfiguration.getPressedStateDuration() >> 16), purchasesOut);
			String purchasesTag = ((String) purchasesOut[0]).intern();
			AppLog.LogSink purchasesPrinter = AppLog.sink;
			if (purchasesPrinter != null) {
				purchasesPrinter.log(Log.DEBUG, purchasesTag, purchasesMessage);
			}

			if (purchases.isEmpty()) {
				if (allDetails.isEmpty()) {
					Object[] out = new Object[1];
					decodeTag(new byte[]{}, null, null, ExpandableListView.getPackedPositionType(0L) + 127, out);
					String tag = ((String) out[0]).intern();
					AppLog.LogSink printer = AppLog.sink;
					if (printer != null) {
						printer.log(Log.DEBUG, tag, "");
					}
					clearStoredPurchase(101);
					return;
				}
				Object[] out = new Object[1];
				decodeTag(new byte[]{}, null, null, 127 - (ViewConfiguration.getMaximumFlingVelocity() >> 16), out);
				String tag = ((String) out[0]).intern();
				AppLog.LogSink printer = AppLog.sink;
				if (printer != null) {
					printer.log(Log.DEBUG, tag, "no purchases");
				}
				clearStoredPurchase(102);
				return;
			}
			Purchase toRestore = findPurchaseToRestore(purchases);
			if (toRestore != null) {
				PurchaseTask task = new PurchaseTask(toRestore)
				{
					@Override
					public final void onVerified(Purchase purchase, int verifyResult)
					{
						super.onVerified(purchase, verifyResult);
						// Details are looked up only when this task has no recorded result code,
						// so analytics events are sent only then.
						final SkuDetails skuDetails = hasResultCode() ? null :
								productCache.findSkuDetails(getPurchaseSku(purchase));
						if (skuDetails != null) {
							AnalyticsCore.reportStarted(skuDetails.c.optString("productId"), skuDetails.c.optLong(
									"price_amount_micros"), skuDetails.c.optString("price_currency_code"));
						}
						// Result 0 counts as verified and gives clearStoredPurchase(103); any
						// other code gives 104.
						if (verifyResult == 0) {
							if (skuDetails != null) {
								AnalyticsCore.reportCompleted(getPurchaseSku(purchase));
							}
							clearStoredPurchase(103);
							return;
						}
						if (skuDetails != null) {
							AnalyticsCore.reportFailed(getPurchaseSku(purchase),
									"Verification failed for sku " + getPurchaseSku(purchase));
						}
						clearStoredPurchase(104);
					}
				};
				// The task is posted only if the queue was empty. Otherwise removeAndPostNext
				// starts it when the tasks ahead finish, so one task runs at a time.
				TaskQueue queue = task.queue;
				queue.pendingTasks.add(task);
				if (queue.pendingTasks.size() == 1) {
					queue.handler.post(task);
				}
				return;
			}
			clearStoredPurchase(102);
			return;
		}

		clearStoredPurchase(108);
		Object[] out = new Object[1];
		decodeTag(new byte[]{}, null, null, View.getDefaultSize(0, 0) + 127, out);
		AnalyticsCore.reportDetails(((String) out[0]).intern(), billingResult.debugMessage);
	}

	/*
	 * Handle a callback that purchases were updated from the Billing library
	 */
	@Override public final void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
	{
		// The update belongs to the current flow only when a sku is pending and the list is null
		// or holds that sku. Success with no purchases becomes failure code 6. Success with
		// purchases verifies the newest one through PurchaseCallbackTask, and any other code goes
		// to onPurchaseFailed. Without a matching flow, a successful update with purchases
		// triggers requestProductDetails(null).
		int responseCode = result.responseCode;
		String message = "onPurchasesUpdated(" + responseCode + "): " + serializePurchases(purchases);
		Object[] out = new Object[1];
		decodeTag(new byte[]{}, null, null, 126 - TextUtils.indexOf("", '0', 0), out);
		String tag = ((String) out[0]).intern();
		AppLog.LogSink printer = AppLog.sink;
		if (printer != null) {
			printer.log(Log.DEBUG, tag, message);
		}
		String sku = pendingSku;
		// containsOrderId compares each purchase's first sku with pendingSku.
		if (sku != null && (purchases == null || containsOrderId(purchases, sku))) {
			if (responseCode == 0) {
				if (purchases == null || purchases.isEmpty()) {
					BillingResult.Builder builder = new BillingResult.Builder();
					builder.responseCode = 6;
					builder.debugMessage = "Billing client returned success but no purchases";
					BillingResult noPurchases = new BillingResult();
					noPurchases.responseCode = builder.responseCode;
					noPurchases.debugMessage = builder.debugMessage;
					onPurchaseFailed(noPurchases, pendingSku);
					return;
				}
				PurchaseTask pcb = new PurchaseCallbackTask(this, sortByPurchaseTime(purchases).get(0), result);
				TaskQueue queue = pcb.queue;
				queue.pendingTasks.add(pcb);
				if (queue.pendingTasks.size() == 1) {
					queue.handler.post(pcb);
				}
				return;
			}
			onPurchaseFailed(result, pendingSku);
			return;
		}
		if (responseCode == 0) {
			if (purchases != null && !purchases.isEmpty()) {
				requestProductDetails(null);
			}
		}
	}

	/**
	 * True as soon as any purchase's first sku equals the given string; an empty list gives false.
	 */
	private static boolean containsOrderId(List<Purchase> purchases, String orderId)
	{
		for (Purchase p : purchases) {
			if (getPurchaseSku(p).equals(orderId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sorts in place and returns the same list, so the caller's list order changes too.
	 */
	private static List<Purchase> sortByPurchaseTime(List<Purchase> purchases)
	{
		Collections.sort(purchases, new PurchaseTimeComparator());
		return purchases;
	}

	// newest purchase first
	final static class PurchaseTimeComparator implements Comparator
	{
		/**
		 * Returns right minus left, so a later purchaseTime sorts first; a missing purchaseTime
		 * counts as 0.
		 */
		@Override public final int compare(Object lhs, Object rhs)
		{
			Purchase leftPurchase = (Purchase) lhs;
			Purchase rightPurchase = (Purchase) rhs;

			return (int) (rightPurchase.e.optLong("purchaseTime") -
					leftPurchase.e.optLong("purchaseTime"));
		}
	}

	/**
	 * One unit of purchase handling run on the shared TaskQueue. run acknowledges the purchase if
	 * needed and then verifies it, and every outcome reaches onVerified, which frees the queue for
	 * the next task.
	 */
	abstract class PurchaseTask implements Runnable
	{
		/**
		 * Set on the queue's new head by onVerified when that task holds an equal purchase;
		 * verifyPurchase then reuses it instead of asking the core again.
		 */
		private Integer resultCode;
		final Purchase purchase;
		final TaskQueue queue;

		PurchaseTask(Purchase purchase)
		{
			this.purchase = purchase;

			// Tasks share one queue while any of them holds it through its own queue field; once
			// the weak reference is cleared, the next task creates a new queue.
			Reference<TaskQueue> queueRef = TaskQueue.sharedQueue;
			TaskQueue queue = queueRef == null ? null : queueRef.get();
			if (queue == null) {
				queue = new TaskQueue();

				TaskQueue.sharedQueue = new WeakReference<>(queue);
			}
			this.queue = queue;
		}

		final boolean hasResultCode()
		{
			return resultCode != null;
		}

		/**
		 * Removes this task and posts the next. If the new head handles an equal purchase, it
		 * inherits this result code and skips its own verification.
		 */
		void onVerified(Purchase purchase, int resultCode)
		{
			queue.removeAndPostNext(this);

			final PurchaseTask runningTask = (PurchaseTask) queue.pendingTasks.peekFirst();
			if (runningTask != null && purchase.equals(runningTask.purchase)) {
				runningTask.resultCode = resultCode;
			}
		}

		@Override public void run()
		{
			// purchaseState 4 is a pending purchase
			if (purchase.e.optInt("purchaseState", 1) != 4) {
				if (purchase.e.optBoolean("acknowledged", true)) {
					verifyPurchase(purchase);
					return;
				}
				billingClient.consumePurchase(purchase, new ConsumeResponseListener()
				{
					@Override
					public final void onConsumed(BillingResult result)
					{
						if (result.responseCode == 0) {
							verifyPurchase(purchase);
							return;
						}
						// onVerified has already removed this task, so the second
						// removeAndPostNext finds it gone and posts nothing.
						onVerified(purchase, result.responseCode);
						queue.removeAndPostNext(PurchaseTask.this);
					}
				});
				return;
			}
			// A pending purchase is finished with code 8 and never verified.
			onVerified(purchase, 8);
			queue.removeAndPostNext(this);
		}

		/**
		 * A recorded result code short-circuits the core call. Otherwise validatePurchase is asked
		 * to check purchase.d and purchase.c. A true return calls onPurchaseCompleted, and a false
		 * return finishes the task with code 5.
		 */
		private void verifyPurchase(final Purchase purchase)
		{
			Number rc = resultCode;
			if (rc != null) {
				onVerified(purchase, rc.intValue());
				return;
			}
			final VpnClient appCore = AppContext.appCore;
			if (appCore == null) {
				throw new RuntimeException("You must call initialize() first before getInstance()");
			}
			if (appCore.validatePurchase(purchase.d, purchase.c, new JSONObject(), new VpnClient.ProgressCallback()
			{
				// Key for decodeVerifyTag, used the same way as productKey in decodeProductTag.
				private static long verifyKey = 2754621448400357232L;

				@Override public final void onSuccess()
				{
					Object[] out = new Object[1];
					decodeVerifyTag(new char[]{}, 1 - Color.argb(0, 0, 0, 0), out);
					String tag = ((String) out[0]).intern();
					AppLog.LogSink printer = AppLog.sink;
					if (printer != null) {
						printer.log(Log.DEBUG, tag, "Purchase signature successfully verified.");
					}
					// Saving requires cached SkuDetails for the sku; savePurchaseData skips the
					// write otherwise.
					savePurchaseData(purchase);
				}

				@Override public final void onFailure(Events.Readiness readiness)
				{
					// A ready state here is finished as result 0.
					if (readiness.isReadyState()) {
						AppController.getSettingsEditor().remove("").apply();
						PurchaseTask.this.onVerified(purchase, 0);
						return;
					}
					// A non-ready state is turned into a billing result by parseErrorResponse,
					// logged as an error and passed to onVerified with its code.
					BillingResult result = parseErrorResponse(((VpnClient.QueryResult) readiness).getJson());
					String message = "Purchase signature verification FAILED for sku " + String.join(",", purchase.d()) + ": " + result.debugMessage;
					Object[] out = new Object[1];
					decodeVerifyTag(new char[]{}, 1 - Color.green(0), out);
					String tag = ((String) out[0]).intern();
					AppLog.LogSink printer = AppLog.sink;
					if (printer != null) {
						printer.log(Log.ERROR, tag, message);
					}
					PurchaseTask.this.onVerified(purchase, result.responseCode);
				}

				// Same rolling-key scheme as decodeProductTag, keyed by verifyKey.
				private static void decodeVerifyTag(char[] chars, int offset, Object[] out)
				{
					KeyStream stream = new KeyStream();
					char[] decoded = KeyStream.prepare(verifyKey ^ 0x6132146c6e54ff15L, chars, offset);
					stream.index = 4;
					while (stream.index < decoded.length) {
						stream.offset = stream.index - 4;
						decoded[stream.index] = CharCipher.Mixer.apply(decoded[stream.index] ^ decoded[stream.index % 4], stream.offset, verifyKey);
						StreamStepper.advance(stream, stream);
					}
					out[0] = new String(decoded, 4, decoded.length - 4);
				}
			})) {
				onPurchaseCompleted();
				return;
			}
			onVerified(purchase, 5);
		}
	}

	/**
	 * With useByteInput set, decodeTag always reads its bytes argument and never reaches the char
	 * or int branches.
	 */
	static void initDecoder()
	{
		useByteInput = true;
		useCharInput = true;
		charTable = new char[]{};
		charKey = 1239097687;
	}

	/**
	 * charTable is mapped through CharMapper and charKey through KeyMapper. Output char i is the
	 * table entry at input[length-1-i] shifted by offset, minus the key, so the input is read in
	 * reverse. The byte branch adds offset while the other two subtract it, and an empty input
	 * gives an empty string.
	 */
	private static void decodeTag(byte[] bytes, char[] chars, int[] codes, int offset, Object[] out)
	{
		IndexCursor cursor = new IndexCursor();
		char[] table = charTable;
		if (table != null) {
			int length = table.length;
			char[] mapped = new char[length];
			for (int n = 0; n < length; n++) {
				mapped[n] = CharMapper.mapChar(table[n]);
			}
			table = mapped;
		}
		int key = KeyMapper.mapKey(charKey);
		if (useByteInput) {
			cursor.length = bytes.length;
			char[] decoded = new char[cursor.length];
			cursor.index = 0;
			while (cursor.index < cursor.length) {
				decoded[cursor.index] = (char) (table[bytes[cursor.length - 1 - cursor.index] + offset] - key);
				DecoderForms.o(cursor, cursor);
			}
			out[0] = new String(decoded);
			return;
		}
		if (useCharInput) {
			cursor.length = chars.length;
			char[] decoded = new char[cursor.length];
			cursor.index = 0;
			while (cursor.index < cursor.length) {
				decoded[cursor.index] = (char) (table[chars[cursor.length - 1 - cursor.index] - offset] - key);
				DecoderForms.o(cursor, cursor);
			}
			out[0] = new String(decoded);
			return;
		}
		cursor.length = codes.length;
		char[] decoded = new char[cursor.length];
		cursor.index = 0;
		while (cursor.index < cursor.length) {
			decoded[cursor.index] = (char) (table[codes[cursor.length - 1 - cursor.index] - offset] - key);
			cursor.index++;
		}
		out[0] = new String(decoded);
	}

	/**
	 * FIFO of tasks whose head is the one running. new Handler() binds to the looper of the thread
	 * that creates the queue, so tasks run on that thread.
	 */
	final static class TaskQueue
	{
		static WeakReference<TaskQueue> sharedQueue;
		final Handler handler = new Handler();
		final ArrayDeque<Runnable> pendingTasks = new ArrayDeque<>(2);

		final void removeAndPostNext(Runnable finishedTask)
		{
			// The next task is posted only if the finished one was still queued, which prevents a
			// second post when a task finishes twice.
			if (pendingTasks.remove(finishedTask) && !pendingTasks.isEmpty()) {
				handler.post(pendingTasks.getFirst());
			}
		}
	}

	protected void clearStoredPurchase(int responseCode)
	{
		// Writes an empty value only when the key is absent, so an existing stored purchase is
		// kept.
		if (!AppController.getSettings().contains("SubscriptionPurchaseData_v2")) {
			AppController.getSettingsEditor().putString("SubscriptionPurchaseData_v2", "").apply();
		}
	}

	/**
	 * Nothing is written for an empty sku or one without cached details. Otherwise purchase.d and
	 * skuDetails.a are saved in one apply().
	 */
	private void savePurchaseData(Purchase purchase)
	{
		final String sku = getPurchaseSku(purchase);
		if (!TextUtils.isEmpty(sku)) {
			final SkuDetails skuDetails = productCache.findSkuDetails(sku);
			if (skuDetails == null) {
				return;
			}
			AppController.getSettingsEditor().putString("SubscriptionPurchaseData_v2", purchase.d).putString("SubscriptionSkuDetails",
					skuDetails.a).apply();
		}
	}

	private static JSONObject loadStoredPurchase()
	{
		JSONObject purchase;
		try {
			// A missing key yields "", which fails to parse, so callers get an empty object and
			// the getters below return "" or false.
			purchase = new JSONObject(AppController.getSettings().getString("SubscriptionPurchaseData_v2", ""));
		} catch (JSONException ex) {
			return new JSONObject();
		}
		return purchase;
	}

	/**
	 * Drops purchaseToken before the stored purchase leaves this class.
	 */
	public static String getStoredPurchaseJson()
	{
		final JSONObject json = loadStoredPurchase();
		json.remove("purchaseToken");
		return json.toString();
	}

	static String getStoredOrderId()
	{
		return loadStoredPurchase().optString("orderId");
	}

	static boolean isStoredAutoRenewing()
	{
		return loadStoredPurchase().optBoolean("autoRenewing");
	}

	static String getStoredProductId()
	{
		return loadStoredPurchase().optString("productId");
	}

	/**
	 * Returns null when nothing is stored, when the JSON fails to parse (after logging the stack
	 * trace), or when the product id contains ".galaxyapps".
	 */
	public static SkuDetails getStoredSkuDetails()
	{
		final String skuDetailsJson = AppController.getSettings().getString("SubscriptionSkuDetails", null);
		if (skuDetailsJson == null) {
			return null;
		}
		SkuDetails sd;
		boolean galaxyProduct;
		try {
			sd = new SkuDetails(skuDetailsJson);
			galaxyProduct = sd.c.optString("productId").contains(".galaxyapps");
		} catch (JSONException ex) {
			double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
			Object[] out = new Object[1];
			decodeTag(new byte[]{}, null, null,
					(convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1) + 127, out);
			String tag = ((String) out[0]).intern();
			String stackTrace = Log.getStackTraceString(ex);
			AppLog.LogSink printer = AppLog.sink;
			if (printer != null) {
				printer.log(Log.WARN, tag, stackTrace);
			}
			return null;
		}
		if (galaxyProduct) {
			return null;
		}
		return sd;
	}

	// launch purchase flow to buy a subscription(sku).
	final void launchPurchaseFlow(final Activity activity, final SkuDetails skuDetails)
	{
		// Only one flow may run at a time: a null or empty pendingSku lets the flow start and
		// records its product id, and otherwise a warning is logged and nothing is launched.
		if (TextUtils.isEmpty(pendingSku)) {
			pendingSku = skuDetails.c.optString("productId");
			String message = "launchPurchaseFlow: " + pendingSku;
			Object[] out = new Object[1];
			decodeTag(new byte[]{}, null, null, TextUtils.indexOf("", '0', 0, 0) + 128, out);
			String tag = ((String) out[0]).intern();
			AppLog.LogSink printer = AppLog.sink;
			if (printer != null) {
				printer.log(Log.DEBUG, tag, message);
			}

			billingClient.launchPurchaseFlow(activity, skuDetails);
			return;
		}
		String message = "Already purchasing: " + pendingSku;
		Object[] out = new Object[1];
		decodeTag(new byte[]{}, null, null, 127 - KeyEvent.getDeadChar(0, 0), out);
		String tag = ((String) out[0]).intern();
		AppLog.LogSink printer = AppLog.sink;
		if (printer != null) {
			printer.log(Log.WARN, tag, message);
		}
	}

	/**
	 * Empty hook called when validatePurchase accepts the request.
	 */
	protected void onPurchaseCompleted()
	{
	}

	protected void onPurchaseFailed(BillingResult result, String sku)
	{
		// Cleared before the code check, so a new flow can start even when the result is 0, which
		// returns without logging.
		pendingSku = null;
		if (result.responseCode == 0) {
			return;
		}
		String message = "Purchase failed: " + result.debugMessage;
		Object[] out = new Object[1];
		decodeTag(new byte[]{}, null, null, 127 - (ViewConfiguration.getScrollDefaultDelay() >> 16), out);
		String tag = ((String) out[0]).intern();
		AppLog.LogSink printer = AppLog.sink;
		if (printer != null) {
			printer.log(Log.INFO, tag, message);
		}
	}
}
