/*
 * Builds a JSONObject of campaign attribution fields from constructor arguments, which getParams
 * later hands back. The constructor delegates to populate. populate turns a null origin into an
 * empty string. When no referrer URL is given, it also turns a null source, campaign or medium
 * into an empty string. When a referrer URL is given, those three keep their nulls and are left
 * out. Term, content and referrer URL are added only when they are non-null. A JSONException while
 * filling the object is logged through Logger3 twice, with tags produced by decode from the static
 * table that the static initializer loads.
 */
package app.vpn;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects campaign attribution parameters into a JSON object.
 */
public final class CampaignParams {
    private static int cipherState;
    private static int cipherPhase = 1;
    private static byte[] cipherBytes;
    private static int cipherIndex;
    private static int cipherLength;
    private static int cipherSeed;
    private static short[] cipherShorts;
    private static int flowState = 1;
    private static int flowPhase;
    /**
     * Filled once during construction and returned as this same instance by getParams, so every
     * caller shares and can change one object.
     */
    private final JSONObject params = new JSONObject();

    static {
        // decode reads cipherBytes, cipherLength, cipherIndex and cipherSeed, so the tables must
        // be loaded here before any instance can reach the error path.
        loadCipherTable();
        KeyEvent.getDeadChar(0, 0);
        KeyEvent.keyCodeFromString("");
        ViewConfiguration.getMaximumFlingVelocity();
        ViewConfiguration.getWindowTouchSlop();
        TextUtils.lastIndexOf("", '0');
        int step = flowState + 109;
        flowPhase = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * The reserved slot and extraParams are passed as null, so populate never receives them from
     * this constructor.
     */
    public CampaignParams(String origin, String source, String campaign, String medium, String term, String content,
            String referrerUrl) {
        populate(origin, source, campaign, medium, null, term, content, referrerUrl, null);
    }

    private void populate(String origin, String source, String campaign, String medium, String reserved, String term,
            String content, String referrerUrl, JSONObject extraParams) {
        // Origin is written unconditionally, so after a successful fill the "origin" key is always
        // present, as "" when null was passed.
        String originValue = origin == null ? "" : origin;
        String sourceValue;
        String campaignValue;
        String mediumValue;
        // Example: with referrerUrl null, source null and campaign "spring", the result holds
        // source "", campaign "spring" and medium "". With referrerUrl "x" and source null,
        // "source" is absent and "referrer_url" is "x".
        if (referrerUrl == null) {
            int step = flowPhase + 41;
            flowState = step % 128;
            if (step % 2 == 0) {
                int trap = 87 / 0;
            }
            if (source != null) {
                sourceValue = source;
            } else {
                int next = flowState + 61;
                flowPhase = next % 128;
                next = flowPhase + 107;
                flowState = next % 128;
                sourceValue = "";
            }
            campaignValue = campaign == null ? "" : campaign;
            mediumValue = medium == null ? "" : medium;
        } else {
            sourceValue = source;
            campaignValue = campaign;
            mediumValue = medium;
        }
        // Each key is written at most once, into a fresh object, so put never overwrites an
        // earlier value here.
        try {
            params.put("origin", originValue);
            if (sourceValue != null) {
                params.put("source", sourceValue);
            }
            if (campaignValue != null) {
                params.put("campaign", campaignValue);
            }
            if (mediumValue != null) {
                params.put("medium", mediumValue);
            }
            if (term != null) {
                int step = flowPhase + 33;
                flowState = step % 128;
                params.put("term", term);
            }
            if (content != null) {
                int step = flowPhase + 35;
                flowState = step % 128;
                params.put("content", content);
                if (step % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
            }
            if (referrerUrl != null) {
                params.put("referrer_url", referrerUrl);
            }
        } catch (JSONException e) {
            // Derives the four decode inputs from platform calls and uses the decoded string as
            // the tag for logging the exception message.
            int seed = 1662253239 + ExpandableListView.getPackedPositionGroup(0L);
            int offset = -1663466926 - (android.os.Process.getThreadPriority(0) + 20 >> 6);
            long uptimeMillis = SystemClock.uptimeMillis();
            int lengthKey = -2 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1);
            byte xorKey = (byte) View.getDefaultSize(0, 0);
            short shift = (short) ExpandableListView.getPackedPositionType(0L);
            Object[] out = new Object[1];
            decode(seed, offset, lengthKey, xorKey, shift, out);
            Logger3.logError(((String) out[0]).intern(), e.toString());
            // The second tag, for the stack-trace entry, is built the same way from different
            // platform calls.
            int traceSeed = 1662253238 - TextUtils.lastIndexOf("", '0', 0, 0);
            int traceOffset = -1663466926 - (ViewConfiguration.getTapTimeout() >> 16);
            int traceLengthKey = TextUtils.getOffsetAfter("", 0) - 3;
            byte traceXorKey = (byte) (ViewConfiguration.getDoubleTapTimeout() >> 16);
            long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
            short traceShift = (short) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) - 1);
            Object[] traceOut = new Object[1];
            decode(traceSeed, traceOffset, traceLengthKey, traceXorKey, traceShift, traceOut);
            Logger3.logError(((String) traceOut[0]).intern(), Log.getStackTraceString(e));
        }
    }

    /**
     * Returns the live object, not a copy, so later changes by a caller show up in every later
     * call.
     */
    final JSONObject getParams() {
        int step = flowPhase + 1;
        flowState = step % 128;
        if (step % 2 != 0) {
            return params;
        }
        JSONObject result = params;
        int trap = 25 / 0;
        return result;
    }

    /**
     * Decodes an obfuscated string constant into out[0].
     */
    private static void decode(int seed, int offset, int lengthKey, byte xorKey, short shift, Object[] out) {
        CharCursor cursor = new CharCursor();
        StringBuilder builder = new StringBuilder();
        // IndexMath.mix combines lengthKey with cipherLength; a result of -1 means the length must
        // instead be read from the table below.
        int length = IndexMath.mix(lengthKey, cipherLength);
        int fromTable;
        if (length == -1) {
            int step = cipherPhase + 21;
            cipherState = step % 128;
            fromTable = 1;
        } else {
            fromTable = 0;
        }
        if (fromTable != 0) {
            int step = cipherState + 63;
            cipherPhase = step % 128;
            byte[] table = cipherBytes;
            if (step % 2 == 0) {
                ((Object) null).hashCode();
            }
            if (table != null) {
                int tableLength = table.length;
                byte[] unmasked = new byte[tableLength];
                int position = 0;
                while (position < tableLength) {
                    int next = cipherState + 29;
                    cipherPhase = next % 128;
                    unmasked[position] = ByteMask.shared.unmask(table[position]);
                    if (next % 2 != 0) {
                        position++;
                    }
                }
                table = unmasked;
            }
            if (table != null) {
                length = (byte) ((byte) (int) (cipherBytes[IndexMath.mix(offset, cipherIndex)] ^ 0xbc039894b228aef8L)
                        + (int) (cipherLength ^ 0xbc039894b228aef8L));
            } else {
                length = (short) ((short) (int) (cipherShorts[(int) (cipherIndex ^ 0xbc039894b228aef8L) + offset]
                        ^ 0xbc039894b228aef8L) + (int) (cipherLength ^ 0xbc039894b228aef8L));
            }
        }
        // A length of zero or less skips building entirely, leaving out[0] as an empty string.
        if (length > 0) {
            int step = cipherState + 125;
            cipherPhase = step % 128;
            int start;
            if (step % 2 != 0) {
                start = offset + length - 2 + (int) (cipherIndex ^ 0xbc039894b228aef8L);
            } else {
                start = (offset / length << 2) % (int) (cipherIndex ^ 0xbc039894b228aef8L);
            }
            int extra;
            if (fromTable != 0) {
                extra = 1;
            } else {
                int next = cipherState + 23;
                cipherPhase = next % 128;
                extra = 0;
            }
            // The first character comes from NativeTask.begin; the loop below derives each later
            // one from its predecessor.
            cursor.index = start + extra;
            ((StringBuilder) NativeTask.begin(cursor, seed, cipherSeed, builder)).append(cursor.current);
            cursor.previous = cursor.current;
            byte[] table = cipherBytes;
            if (table != null) {
                int next = cipherPhase + 123;
                cipherState = next % 128;
                int tableLength = table.length;
                byte[] unmasked = new byte[tableLength];
                for (int position = 0; position < tableLength; position++) {
                    int inner = cipherState + 21;
                    cipherPhase = inner % 128;
                    unmasked[position] = (byte) (int) (table[position] ^ 0xbc039894b228aef8L);
                }
                table = unmasked;
            }
            boolean useBytes = table != null;
            cursor.count = 1;
            // Each character is the previous one plus ((entry + shift) ^ xorKey), with
            // cursor.index walking backwards through the table. Example: previous 'a' (97), entry
            // 3, shift 0, xorKey 0 gives 'd' (100). After the first character, length - 1 more
            // entries are read.
            while (cursor.count < length) {
                if (useBytes) {
                    int next = cipherPhase + 9;
                    cipherState = next % 128;
                    byte value = (byte) (int) (cipherBytes[cursor.index--] ^ 0xbc039894b228aef8L);
                    cursor.current = (char) (cursor.previous + ((byte) (value + shift) ^ xorKey));
                } else {
                    short value = (short) (int) (cipherShorts[cursor.index--] ^ 0xbc039894b228aef8L);
                    cursor.current = (char) (cursor.previous + ((short) (value + shift) ^ xorKey));
                }
                builder.append(cursor.current);
                cursor.previous = cursor.current;
                cursor.count++;
            }
        }
        // out[0] always receives a String, which may be empty.
        out[0] = builder.toString();
    }

    /**
     * Assigns the byte table and the three integer keys that decode combines with its arguments;
     * cipherShorts is left untouched here.
     */
    static void loadCipherTable() {
        cipherBytes = new byte[]{-20, 21, -21, -27, 37, 1, -3, 13, -9, 2, 1, -23, -20, -25, 57, -12, 4, 11, 6, -7, -5,
                -29};
        cipherLength = -1305956614;
        cipherIndex = -787557546;
        cipherSeed = 784640358;
    }
}
