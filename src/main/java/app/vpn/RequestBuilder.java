/*
 * Configures a prepared Volley request from a bit mask of flags and hands it to the app's queue,
 * acting as both the response and the error listener. prepareRequest works on the request held in
 * target. It can first refuse duplicates, then sets caching and a tag, and can cancel earlier
 * requests with the same tag. It then picks a retry policy and enqueues the request. decodeString
 * builds a log tag string from the static keyChars table, which the static initializer fills
 * before any call can reach it.
 */
package app.vpn;

import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.ListPreference;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;

public abstract class RequestBuilder<T> implements Response.Listener<T>, Response.ErrorListener {
    /**
     * Request that prepareRequest configures and enqueues; it must be assigned before
     * prepareRequest runs.
     */
    Request<T> target;

    /**
     * Source table read by decodeString; initKeys sets it during class initialization.
     */
    private static char[] keyChars;

    static {
        initKeys();
    }

    /**
     * Flag bits: 1 skip duplicates, 2 register the tag, 4 match by identifier alone, 8/0x10/0x20
     * retry presets, 0x40 cache the response, 0x80 exclusive tag. Returns false for a duplicate.
     */
    public final boolean prepareRequest(RequestQueue queue, String identifier, RetryPolicy handler, int flags) {
        Request<T> request = target;
        if ((flags & 1) != 0) {
            // Flags 1 and 2 together only log a warning; the request is still processed with both
            // bits honored.
            if ((flags & 2) != 0) {
                Object[] out = new Object[1];
                decodeString(new byte[]{0, 1, 1, 1, 1, 0, 0, 0, 0, 1}, false, new int[]{0, 10, 1, 0}, out);
                String key = ((String) out[0]).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(5, key, "Incompatible flag combination!");
                }
            }

            if (!TextUtils.isEmpty(identifier)) {
                String url = null;
                // With flag 4 the URL is passed as null, so a queued request with the same
                // identifier counts as a duplicate whatever its URL.
                if ((flags & 4) == 0) {
                    url = request.getUrl();
                }
                if (queue.hasMatchingRequest(identifier, url)) {
                    return false;
                }
            }

            // Runs even when the identifier is empty, so flag 1 always rejects a request whose
            // cache key is already queued.
            if (queue.hasRequestWithKey(request.getCacheKey())) {
                return false;
            }
        }

        request.setShouldCache((flags & 0x40) != 0);

        // Without an identifier the tag becomes the last URL path segment in braces, e.g.
        // ".../api/status" gives "{status}". A URL with no path segment leaves the request
        // untagged, and flag 2 has no cancel effect on this branch.
        if (identifier == null) {
            String segment = Uri.parse(request.getUrl()).getLastPathSegment();
            if (segment != null) {
                String wrapped = "{" + segment + "}";
                boolean exclusive = (flags & 0x80) != 0;
                request.setTag(new RequestTag(wrapped, exclusive));
            }
        } else {
            boolean exclusive2 = (flags & 0x80) != 0;
            RequestTag tag = new RequestTag(identifier, exclusive2);
            request.setTag(tag);
            // Cancelling before the add means only the newest request with this tag stays in the
            // queue.
            if ((flags & 2) != 0) {
                queue.cancelAll(tag);
            }
        }

        if (handler != null) {
            request.setRetryPolicy(handler);
        } else {
            RetryPolicy policy;
            // A caller-supplied policy always wins. Otherwise the first set bit in the order 8,
            // 0x10, 0x20 picks the preset, so flags 0x18 yield the 2500 ms, one-retry policy. The
            // arguments are timeout in milliseconds, retry count and backoff multiplier.
            if ((flags & 8) != 0) {
                policy = new DefaultRetryPolicy(2500, 1, 1.0f);
            } else if ((flags & 0x10) != 0) {
                policy = new DefaultRetryPolicy(1000, 2, 2.0f);
            } else if ((flags & 0x20) != 0) {
                policy = new DefaultRetryPolicy(2500, 0, 0.0f);
            } else {
                policy = new DefaultRetryPolicy(20000, 1, 0.5f);
            }
            request.setRetryPolicy(policy);
        }

        // Reports success only when the queue's add returns a non-null request.
        return queue.add(request) != null;
    }

    /**
     * Same as prepareRequest with no custom retry policy, so the flag bits alone choose the
     * preset.
     */
    public final boolean request(RequestQueue queue, String identifier, int flags) {
        boolean result = prepareRequest(queue, identifier, null, flags);
        return result;
    }

    // Decodes an obfuscated string from a slice of the key table into output[0]
    private static void decodeString(byte[] data, boolean flag, int[] keyParams, Object[] output) {
        // Holds the loop position shared with Stepper.step, which moves it inside the first loop.
        DecodeIndex index = new DecodeIndex();
        // keyParams holds, in order, the start in the table, the slice length, the value
        // subtracted from every char, and the rotation distance.
        int offsetParam = keyParams[0];
        int keyOffset = keyParams[1];
        int startIndex = keyParams[2];
        int endIndex = keyParams[3];

        char[] keyTable;
        // Every table char is transformed through CharTransform before slicing; the static field
        // itself stays unchanged.
        if (keyChars != null) {
            int len = keyChars.length;
            char[] mapped = new char[len];
            for (int i = 0; i < len; i++) {
                mapped[i] = CharTransform.transform(keyChars[i]);
            }
            keyTable = mapped;
        } else {
            keyTable = keyChars;
        }

        char[] offsetArray = new char[keyOffset];
        System.arraycopy(keyTable, offsetParam, offsetArray, 0, keyOffset);

        if (data != null) {
            char[] secondArray = new char[keyOffset];
            char prevValue = '\0';
            index.index = 0;
            while (index.index < keyOffset) {
                // A data byte of 1 selects one transform and any other value selects the other;
                // each step also takes the previous decoded char, so every output char depends on
                // all chars before it.
                char adjustedChar = data[index.index] == 1
                        ? DecoderForms.K(offsetArray[index.index], prevValue)
                        : CipherTable.CharCipher.decipher(offsetArray[index.index], prevValue);
                secondArray[index.index] = adjustedChar;
                prevValue = secondArray[index.index];
                Stepper.step(index, index);
            }
            offsetArray = secondArray;
        }

        if (endIndex > 0) {
            char[] tempArray = new char[keyOffset];
            System.arraycopy(offsetArray, 0, tempArray, 0, keyOffset);
            // Rotates the slice left by endIndex: with length 10 and endIndex 3, chars 3..9 move
            // to 0..6 and chars 0..2 move to 7..9.
            System.arraycopy(tempArray, 0, offsetArray, keyOffset - endIndex, endIndex);
            System.arraycopy(tempArray, endIndex, offsetArray, 0, keyOffset - endIndex);
        }

        if (flag) {
            char[] reversed = new char[keyOffset];
            index.index = 0;
            while (index.index < keyOffset) {
                reversed[index.index] = offsetArray[keyOffset - index.index - 1];
                index.index++;
            }
            offsetArray = reversed;
        }

        // Every char is lowered by keyParams[2]; for the call in prepareRequest that is 1.
        if (startIndex > 0) {
            index.index = 0;
            while (index.index < keyOffset) {
                offsetArray[index.index] = (char) (offsetArray[index.index] - keyParams[2]);
                index.index++;
            }
        }

        output[0] = new String(offsetArray);
    }

    static void initKeys() {
        keyChars = new char[]{'\u86c3', '\u86bb', '\u868f', '\u86bc', '\u86be', '\u868e', '\u8696', '\u868c', '\u868f',
                '\u8696'};
    }
}
