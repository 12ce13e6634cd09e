/*
 * Sends a JSON object whose single "consent" entry holds two booleans from the constructor, via
 * the PayloadSink, when the task is run. The log tag is decoded at the start of each call(),
 * before the payload is built. decode reads the static key that initKeys sets from the static
 * initializer.
 */
package app.vpn;

import android.graphics.Color;
import android.util.Log;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submits a lightweight consent/preferences payload.
 */
final class ConsentPreferencesTask implements Callable<Object> {
    private static long key;
    private final PayloadSink sink;
    private final boolean productImprovement;
    private final boolean offers;

    static {
        initKeys();
    }

    public ConsentPreferencesTask(PayloadSink sink, boolean productImprovement, boolean offers) {
        this.sink = sink;
        this.productImprovement = productImprovement;
        this.offers = offers;
    }

    @Override
    public final Object call() {
        char[] decodedKey = {};
        // Color.argb with all zero components is 0, so the offset passed to decode is 0.
        int offset = Color.argb(0, 0, 0, 0);
        Object[] result = new Object[1];
        decode(decodedKey, offset, result);
        // Decoded before the try block, so the tag is computed on every call even when no error is
        // logged.
        String tag = ((String) result[0]).intern();
        try {
            JSONObject payload = new JSONObject();
            payload.put("consent", buildConsentJson());
            sink.submit(payload);
        } catch (JSONException e) {
            Logger3.logError(tag, e.toString());
            Logger3.logError(tag, Log.getStackTraceString(e));
        }
        return null;
    }

    private JSONObject buildConsentJson() throws JSONException {
        JSONObject consent = new JSONObject();
        consent.put("product_improvement", productImprovement);
        // Both "tips" and "offers" take the offers flag; productImprovement affects only its own
        // entry.
        consent.put("tips", offers);
        consent.put("offers", offers);
        return consent;
    }

    // Decodes an obfuscated string into result[0]; the first four chars are the mixing prefix.
    private static void decode(char[] chars, int offset, Object[] result) {
        CharDecodeState state = new CharDecodeState();
        // The key is XORed with a fixed constant before prepare uses it; the loop below relies on
        // prepare returning the four prefix chars followed by the encoded body.
        char[] decoded = CharDecodeState.prepare(key ^ 0x6132146c6e54ff15L, chars, offset);
        state.index = 4;
        while (state.index < decoded.length) {
            // state.offset is the position within the body, e.g. 0 for array index 4, and it is
            // passed to the cipher along with the raw key.
            state.offset = state.index - 4;
            decoded[state.index] = ByteCipher.instance.decode(decoded[state.index] ^ decoded[state.index % 4], state.offset, key);
            CursorStepper.advance(state, state);
        }
        // The prefix is dropped, so the result has decoded.length - 4 chars.
        result[0] = new String(decoded, 4, decoded.length - 4);
    }

    static void initKeys() {
        key = 5154783288046173785L;
    }
}
