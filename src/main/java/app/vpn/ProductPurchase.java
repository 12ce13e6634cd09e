/*
 * Builds a JSON record of one product purchase for use inside the package. product_id is required,
 * while type, amount, currency and restore are optional. Each constructor may first turn a type
 * string into a PurchaseType with parseType and then calls populate, which writes the non-null
 * values and sets isComplete. A null sku or an unrecognised type string ends construction with the
 * checked MandatoryFieldException, which rethrow carries out of methods that catch Throwable. If
 * writing a value fails, populate logs through Logger3 with text from decryptString. decryptString
 * uses the key fields that initKey sets in the static initializer.
 */
package app.vpn;

import android.graphics.PointF;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

import com.telteno.fs3d.ByteMixer;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductPurchase {

    /**
     * Static counters shared by every instance. Most methods rewrite stepIndex and stepResult
     * modulo 128, while scrambleStepA and scrambleStepB change only inside decryptString.
     */
    private static int scrambleStepB = 1;
    private static int stepIndex = 1;
    private static int scrambleStepA;
    /**
     * Set by initKey. decryptString XORs each one with the same constant and mixes the results
     * into every output char.
     */
    private static long xorKey;
    private static char charKey;
    private static int xorMask;
    private static int stepResult;

    static {
        // The key fields have to be set before decryptString is first called, so the initializer
        // sets them first.
        initKey();
        View.MeasureSpec.getSize(0);
        TextUtils.getOffsetAfter("", 0);
        int tmp = stepIndex + 81;
        stepResult = tmp % 128;
        int checkNum = tmp % 2;
        if (checkNum != 0) {
            Object[] objectArray = null;
            int length = objectArray.length;
        }
    }

    private final JSONObject payload;
    /**
     * Every constructor sets this to false. It changes only at the end of populate.
     */
    private boolean isComplete;

    /**
     * Records only the sku, so isComplete stays false.
     */
    public ProductPurchase(String sku) throws MandatoryFieldException {
        this.payload = new JSONObject();
        this.isComplete = false;
        populate(sku, null, null, null, null);
    }

    /**
     * Writes "restore": true with no type, amount or currency, so isComplete is false.
     */
    public ProductPurchase(String sku, byte n) throws MandatoryFieldException {
        this.payload = new JSONObject();
        this.isComplete = false;
        populate(sku, null, null, null, true);
    }

    /**
     * type is converted before populate runs, so an unknown type makes the constructor fail before
     * any key is written.
     */
    public ProductPurchase(String sku, String type, Long amount, String currency) throws MandatoryFieldException {
        this.payload = new JSONObject();
        this.isComplete = false;
        PurchaseType purchaseType = parseType(type);
        populate(sku, purchaseType, amount, currency, null);
    }

    /**
     * A null restore leaves the restore key out. This is the only constructor that passes a
     * restore value chosen by the caller.
     */
    public ProductPurchase(String sku, String type, Long amount, String currency, Boolean restore) throws MandatoryFieldException {
        this.payload = new JSONObject();
        this.isComplete = false;
        PurchaseType purchaseType = parseType(type);
        populate(sku, purchaseType, amount, currency, restore);
    }

    /**
     * Maps "subs" to SUBSCRIPTION, "inapp" and "in-app" to IN_APP, "renewal" to RENEWAL and
     * "voucher" to VOUCHER. Any other string throws MandatoryFieldException. The checks are
     * case-sensitive equals calls.
     */
    private static PurchaseType parseType(String type) {
        try {
            int tmp = stepIndex + 103;
            stepResult = tmp % 128;
            int checkNum = tmp % 2;
            if (checkNum != 0) {
                boolean b = type.equals("subs");
                Object[] objectArray = null;
                objectArray.hashCode();
                checkNum = b ? 133 : 126;
                if (checkNum == 133) {
                    return PurchaseType.SUBSCRIPTION;
                }
            } else if (type.equals("subs")) {
                return PurchaseType.SUBSCRIPTION;
            }
            char[] cArr = {'\u5af2', '\u1d63', '\u697e', '\ufcd8'};
            char[] cArr2 = {'\uedab', '\uba83', '\u9339', '\u99b8', '\u9a82', '\u879c', '\u6ab7', '\u9a59', '\ufae4',
                    '\u55c2', '\uf978', '\u4e67'};
            char[] cArr3 = {'\uc2f4', '\u5c1b', '\u2218', '\u5ec2'};
            int offset = TextUtils.getOffsetAfter("", 0);
            float maxVolume = AudioTrack.getMaxVolume();
            char c = (char) ((maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) - 1);
            Object[] objArr2 = new Object[1];
            // Builds a second string to compare against, and a match also gives SUBSCRIPTION.
            decryptString(cArr, cArr2, cArr3, offset, c, objArr2);
            String str = ((String) objArr2[0]).intern();
            boolean matchesSubs = type.equals(str);
            if (!matchesSubs) {
                tmp = stepIndex + 53;
                stepResult = tmp % 128;
                checkNum = tmp % 2;
                // Both spellings map to IN_APP, whose toString always writes "in-app", so the
                // payload gets a single spelling.
                if (!type.equals("inapp") && !type.equals("in-app")) {
                    if (type.equals("renewal")) {
                        return PurchaseType.RENEWAL;
                    }
                    boolean isVoucher = type.equals("voucher");
                    if (!isVoucher) {
                        // The message includes the rejected string, which helps find a caller that
                        // passed an unknown type.
                        throw new MandatoryFieldException(
                                "Cannot convert type string '" + type + "' to a PurchaseType.");
                    }
                    tmp = stepIndex + 117;
                    stepResult = tmp % 128;
                    checkNum = tmp % 2;
                    if (checkNum != 0) {
                        Object[] objectArray = null;
                        int length = objectArray.length;
                    }
                    return PurchaseType.VOUCHER;
                }
                return PurchaseType.IN_APP;
            }
            return PurchaseType.SUBSCRIPTION;
        } catch (Throwable thrown) {
            // Catches everything, including the checked MandatoryFieldException, and throws it
            // again unchanged. A null type fails at the first equals with a NullPointerException,
            // which passes through the same way.
            throw rethrow(thrown);
        }
    }

    private void populate(String sku, PurchaseType type, Long amount, String currency,
                          Boolean restore) {
        try {
            // sku is the only required value. A null sku throws MandatoryFieldException before
            // payload is touched, and rethrow lets it escape although populate does not declare
            // it.
            if (sku == null) {
                throw new MandatoryFieldException("Parameter 'sku' is mandatory and cannot be null.");
            }
            try {
                payload.put("product_id", sku);
                if (type != null) {
                    int result = stepResult + 9;
                    stepIndex = result % 128;
                    int tmp = result % 2;
                    // Stored through PurchaseType.toString, so IN_APP becomes "in-app" and the
                    // other constants become their lowercased names.
                    payload.put("type", type.toString());
                }
                if (amount != null) {
                    int result = stepResult + 57;
                    stepIndex = result % 128;
                    int tmp = result % 2;
                    if (tmp == 0) {
                        payload.put("amount", amount + 1E06);
                    } else {
                        // Divides the long amount by one million as a double; for example, 4990000
                        // becomes 4.99.
                        payload.put("amount", amount / 1E06);
                    }
                }
                if (currency != null) {
                    payload.put("currency", currency);
                    int result = stepResult + 117;
                    stepIndex = result % 128;
                    int tmp = result % 2;
                }
                if (restore != null) {
                    int result = stepIndex + 75;
                    stepResult = result % 128;
                    int tmp = result % 2;
                    // Stored as a JSON boolean, not a string.
                    payload.put("restore", restore);
                    result = stepResult + 69;
                    stepIndex = result % 128;
                    tmp = result % 2;
                }
            } catch (JSONException e) {
                // On a JSON failure the exception text and then its stack trace are logged, each
                // with a first argument from decryptString. Execution then goes on, so payload may
                // be missing the keys after the failing put.
                char[] cArr = {'\u5af2', '\u1d63', '\u697e', '\ufcd8'};
                char[] cArr2 = {'\u0d36', '\u9983', '\uc117', '\ue545', '\u8c5f', '\u4c8f', '\u9793', '\u1bfa',
                        '\u40c8', '\u9d3c', '\ubf74', '\u01f5', '\udde3', '\u4cc6', '\u6ee4', '\u18a9', '\u804d',
                        '\uc427', '\u1af3', '\u9259', '\uad4d'};
                char[] cArr3 = {'\u4abb', '\u5ce1', '\u1778', '\u7157'};
                float length = PointF.length(0.0F, 0.0F);
                int noise = 2019352906 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1);
                char c = (char) TextUtils.getOffsetAfter("", 0);
                Object[] objArr2 = new Object[1];
                decryptString(cArr, cArr2, cArr3, noise, c, objArr2);
                String str = ((String) objArr2[0]).intern();
                String str2 = e.toString();
                Logger3.logError(str, str2);
                char[] cArr4 = {'\u5af2', '\u1d63', '\u697e', '\ufcd8'};
                char[] cArr5 = {'\u0d36', '\u9983', '\uc117', '\ue545', '\u8c5f', '\u4c8f', '\u9793', '\u1bfa',
                        '\u40c8', '\u9d3c', '\ubf74', '\u01f5', '\udde3', '\u4cc6', '\u6ee4', '\u18a9', '\u804d',
                        '\uc427', '\u1af3', '\u9259', '\uad4d'};
                char[] cArr6 = {'\u4abb', '\u5ce1', '\u1778', '\u7157'};
                int noise2 = 2019352906 - (android.os.Process.myPid() >> 22);
                char c2 = (char) (ViewConfiguration.getEdgeSlop() >> 16);
                Object[] objArr4 = new Object[1];
                decryptString(cArr4, cArr5, cArr6, noise2, c2, objArr4);
                String str3 = ((String) objArr4[0]).intern();
                String stackTraceString = Log.getStackTraceString(e);
                Logger3.logError(str3, stackTraceString);
            }
            // Worked from the arguments, not from what reached payload. For example, ("abc",
            // "subs", 4990000L, "USD") gives true, but leaving out currency gives false. restore
            // plays no part.
            this.isComplete = (type != null && amount != null && currency != null);
            if (this.isComplete) {
                int result = stepResult + 87;
                stepIndex = result % 128;
                int tmp = result % 2;
            }
        } catch (Throwable thrown) {
            // Lets MandatoryFieldException from the null-sku check, or any other throwable, reach
            // the constructor unchanged.
            throw rethrow(thrown);
        }
    }

    /**
     * Package-private read of the flag set by populate.
     */
    final boolean isComplete() {
        int result = stepResult + 77;
        stepIndex = result % 128;
        int checkNum = result % 2;
        boolean bit2 = isComplete;
        result = stepIndex + 117;
        stepResult = result % 128;
        checkNum = result % 2;
        if (checkNum != 0) {
            int k = 11 / 0;
        }
        return bit2;
    }

    /**
     * Returns the live payload object, not a copy.
     */
    final JSONObject getPayload() {
        int result = stepIndex + 89;
        stepResult = result % 128;
        int checkNum = result % 2;
        JSONObject payload2;
        if (checkNum != 0) {
            payload2 = payload;
            int k = 15 / 0;
        } else {
            payload2 = payload;
        }
        return payload2;
    }

    // Decodes an obfuscated char sequence; the result is stored in out[0].
    private static void decryptString(char[] enc2, char[] map, char[] keyChars, int noise, char tag,
                                      Object[] out) {
        // Works on copies of keyChars and enc2, so the caller's arrays are not changed.
        CipherState3 cipherState = new CipherState3();
        char[] key = new char[keyChars.length];
        char[] shuffled = new char[enc2.length];
        System.arraycopy(keyChars, 0, key, 0, key.length);
        System.arraycopy(enc2, 0, shuffled, 0, shuffled.length);
        // Before the loop, key[0] is adjusted by tag and shuffled[2] by noise. enc2 must therefore
        // hold at least three chars, and keyChars needs four entries once map has four or more,
        // because key is indexed by index modulo 4.
        key[0] = (char) (key[0] ^ tag);
        shuffled[2] = (char) (shuffled[2] + noise);
        char[] codes = new char[map.length];
        cipherState.index = 0;
        while (cipherState.index < map.length) {
            int tmp = scrambleStepB + 57;
            scrambleStepA = tmp % 128;
            int checkNum = tmp % 2;
            int pos = IndexCalculator.compute(cipherState);
            int keyIdx = ByteParser.KeyIndexer.resolve(cipherState);
            ByteMixer.mix(cipherState, 32718 * key[cipherState.index % 4], shuffled[pos]);
            shuffled[keyIdx] = DecoderForms.T(32718 * key[keyIdx],
                    shuffled[pos]);
            key[keyIdx] = cipherState.value;
            // Each output char combines the updated key entry, the map entry and the three static
            // key fields, each XORed with the shared constant. The cast to char keeps the low 16
            // bits, and the output has as many chars as map.
            codes[cipherState.index] = (char) (int) (key[keyIdx]
                    ^ map[cipherState.index]
                    ^ (xorKey ^ 0xf515545dd45037e0L)
                    ^ (int) (xorMask ^ 0xf515545dd45037e0L)
                    ^ (char) (int) (charKey ^ 0xf515545dd45037e0L));
            cipherState.index++;
        }
        String res = new String(codes);
        int checkNum = scrambleStepA + 85;
        scrambleStepB = checkNum % 128;
        int k = checkNum % 2;
        while (k != 1) {
            Object[] objectArray = null;
            int resultOfCount = objectArray.length;
            out[0] = res;
            return;
        }
        // The decoded string is handed back through out[0] because the method returns nothing.
        out[0] = res;
    }

    static void initKey() {
        // Called from the static initializer. These three values feed every char that
        // decryptString produces.
        xorKey = 706287940475776274L;
        charKey = 14304;
        xorMask = -732940320;
    }

    // Lets checked exceptions pass through methods that do not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Callers write throw rethrow(x) so the compiler sees that path end. The generic cast is
        // unchecked and erased at runtime, so the original throwable is thrown as it is.
        throw (T) thrown;
    }

    /**
     * The constant names are lowercased with Locale.US, so SUBSCRIPTION gives "subscription".
     * IN_APP overrides this with a hyphenated "in-app".
     */
    public enum PurchaseType {

        IN_APP {
            @Override
            public String toString() {
                return "in-app";
            }
        },
        SUBSCRIPTION, RENEWAL, VOUCHER;

        @Override
        public String toString() {
            return super.toString().toLowerCase(Locale.US);
        }
    }

    /**
     * Extends Exception, so it is checked, and the public constructors must declare it.
     */
    public static final class MandatoryFieldException extends Exception {

        MandatoryFieldException(String message) {
            super(message);
        }
    }

}
