/*
 * Wraps one telemetry event as a JSON payload. The two-argument constructor copies the caller's
 * payload, adds its own "time" block with create_timestamp and a random event_id, and merges in a
 * copy of the privacy block. Before sending, addSendTimestamp stamps the same "time" block again,
 * isValid checks that every required field is present and getProductImprovement reads the consent
 * settings. The log tags and one field name come from decode, which reads the static charTable
 * that initCharTable fills in the static initializer, so that table has to be set before any
 * decode call.
 */
package app.vpn;

import android.util.Log;

import androidx.preference.ListPreference;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class Event
{
    /**
     * Owned by this instance when built by the two-argument constructor. It is shared with the
     * caller when built by the single-argument one. Every method below reads or changes this
     * object in place.
     */
    private final JSONObject payload;

    private static int stateA=1;
    private static int stateB;
    private static int stateC;
    private static int stateD=1;

    static {
        // decode reads charTable, and if the table were still null, copying the slice out of it
        // would throw a NullPointerException, so this call has to come first.
        initCharTable();
        stateA = (stateB + 67) % 128;
        if (stateA % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    public Event(JSONObject aPayload, JSONObject aPrivacy)
      throws JSONException
    {
        // Printing the object and parsing it again gives a deep copy, so the puts below never
        // touch the caller's object.
        payload = new JSONObject(aPayload.toString());

        final JSONObject time = new JSONObject();
        // creation timestamp of this event
        time.put("create_timestamp", System.currentTimeMillis());

        // add the time block which is private to this instance, so no need to clone
        payload.put("time", time);

        // generate the event id
        payload.put("event_id", UUID.randomUUID().toString());

        // merge a copy of the privacy if it is not null here
        if (aPrivacy != null) {
            // The privacy block is copied the same way before the merge, so the event never shares
            // nested objects with the caller.
            JsonUtil.mergeJson(new JSONObject(aPrivacy.toString()), payload, false);
            stateA = (stateB + 89) % 128;
        }
        stateA = (stateB + 83) % 128;
        if (stateA % 2 == 0) {
            int zero = 27 / 0;
        }
    }

    /**
     * Wraps the given payload as is, without copying it.
     *
     * @param aPayload the stored event payload
     */
    public Event(JSONObject aPayload) {
        // No copy is made here, so changes made by mergeFrom or addSendTimestamp also show in the
        // caller's object.
        payload = aPayload;
    }


    /**
     * Returns the live payload rather than a copy, so changes the caller makes alter this event.
     */
    public final JSONObject getPayload()
    {
        stateB = (stateA + 37) % 128;
        stateB = (stateA + 51) % 128;
        if (!(stateB % 2 != 0)) {
            return payload;
        } else {
            ((Object) null).hashCode();
        }
        return payload;
    }

    /**
     * @return String the String representation of the payload(JSON object).
     */
    @Override
    public final String toString() {
        stateA = (stateB + 99) % 128;
        boolean a = stateA % 2 != 0;
        String s = payload.toString();
        stateB = (stateA + 95) % 128;
        boolean b = stateB % 2 != 0;
        return s;
    }

    /**
     * @return byte array representation of the payload.
     */
    public final byte[] toBytes(String encType) throws UnsupportedEncodingException {
        stateB = (stateA + 101) % 128;
        boolean a = stateB % 2 != 0;
        // encType is a charset name, and an unknown name raises UnsupportedEncodingException to
        // the caller.
        byte[] bytes = payload.toString().getBytes(encType);
        stateB = (stateA + 87) % 128;
        if (!(stateB % 2 != 0)) {
            return bytes;
        } else {
            ((Object) null).hashCode();
        }
        return bytes;
    }

    /**
     * Takes the given jsonObject and merges it into the payload of this object.
     *
     * @param jsonObject the JSONObject
     */
    public final void mergeFrom(JSONObject jsonObject) {
        stateA = (stateB + 99) % 128;
        boolean a = stateA % 2 != 0;
        try {
            // On a JSONException the error and its stack trace are logged and the method returns
            // without rethrowing. mergeJson throws it undeclared, so the unreachable throw lets
            // this catch compile.
            if (false) {
                throw (JSONException) null;
            }
            // Unlike the privacy block in the constructor, the incoming object is merged as it is,
            // without a copy being made first.
            JsonUtil.mergeJson(jsonObject, payload, false);
        } catch (JSONException e) {
            Logger3.logError(decode(new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1, 0}, false, new int[]{0, 22, 5, 17}, new Object[1]).intern(), e.toString());
            Logger3.logError(decode(new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1, 0}, false, new int[]{0, 22, 5, 17}, new Object[1]).intern(), Log.getStackTraceString(e));
            return;
        }
        stateA = (stateB + 85) % 128;
        boolean b = stateA % 2 != 0;
    }

    public final void addSendTimestamp()
    {
        stateB = (stateA + 113) % 128;
        boolean a = stateB % 2 == 0;
        try {
            // getJSONObject throws when "time" is missing or is not an object, for example in a
            // stored payload wrapped by the single-argument constructor. The exception is then
            // logged and no send_timestamp is added.
            final JSONObject time = a ? payload.getJSONObject("time"): payload.getJSONObject("time");
            if (!a) {
                ((Object) null).hashCode();
            }
            // Calling this again on a retried send refreshes the stamp: the old value is removed
            // and the current time is stored.
            if (time.has("send_timestamp")) {
                stateA = (stateB + 57) % 128;
                boolean b = stateA % 2 == 0;
                time.remove("send_timestamp");
            }
            time.put("send_timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            Logger3.logException(decode(new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1, 0}, false, new int[]{0, 22, 5, 17}, new Object[1]).intern(), "Failed to add send_timestamp", e);
        }
    }
    /*
     * Return true if the event is considered well formed.
     */
    public final boolean isValid()
    {
        // The checks run in order and stop at the first missing field, so a payload without
        // "source" returns false before "format" is ever looked at.
        try {
            // don't send records without an event id.
            if (!payload.has("event_id")) {
                return false;
            }

            // don't send unsourced records.
            if (!payload.has("source")) {
                stateB = (stateA + 81) % 128;
                return false;
            }

            // don't send unformatted records
            if (!payload.has("format")) {
                stateB = (stateA + 43) % 128;
                return false;
            }

            // don't send tenant id less records.
            if (!payload.has("tenant_id")) {
                return false;
            }

            // don't send records without a type
            if (!payload.has("type")) {
                return false;
            }

            // don't send un-timed records
            if (!payload.has("time")) {
                stateB = (stateA + 11) % 128;
                return false;
            }
            if (!payload.getJSONObject("time").has("create_timestamp")) {
                // the result here depends on the state counter
                stateA = (stateB + 97) % 128;
                boolean has = stateA % 2 == 0;
                stateB = (stateA + 109) % 128;
                return has;
            }

            // bail if there is no consent, or product improvement is missing and sending is not forced.
            if (!payload.has("consent")) {
                stateB = (stateA + 75) % 128;
                return false;
            }
            final JSONObject consent = payload.getJSONObject("consent");
            // For example, {"force_send": true} with no product_improvement passes this check,
            // while an empty consent object fails it.
            if (!consent.has("product_improvement") && !consent.optBoolean("force_send", false)) {
                stateA = (stateB + 103) % 128;
                return false;
            }

            // check for application
            if (!payload.has("application")) {
                return false;
            }
            // check for application name
            JSONObject jsonObject = payload.getJSONObject("application");
            if (!jsonObject.has("name")) {
                return false;
            }
            // check for application version
            if (!jsonObject.has("version")) {
                stateA = (stateB + 73) % 128;
                return false;
            }
            // check for package name
            if (!jsonObject.has("package_name")) {
                stateB = (stateA + 67) % 128;
                return false;
            }

            // check for device
            if (!payload.has("device")) {
                return false;
            }
            // check for device-id
            jsonObject = payload.getJSONObject("device");
            if (!jsonObject.has("device_id")) {
                return false;
            }
            // check for manufacturer
            if (jsonObject.has("manufacturer")) {
                // check for model
                if (!jsonObject.has("model")) {
                    return false;
                }
                if (!jsonObject.has(decode(new byte[]{1, 0, 0, 0, 0, 1, 1, 1}, true, new int[]{22, 8, 0, 0}, new Object[1]).intern())) {
                    return false;
                }
                // check for display resolution
                if (!jsonObject.has("display_resolution")) {
                    return false;
                }
                // check for Operating System
                if (!jsonObject.has("operating_system")) {
                    return false;
                }
                // check for OS kind
                jsonObject = jsonObject.getJSONObject("operating_system");
                // jsonObject now points at the operating_system block, so the version checked next
                // is the OS version, not the application version.
                if (!jsonObject.has("kind")) {
                    return false;
                }
                // check for OS version
                if (!jsonObject.has("version")) {
                    return false;
                }
                return true;
            }
        } catch (JSONException e) {
            Logger3.logError(decode(new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1, 0}, false, new int[]{0, 22, 5, 17}, new Object[1]).intern(), e.toString());
            return false;
        }
        // no manufacturer
        stateA = (stateB + 89) % 128;
        if (stateA % 2 != 0) {
            return false;
        } else {
            ((Object) null).hashCode();
            return false;
        }
    }

    /**
     * @return Boolean value of the product improvement consent in the event
     * - true if allowed or if sending is forced
     * - null if nothing is explicitly set
     */
    public final Boolean getProductImprovement()
    {
        // The result has three states. It stays null when there is no consent block, or when
        // neither force_send nor product_improvement is set.
        Boolean productImprovement = null;
        stateA = (stateB + 77) % 128;
        boolean a = stateA % 2 != 0;
        try {
            final boolean hasConsent = payload.has("consent");
            if (!a) {
                ((Object) null).hashCode();
            }
            if (!hasConsent) {
                return productImprovement;
            }
            final JSONObject jsonObject = payload.getJSONObject("consent");
            // force_send wins over an explicit refusal: {"force_send": true,
            // "product_improvement": false} yields true.
            boolean force_send = jsonObject.optBoolean("force_send", false);
            if (!force_send)
            {
                if (!jsonObject.has("product_improvement")) {
                    return productImprovement;
                }
                stateA = (stateB + 117) % 128;
                // getBoolean also accepts the strings "true" and "false". Any other value throws;
                // the exception is logged and the method returns null.
                productImprovement = jsonObject.getBoolean("product_improvement");
                stateA = (stateB + 9) % 128;
            } else {
                productImprovement = true;
            }
        } catch (JSONException e) {
            Logger3.logError(decode(new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1, 0}, false, new int[]{0, 22, 5, 17}, new Object[1]).intern(), e.toString());
            Logger3.logError(decode(new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1, 0}, false, new int[]{0, 22, 5, 17}, new Object[1]).intern(), Log.getStackTraceString(e));
        }
        return productImprovement;
    }

    /**
     * Kept masked. decode unmasks a fresh copy on each call and leaves this array unchanged.
     */
    private static char[] charTable;
/**
 * params hold offset, length, shift and rotation, in that order. The steps are: unmask the table,
 * take the slice, run the optional mask chaining, rotate, optionally reverse, then subtract shift
 * from each char. The result is also stored in out[0].
 */
private static String decode(byte[] mask, boolean reverse, int[] params, Object[] out) {
    DecodeIndex cursor = new DecodeIndex();
    int offset = params[0];
    int length = params[1];
    int shift = params[2];
    int rotation = params[3];
    char[] table = charTable;
    if (table != null) {
        int tableLength;
        char[] unmasked;
        try {
            stateD = (stateC + 37) % 128;
            if (!(stateD % 2 == 0)) {
                tableLength = table.length;
                unmasked = new char[tableLength];
            } else {
                tableLength = table.length;
                unmasked = new char[tableLength];
            }
            int i = 0;
            while (i < tableLength) {
                stateD = (stateC + 73) % 128;
                if (stateD % 2 == 0) {
                    unmasked[i] = CharTable.unmask(table[i]);
                    i %= 0;
                    continue;
                }
                unmasked[i] = CharTable.unmask(table[i]);
                i++;
            }
            table = unmasked;
        } catch (Exception e) {
            throw e;
        }
    }
    // offset plus length must lie within the table, or arraycopy throws IndexOutOfBoundsException.
    // Both calls in this class stay within its 30 entries.
    char[] chars = new char[length];
    System.arraycopy(table, offset, chars, 0, length);
    if (!(mask == null)) {
        char[] mixed = new char[length];
        cursor.index = 0;
        char previous = 0;
        while (true) {
            if (!(cursor.index < length)) {
                break;
            } else if (mask[cursor.index] == 1) {
                stateD = (stateC + 79) % 128;
                if (stateD % 2 == 0) {
                    mixed[cursor.index] = DecoderForms.K(chars[cursor.index], previous);
                    int zero = 36 / 0;
                } else {
                    mixed[cursor.index] = DecoderForms.K(chars[cursor.index], previous);
                }
                previous = mixed[cursor.index];
                Stepper.step(cursor, cursor);
            } else {
                mixed[cursor.index] = CharOps.Mixer.combine(chars[cursor.index], previous);
                previous = mixed[cursor.index];
                Stepper.step(cursor, cursor);
            }
        }
        chars = mixed;
    }
    if (rotation > 0) {
        try {
            stateC = (stateD + 53) % 128;
            boolean even = stateC % 2 == 0;
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            // This is a left rotation. With length 5 and rotation 2, "abcde" becomes "cdeab":
            // copy[0..1] moves to positions 3..4 and copy[2..4] moves to 0..2.
            int split = length - rotation;
            System.arraycopy(copy, 0, chars, split, rotation);
            System.arraycopy(copy, rotation, chars, 0, split);
        } catch (Exception e) {
            throw e;
        }
    }
    if (reverse) {
        char[] reversed = new char[length];
        cursor.index = 0;
        while (cursor.index < length) {
            stateD = (stateC + 121) % 128;
            reversed[cursor.index] = chars[(length - cursor.index) - 1];
            cursor.index++;
            stateD = (stateC + 85) % 128;
        }
        stateC = (stateD + 1) % 128;
        chars = reversed;
    }
    if (shift > 0) {
        cursor.index = 0;
        while (cursor.index < length) {
            // params[2] is the same value as shift, so every char is lowered by shift.
            chars[cursor.index] = (char) (chars[cursor.index] - params[2]);
            cursor.index++;
        }
    }
    out[0] = new String(chars);
    return (String) out[0];
}

    /**
     * Fills the masked table that decode reads. It runs once, from the static initializer.
     */
    static void initCharTable() {
        charTable = new char[]{'\u86d7', '\u868a', '\u868e', '\u86b0', '\u86a4', '\u8685', '\u8694', '\u869a', '\u869a',
                '\u8692', '\u868a', '\u868e', '\u86bc', '\u8680', '\u8690', '\u868c', '\u8694', '\u868b', '\u8685',
                '\u8694', '\u869a', '\u869a', '\u86d0', '\u8684', '\u8686', '\u8689', '\u868c', '\u8688', '\u8685',
                '\u8684'};
    }

    }
