/*
 * Holds two kinds of metric record, each turned into a JSONObject by its toJson. One is a named
 * event with a map of values and a timestamp; the other is a named numeric sample over a time
 * period. When a put fails, toJson builds two log tags by running its class's decode over inline
 * arrays and logs the exception text and the stack trace through Logger3. Each nested class has
 * its own static key fields, which initKeys sets from the static initializer and decode reads,
 * plus static counters that its methods update.
 */
package app.vpn;

import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.Map;

import com.telteno.fs3d.ByteMixer;

import org.json.JSONException;
import org.json.JSONObject;

public final class PerfMetrics {
    public static final class EventRecord {
        // Fields
        private final String name;
        private final JSONObject jsonObject;
        private final long timestamp;

        // Constructor
        public EventRecord(String name, Map values, long timestamp) {
            this.name = name;
            jsonObject = new JSONObject(values);
            this.timestamp = timestamp;
        }

        // Methods
        public final JSONObject toJson() {
            // Output shape is {"name":..., "value":{...values}, "timestamp":millis}. A null name
            // leaves that key out, because JSONObject.put with a null value removes the mapping.
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", name);
                obj.put("value", jsonObject);
                obj.put("timestamp", timestamp);
                int next = stateD + 121;
                stateC = next % 128;
                int parity = next % 2;
            } catch (final JSONException e) {
                char[] shuffleSource = {};
                char[] data = {};
                char[] keySource = {};
                int offset = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 1382079173;
                float length = PointF.length(0.0F, 0.0F);
                // The ternary maps the length's sign to -1, 0 or 1. The length of (0, 0) is 0, so
                // the mask is 23247.
                char mask = (char) ((length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 23247);
                Object[] result = new Object[1];
                decode(shuffleSource, data, keySource, offset, mask, result);
                // The exception text and the full stack trace are logged as two separate entries,
                // each under its own decoded tag.
                Logger3.logError(((String) result[0]).intern(), e.toString());
                char[] shuffleSource2 = {};
                char[] data2 = {};
                char[] keySource2 = {};
                // For any edge slop under 65536, the shift contributes 0, so offset2 equals the
                // first offset.
                int offset2 = (ViewConfiguration.getEdgeSlop() >> 16) + 1382079173;
                long uptimeMillis = SystemClock.uptimeMillis();
                // Uptime is positive on a running device, so the sign term is 1 and mask2 is 23248
                // - 1 = 23247, the same as the first mask.
                char mask2 = (char) (23248 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1));
                Object[] result2 = new Object[1];
                decode(shuffleSource2, data2, keySource2, offset2, mask2, result2);
                Logger3.logError(((String) result2[0]).intern(), Log.getStackTraceString(e));
            }
            int next = stateD + 121;
            stateC = next % 128;
            if (next % 2 == 0) {
                return obj;
            }
            int zero = 21 / 0;
            return obj;
        }

        /**
         * The static initializer calls this, so the three key fields are set before decode first
         * runs.
         */
        static void initKeys() {
            keyLong = -4021316511159671844L;
            keyChar = '\u37e0';
            keyInt = -732940320;
        }

        // Decodes an obfuscated string into result[0].
        private static void decode(char[] shuffleSource, char[] data, char[] keySource, int offset, char mask, Object[] result) {
            CipherState3 state = new CipherState3();
            int keyLen = keySource.length;
            char[] xorKey = new char[keyLen];
            int shuffleLen = shuffleSource.length;
            char[] shuffled = new char[shuffleLen];
            // Working copies let the in-place edits below leave the caller's arrays unchanged.
            System.arraycopy(keySource, 0, xorKey, 0, keyLen);
            System.arraycopy(shuffleSource, 0, shuffled, 0, shuffleLen);
            // Folding mask into the first key char and offset into the third shuffle char makes
            // the output depend on both arguments. This needs at least one key char and three
            // shuffle chars.
            xorKey[0] ^= mask;
            shuffled[2] += (char) offset;
            int dataLen = data.length;
            char[] decoded = new char[dataLen];
            state.position = 0;
            int next = cursorB + 109;
            cursorA = next % 128;
            int parity = next % 2;
            // Produces one output char per data char; state.position is the cursor shared with the
            // index helpers called below.
            while (state.position < dataLen) {
                int step = cursorB + 11;
                cursorA = step % 128;
                int stepParity = step % 2;
                int sourceIndex = IndexCalculator.sourceIndex(state);
                int targetIndex = ByteParser.KeyIndexer.targetIndex(state);
                // The key char fed to the mix is picked at position % 4, so only key indices 0 to
                // 3 are read here.
                ByteMixer.mix(state, xorKey[state.position % 4] * 32718, shuffled[sourceIndex]);
                shuffled[targetIndex] = DecoderForms.T(xorKey[targetIndex] * 32718, shuffled[sourceIndex]);
                // Writing state.value back into the key makes each later character depend on those
                // before it, so data has to be processed from index 0 in order.
                xorKey[targetIndex] = state.value;
                int cur = state.position;
                char plain = data[state.position];
                // Each key field is XORed with the same 64-bit constant and narrowed: keyLong
                // stays long, keyInt is cut to int and keyChar to char. Only the low 16 bits of
                // the result survive the final cast to char.
                decoded[cur] = (char) (int) (xorKey[targetIndex] ^ plain ^ (keyLong ^ 0xf515545dd45037e0L)
                        ^ (int) (keyInt ^ 0xf515545dd45037e0L)
                        ^ (char) (int) (keyChar ^ 0xf515545dd45037e0L));
                state.position++;
            }
            String str = new String(decoded);
            // The string goes back through the one-element array, which the caller reads as
            // result[0].
            result[0] = str;
        }

        // Static fields
        private static int cursorA;
        /**
         * Every decode call rewrites cursorA from cursorB modulo 128. Neither cursor feeds into
         * the decoded characters.
         */
        private static int cursorB = 1;
        private static char keyChar;
        private static int keyInt;
        private static long keyLong;
        private static int stateC;
        private static int stateD;

        // Static initializer
        static {
            // Loading the class runs initKeys first, so toJson's error path always finds the key
            // fields set.
            stateD = 1;
            initKeys();
            ImageFormat.getBitsPerPixel(0);
            ExpandableListView.getPackedPositionType(0L);
            int next = stateC + 81;
            stateD = next % 128;
            int parity = next % 2;
        }
    }

    /**
     * Serialises as {"name", "value", "period_start", "period_end"}, with the period bounds as raw
     * longs.
     */
    public static final class ValueSample {
        // Fields
        private long periodEnd;
        private long periodStart;
        private String name;
        private double value;

        static {
            // These names refer to ValueSample's own stateD, keyChar and keyBuf, not
            // EventRecord's. This block comes before the field declarations, so an initializer
            // later added to keyChar or keyBuf would overwrite what initKeys sets here.
            stateD = 1;
            initKeys();
            TextUtils.lastIndexOf("", '0', 0);
            ViewConfiguration.getKeyRepeatTimeout();
            int next = ValueSample.stateC + 107;
            stateD = next % 128;
            int parity = next % 2;
        }

        public final JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", name);
                // The value is a double, and JSONObject.put rejects NaN and infinities with
                // JSONException. In that case name is already in obj and both period keys are
                // missing.
                obj.put("value", value);
                obj.put("period_start", periodStart);
                obj.put("period_end", periodEnd);

            } catch (JSONException e) {
                // A packed position of 0L is a group position, so getPackedPositionChild returns
                // -1 and count is 31, an odd length.
                int count = ExpandableListView.getPackedPositionChild(0L) + 32;
                // For any scroll delay under 65536 ms the shift is 0 and key is 113; with positive
                // CPU time below, key2 is also 113.
                byte key = (byte) (113 - (ViewConfiguration.getScrollDefaultDelay() >> 16));
                char[] encoded = {};
                Object[] result = new Object[1];
                decode(count, key, encoded, result);
                Logger3.logError(((String) result[0]).intern(), e.toString());
                int count2 = TextUtils.indexOf("", "") + 31;
                long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                byte key2 = (byte) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 112);
                char[] encoded2 = {};
                Object[] result2 = new Object[1];
                decode(count2, key2, encoded2, result2);
                Logger3.logError(((String) result2[0]).intern(), Log.getStackTraceString(e));
            }
            // The explicit remainder n - (n / 128) * 128 equals n % 128 for non-negative n.
            int n = stateD + 65;
            stateC = n - (n / 128) * 128;
            int n2 = n % 2;
            return obj;
        }

        /**
         * keyChar becomes the grid width and keyBuf the lookup table once decode passes them
         * through CharMapper.map.
         */
        static void initKeys() {
            keyChar = '\ub3ef';
            keyBuf = new char[]{};
        }

        // Decodes an obfuscated string, two characters at a time, into result[0].
        private static void decode(int count, byte key, char[] arr, Object[] result) {
            try {
                CipherState state = new CipherState();
                char[] dataCopy = keyBuf;
                char[] data;
                // A null keyBuf passes through as null. Otherwise each char is mapped into a new
                // array, leaving keyBuf itself unmodified.
                if (dataCopy != null) {
                    int dataLen = dataCopy.length;
                    data = new char[dataLen];
                    for (int i = 0; i < dataLen; i = i + 1) {
                        data[i] = CharMapper.map(dataCopy[i]);
                    }
                } else {
                    data = dataCopy;
                }
                // codeChar is the row width of data, so a grid cell's index is row * codeChar +
                // column.
                char codeChar = CharMapper.map(keyChar);
                char[] resultArr = new char[count];
                int pairLen;
                if (count % 2 != 0) {
                    int next = cursorA + 115;
                    cursorB = next % 128;
                    if (next % 2 == 0) {
                        pairLen = count + 44;
                        resultArr[pairLen] = (char) (arr[pairLen] >> key);
                    } else {
                        // With an odd count, the last char is decoded alone by subtracting key,
                        // which leaves an even pairLen for the loop: count 31 gives pairLen 30.
                        pairLen = count - 1;
                        resultArr[pairLen] = (char) (arr[pairLen] - key);
                    }
                } else {
                    pairLen = count;
                }
                // A pairLen of 0 or 1 leaves no pair to process, so the loop is skipped.
                if (pairLen > 1) {
                    int next = cursorB + 15;
                    cursorA = next % 128;
                    int parity = next % 2;
                    state.position = 0;
                    while (state.position < pairLen) {
                        int step = cursorB + 89;
                        cursorA = step % 128;
                        pair: {
                            if (step % 2 != 0) {
                                state.first = arr[state.position];
                                state.second = arr[state.position % 0];
                                if (state.first == state.second) {
                                    resultArr[state.position] = (char) (state.first - key);
                                    resultArr[state.position + 1] = (char) (state.second - key);
                                    break pair;
                                }
                            } else {
                                state.first = arr[state.position];
                                state.second = arr[state.position + 1];
                                // Two equal chars are not looked up in the grid; key is simply
                                // subtracted from each.
                                if (state.first == state.second) {
                                    resultArr[state.position] = (char) (state.first - key);
                                    resultArr[state.position + 1] = (char) (state.second - key);
                                    break pair;
                                }
                            }
                            // The lookup used is chosen by comparing locate's result with
                            // state.secondColumn, then by whether the two rows match.
                            if (CipherMath.locate(state, state, codeChar, state, state, codeChar, state, state, codeChar, state, state, codeChar, state) == state.secondColumn) {
                                int found = cursorB + 57;
                                cursorA = found % 128;
                                int foundParity = found % 2;
                                int firstIndex = Mixer.pairIndex(state, state, codeChar, codeChar, state, state, codeChar, codeChar, state, codeChar, state);
                                int secondIndex = state.secondRow * codeChar + state.secondColumn;
                                resultArr[state.position] = data[firstIndex];
                                resultArr[state.position + 1] = data[secondIndex];
                            } else if (state.firstRow == state.secondRow) {
                                // Same row: both columns move one step left and wrap around.
                                // Adding codeChar - 1 instead of subtracting 1 keeps the value
                                // non-negative; with width 5, column 0 becomes 4.
                                state.firstColumn = (state.firstColumn + codeChar - 1) % codeChar;
                                state.secondColumn = (state.secondColumn + codeChar - 1) % codeChar;
                                int firstIndex = state.firstRow * codeChar + state.firstColumn;
                                int secondIndex = state.secondRow * codeChar + state.secondColumn;
                                resultArr[state.position] = data[firstIndex];
                                resultArr[state.position + 1] = data[secondIndex];
                            } else {
                                // Different rows: each char takes the other's column within its
                                // own row, the opposite corners of the rectangle the two span.
                                int firstIndex = state.firstRow * codeChar + state.secondColumn;
                                int secondIndex = state.secondRow * codeChar + state.firstColumn;
                                resultArr[state.position] = data[firstIndex];
                                resultArr[state.position + 1] = data[secondIndex];
                            }
                        }
                        // Stepping by two keeps position on pair starts, which is why pairLen must
                        // be even.
                        state.position += 2;
                    }
                }
                for (int i = 0; i < count; i = i + 1) {
                    // The final XOR covers every char, including an odd last char decoded before
                    // the loop.
                    resultArr[i] ^= 0x359a;
                }
                String str = new String(resultArr);
                result[0] = str;
            } catch (Throwable throwable) {
                // Any throwable, checked or not, is rethrown unchanged, so callers see the
                // original exception type.
                throw rethrow(throwable);
            }
        }

        /**
         * Casting to the inferred type parameter lets a checked throwable escape without a throws
         * clause. The RuntimeException return is never produced; it only lets callers write throw
         * rethrow(t).
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        // Static fields
        private static int cursorA;
        /**
         * cursorA and cursorB are shared by all decode calls and updated on each.
         */
        private static int cursorB = 1;
        private static char[] keyBuf;
        private static char keyChar;
        private static int stateC;
        private static int stateD;
    }
}
