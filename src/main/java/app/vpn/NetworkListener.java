/*
 * Turns connectivity changes into a JSON object that holds the carrier and connection under a
 * "network" key, and queues it on the owning UpstreamClient's single-thread executor, where
 * UpstreamClient.submit merges it. The listener keeps the ConnectTask that registered it and
 * reaches the client through task.outer. If building the JSON fails, the private decode routine
 * builds two log tags from static tables set in the static initializer. The exception text and the
 * stack trace are then logged under those tags. decode keeps its per-call progress in a
 * DecodeState object; everything else it reads is static.
 */
package app.vpn;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

final class NetworkListener implements ConnectivityReceiver.NetworkListener
{
    // Counters driven by the obfuscated control flow
    private static int slotBase;
    private static int slotIndex;
    private static int shift;
    private static int offset;
    // State used by decode()
    private static short[] cipherShorts;
    private static byte[] cipherBytes;
    private static int keyOne;
    private static int keyTwo;
    private static int keyThree;
    /**
     * The registering task; its outer field is the client whose executor and submit method receive
     * every network update.
     */
    final UpstreamClient.ConnectTask task;
    
    NetworkListener(final UpstreamClient.ConnectTask task) {
        this.task = task;
    }
    
    @Override
    public final void onNetworkChanged(final boolean connected, final String connection, final String carrier) {
        try {
            // For carrier "X" and connection "wifi" the result is
            // {"network":{"carrier":"X","connection":"wifi"}}, a nested shape that
            // UpstreamClient.submit merges into its pending object.
            final JSONObject jsonObject = new JSONObject();
            final JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("carrier", (Object)carrier);
            jsonObject2.put("connection", (Object)connection);
            jsonObject.put("network", (Object)jsonObject2);
            // Queuing on the client's single-thread executor runs the merge in order with the
            // client's other queued tasks instead of on the callback's thread.
            this.task.outer.executor.submit(new Callable<Object>() {
                @Override
                public final Object call() {
                    task.outer.submit(jsonObject);
                    return null;
                }
            });
        }
        catch (JSONException ex) {
            // Each decode argument is a literal adjusted by a platform call, and decode writes the
            // resulting tag string into tag[0].
            final long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
            final int seed = (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) - 1613038159;
            final int start = -1412857178 - View.MeasureSpec.getSize(0);
            final int lengthKey = View.resolveSize(0, 0) + 13;
            final byte mask = (byte)(ViewConfiguration.getTouchSlop() >> 8);
            final short delta = (short)(113 - (ViewConfiguration.getScrollBarSize() >> 8));
            final Object[] tag = new Object[1];
            decode(seed, start, lengthKey, mask, delta, tag);
            // Interning the decoded tag lets repeated failures share one String instance for the
            // same text.
            Logger3.logError(((String)tag[0]).intern(), ex.toString());
            // A second tag is decoded in the same way so the full stack trace can be logged
            // separately from the short exception text.
            final int seed2 = (ViewConfiguration.getDoubleTapTimeout() >> 16) - 1613038158;
            final int start2 = TextUtils.indexOf("", "", 0, 0) - 1412857178;
            final int lengthKey2 = MotionEvent.axisFromString("") + 14;
            final long uptimeMillis = SystemClock.uptimeMillis();
            final byte mask2 = (byte)((uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) - 1);
            final short delta2 = (short)(MotionEvent.axisFromString("") + 114);
            final Object[] tag2 = new Object[1];
            decode(seed2, start2, lengthKey2, mask2, delta2, tag2);
            Logger3.logError(((String)tag2[0]).intern(), Log.getStackTraceString(ex));
            return;
        }
        final int a = NetworkListener.shift + 49;
        NetworkListener.offset = a % 128;
        if (a % 2 != 0) {
            try {
                final int n = 43 / 0;
            }
            catch (Throwable t) {
                throw t;
            }
        }
    }
    
    // Decodes an obfuscated string; the result is written to out[0].
    private static void decode(final int seed, final int start, final int lengthKey, final byte mask, final short delta, final Object[] out) {
        // DecodeState carries the read position, the running character count and the previous and
        // current characters across loop iterations.
        final DecodeState decodeState = new DecodeState();
        final StringBuilder sb = new StringBuilder();
        // IntSearch.find on lengthKey and keyOne gives the character count directly; a result of
        // -1 means the count must instead be read from a cipher table.
        int count = IntSearch.find(lengthKey, NetworkListener.keyOne);
        boolean unpacked = false;
        if (count == -1) {
            final int n = NetworkListener.slotIndex + 25;
            NetworkListener.slotBase = n % 128;
            unpacked = true;
        }
        // In that case the count is the table entry at an index derived from start and keyTwo. The
        // entry comes from cipherBytes when it is set and from cipherShorts otherwise, is XORed
        // with the long constant, has keyOne added, and is narrowed to byte or short.
        if (unpacked) {
            byte[] cipherBytes = NetworkListener.cipherBytes;
            if (cipherBytes != null) {
                final int length = cipherBytes.length;
                final byte[] mapped = new byte[length];
                for (int j = 0; j < length; ++j) {
                    mapped[j] = DecoderForms.map(cipherBytes[j]);
                }
                cipherBytes = mapped;
            }
            if (cipherBytes != null) {
                count = (byte)((byte)(int)(NetworkListener.cipherBytes[IntSearch.find(start, NetworkListener.keyTwo)] ^ 0xBC039894B228AEF8L)
                        + (int)(NetworkListener.keyOne ^ 0xBC039894B228AEF8L));
            }
            else {
                count = (short)((short)(int)(NetworkListener.cipherShorts[(int)(NetworkListener.keyTwo ^ 0xBC039894B228AEF8L) + start]
                        ^ 0xBC039894B228AEF8L) + (int)(NetworkListener.keyOne ^ 0xBC039894B228AEF8L));
            }
        }
        // A count of zero or less skips all decoding, so out[0] receives an empty string.
        if (count > 0) {
            int n = NetworkListener.slotBase + 81;
            NetworkListener.slotIndex = n % 128;
            // Reading starts near start + count and moves backward, because every later read
            // post-decrements position; a count taken from a table starts one slot higher.
            int position = start + count - 2 + (int)(NetworkListener.keyTwo ^ 0xBC039894B228AEF8L);
            if (unpacked) {
                n = NetworkListener.slotBase + 1;
                NetworkListener.slotIndex = n % 128;
                ++position;
            }
            decodeState.position = position;
            ((StringBuilder)StringDecoder.seed(decodeState, seed, NetworkListener.keyThree, sb)).append(decodeState.current);
            decodeState.previous = decodeState.current;
            byte[] cipherBytes2 = NetworkListener.cipherBytes;
            if (cipherBytes2 != null) {
                n = NetworkListener.slotIndex + 21;
                NetworkListener.slotBase = n % 128;
                final int length = cipherBytes2.length;
                final byte[] array2 = new byte[length];
                for (int i = 0; i < length; ++i) {
                    n = NetworkListener.slotBase + 119;
                    NetworkListener.slotIndex = n % 128;
                    array2[i] = (byte)(int)(cipherBytes2[i] ^ 0xBC039894B228AEF8L);
                }
                cipherBytes2 = array2;
            }
            // The static initializer sets cipherBytes and leaves cipherShorts null, so with that
            // state the byte path is taken.
            boolean useBytes = false;
            if (cipherBytes2 != null) {
                n = NetworkListener.slotIndex + 101;
                NetworkListener.slotBase = n % 128;
                useBytes = true;
            }
            decodeState.count = 1;
            // Each further character is the previous character plus ((entry + delta) narrowed,
            // then XORed with mask). For example, previous 'A' (65), entry 3, delta 1 and mask 0
            // give 65 + 4 = 69, which is 'E'. The loop stops after count characters in total.
            while (decodeState.count < count) {
                n = NetworkListener.slotBase + 75;
                NetworkListener.slotIndex = n % 128;
                if (n % 2 == 0) {
                    final Object[] array = null;
                    try {
                        final int length = array.length;
                    }
                    catch (Throwable t) {
                        throw t;
                    }
                }
                if (!useBytes) {
                    final short value = (short)(int)(NetworkListener.cipherShorts[decodeState.position--] ^ 0xBC039894B228AEF8L);
                    decodeState.current = (char)(decodeState.previous + ((short)(value + delta) ^ mask));
                }
                else {
                    final byte value = (byte)(int)(NetworkListener.cipherBytes[decodeState.position--] ^ 0xBC039894B228AEF8L);
                    decodeState.current = (char)(decodeState.previous + ((byte)(value + delta) ^ mask));
                }
                sb.append(decodeState.current);
                decodeState.previous = decodeState.current;
                decodeState.count++;
                n = NetworkListener.slotIndex + 95;
                NetworkListener.slotBase = n % 128;
            }
            // The finished text goes into the caller's one-element array, which serves as an out
            // parameter because decode returns nothing.
            out[0] = sb.toString();
            return;
        }
        // This line is reached only when count is zero or less, so the builder is still empty
        // here.
        out[0] = sb.toString();
    }
    
    static {
        // These values are fixed when the class loads and are read by every decode call: the byte
        // table, a null short table, and the three keys.
        NetworkListener.slotBase = 0;
        NetworkListener.slotIndex = 1;
        NetworkListener.shift = 1;
        NetworkListener.offset = 0;
        NetworkListener.cipherBytes = new byte[] { 118, 109, 124, 90, -124, 109, 96, 127, 111, 112, 115, 106, 75, -109, 99, 115, 122, 117, 104, 106, 82, 78, -88, 99, 115, 122, 117, 104, 106, 82, -8 };
        NetworkListener.cipherShorts = null;
        NetworkListener.keyOne = -1305956630;
        NetworkListener.keyTwo = -434187358;
        NetworkListener.keyThree = -770855845;
    }
}
