/*
 * Wraps a Play Billing client so that setup, purchase launches, subscription queries and
 * consumption report back on one Handler thread. Requests go through executeServiceRequest, which
 * runs them at once when the connected flag is set and otherwise calls connect. The state listener
 * in connect sets that flag, records whether subscriptions are supported and then runs the
 * deferred request. Results reach the app through the BillingCallback given to the constructor,
 * while purchase updates go to a separate PurchasesUpdatedListener. Log tags come from the static
 * decryptString helpers, and the static counters are advanced modulo 128 to pick between branches.
 */
package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import androidx.preference.PreferenceScreen;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class BillingManager
{
    private static int cipherSeed;
    private static int cipherIndex = 1;
    /**
     * Read by the outer decryptString; it must hold the value set by initKey before any tag is
     * decoded.
     */
    private static long cipherKey;
    /**
     * Counters updated as (other + constant) % 128, so they stay in 0..127; several branches
     * choose a path from the parity of the new value.
     */
    static int seed;
    static int index;

    /**
     * Runs once at class load and calls initKey before anything can call decryptString, because
     * that method depends on cipherKey.
     */
    static
    {
        BillingManager.index = 1;
        initKey();
        Drawable.resolveOpacity(0, 0);
        // seed is still 0 at this point, so index becomes 117 % 128 = 117.
        final int i = BillingManager.seed + 117;
        BillingManager.index = i % 128;
    }

    /**
     * Built once in the constructor; every request, consume and disconnect goes through this same
     * instance.
     */
    final BillingClient billingClient;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager. That
     * thread needs a Looper, and every re-posted callback, including the writes to connected and
     * subscriptionsSupported, runs there.
     */
    final Handler handler;
    final BillingCallback listener;
    /**
     * True only between a successful setup and a reported disconnect; executeServiceRequest reads
     * it to decide whether to connect first.
     */
    private boolean connected;
    /**
     * Stays false until setup succeeds, and is false again after any setup with a failed feature
     * probe; SubscriptionQueryTask reads it before querying.
     */
    boolean subscriptionsSupported;

    /**
     * Keeps only the application context, so the passed context is not held by the client. The
     * builder checks below throw IllegalArgumentException if a requirement is missing.
     */
    BillingManager(final Context context, final BillingCallback listener, final PurchasesUpdatedListener purchasesUpdatedListener) {
        this.subscriptionsSupported = false;
        this.listener = listener;
        this.handler = new Handler();
        final Context applicationContext = context.getApplicationContext();
        final BillingClient.Builder builder = new BillingClient.Builder(applicationContext);
        final PendingPurchasesParams.Builder options = new PendingPurchasesParams.Builder();
        // Set to true directly before the check below, so that check passes.
        options.oneTimeProductsEnabled = true;
        if (!options.oneTimeProductsEnabled) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        builder.pendingPurchases = new PendingPurchasesParams();
        // Purchase updates are delivered on the handler's thread
        builder.purchasesListener = new PurchasesUpdatedListener() {
            @Override
            public final void onPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
                // Re-posting makes purchasesUpdatedListener run on the handler thread rather than
                // on the thread that delivered the update.
                BillingManager.this.handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
            }
        };
        // These checks repeat a builder's validation; the context came from getApplicationContext
        // and the listener was assigned just above.
        if (builder.context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        if (builder.purchasesListener == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        int i = BillingManager.seed + 47;
        BillingManager.index = i % 128;
        if (builder.pendingPurchases == null) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        i = BillingManager.index + 71;
        BillingManager.seed = i % 128;
        final BillingClientImpl client;
        // purchasesListener has already passed the null check above, so the constructor taking the
        // listener is the one used.
        if (builder.purchasesListener != null) {
            client = new BillingClientImpl(builder.pendingPurchases, builder.context, builder.purchasesListener, null);
        }
        else {
            client = new BillingClientImpl(builder.pendingPurchases, builder.context);
        }
        this.billingClient = client;
    }

    /**
     * Defers runnable until setup succeeds. Both parity branches log the same message; they differ
     * only in the base value handed to decryptString for the tag.
     */
    private void connect(final Runnable runnable) {
        final int i = BillingManager.seed + 95;
        BillingManager.index = i % 128;
        if (i % 2 == 0) {
            final char[] array = {};
            final Object[] decoded = new Object[1];
            decryptString(array, ViewConfiguration.getScrollBarFadeDuration() << 10, decoded);
            final String tag = ((String) decoded[0]).intern();
            final AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(3, tag, "Connecting to billing service");
            }
        }
        else {
            final char[] array = {};
            final Object[] decoded = new Object[1];
            decryptString(array, ViewConfiguration.getScrollBarFadeDuration() >> 16, decoded);
            final String tag = ((String) decoded[0]).intern();
            final AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(3, tag, "Connecting to billing service");
            }
        }
        // Each listener callback is posted to the handler, so connected and subscriptionsSupported
        // are only written on the handler thread.
        this.billingClient.connect(new BillingClientStateListener() {
            // Counters and key used only by this listener's own decryptString, separate from the
            // outer class's fields of the same names.
            private static int cipherSeed;
            private static int cipherIndex = 1;
            private static int seed;
            private static long key = -6561947919541008500L;
            private static int index = 1;

            @Override
            public final void onSetupFinished(final BillingResult result) {
                // handleSetupFinished runs later on the handler thread, while the counter updates
                // after the post run at once on the reporting thread.
                handler.post(() -> {
                    final int i3 = seed + 51;
                    index = i3 % 128;
                    handleSetupFinished(result, runnable);
                    final int i5 = seed + 61;
                    index = i5 % 128;
                    if (i5 % 2 == 0) {
                        final int length = ((Object[]) null).length;
                    }
                });
                final int i2 = index + 101;
                seed = i2 % 128;
                if (i2 % 2 != 0) {
                    ((Object) null).hashCode();
                }
            }

            // On code 0 the listener is told 0 first, then connected is set, then subscription
            // support is probed, and only then does the deferred runnable run, so it sees both
            // fields updated. On any other code the runnable is dropped and only the code is
            // passed on.
            private void handleSetupFinished(final BillingResult result, final Runnable runnable) {
                if (result.responseCode == 0) {
                    final char[] array = {};
                    final Object[] decoded = new Object[1];
                    decryptString(array, 31963 - ExpandableListView.getPackedPositionType(0L), decoded);
                    final String tag = ((String) decoded[0]).intern();
                    final AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(3, tag, "Billing service connnected");
                    }
                    listener.onSetupFinished(0);
                    connected = true;
                    // Starts true and is cleared when the feature probe returns non-zero or when
                    // the counter sum is odd; for example index 3 gives 3 + 51 = 54, which is
                    // even, so a successful probe leaves it true.
                    boolean supported = true;
                    if (billingClient.supportsFeature("subscriptions").responseCode == 0) {
                        final int i3 = index + 51;
                        seed = i3 % 128;
                        if (i3 % 2 != 0) {
                            supported = false;
                        }
                    }
                    else {
                        supported = false;
                    }
                    subscriptionsSupported = supported;
                    if (runnable != null) {
                        runnable.run();
                    }
                }
                else {
                    // Code 3 is logged as unavailable without the debug message; every other
                    // failure code logs the library's debug message, at level 2 or 3 by counter
                    // parity.
                    if (result.responseCode != 3) {
                        final StringBuilder builder = new StringBuilder().append("Billing setup failed: ").append(result.debugMessage);
                        final char[] array = {};
                        final Object[] decoded = new Object[1];
                        decryptString(array, (ViewConfiguration.getDoubleTapTimeout() >> 16) + 31963, decoded);
                        final String tag = ((String) decoded[0]).intern();
                        final String message = builder.toString();
                        final AppLog.LogSink sink = AppLog.sink;
                        if (sink != null) {
                            final int i3 = seed + 113;
                            index = i3 % 128;
                            if (i3 % 2 == 0) {
                                sink.log(2, tag, message);
                            }
                            else {
                                sink.log(3, tag, message);
                            }
                        }
                    }
                    else {
                        final char[] array = {};
                        final Object[] decoded = new Object[1];
                        decryptString(array, 31963 - Color.argb(0, 0, 0, 0), decoded);
                        final String tag = ((String) decoded[0]).intern();
                        final AppLog.LogSink sink = AppLog.sink;
                        if (sink != null) {
                            sink.log(3, tag, "Billing unavailable");
                        }
                        final int i3 = seed + 47;
                        index = i3 % 128;
                    }
                    // Reached for every non-zero code, including 3, so the callback always learns
                    // which code failed.
                    listener.onSetupFinished(result.responseCode);
                    final int i2 = seed + 109;
                    index = i2 % 128;
                }
            }

            @Override
            public final void onDisconnected() {
                // Disconnect handling is also moved onto the handler thread, in order with setup
                // results.
                handler.post(() -> {
                    final int i4 = seed + 95;
                    index = i4 % 128;
                    handleDisconnected();
                    final int i6 = index + 87;
                    seed = i6 % 128;
                });
                final int i2 = index + 107;
                seed = i2 % 128;
            }

            // Clears connected so the next executeServiceRequest reconnects before running its
            // request; BillingCallback is not told about the disconnect.
            private void handleDisconnected() {
                final int i2 = index + 19;
                seed = i2 % 128;
                final char[] array = {};
                final long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                final Object[] decoded = new Object[1];
                decryptString(array, 31964 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1), decoded);
                final String tag = ((String) decoded[0]).intern();
                final AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    final int i5 = index + 67;
                    seed = i5 % 128;
                    sink.log(3, tag, "Billing service connection lost");
                }
                connected = false;
            }

            // Decodes an obfuscated string; the result is stored in out[0]
            private static void decryptString(final char[] source, final int base, final Object[] out) {
                // Two passes over the cursor: the first turns each source char into a long with
                // CharScrambler and the key, combining by subtraction or XOR according to counter
                // parity, and the second narrows each long to a char. Each loop ends only once
                // cursor.position reaches source.length, and base is stored in the cursor before
                // either pass.
                final XorCursor cursor = new XorCursor();
                cursor.base = base;
                final int length = source.length;
                final long[] values = new long[length];
                cursor.position = 0;
                while (cursor.position < source.length) {
                    final int i = cipherSeed + 1;
                    cipherIndex = i % 128;
                    if (i % 2 == 0) {
                        values[cursor.position] = CharScrambler.scramble(source[cursor.position], cursor, cursor) - (0xafa20f2fd15dcc84L | key);
                    }
                    else {
                        values[cursor.position] = CharScrambler.scramble(source[cursor.position], cursor, cursor) ^ (0xafa20f2fd15dcc84L ^ key);
                    }
                    DecoderForms.M(cursor, cursor);
                }
                final char[] chars = new char[length];
                cursor.position = 0;
                while (cursor.position < source.length) {
                    final int i1 = cipherIndex + 39;
                    cipherSeed = i1 % 128;
                    chars[cursor.position] = (char) (int) values[cursor.position];
                    DecoderForms.M(cursor, cursor);
                }
                out[0] = new String(chars);
            }
        });
        final int i1 = BillingManager.index + 55;
        BillingManager.seed = i1 % 128;
        if (i1 % 2 != 0) {
            ((Object) null).hashCode();
        }
    }

    // Runs the request right away when connected, otherwise connects first and runs it after a successful setup
    private void executeServiceRequest(final Runnable runnable) {
        int i = BillingManager.index + 121;
        BillingManager.seed = i % 128;
        final boolean ready;
        if (i % 2 != 0) {
            ready = this.connected;
            final int length = ((Object[]) null).length;
        }
        else {
            ready = this.connected;
        }
        if (ready) {
            runnable.run();
            return;
        }
        // Each call made while not connected starts its own connect with its own runnable;
        // requests are not queued between calls.
        this.connect(runnable);
        i = BillingManager.index + 123;
        BillingManager.seed = i % 128;
    }

    /**
     * Logs, then asks the client to disconnect; connected is not changed here, only
     * handleDisconnected clears it.
     */
    final void disconnect() {
        final int i = BillingManager.seed + 97;
        BillingManager.index = i % 128;
        if (i % 2 == 0) {
            final char[] array = {};
            final Object[] decoded = new Object[1];
            decryptString(array, KeyEvent.normalizeMetaState(1), decoded);
            final String tag = ((String) decoded[0]).intern();
            final AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                final int i2 = BillingManager.seed + 87;
                BillingManager.index = i2 % 128;
                // Level 3 when seed + 87 is odd and 2 when even; for example seed 0 gives 87, so
                // level 3.
                sink.log(i2 % 2 != 0 ? 3 : 2, tag, "Disconnect from billing service");
            }
        }
        else {
            final char[] array = {};
            final Object[] decoded = new Object[1];
            decryptString(array, KeyEvent.normalizeMetaState(0), decoded);
            final String tag = ((String) decoded[0]).intern();
            final AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                final int i2 = BillingManager.seed + 87;
                BillingManager.index = i2 % 128;
                sink.log(i2 % 2 != 0 ? 3 : 2, tag, "Disconnect from billing service");
            }
        }
        this.billingClient.disconnect();
    }

    /**
     * The flow starts only after a successful connection; if setup fails the purchase is not
     * launched and only onSetupFinished reports the code.
     */
    final void launchPurchaseFlow(final Activity activity, final SkuDetails skuDetails) {
        this.executeServiceRequest(new Runnable() {
            private static int cipherSeed;
            private static int cipherIndex = 1;
            private static long key = 5205514854562814797L;
            private static int seed;
            private static int index = 1;

            @Override
            public final void run() {
                final int i2 = seed + 121;
                index = i2 % 128;
                if (i2 % 2 == 0) {
                    final char[] array = {};
                    final float maxVolume = AudioTrack.getMaxVolume();
                    final Object[] decoded = new Object[1];
                    decryptString(array, -1 << (maxVolume > 2.0F ? 1 : maxVolume == 2.0F ? 0 : -1), decoded);
                    final String tag = ((String) decoded[0]).intern();
                    final AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(3, tag, "Launching in-app purchase flow.");
                    }
                }
                else {
                    final char[] array = {};
                    final float maxVolume = AudioTrack.getMaxVolume();
                    final Object[] decoded = new Object[1];
                    decryptString(array, (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) - 1, decoded);
                    final String tag = ((String) decoded[0]).intern();
                    final AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(3, tag, "Launching in-app purchase flow.");
                    }
                }
                // Builds BillingFlowParams field by field, with the same argument checks a builder
                // would apply.
                final BillingFlowParams.Builder builder = new BillingFlowParams.Builder();
                final ArrayList list = new ArrayList<>();
                list.add(skuDetails);
                builder.skuDetails = list;
                final AbstractCollection details = builder.skuDetails;
                final boolean provided;
                if (details != null && !details.isEmpty()) {
                    final int i4 = seed + 23;
                    index = i4 % 128;
                    provided = i4 % 2 != 0;
                }
                else {
                    provided = false;
                }
                if (!provided) {
                    throw new IllegalArgumentException("Details of the products must be provided.");
                }
                // A null skuDetails argument leaves null in the one-element list and is rejected
                // here.
                if (builder.skuDetails.contains(null)) {
                    throw new IllegalArgumentException("SKU cannot be null.");
                }
                // The list holds only skuDetails, so its size is 1 and the same-type and
                // same-package checks are skipped; when several SKUs are present, Play Pass
                // subscriptions are exempt from both.
                if (builder.skuDetails.size() > 1) {
                    final SkuDetails first = (SkuDetails) builder.skuDetails.get(0);
                    final String type = first.c.optString("type");
                    final List all = builder.skuDetails;
                    final int size = all.size();
                    for (int k = 0; k < size; k++) {
                        final SkuDetails other = (SkuDetails) all.get(k);
                        if (!type.equals("play_pass_subs")
                                && !other.c.optString("type").equals("play_pass_subs")
                                && !type.equals(other.c.optString("type"))) {
                            throw new IllegalArgumentException("SKUs should have the same type.");
                        }
                    }
                    final String packageName = first.c.optString("packageName");
                    final List sameList = builder.skuDetails;
                    final int sameSize = sameList.size();
                    for (int k = 0; k < sameSize; k++) {
                        final int i5 = index + 41;
                        seed = i5 % 128;
                        final SkuDetails other = (SkuDetails) sameList.get(k);
                        if (!type.equals("play_pass_subs")
                                && !other.c.optString("type").equals("play_pass_subs")
                                && !packageName.equals(other.c.optString("packageName"))) {
                            throw new IllegalArgumentException("All SKUs must have the same package name.");
                        }
                    }
                }
                final BillingFlowParams params = new BillingFlowParams();
                final boolean packageNameSet;
                // packageNameSet is true only when the first SKU's JSON carries a non-empty
                // packageName.
                if (((SkuDetails) builder.skuDetails.get(0)).c.optString("packageName").isEmpty()) {
                    final int i5 = seed + 81;
                    index = i5 % 128;
                    final int i7 = index + 47;
                    seed = i7 % 128;
                    packageNameSet = false;
                }
                else {
                    packageNameSet = true;
                }
                params.packageNameSet = packageNameSet;
                params.accountId = null;
                params.profileId = null;
                final BillingFlowParams.SubscriptionUpdate.Builder update = builder.subscriptionUpdate;
                final boolean hasOldToken;
                if (!TextUtils.isEmpty(update.oldToken)) {
                    hasOldToken = true;
                }
                else {
                    final int i6 = seed + 49;
                    index = i6 % 128;
                    if (i6 % 2 == 0) {
                        final boolean empty = TextUtils.isEmpty(null);
                        final int length = ((Object[]) null).length;
                        hasOldToken = !empty;
                    }
                    else {
                        hasOldToken = !TextUtils.isEmpty(null);
                    }
                }
                // TextUtils.isEmpty(null) returns true, so hasExternalId is false and the "not
                // both" check below cannot throw.
                final boolean hasExternalId = !TextUtils.isEmpty(null);
                if (hasOldToken) {
                    final int i6 = seed + 123;
                    index = i6 % 128;
                    if (hasExternalId) {
                        throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                    }
                }
                // Unless missing tokens are allowed, an old purchase token is required; with
                // hasExternalId false, an empty oldToken throws here.
                if (!update.allowMissingToken) {
                    final int i6 = seed + 79;
                    index = i6 % 128;
                    if (i6 % 2 == 0) {
                        ((Object) null).hashCode();
                    }
                    if (!hasOldToken && !hasExternalId) {
                        throw new IllegalArgumentException("Old SKU purchase information(token/id) or original external transaction id must be provided.");
                    }
                }
                // The update sent has no old token, no external id and zero proration and
                // replacement modes whatever the builder's update held, so the flow is a plain
                // purchase rather than a replacement.
                final BillingFlowParams.SubscriptionUpdate subscriptionUpdate = new BillingFlowParams.SubscriptionUpdate();
                subscriptionUpdate.oldToken = null;
                subscriptionUpdate.prorationMode = 0;
                subscriptionUpdate.replacementMode = 0;
                subscriptionUpdate.externalTransactionId = null;
                params.subscriptionUpdate = subscriptionUpdate;
                final ArrayList skuDetailsList = builder.skuDetails;
                // Copied so params does not share the builder's list.
                params.skuDetails = skuDetailsList != null ? new ArrayList<>(skuDetailsList) : new ArrayList<>();
                params.vrPurchaseFlow = false;
                params.productDetails = new ArrayList<>();
                // Runs on the handler thread when the request waited for a connect, otherwise on
                // the thread that called launchPurchaseFlow.
                billingClient.launchPurchase(activity, params);
            }

            // Decodes an obfuscated string; the result is stored in out[0]
            private static void decryptString(final char[] source, final int base, final Object[] out) {
                // Expands source with the mixed key and base, then from index 4 on XORs each char
                // with chars[position % 4] and shifts it by its offset from 4; the first four
                // chars are left out of the result. For example position 6 uses chars[2] and
                // offset 2.
                final ShiftCursor cursor = new ShiftCursor();
                final char[] chars = ShiftCursor.expand(key ^ 0x6132146c6e54ff15L, source, base);
                cursor.position = 4;
                final int i1 = cipherSeed + 41;
                cipherIndex = i1 % 128;
                while (cursor.position < chars.length) {
                    final int i2 = cipherIndex + 87;
                    cipherSeed = i2 % 128;
                    cursor.offset = cursor.position - 4;
                    chars[cursor.position] = CharShifter.Decoder.shift(chars[cursor.position] ^ chars[cursor.position % 4], cursor.offset, key);
                    ShiftSteps.advance(cursor, cursor);
                }
                out[0] = new String(chars, 4, chars.length - 4);
            }
        });
        final int i = BillingManager.seed + 13;
        BillingManager.index = i % 128;
    }

    /**
     * Results arrive through BillingCallback.onPurchasesResult, on the handler thread once the
     * query listener re-posts them.
     */
    final void querySubscriptionPurchases(final List<String> skus) {
        this.executeServiceRequest(new SubscriptionQueryTask(this, skus));
        final int i = BillingManager.seed + 105;
        BillingManager.index = i % 128;
    }

    /**
     * Calls the client directly instead of through executeServiceRequest, so it needs a connection
     * that is already set up.
     */
    final void consumePurchase(final Purchase purchase, final ConsumeResponseListener callback) {
        final ConsumeParams.Builder builder = new ConsumeParams.Builder();
        final JSONObject json = purchase.e;
        // Prefers the token key and falls back to purchaseToken; when neither exists optString
        // gives an empty string, not null, so that empty token gets past the null check below.
        builder.purchaseToken = json.optString("token", json.optString("purchaseToken"));
        final String token = builder.purchaseToken;
        if (token == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        final ConsumeParams request = new ConsumeParams();
        request.purchaseToken = token;
        this.billingClient.consume(request, new ConsumeResponseListener() {
            @Override
            public final void onConsumed(final BillingResult result) {
                // The consume result is re-posted so callback runs on the handler thread.
                handler.post(() -> callback.onConsumed(result));
            }
        });
        final int i = BillingManager.seed + 93;
        BillingManager.index = i % 128;
        if (i % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    // Decodes an obfuscated string; the result is stored in out[0]
    private static void decryptString(final char[] source, final int base, final Object[] out) {
        final ShiftCursor cursor = new ShiftCursor();
        final char[] chars = ShiftCursor.expand(cipherKey ^ 0x6132146c6e54ff15L, source, base);
        cursor.position = 4;
        final int i1 = cipherIndex + 67;
        cipherSeed = i1 % 128;
        while (cursor.position < chars.length) {
            final int i3 = cipherIndex + 101;
            cipherSeed = i3 % 128;
            cursor.offset = cursor.position - 4;
            chars[cursor.position] = CharShifter.Decoder.shift(chars[cursor.position] ^ chars[cursor.position % 4], cursor.offset, cipherKey);
            ShiftSteps.advance(cursor, cursor);
        }
        out[0] = new String(chars, 4, chars.length - 4);
    }

    /**
     * Called from the static initializer before any decode.
     */
    static void initKey() {
        cipherKey = -2249466350426959299L;
    }

    /**
     * onSetupFinished receives 0 on success or the failing response code. onPurchasesResult
     * receives purchases and details, both null after a failed purchase query, or two empty lists
     * when subscriptions are unsupported.
     */
    interface BillingCallback
    {
        void onPurchasesResult(final BillingResult result, final List<Purchase> purchases, final List<SkuDetails> skuDetails);

        void onSetupFinished(final int responseCode);
    }
}
