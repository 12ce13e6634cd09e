/*
 * Wraps a version string and a data object into one JSON object of the form {"version", "data"}.
 * It builds the object in the constructor and returns it through getPayload. Construction failures
 * are logged through Logger3 under tags that decode builds from the static key set by initKeys.
 */
package app.vpn;

import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceScreen;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionedJsonPayload {
    private static long key;
    private final JSONObject payload;

    static {
        initKeys();
    }

    public VersionedJsonPayload(String version, JSONObject data) {
        payload = new JSONObject();
        try {
            payload.put("version", version);
            // Round-tripping through toString makes a separate copy, so later changes to the
            // caller's data do not reach this payload.
            payload.put("data", new JSONObject(data.toString()));
        } catch (JSONException e) {
            char[] decodedKey = {};
            // TextUtils.indexOf of empty in empty is 0, so the seed is 17137; the second seed adds
            // the sign of the minimum volume.
            int seed = TextUtils.indexOf("", "") + 17137;
            Object[] result = new Object[1];
            decode(decodedKey, seed, result);
            Logger3.logError(((String) result[0]).intern(), e.toString());
            char[] decodedKey2 = {};
            float minVolume = AudioTrack.getMinVolume();
            int seed2 = (minVolume > 0.0f ? 1 : (minVolume == 0.0f ? 0 : -1)) + 17137;
            Object[] result2 = new Object[1];
            decode(decodedKey2, seed2, result2);
            Logger3.logError(((String) result2[0]).intern(), Log.getStackTraceString(e));
        }
    }

    final JSONObject getPayload() {
        // Returns the internal object itself, so callers that modify it change this payload.
        return payload;
    }

    // Decodes an obfuscated string into result[0].
    private static void decode(char[] chars, int seed, Object[] result) {
        SeedCursor cursor = new SeedCursor();
        cursor.seed = seed;
        int length = chars.length;
        long[] values = new long[length];
        cursor.index = 0;
        while (cursor.index < chars.length) {
            // The first pass hashes each char with the cursor state and XORs it with the key mixed
            // with a fixed constant, keeping full 64-bit values.
            values[cursor.index] = CharHasher.hash(chars[cursor.index], cursor, cursor) ^ (key ^ 0xafa20f2fd15dcc84L);
            DecoderForms.M(cursor, cursor);
        }
        char[] out = new char[length];
        cursor.index = 0;
        while (cursor.index < chars.length) {
            // The second pass keeps only the low 16 bits of each value as the output char.
            out[cursor.index] = (char) (int) values[cursor.index];
            DecoderForms.M(cursor, cursor);
        }
        result[0] = new String(out);
    }

    static void initKeys() {
        key = 620161775876454715L;
    }
}
