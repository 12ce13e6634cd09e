/*
 * Handles the result of a billing purchases query. It logs the response code and message. When the
 * result succeeds and a purchase list is present, it also logs the serialized purchases and looks
 * for the purchase whose order id matches the stored one. A match is marked in use, and the
 * hosting SubscriptionActivity, if there is one, is asked for its remaining days. Log tags come
 * from decodeString. Every call ends by disposing this client and notifying the
 * SubscriptionFragment, whatever the outcome.
 */
package app.vpn;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;

import com.android.billingclient.api.BillingResult;
import androidx.fragment.app.FragmentActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Iterator;
import java.util.List;

final class InventoryQueryListener extends BillingClient
{
    private static short[] shortKeys;
    private static byte[] encodedBytes = {119, 106, 121, 119, 119, -128, 77, -82, 104, 110, -127, 85, -115, -126, 100, -114, 82,
            -113, -125, 99, 122, 118, -126, 126, 86, -113, 114, 89, -8};
    private static int keyMask = -1305956717;
    private static int offsetKey = 960936074;
    private static int seedKey = 76881907;
    /**
     * Fragment notified after every query result; its activity is also consulted when a matching
     * order is found.
     */
    private SubscriptionFragment outerCallback;

    InventoryQueryListener(final SubscriptionFragment subscriptionFragment, final Context context) {
        super(context);
        this.outerCallback = subscriptionFragment;
    }

    @Override
    public final void onPurchasesResult(final BillingResult result, final List<Purchase> purchases, final List<SkuDetails> skuDetails) {
        final StringBuilder message = new StringBuilder().append("onQueryInventoryFinished: ").append(result.responseCode).append(" ").append(result.debugMessage);
        final Object[] tagOut = new Object[1];
        // The arguments are computed from framework calls and passed as the decoder's key, length,
        // mask and deltas; the tag comes back through the one-element array.
        decodeString(1229082430 - TextUtils.getOffsetAfter("", 0), 1955719566 - (android.os.Process.getThreadPriority(0) + 20 >> 6), View.combineMeasuredStates(0, 0) - 78, (byte) (ViewConfiguration.getWindowTouchSlop() >> 8), (short) (119 - (ViewConfiguration.getWindowTouchSlop() >> 8)), tagOut);
        final String tag = ((String) tagOut[0]).intern();
        final String text = message.toString();
        final AppLog.LogSink sink = AppLog.sink;
        // Logging is skipped when no sink is installed; the rest of the handling runs either way.
        if (sink != null) {
            sink.log(4, tag, text);
        }
        // A non-zero response code or a null list skips the purchase matching, but not the cleanup
        // at the end.
        if (result.responseCode == 0 && purchases != null) {
            final StringBuilder purchasesMessage = new StringBuilder().append("purchases: ").append(BillingClient.serializePurchases(purchases));
            final long elapsedRealtime = SystemClock.elapsedRealtime();
            // The sign of the elapsed realtime (-1, 0 or 1) is added to the base value to form the
            // key.
            final int primaryKey = (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 1229082429;
            final int length = (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 1955719566;
            final int flagMask = Color.green(0) - 78;
            final long threadTime = SystemClock.currentThreadTimeMillis();
            // The comparison yields -1, 0 or 1 and one is subtracted, so the byte delta lies
            // between -2 and 0.
            final byte deltaByte = (byte) ((threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1) - 1);
            final double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
            final short deltaShort = (short) ((degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1) + 119);
            final Object[] purchasesTagOut = new Object[1];
            decodeString(primaryKey, length, flagMask, deltaByte, deltaShort, purchasesTagOut);
            final String purchasesTag = ((String) purchasesTagOut[0]).intern();
            final String purchasesText = purchasesMessage.toString();
            final AppLog.LogSink purchasesSink = AppLog.sink;
            if (purchasesSink != null) {
                purchasesSink.log(3, purchasesTag, purchasesText);
            }
            // With no stored order id (null or empty), no purchase is matched.
            final String storedOrderId = BillingClient.getStoredOrderId();
            if (!TextUtils.isEmpty(storedOrderId)) {
                final Iterator<Purchase> iterator = purchases.iterator();
                while (iterator.hasNext()) {
                    final Purchase next = iterator.next();
                    // An empty orderId becomes null, so it can never equal the non-empty stored
                    // id.
                    String optString = next.e.optString("orderId");
                    if (TextUtils.isEmpty(optString)) {
                        optString = null;
                    }
                    if (!storedOrderId.equals(optString)) {
                        continue;
                    }
                    // Only the first purchase with the matching order id is marked, because the
                    // loop breaks right after it.
                    BillingClient.markPurchaseInUse(next);
                    final FragmentActivity q = outerCallback.getActivity();
                    // A null or different activity fails the instanceof check and is skipped.
                    if (q instanceof SubscriptionActivity) {
                        ((SubscriptionActivity) q).getRemainDays();
                    }
                    break;
                }
            }
        }
        // Runs on every result, so the client is released before the fragment reads the
        // remaining-days feature state.
        dispose();
        outerCallback.getRemainDaysFeatureState();
    }

    /**
     * Builds a string into out[0] by walking encodedBytes backwards from a start index, or
     * shortKeys when the byte table is null. The walk's start index is derived from length and
     * offsetKey. The first character comes from NativeTask.prime. Each later character is the
     * previous one plus the next entry shifted by deltaShort and XORed with deltaByte.
     */
    private static void decodeString(int primaryKey, int length, int flagMask, byte deltaByte, short deltaShort, Object[] out) {
        DecodeState2 val = new DecodeState2();
        StringBuilder result = new StringBuilder();
        // The character count is mixed from flagMask and keyMask; a result of -1 selects the
        // branch that reads the count from the table itself.
        int charCount = IndexMath.mix(flagMask, InventoryQueryListener.keyMask);
        boolean isMasked = charCount == -1;
        if (isMasked) {
            byte[] src = InventoryQueryListener.encodedBytes;
            if (src != null) {
                byte[] localBytes = new byte[src.length];
                for (int i = 0; i < localBytes.length; i++) {
                    localBytes[i] = CipherTables.ByteMap.map(src[i]);
                }
                src = localBytes;
            }
            if (src == null) {
                charCount = (short) ((short) (int) (InventoryQueryListener.shortKeys[(int) (InventoryQueryListener.offsetKey ^ 0xbc039894b228aef8L) + length] ^ 0xbc039894b228aef8L) + (int) (InventoryQueryListener.keyMask ^ 0xbc039894b228aef8L));
            } else {
                charCount = (byte) ((byte) (int) (InventoryQueryListener.encodedBytes[IndexMath.mix(length, InventoryQueryListener.offsetKey)] ^ 0xbc039894b228aef8L) + (int) (InventoryQueryListener.keyMask ^ 0xbc039894b228aef8L));
            }
        }
        // A count of zero or less appends nothing, so out[0] becomes an empty string.
        if (charCount > 0) {
            // Start index for the backward walk; it moves one entry further when the count came
            // from the table.
            val.index = length + charCount - 2 + (int) (InventoryQueryListener.offsetKey ^ 0xbc039894b228aef8L) + (isMasked ? 1 : 0);
            ((StringBuilder) NativeTask.prime(val, primaryKey, InventoryQueryListener.seedKey, result)).append(val.current);
            val.previous = val.current;
            byte[] src2 = InventoryQueryListener.encodedBytes;
            if (src2 != null) {
                byte[] localBytes2 = new byte[src2.length];
                for (int i = 0; i < localBytes2.length; i++) {
                    localBytes2[i] = (byte) (int) (src2[i] ^ 0xbc039894b228aef8L);
                }
                src2 = localBytes2;
            }
            // b is true whenever encodedBytes is non-null, so the shortKeys branch runs only when
            // the byte table is null.
            final boolean b = src2 != null;
            val.count = 1;
            // Characters are read backwards, each one relative to the previous
            while (val.count < charCount) {
                if (b) {
                    // The index is post-decremented, so each step reads one entry earlier than the
                    // last.
                    byte nextByte = (byte) (int) (InventoryQueryListener.encodedBytes[val.index--] ^ 0xbc039894b228aef8L);
                    val.current = (char) (val.previous + ((byte) (nextByte + deltaShort) ^ deltaByte));
                }
                else {
                    short nextShort = (short) (int) (InventoryQueryListener.shortKeys[val.index--] ^ 0xbc039894b228aef8L);
                    val.current = (char) (val.previous + ((short) (nextShort + deltaShort) ^ deltaByte));
                }
                result.append(val.current);
                val.previous = val.current;
                ++val.count;
            }
        }
        out[0] = result.toString();
    }
}
