/*
 * Runs a product query when it is created and keeps the result in an Intent aimed at
 * SubscriptionActivity. The fragment is added to an activity's fragment manager without a
 * container view. obtain finds the existing instance by a tag built with decode, or adds a new
 * one. onCreate keeps the instance across configuration changes, logs through AppLog.sink when one
 * is set, and starts BillingClient.queryProducts with a ProductQueryListener. On response code 0
 * the listener stores the query's JSON text in the "ProductQueryResult" extra, which getIntent
 * returns, so that extra exists only after a successful callback.
 */
package app.vpn;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;


import com.android.billingclient.api.BillingResult;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.telteno.fs3d.ByteMixer;

import org.json.JSONObject;

public class ProductQueryFragment
extends Fragment {
    /**
     * cursorNext is rewritten from cursor twice per character in decode, so it always stays within
     * 0..127.
     */
    private static int cursorNext = 0;
    private static int cursor = 1;
    /**
     * keyLong, keyChar and keyInt are set by initConstants and used only in decode, where each is
     * XORed with the same 64-bit mask for every output character.
     */
    private static long keyLong;
    private static char keyChar;
    private static int keyInt;
    private static int seqA = 1;
    private static int seqB;
    /**
     * Built when the fragment is constructed, so AppController.getInstance() must already return a
     * usable context; the Intent constructor reads its package name.
     */
    private final Intent queryIntent = new Intent(AppController.getInstance(), SubscriptionActivity.class);

    static {
        // decode reads the key fields, so they must be set before any decode call; obtain and
        // onCreate both depend on this having run first.
        initConstants();
        View.resolveSize(0, 0);
        Color.green(0);
        int n = seqA + 37;
        seqB = n % 128;
        if (n % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Returns at most one instance per activity state: a hit on the tag lookup is returned as is,
     * and otherwise a new fragment is added by tag.
     */
    static ProductQueryFragment obtain(FragmentActivity activity) {
        int n = seqB + 57;
        seqA = n % 128;
        n %= 2;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        float offset = TypedValue.complexToFloat(0);
        Object[] objectArray = new Object[1];
        decode(new char[]{}, new char[]{}, new char[]{}, Color.alpha(0), (char)(offset > 0.0F ? 1 : offset == 0.0F ? 0 : -1), objectArray);
        // The cast assumes that any fragment stored under this tag is a ProductQueryFragment; a
        // different class under that tag would throw ClassCastException here.
        ProductQueryFragment productQueryFragment = (ProductQueryFragment)fragmentManager.findFragmentByTag(((String)objectArray[0]).intern());
        if (productQueryFragment != null) return productQueryFragment;
        productQueryFragment = new ProductQueryFragment();
        // commit throws IllegalStateException after the activity has saved its state; in that case
        // the new instance is returned without being added, so its onCreate, and with it the
        // query, does not run through this path.
        try {
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            Object[] tagArray = new Object[1];
            decode(new char[]{}, new char[]{}, new char[]{}, -1 - MotionEvent.axisFromString(""), (char)TextUtils.getOffsetAfter("", 0), tagArray);
            fragmentTransaction.add(productQueryFragment, ((String)tagArray[0]).intern());
            // commit only schedules the add, so onCreate and the product query run later, when the
            // transaction executes.
            fragmentTransaction.commit();
        }
        catch (IllegalStateException illegalStateException) {
            return productQueryFragment;
        }
        n = seqB + 59;
        seqA = n % 128;
        n %= 2;
        return productQueryFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        int n3 = seqA + 21;
        seqB = n3 % 128;
        super.onCreate(bundle);
        // Keeping the same instance, and so the same queryIntent, across activity recreation keeps
        // a result from a callback that arrives after a rotation.
        this.setRetainInstance(true);
        // Java masks an int shift count to five bits, so >>> 71 acts as >>> 7; for example 4194304
        // >> 24 is 0, while 4194304 >>> 7 is 32768. The result becomes the n argument of decode.
        int shift = n3 % 2 == 0
                ? ViewConfiguration.getMaximumDrawingCacheSize() >> 24
                : ViewConfiguration.getMaximumDrawingCacheSize() >>> 71;
        Object[] objectArray = new Object[1];
        decode(new char[]{}, new char[]{}, new char[]{}, shift, (char)TextUtils.getTrimmedLength(""), objectArray);
        String tag = ((String)objectArray[0]).intern();
        // AppLog.sink is read once into a local, so the null check and the call use the same sink
        // even if the field changes in between.
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, tag, "Starting product query");
            int n = seqB + 3;
            seqA = n % 128;
            n %= 2;
        }
        // The listener keeps a reference to this fragment so that its callback can write into
        // queryIntent.
        BillingClient.queryProducts(new ProductQueryListener(this));
        int n2 = seqA + 91;
        seqB = n2 % 128;
        n2 %= 2;
    }

    /**
     * Returns the fragment's own Intent each time rather than a copy, so later changes by the
     * caller or the listener are seen by every holder.
     */
    public final Intent getIntent() {
        int n = seqB + 111;
        seqA = n % 128;
        n %= 2;
        if (n == 0) {
            int length = ((Object[]) null).length;
        }
        return this.queryIntent;
    }

    // Decodes an obfuscated string into objectArray[0].
    private static void decode(char[] cArray, char[] cArray2, char[] cArray3, int n, char c, Object[] objectArray) {
        if (cArray2.length == 0) { objectArray[0] = ""; return; }
        CipherState3 cipherState3 = new CipherState3();
        char[] cArray4 = new char[cArray3.length];
        char[] cArray5 = new char[cArray.length];
        System.arraycopy(cArray3, 0, cArray4, 0, cArray3.length);
        System.arraycopy(cArray, 0, cArray5, 0, cArray.length);
        cArray4[0] = (char)(cArray4[0] ^ c);
        cArray5[2] = (char)(cArray5[2] + (char)n);
        char[] cArray6 = new char[cArray2.length];
        cipherState3.position = 0;
        while (cipherState3.position < cArray2.length) {
            int n2 = cursor + 93;
            cursorNext = n2 % 128;
            n2 %= 2;
            int n4 = IndexCalculator.sourceIndex(cipherState3);
            int n5 = KeyTables.KeyIndexer.targetIndex(cipherState3);
            ByteMixer.mix(cipherState3, cArray4[cipherState3.position % 4] * 32718, cArray5[n4]);
            cArray5[n5] = DecoderForms.T(cArray4[n5] * 32718, cArray5[n4]);
            cArray4[n5] = cipherState3.output;
            int n6 = cipherState3.position;
            // Only the low 16 bits survive the char cast, so each key field affects the result
            // only through those bits after masking.
            cArray6[n6] = (char)(int)(cArray4[n5] ^ cArray2[n6] ^ (keyLong ^ 0xf515545dd45037e0L) ^ (int)(keyInt ^ 0xf515545dd45037e0L) ^ (char)(int)(keyChar ^ 0xf515545dd45037e0L));
            cipherState3.position++;
            n2 = cursor + 81;
            cursorNext = n2 % 128;
            n2 %= 2;
        }
        objectArray[0] = new String(cArray6);
    }

    static void initConstants() {
        keyLong = 165829104952951207L;
        keyChar = '\u37e0';
        keyInt = -732940320;
    }

    /**
     * Holds the fragment strongly, so the fragment stays reachable until the billing callback is
     * released.
     */
    private static class ProductQueryListener
    implements BillingClient.PurchaseListener {
        private static int queryCursorNext;
        private static int queryCursor = 1;
        private static char queryKeyChar = '\ub3ee';
        private static int queryCursorB = 1;
        private static int queryStatus;
        private static char[] queryKeyChars = new char[]{};
        final ProductQueryFragment fragment;

        ProductQueryListener(ProductQueryFragment productQueryFragment) {
            this.fragment = productQueryFragment;
        }

        // Decodes an obfuscated string into objectArray[0].
        private static void decrypt(int n, byte by, char[] cArray, Object[] objectArray) {
            if (cArray.length == 0) { objectArray[0] = ""; return; }
            CipherState cipherState = new CipherState();
            char[] cArray2 = queryKeyChars;
            if (cArray2 != null) {
                int n5 = cArray2.length;
                char[] mapped = new char[n5];
                for (int n4 = 0; n4 < n5; ++n4) {
                    mapped[n4] = CharMapper.map(cArray2[n4]);
                }
                cArray2 = mapped;
            }
            char key = CharMapper.map(queryKeyChar);
            char[] cArray3 = new char[n];
            int n5;
            if (n % 2 == 0) {
                n5 = n;
            } else {
                int n6 = queryCursor + 59;
                queryCursorNext = n6 % 128;
                n6 %= 2;
                n5 = n - 1;
                cArray3[n5] = (char)(cArray[n5] - by);
            }
            if (n5 > 1) {
                int n6 = queryCursorNext + 123;
                queryCursor = n6 % 128;
                n6 %= 2;
                cipherState.index = 0;
                while (cipherState.index < n5) {
                    cipherState.first = cArray[cipherState.index];
                    cipherState.second = cArray[cipherState.index + 1];
                    // A pair of equal chars is not looked up in the table; both chars are reduced
                    // by by.
                    if (cipherState.first == cipherState.second) {
                        n6 = queryCursorNext + 63;
                        queryCursor = n6 % 128;
                        int n7 = n6 % 2;
                        cArray3[cipherState.index] = (char)(cipherState.first - by);
                        cArray3[cipherState.index + 1] = (char)(cipherState.second - by);
                    } else if (PairMixer.mix(cipherState, cipherState, key, cipherState, cipherState, key, cipherState, cipherState, key, cipherState, cipherState, key, cipherState) == cipherState.secondColumn) {
                        int n8 = PairLocator.locate(cipherState, cipherState, key, key, cipherState, cipherState, key, key, cipherState, key, cipherState);
                        int n2 = cipherState.secondRow * key + cipherState.secondColumn;
                        cArray3[cipherState.index] = cArray2[n8];
                        cArray3[cipherState.index + 1] = cArray2[n2];
                    } else if (cipherState.firstRow == cipherState.secondRow) {
                        // Both columns move one step left and wrap around; with key 5, column 0
                        // becomes (0+5-1)%5 = 4 and column 3 becomes 2.
                        cipherState.firstColumn = (cipherState.firstColumn + key - 1) % key;
                        cipherState.secondColumn = (cipherState.secondColumn + key - 1) % key;
                        int n2 = cipherState.firstRow * key + cipherState.firstColumn;
                        int n3 = cipherState.secondRow * key + cipherState.secondColumn;
                        cArray3[cipherState.index] = cArray2[n2];
                        cArray3[cipherState.index + 1] = cArray2[n3];
                    } else {
                        // When neither row nor column matches, the two chars swap columns and keep
                        // their own rows.
                        int n2 = cipherState.firstRow * key + cipherState.secondColumn;
                        int n3 = cipherState.secondRow * key + cipherState.firstColumn;
                        cArray3[cipherState.index] = cArray2[n2];
                        cArray3[cipherState.index + 1] = cArray2[n3];
                    }
                    cipherState.index += 2;
                }
            }
            for (int n9 = 0; n9 < n; ++n9) {
                cArray3[n9] ^= 0x359A;
            }
            objectArray[0] = new String(cArray3);
        }

        @Override
        public final void onProductQueried(BillingResult billingStatus, JSONObject jSONObject) {
            int n = queryCursorB + 99;
            queryStatus = n % 128;
            n %= 2;
            int length;
            byte by;
            if (n == 0) {
                length = Color.red(0) + 34;
                by = (byte)(39 - TextUtils.lastIndexOf("", '0', 0));
            } else {
                length = 94 >> Color.red(1);
                by = (byte)(49 << TextUtils.lastIndexOf("", '.', 0));
            }
            Object[] objectArray = new Object[1];
            ProductQueryListener.decrypt(length, by, new char[]{}, objectArray);
            String string = ((String)objectArray[0]).intern();
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                int n4 = queryStatus + 85;
                queryCursorB = n4 % 128;
                n4 %= 2;
                sink.log(3, string, "onQueryProductFinished");
            }
            // Response code 0 is the billing library's OK code. Any other code leaves queryIntent
            // unchanged and nothing retries the query.
            if (billingStatus.responseCode == 0) {
                n = queryCursorB + 121;
                queryStatus = n % 128;
                this.fragment.queryIntent.putExtra("ProductQueryResult", jSONObject.toString());
                if (n % 2 != 0) {
                    int n5 = ((Object[]) null).length;
                }
            }
        }
    }

}
