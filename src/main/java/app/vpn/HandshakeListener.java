/*
 * Reacts to a completed TLS handshake on a socket set up by TlsSocketFactory. It reads the
 * protocol name the session negotiated. When that name starts with "SSL", it logs an error through
 * AppLog's sink, if one is set, and then closes the socket. Any exception raised while checking or
 * closing is caught and logged with its stack trace at a lower level, so it does not reach the
 * code that delivered the event. Both log tags come from the private decodeString helper, which
 * writes its result into a one-element array instead of returning it.
 */
package app.vpn;

import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * A handshake listener that closes connections whose handshake chose an SSL protocol.
 */
final class HandshakeListener implements HandshakeCompletedListener {

    /**
     * Static counters shared by every instance, each set to another counter plus a constant,
     * modulo 128; nothing the listener logs or closes depends on their values.
     */
    private static int stateSlotA;
    private static int stateSlotB = 1;
    /**
     * flagTwo is true and this class never reassigns it, so decodeString always takes its
     * byte-array path; flagOne would only matter if flagTwo were false.
     */
    private static boolean flagOne = true;
    private static boolean flagTwo = true;
    private static int stateIndex = 1;
    private static int stateCounter;
    /**
     * Character table that decodeString indexes; each call maps a fresh copy through CharMapper2
     * and leaves this array itself unchanged.
     */
    private static char[] encodedChars = {0x20be, 0x20b6, 0x20bd, 0x2059, 0x204d, 0x2055, 0x204f, 0x205e, 0x20b0, 0x204b, 0x205c, 0x2063};
    /**
     * Seed passed to KeyMixer.mix; the mixed value is subtracted from every character looked up in
     * the table.
     */
    private static int extraValuePrimary = 1239097578;
    private TlsSocketFactory owner;

    HandshakeListener(TlsSocketFactory owner) {
        try {
            this.owner = owner;
            return;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Closes the socket if the negotiated protocol is an SSL one.
     *
     * @see HandshakeCompletedListener#handshakeCompleted(HandshakeCompletedEvent)
     */
    @Override
    public final void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
        String negotiatedProtocol;
        try {
            // Session protocol names such as "TLSv1.2" or "SSLv3" are tested by prefix, so every
            // SSL-named version is rejected whatever its number; a null session or protocol throws
            // and lands in the catch block.
            negotiatedProtocol = handshakeCompletedEvent.getSession().getProtocol();
            if (negotiatedProtocol.startsWith("SSL")) {
                // Encoded tag bytes; decodeString reads them from last to first and adds the
                // offset below to each one to form a table index.
                byte[] keyBytes = {-84, -5, -105, -35, -39, -27, -27, -117, -45, -120, -54, -103, -27, -96, -123, -115};
                // The offset is the low byte of the platform's modifier meta-state mask plus 128,
                // so it comes from a platform call rather than from a literal.
                byte keyLength = (byte) KeyEvent.getModifierMetaStateMask();
                Object[] arr = new Object[1];
                int transformedKey = keyLength + 128;
                decodeString(keyBytes, null, null, transformedKey, arr);
                // intern() returns the pooled canonical copy, so repeated calls share one tag
                // instance.
                String errorMsg = ((String) arr[0]).intern();
                // The sink is read once into a local, so it cannot turn null between the null
                // check and the call.
                AppLog.LogSink logger = AppLog.sink;
                if (logger != null) {
                    int computed = stateCounter + 59;
                    stateIndex = computed % 128;
                    int parity = computed % 2;
                    // Priority 6, the numeric value of Log.ERROR. The message is logged before the
                    // close, so it is recorded even if closing fails.
                    logger.log(6, errorMsg, "Handshake chose SSL. Closing socket.");
                }
                // Ends the connection whose session negotiated an SSL protocol; an IOException
                // from close falls through to the catch block below.
                handshakeCompletedEvent.getSocket().close();
            }
        } catch (Exception err) {
            byte[] msgBytes = {-84, -5, -105, -35, -39, -27, -27, -117, -45, -120, -54, -103, -27, -96, -123, -115};
            long timeout = ViewConfiguration.getGlobalActionKeyTimeout();
            // The offset is 128 minus the sign of the global-action key timeout: 127 for a
            // positive timeout, 128 for zero, 129 for a negative one.
            int decryptedKey = 128 - (timeout < 0L ? -1 : timeout == 0L ? 0 : 1);
            Object[] arr = new Object[1];
            decodeString(msgBytes, null, null, decryptedKey, arr);
            String logMessage = ((String) arr[0]).intern();
            String stackTrace = Log.getStackTraceString(err);
            AppLog.LogSink logSink = AppLog.sink;
            if (logSink != null) {
                // Priority 5, the numeric value of Log.WARN, because the failure is only reported
                // and not acted on.
                logSink.log(5, logMessage, stackTrace);
                int computed = stateCounter + 1;
                stateIndex = computed % 128;
                int parity2 = computed % 2;
            }
        }
    }

    /**
     * Rebuilds a string by looking up characters in the mapped table and subtracting the mixed
     * key, and stores it in result[0]; only one of the three input arrays is read. Output position
     * i comes from input position length-1-i. For byte input {b0, b1} with offset 128, output[0]
     * is table[b1+128]-key and output[1] is table[b0+128]-key. An index outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void decodeString(byte[] byteData, char[] charData, int[] intData, int decodeIndex, Object[] result) {
        try {
            DecodeState2 decodeState = new DecodeState2();
            char[] decodedValues = encodedChars;
            if (decodedValues != null) {
                int len = decodedValues.length;
                // Builds the mapped table as a new array on every call, so encodedChars stays
                // unchanged for the next call.
                char[] transformed = new char[len];
                int p = stateSlotA;
                int q = p + 63;
                int z = q % 128;
                stateSlotB = z;
                int alt = q % 2;
                int k = 0;
                while (k < len) {
                    char c = decodedValues[k];
                    char newChar = CharMapper2.map(c);
                    transformed[k] = newChar;
                    k++;
                }
                decodedValues = transformed;
            }
            // The key is recomputed from the seed on each call instead of being cached.
            int cryptValue = KeyMixer.mix(extraValuePrimary);
            boolean useBytes = flagTwo;
            if (useBytes) {
                decodeState.length = byteData.length;
                char[] outArray = new char[decodeState.length];
                decodeState.index = 0;
                while (decodeState.index < decodeState.length) {
                    int s = stateSlotA;
                    int r = s + 95;
                    int rMod = r % 128;
                    stateSlotB = rMod;
                    int altMod = r % 2;
                    // Reads the input from back to front; adding decodeIndex turns a signed byte
                    // into a non-negative table index.
                    char decodedChar = decodedValues[byteData[decodeState.length - 1 - decodeState.index] + decodeIndex];
                    int combined = decodedChar - cryptValue;
                    outArray[decodeState.index] = (char) combined;
                    // Nothing else in the loop changes decodeState.index, so the loop relies on
                    // this call to move forward and to end.
                    DecoderForms.o(decodeState, decodeState);
                }
                String result2 = new String(outArray);
                result[0] = result2;
            } else {
                if (flagOne) {
                    decodeState.length = charData.length;
                    char[] workArr = new char[decodeState.length];
                    decodeState.index = 0;
                    while (decodeState.index < decodeState.length) {
                        int q = stateSlotB;
                        int stepValue = q + 3;
                        int stepMod = stepValue % 128;
                        stateSlotA = stepMod;
                        // On this path the parity of stateSlotB + 3 chooses how each char becomes
                        // a table entry, so the result depends on the shared counters.
                        if (stepValue % 2 != 0) {
                            char targetChar = charData[decodeState.length - 0 - decodeState.index];
                            workArr[decodeState.index] = (char) (decodedValues[targetChar >>> decodeIndex] / cryptValue);
                        } else {
                            char targetChar = charData[decodeState.length - 1 - decodeState.index];
                            char transformedChar = decodedValues[targetChar - decodeIndex];
                            char finalResult = (char) (transformedChar - cryptValue);
                            workArr[decodeState.index] = finalResult;
                        }
                        DecoderForms.o(decodeState, decodeState);
                    }
                    String finalValue = new String(workArr);
                    result[0] = finalValue;
                } else {
                    // Int-array path: the same back-to-front lookup and key subtraction as the
                    // byte path, but it advances the index itself.
                    decodeState.length = intData.length;
                    char[] intermediateArr = new char[decodeState.length];
                    decodeState.index = 0;
                    while (decodeState.index < decodeState.length) {
                        int diff = intData[decodeState.length - 1 - decodeState.index] - decodeIndex;
                        char transformedValue = decodedValues[diff];
                        char finalValuePiece = (char) (transformedValue - cryptValue);
                        intermediateArr[decodeState.index] = finalValuePiece;
                        decodeState.index++;
                    }
                    String intermediateString = new String(intermediateArr);
                    result[0] = intermediateString;
                }
            }
        } finally {
        }
    }
}
