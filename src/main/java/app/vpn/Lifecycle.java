/*
 * Wraps a Volley JsonObjectRequest, stored in the inherited target field, and acts as both its
 * success and error listener. The constructors turn an optional JSONObject of headers into a
 * string map and pick Volley method 0 (GET) or 1 (POST) depending on whether a payload is given.
 * The anonymous request subclass reads headers, body and priority back from the outer instance.
 * Successful replies go through checkFailure, which lets a static Validator claim certain "fail"
 * replies before the rest reach the abstract parseError. Transport errors are wrapped in an
 * ErrorDescriptor and passed to dispatch.
 */
package app.vpn;

import android.graphics.Color;
import android.widget.ExpandableListView;


import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telteno.fs3d.ByteMixer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Lifecycle extends RequestBuilder {
    private static int cipherIndex;
    private static int cipherCounter = 1;
    private static long keyLong;
    private static int scratchCounter = 1;
    private static char keyChar;
    private static int keyInt;
    private static int scratchIndex;

    /**
     * Priority reported by the wrapped request's getPriority; the private constructor sets it to
     * NORMAL.
     */
    private Request.Priority dataType;
    /**
     * Static and shared by every instance; while it is null, checkFailure sends every reply
     * straight to parseError.
     */
    private static Validator errorHandler;

    /**
     * Receives transport-level failures from onErrorResponse, tagged with the request URL.
     */
    protected abstract void dispatch(ErrorDescriptor errorDescriptor);

    /**
     * Header map built from the headers JSONObject; it stays null when none were given, and
     * getHeaders then falls back to Volley's defaults.
     */
    private Map<String, String> extras;

    /**
     * Receives every successful reply that the validator does not claim, not only error replies.
     */
    protected abstract void parseError(JSONObject json);

    // Decodes an obfuscated string literal into out[0].
    private static void decodeString(char[] key, char[] data, char[] seed, int keyOffset, char seedMask, Object[] out) {
        // The work is done on copies, so seedMask and keyOffset never alter the caller's arrays
        // between calls.
        char[] seedCopy = new char[seed.length];
        char[] keyCopy = new char[key.length];
        System.arraycopy(seed, 0, seedCopy, 0, seed.length);
        System.arraycopy(key, 0, keyCopy, 0, key.length);
        seedCopy[0] = (char) (seedCopy[0] ^ seedMask);
        keyCopy[2] = (char) (keyCopy[2] + keyOffset);
        char[] result = new char[data.length];
        CipherState3 cipherState = new CipherState3();
        cipherState.index = 0;
        // Each step picks source and target key slots from cipherState and rewrites key and seed
        // at the target slot, so every output char depends on all earlier steps and the order
        // cannot change.
        while (cipherState.index < data.length) {
            int next = cipherIndex + 5;
            cipherCounter = next % 128;
            int from = IndexCalculator.sourceIndex(cipherState);
            int to = ByteParser.keyIndexer.targetIndex(cipherState);
            ByteMixer.mix(cipherState, seedCopy[cipherState.index % 4] * 32718, keyCopy[from]);
            keyCopy[to] = DecoderForms.T(seedCopy[to] * 32718, keyCopy[from]);
            seedCopy[to] = cipherState.value;
            int position = cipherState.index;
            char dataChar = data[cipherState.index];
            // Mixes in the three static key fields, so initConstants must already have run; the
            // static initializer makes sure of that.
            result[position] = (char) (int) (seedCopy[to] ^ dataChar ^ (keyLong ^ 0xF515545DD45037E0L) ^ (int) (keyInt ^ 0xF515545DD45037E0L)
                    ^ (char) (int) (keyChar ^ 0xF515545DD45037E0L));
            cipherState.index++;
            next = cipherCounter + 99;
            cipherIndex = next % 128;
        }
        out[0] = new String(result);
    }

    /**
     * Replaces the validator for all instances, including requests already built, because
     * checkFailure reads the static field only when a reply arrives.
     */
    public static void setValidator(Validator validator) {
        int next = scratchIndex + 31;
        scratchCounter = next % 128;
        errorHandler = validator;
        next = scratchIndex + 25;
        scratchCounter = next % 128;
    }

    public Lifecycle(String mode) {
        this(mode, null);
    }

    public Lifecycle(String mode, JSONObject param) {
        this(mode, param, null);
    }

    public Lifecycle(String mode, JSONObject param, JSONObject headers) {
        // resolveMode gives 0 when param is null and 1 otherwise. That value becomes the first
        // JsonObjectRequest argument.
        this(resolveMode(param), mode, param, headers);
    }

    private static int resolveMode(JSONObject param) {
        if (param == null) {
            int next = scratchCounter + 57;
            scratchIndex = next % 128;
            next = scratchIndex + 1;
            scratchCounter = next % 128;
            return 0;
        }
        return 1;
    }

    /**
     * Despite the parameter names, the first argument is the Volley method code and the second is
     * the URL, matching the JsonObjectRequest argument order.
     */
    private Lifecycle(int url, String body, JSONObject payload, JSONObject headers) {
        this.dataType = Request.Priority.NORMAL;
        // Each header value is stored via toString; a key whose get throws is skipped silently.
        if (headers != null) {
            this.extras = new HashMap<>();
            Iterator<String> it = headers.keys();
            int next = scratchIndex + 111;
            scratchCounter = next % 128;
            while (it.hasNext()) {
                next = scratchIndex + 115;
                scratchCounter = next % 128;
                String name = it.next();
                try {
                    this.extras.put(name, headers.get(name).toString());
                } catch (JSONException ignored) {
                }
            }
        }
        // Passing this as both listeners routes Volley's callbacks to onResponse and
        // onErrorResponse.
        this.target = new JsonObjectRequest(url, body, payload, this, this) {
            @Override
            public final Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                int statusCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }

            @Override
            public final Map<String, String> getHeaders() throws AuthFailureError {
                // When custom headers exist they replace Volley's header map entirely rather than
                // merging with it.
                if (extrasOf(Lifecycle.this) != null) {
                    return extrasOf(Lifecycle.this);
                }
                return super.getHeaders();
            }

            @Override
            public final byte[] getBody() {
                // Lets subclasses rewrite the serialized JSON bytes before they are sent.
                return Lifecycle.this.transformBody(super.getBody());
            }

            @Override
            public final Request.Priority getPriority() {
                return priorityOf(Lifecycle.this);
            }
        };
    }

    /**
     * Static accessor the anonymous request uses to read the outer instance's priority.
     */
    static Request.Priority priorityOf(Lifecycle request) {
        int next = scratchIndex + 101;
        scratchCounter = next % 128;
        Request.Priority priority = request.dataType;
        next = scratchCounter + 101;
        scratchIndex = next % 128;
        return priority;
    }

    /**
     * Returns the instance's header map, or null when no headers were supplied.
     */
    static Map<String, String> extrasOf(Lifecycle request) {
        int next = scratchIndex + 93;
        scratchCounter = next % 128;
        Map<String, String> result = request.extras;
        if (next % 2 == 0) {
            int crash = 64 / 0;
        }
        next = scratchCounter + 69;
        scratchIndex = next % 128;
        if (next % 2 != 0) {
            ((Object) null).hashCode();
        }
        return result;
    }

    /**
     * Default hook returns the body unchanged; subclasses may override it.
     */
    protected byte[] transformBody(byte[] body) {
        int next = scratchCounter + 83;
        scratchIndex = next % 128;
        next = scratchCounter + 43;
        scratchIndex = next % 128;
        if (next % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return body;
    }

    @Override
    public final void onResponse(Object response) {
        int next = scratchIndex + 23;
        scratchCounter = next % 128;
        JSONObject json = (JSONObject) response;
        checkFailure(json);
        next = scratchCounter + 3;
        scratchIndex = next % 128;
        if (next % 2 == 0) {
            return;
        }
        int crash = 70 / 0;
    }

    /**
     * Example: with a validator set, a reply whose runtime-named field equals "fail" and whose
     * reason is "upgrade-required" is consumed if validate returns true; with reason "other", or
     * if validate returns false, it goes to parseError.
     */
    private void checkFailure(JSONObject json) {
        int next = scratchIndex + 47;
        scratchCounter = next % 128;
        if (next % 2 == 0) {
            ((Object) null).hashCode();
        }
        if (errorHandler != null) {
            // optString yields an empty string when reason is absent, so the equals checks below
            // never see null.
            String reason = json.optString("reason");
            Object[] decoded = new Object[1];
            char[] key = {'\u1a4f', '\ub45f', '\ub6e0', '\u51f9'};
            char[] data = {'\u1391', '\ua2bf', '\uab7a', '\u41f1', '\u1623', '\ua793'};
            char[] seed = {'\u9200', '\u754c', '\u7a16', '\uce0b'};
            int green = Color.green(0);
            // The field name compared against "fail" is produced by decodeString from fixed arrays
            // and from framework calls on constant inputs.
            decodeString(key, data, seed, green, (char) (2938 - ExpandableListView.getPackedPositionGroup(0L)), decoded);
            if (json.optString(((String) decoded[0]).intern(), "").equals("fail")) {
                next = scratchCounter + 93;
                scratchIndex = next % 128;
                boolean upgradeRequired = reason.equals("upgrade-required");
                if (next % 2 != 0) {
                    int crash = 7 / 0;
                }
                boolean handledReason = upgradeRequired;
                if (!upgradeRequired) {
                    next = scratchIndex + 31;
                    scratchCounter = next % 128;
                    handledReason = reason.equals("arbitrary-error");
                }
                // Only these two reasons can be claimed, and only when validate returns true;
                // everything else falls through to parseError.
                if (handledReason && errorHandler.validate(json)) {
                    return;
                }
            }
        }
        parseError(json);
        next = scratchIndex + 69;
        scratchCounter = next % 128;
        if (next % 2 == 0) {
            int crash = 40 / 0;
        }
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        // target.getUrl() lets dispatch know which request failed.
        dispatch(new ErrorDescriptor(target.getUrl(), volleyError));
        int next = scratchCounter + 25;
        scratchIndex = next % 128;
    }

    /**
     * Volley reads this through getPriority, so set it before the request is queued for it to
     * affect ordering.
     */
    public final void setDataType(Request.Priority priority) {
        int next = scratchIndex + 31;
        scratchCounter = next % 128;
        if (next % 2 == 0) {
            dataType = priority;
            int length = ((Object[]) null).length;
            return;
        }
        dataType = priority;
    }

    static {
        // Runs before any instance exists, so the key fields are set before decodeString can use
        // them.
        initConstants();
        Color.alpha(0);
        Color.green(0);
        int next = scratchCounter + 45;
        scratchIndex = next % 128;
    }

    static void initConstants() {
        keyLong = -6562621253997351505L;
        keyChar = '\u37e0';
        keyInt = -732940320;
    }

    /**
     * Implementations return true to claim a "fail" reply carrying one of the two handled reasons,
     * which keeps it from reaching parseError.
     */
    public interface Validator {
        boolean validate(JSONObject json);
    }
}
