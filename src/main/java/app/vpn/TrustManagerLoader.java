/*
 * Builds trust managers from X.509 certificates read one after another from a single stream, so
 * connections can be checked against those certificates. createTrustManagers parses certificates
 * into an empty in-memory key store until the stream yields no more or the alias limit is reached,
 * then hands the store to the platform's default trust manager factory. On any key store,
 * algorithm, I/O or certificate failure it builds a message with decodeString, logs it with the
 * stack trace through AppLog.sink when one is set, and returns null. decodeString depends on the
 * table, seed and flags that initFields fills during class initialization, and both methods update
 * shared static counters.
 */
package app.vpn;

import android.os.SystemClock;
import android.util.Log;
import android.view.ViewConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public abstract class TrustManagerLoader {
    /**
     * These counters are rewritten as calls progress; each update takes a sum modulo 128, so the
     * stored values stay in the range 0 to 127.
     */
    private static int keyOffset;
    private static int stateCounter = 1;
    private static int stateIndex;
    private static int stateLimit;
    /**
     * Character table that decodeString maps through CharMapper2 before indexing; it stays null
     * until initFields runs.
     */
    private static char[] encodedChars;
    private static boolean flagE;
    /**
     * Together with flagE this selects which input array decodeString reads; flagE is checked
     * first, so with both set true the byte array branch is taken.
     */
    private static boolean useXorKey;
    /**
     * Seed passed to ClassHelper.deriveKey; the derived value is subtracted from each looked-up
     * character.
     */
    private static int keySeed;

    static {
        stateIndex = 1;
        // Must run before any decodeString call, which reads encodedChars, keySeed and both flags
        // set here.
        initFields();
        ViewConfiguration.getMaximumFlingVelocity();
        int next = keyOffset + 45;
        stateIndex = next % 128;
        if (next % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    static void initFields() {
        encodedChars = new char[]{'\u212a', '\u20c8', '\u20cb', '\u20c9', '\u20ca', '\u2123', '\u2137', '\u20c4', '\u213d',
                '\u213b', '\u211e', '\u20c2', '\u20c6'};
        keySeed = 1239097686;
        flagE = true;
        useXorKey = true;
    }

    public static TrustManager[] createTrustManagers(InputStream inputStream) {
        try {
            CertificateFactory certificateFactory;
            KeyStore keyStore;
            int i;
            int next = keyOffset + 31;
            stateIndex = next % 128;
            boolean bl = next % 2 != 0;
            // The alias numbering starts at 0 or 1 depending on the counter's parity
            if (bl) {
                // Loading with a null stream and password creates an empty key store; entries can
                // only be added once a store has been loaded.
                certificateFactory = CertificateFactory.getInstance("X.509");
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                i = 0;
            } else {
                certificateFactory = CertificateFactory.getInstance("X.509");
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                i = 1;
            }
            int next2 = keyOffset + 73;
            stateIndex = next2 % 128;
            // Reads certificates until the stream ends or holds malformed data;
            // generateCertificate then throws CertificateException, which ends the loop instead of
            // failing the call. The bound caps the store at ten certificates when counting starts
            // at 0 and nine when it starts at 1. For example, starting at 0 with three
            // certificates in the stream gives aliases "0", "1" and "2"; an empty stream leaves
            // the store with no trusted certificates.
            while (i < 10) {
                try {
                    X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
                    // Aliases must be distinct; reusing one would overwrite the certificate stored
                    // under it.
                    keyStore.setCertificateEntry(String.valueOf(i), x509Certificate);
                } catch (CertificateException e) {
                    break;
                }
                i++;
                int next3 = stateIndex + 23;
                keyOffset = next3 % 128;
            }
            // Initializing the factory with this store makes its trust managers rely on these
            // certificates rather than the system defaults.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            return trustManagerFactory.getTrustManagers();
        } catch (KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException e) {
            byte[] encoded = {-126, -118, -115, -116, -118, -117, -126, -118, -119, -121, -120, -121, -122, -123, -124, -125,
                    -126, -127};
            long uptimeMillis = SystemClock.uptimeMillis();
            // Gives 127 whenever uptime is positive and 128 at zero; decodeString adds this offset
            // to each byte.
            int i2 = 128 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1);
            Object[] objArr = new Object[1];
            decodeString(encoded, null, null, i2, objArr);
            String m = ((String) objArr[0]).intern();
            String ss = Log.getStackTraceString(e);
            AppLog.LogSink sink = AppLog.sink;
            // Without a sink the failure is not logged, but null is still returned.
            if (sink != null) {
                int next = keyOffset + 47;
                stateIndex = next % 128;
                boolean bool = next % 2 == 0;
                // Priority is 3 when the counter sum is even and 5 otherwise, the values of
                // Log.DEBUG and Log.WARN.
                int pr = bool ? 13 : 99;
                sink.log(pr != 13 ? 5 : 3, m, ss);
            }
            // Callers get null rather than an exception for every caught failure, so they must
            // handle a null array.
            return null;
        }
    }

    // Decodes an obfuscated string from one of the three inputs into out[0]
    private static void decodeString(byte[] byteInput, char[] charInput, int[] intInput, int offset, Object[] out) {
        DecodeState decodeState = new DecodeState();
        char[] chars = encodedChars;
        boolean isNull = null == chars;
        if (!isNull) {
            int next = stateCounter + 53;
            stateLimit = next % 128;
            // Mapping into a fresh array leaves the static table untouched, so each call starts
            // from the same characters.
            char[] copy = new char[chars.length];
            for (int masterIndex = 0; masterIndex < copy.length; masterIndex++) {
                copy[masterIndex] = CharMapper2.map(chars[masterIndex]);
            }
            chars = copy;
        }

        // Derived once per call and subtracted from every looked-up character in whichever branch
        // runs.
        int k = ClassHelper.deriveKey(keySeed);
        if (flagE) {
            decodeState.length = byteInput.length;
            char[] result = new char[decodeState.length];
            decodeState.index = 0;
            // Output is filled front to back while input is read back to front: for the 18-byte
            // array passed above, result[0] comes from byteInput[17]. The offset is added to each
            // byte to form the table index.
            while (decodeState.index < decodeState.length) {
                int next = stateCounter + 73;
                stateLimit = next % 128;
                result[decodeState.index] = (char) ((chars[byteInput[(decodeState.length - 1) - decodeState.index] + offset]) - k);
                DecoderForms.o(decodeState, decodeState);
            }
            out[0] = new String(result);
        } else if (useXorKey) {
            decodeState.length = charInput.length;
            char[] result = new char[decodeState.length];
            decodeState.index = 0;
            while (decodeState.index < decodeState.length) {
                int next = stateLimit + 59;
                stateCounter = next % 128;
                // Same reversed walk over the char array, but the offset is subtracted from each
                // input value instead of added.
                result[decodeState.index] = (char) ((chars[charInput[(decodeState.length - 1) - decodeState.index] - offset]) - k);
                DecoderForms.o(decodeState, decodeState);
            }
            out[0] = new String(result);
        } else {
            // Reached only when both flags are false; the int array is indexed in reverse as in
            // the other branches.
            decodeState.length = intInput.length;
            char[] result = new char[decodeState.length];
            decodeState.index = 0;
            while (decodeState.index < decodeState.length) {
                int next = stateLimit + 109;
                stateCounter = next % 128;
                if (next % 2 == 0) {
                    result[decodeState.index] = (char) ((chars[(intInput[(decodeState.length + 0) >> decodeState.index]) >> offset]) * k);
                    decodeState.index = decodeState.index % 1;
                } else {
                    result[decodeState.index] = (char) (chars[intInput[(decodeState.length - 1) - decodeState.index] - offset] - k);
                    decodeState.index = decodeState.index + 1;
                }
            }
            String resultString = new String(result);
            int next = stateLimit + 67;
            stateCounter = next % 128;
            boolean bl6 = next % 2 != 1;
            if (bl6) {
                ((Object) null).hashCode();
                out[0] = resultString;
            } else {
                out[0] = resultString;
            }
        }
    }
}
