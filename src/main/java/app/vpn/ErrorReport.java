/*
 * Builds a JSON object describing one error: a mandatory reason plus optional code, category,
 * message and stack trace. The three constructors differ only in which of these they fill, and
 * each hands its values to fillFields, which writes the non-null ones into payload. The package
 * reads the finished object through getPayload. If reason is null, fillFields logs through
 * Logger3, using text from decryptString, and stores an empty reason instead, so the object always
 * has the key. decryptString needs xorKey, which initKey sets in the static initializer.
 */
package app.vpn;

import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.preference.PreferenceScreen;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorReport {

    /**
     * Static counters shared by every instance. The constructors, fillFields and getPayload
     * rewrite stepIndex and stepResult modulo 128, so they stay within 0 to 127. scrambleStepA and
     * scrambleStepB are changed only inside decryptString.
     */
    private static int scrambleStepB = 1;
    private static int stepIndex = 1;
    private static int scrambleStepA;
    private static int stepResult;
    /**
     * Written only by initKey and read by decryptString, which XORs it with a constant to get the
     * mask it applies to each char.
     */
    private static long xorKey;

    static {
        // The key has to be set before any string is decoded, so the class initializer sets it
        // first.
        initKey();
        ViewConfiguration.getKeyRepeatTimeout();
        int tmp = stepIndex + 93;
        stepResult = tmp % 128;
        int checkNum = tmp % 2;
        if (checkNum != 0) {
            checkNum = 47 / 0;
        }
    }

    /**
     * Created in each constructor and filled once by fillFields. getPayload hands out this same
     * object, so a change made through the returned reference shows up here too.
     */
    private final JSONObject payload;

    /**
     * Stores the fully qualified class name as code, toString() as message and the full stack
     * trace. throwable must not be null, because getClass() is called on it right away.
     */
    public ErrorReport(String reason, Throwable throwable) {
        this.payload = new JSONObject();
        String type = throwable.getClass().getName();
        if (reason == null) {
            // Takes the simple class name and puts a hyphen before each capital that follows a
            // character that is neither a capital nor a hyphen, then lowercases with Locale.US.
            // For example, IllegalStateException gives "illegal-state-exception", and IOException
            // gives "ioexception" because its leading capitals are never split.
            reason = throwable.getClass().getName()
                    .substring(type.lastIndexOf('.') + 1)
                    .replaceAll("([^\\-A-Z])([A-Z])", "$1-$2")
                    .toLowerCase(Locale.US);
            int tmp = stepResult + 11;
            stepIndex = tmp % 128;
            int checkNum = tmp % 2;
        }
        fillFields(reason, type, null, throwable.toString(), Log.getStackTraceString(throwable));
        int tmp = stepResult + 89;
        stepIndex = tmp % 128;
        int checkNum = tmp % 2;
        if (checkNum == 0) {
            Object[] objectArray = null;
            int resultOfCount = objectArray.length;
        }
    }

    /**
     * Leaves out code, message and stack trace. category is stored as its lowercased name.
     */
    public ErrorReport(String reason, ErrorCategory category) {
        this.payload = new JSONObject();
        fillFields(reason, null, category.toString(), null, null);
    }

    /**
     * Same as the two-argument form, but also stores message when it is non-null.
     */
    public ErrorReport(String reason, ErrorCategory category, String message) {
        this.payload = new JSONObject();
        fillFields(reason, null, category.toString(), message, null);
    }

    /**
     * Only non-null arguments are written, so a missing optional value leaves its key out of the
     * JSON instead of storing a null value.
     */
    private void fillFields(String reason, String errorCode, String category, String message,
                            String stackTrace) {
        int tmp = stepIndex + 103;
        stepResult = tmp % 128;
        int checkNum = tmp % 2;
        if (checkNum != 0) {
            ((Object) null).hashCode();
        }
        if (reason == null) {
            // Both log calls take their first argument from decryptString, run on identical arrays
            // with a key value built from a platform call plus a fixed constant.
            char[] cArr = {'\u7fb4', '\u076a', '\u8e64', '\u1564', '\u9c7f', '\u2363', '\uaa62', '\u3151', '\ub817',
                    '\u3f77', '\uc65d', '\u4d5a', '\ud44a', '\u5b2c', '\ue21f', '\u6935', '\uf025', '\u772b'};
            int middle = (ViewConfiguration.getScrollBarSize() >> 8) + 30971;
            Object[] objArr2 = new Object[1];
            decryptString(cArr, middle, objArr2);
            String str = ((String) objArr2[0]).intern();
            Logger3.logError(str, "ErrorData is missing mandatory 'reason' field!");
            char[] cArr2 = {'\u7fb4', '\u076a', '\u8e64', '\u1564', '\u9c7f', '\u2363', '\uaa62', '\u3151', '\ub817',
                    '\u3f77', '\uc65d', '\u4d5a', '\ud44a', '\u5b2c', '\ue21f', '\u6935', '\uf025', '\u772b'};
            int resSize = 30971 - View.resolveSize(0, 0);
            Object[] objArr4 = new Object[1];
            decryptString(cArr2, resSize, objArr4);
            String str2 = ((String) objArr4[0]).intern();
            String stackTraceString = Log
                    .getStackTraceString(new Exception("ErrorData is missing mandatory field 'reason'!"));
            Logger3.logError(str2, stackTraceString);
            // An empty string replaces the null so the mandatory "reason" key is still written
            // below.
            reason = "";
        }
        // A JSONException is printed and then ignored, so any keys written before the failing put
        // remain in payload.
        try {
            payload.put("reason", reason);
            if (errorCode != null) {
                int total = stepIndex + 27;
                stepResult = total % 128;
                int result = total % 2;
                payload.put("code", errorCode);
            }
            if (category != null) {
                payload.put("category", category);
            }
            if (message != null) {
                payload.put("message", message);
            }
            if (stackTrace != null) {
                payload.put("stack_trace", stackTrace);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private accessor that returns the live object, not a copy.
     */
    final JSONObject getPayload() {
        int total = stepIndex + 93;
        stepResult = total % 128;
        int something = total % 2;
        if (something != 0) {
            JSONObject payload2 = payload;
            int length = ((Object[]) null).length;
            return payload2;
        } else {
            return payload;
        }
    }

    /**
     * toString lowercases with Locale.US so the output does not depend on the device locale; for
     * example, NETWORK gives "network".
     */
    public enum ErrorCategory {

        CRASH,
        NETWORK,
        MEMORY,
        DISK,
        PERMISSION,
        USER,
        OTHER,
        FATAL,
        MAJOR,
        NORMAL,
        MINOR;

        @Override
        public final String toString() {
            return super.toString().toLowerCase(Locale.US);
        }
    }

    // Decodes an obfuscated char sequence; the result is stored in out[0].
    private static void decryptString(char[] enc, int z, Object[] out) {
        // First pass: each encoded char goes through Mixer.apply with the shared state and is
        // XORed with this mask into a long array of the same length.
        long k = (xorKey ^ 0xafa20f2fd15dcc84L);
        CipherState state = new CipherState();
        state.key = z;
        long[] encLongs = new long[enc.length];
        state.index = 0;
        while (state.index < enc.length) {
            encLongs[state.index] = (Mixer.apply(enc[state.index], state, state) ^ k);
            DecoderForms.M(state, state);
        }
        // Second pass narrows each long to a char, keeping its low 16 bits. The string is returned
        // through out[0] because the method returns nothing.
        char[] res = new char[encLongs.length];
        state.index = 0;
        int tmp = scrambleStepA + 87;
        scrambleStepB = tmp % 128;
        int res2 = tmp % 2;
        while (state.index < res.length) {
            int tmp2 = scrambleStepB + 81;
            scrambleStepA = tmp2 % 128;
            int res3 = tmp2 % 2;
            if (res3 != 0) {
                res[state.index] = (char) (encLongs[state.index]);
                DecoderForms.M(state, state);
                Object enc2 = null;
                enc2.hashCode();
            } else {
                res[state.index] = (char) (encLongs[state.index]);
                DecoderForms.M(state, state);
            }
        }
        out[0] = new String(res);
    }

    /**
     * Called from the static initializer. Calling it again writes the same value.
     */
    static void initKey() {
        xorKey = 7762928576902181733L;
    }

}
