/*
 * Receives the owned-subscription query result, moves it onto the manager's handler thread and, on
 * success, asks the billing client for subscription details. The details query covers both the
 * requested SKUs and every SKU found in owned purchases, and goes to SubscriptionDetailsListener
 * with an empty list and the purchases. On failure the code is logged and
 * BillingCallback.onPurchasesResult gets the result with null lists. The manager and SKUs are
 * reached through the SubscriptionQueryTask that created this listener.
 */
package app.vpn;

import android.os.Handler;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class SubscriptionQueryListener implements PurchasesResponseListener
{
    /**
     * Keys and counters for this class's decoder only; the four char keys feed each round in
     * decryptString.
     */
    private static int cipherSeed;
    private static int cipherIndex = 1;
    private static char firstMixKey = '\uc823';
    private static char secondShiftKey = '\u63b6';
    private static char firstShiftKey = '\u1dda';
    private static char secondMixKey = '\u4526';
    private static int seed;
    private static int index = 1;

    /**
     * Owning task, through which the manager's client, handler, callback and the requested SKUs
     * are reached.
     */
    final SubscriptionQueryTask task;

    SubscriptionQueryListener(final SubscriptionQueryTask task) {
        this.task = task;
    }

    /**
     * skus may be null, but purchases must be non-null when the code is 0 because it is iterated
     * without a check.
     */
    private void processSubscriptionPurchases(final BillingResult result, final List skus, final List<Purchase> purchases) {
        final int i = SubscriptionQueryListener.seed + 23;
        SubscriptionQueryListener.index = i % 128;
        final int code;
        if (i % 2 == 0) {
            code = result.responseCode;
            final int zero = 63 / 0;
        }
        else {
            code = result.responseCode;
        }
        if (code == 0) {
            // Collects the requested SKUs together with the SKUs of every owned purchase
            final AbstractCollection<String> collection = new ArrayList<>();
            if (skus != null) {
                collection.addAll(skus);
            }
            // Duplicates are skipped, so requested [a, b] with purchases owning [b, c] gives [a,
            // b, c], with the requested SKUs first.
            final Iterator<Purchase> iterator = purchases.iterator();
            while (iterator.hasNext()) {
                final Iterator<String> skuIterator = iterator.next().d().iterator();
                while (skuIterator.hasNext()) {
                    final int i1 = SubscriptionQueryListener.index + 55;
                    SubscriptionQueryListener.seed = i1 % 128;
                    final String sku;
                    if (i1 % 2 != 0) {
                        sku = skuIterator.next();
                        final boolean contains = collection.contains(sku);
                        ((Object) null).hashCode();
                        if (contains) {
                            continue;
                        }
                    }
                    else {
                        sku = skuIterator.next();
                        if (collection.contains(sku)) {
                            continue;
                        }
                    }
                    collection.add(sku);
                }
            }
            // Handed empty to SubscriptionDetailsListener together with the purchases.
            final ArrayList list = new ArrayList<>();
            final SkuDetailsParams.Builder builder = new SkuDetailsParams.Builder();
            builder.skus = new ArrayList<>(collection);
            // Only the subscription product type is queried.
            builder.skuType = "subs";
            final SkuDetailsParams query = builder.build();
            this.task.manager.billingClient.querySkuDetails(query, new SubscriptionDetailsListener(this, list, purchases));
            return;
        }
        final StringBuilder builder = new StringBuilder().append("Querying subscription purchases failed: ").append(result.responseCode);
        final char[] array = {};
        final Object[] decoded = new Object[1];
        decryptString(array, TextUtils.indexOf("", '0', 0) + 10, decoded);
        final String tag = ((String) decoded[0]).intern();
        final String message = builder.toString();
        final AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            final int i2 = SubscriptionQueryListener.index + 123;
            SubscriptionQueryListener.seed = i2 % 128;
            sink.log(i2 % 2 != 0 ? 30 : 6, tag, message);
        }
        // Null lists tell BillingCallback that the purchase query failed.
        this.task.manager.listener.onPurchasesResult(result, null, null);
    }

    // Decodes an obfuscated string; the result is stored in out[0]
    private static void decryptString(final char[] source, final int length, final Object[] out) {
        // Handles source two chars at a time through 16 rounds of mixing, with sum starting at
        // 58224 and falling by 40503 each round. Source length must be even because position + 1
        // is read, and length must not exceed source.length since it sets how many chars the
        // result keeps.
        final BlockCursor cursor = new BlockCursor();
        final char[] chars = new char[source.length];
        cursor.position = 0;
        final char[] block = new char[2];
        while (cursor.position < source.length) {
            block[0] = source[cursor.position];
            block[1] = source[cursor.position + 1];
            int sum = 58224;
            final int i2 = SubscriptionQueryListener.cipherIndex + 73;
            SubscriptionQueryListener.cipherSeed = i2 % 128;
            for (int round = 0; round < 16; round++) {
                final int i5 = SubscriptionQueryListener.cipherIndex + 81;
                SubscriptionQueryListener.cipherSeed = i5 % 128;
                block[1] = ((BlockMixer.Round) null)
                        .mix(block[1], block[0] + sum ^ (block[0] << 4) + (char) (int) (firstMixKey ^ 0x92aded83ff4ca3beL), block[0] >>> 5,
                        firstShiftKey);
                block[0] = ((BlockMixer.Round) null)
                        .mix(block[0], block[1] + sum ^ (block[1] << 4) + (char) (int) (secondMixKey ^ 0x92aded83ff4ca3beL), block[1] >>> 5,
                        secondShiftKey);
                sum -= 40503;
            }
            chars[cursor.position] = block[0];
            chars[cursor.position + 1] = block[1];
            BlockSteps.advance(cursor, cursor);
        }
        out[0] = new String(chars, 0, length);
    }

    @Override
    public final void onPurchasesResponse(final BillingResult billingResult, final List<Purchase> list) {
        // handler and skus are read now, and processing runs on the handler thread, so the
        // callback and the details query start from there.
        final Handler handler = this.task.manager.handler;
        final List skus = this.task.skus;
        handler.post(() -> {
            final int i2 = SubscriptionQueryListener.index + 89;
            SubscriptionQueryListener.seed = i2 % 128;
            final boolean odd = i2 % 2 != 0;
            processSubscriptionPurchases(billingResult, skus, list);
            if (odd) {
                final int length = ((Object[]) null).length;
            }
            final int i4 = SubscriptionQueryListener.seed + 71;
            SubscriptionQueryListener.index = i4 % 128;
        });
        final int i = SubscriptionQueryListener.seed + 11;
        SubscriptionQueryListener.index = i % 128;
        if (i % 2 == 0) {
            final int zero = 28 / 0;
        }
    }
}
