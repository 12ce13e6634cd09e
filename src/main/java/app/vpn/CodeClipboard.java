/*
 * Finds, checks and formats subscription codes. readClipboardCode pulls a code from the clipboard,
 * validateCode keeps only lowercase letters and digits and accepts the result when a weighted
 * checksum is a multiple of 31, groupCode splits it into blocks of four, and createInputFilters
 * limits what can be typed. The checksum alphabet comes from decodeCharCode, which rebuilds a
 * string from the lookupChars table filled by initLookup. SubscriptionCallback reports a server
 * result and stores an encoded form of the code in settings through methods found by reflection.
 * Most methods step the shared counters seed and state modulo 128, and the parity of a step picks
 * a branch.
 */
package app.vpn;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.preference.ListPreference;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CodeClipboard {
    // Rolling counters that steer the opaque branches below.
    private static int seed;
    /**
     * state starts at 1 and is kept in 0..127 by every update.
     */
    private static int state = 1;

    /**
     * prevSeed and nextSeed are read and written only by decodeCharCode, around its rotation and
     * shift steps.
     */
    private static int prevSeed = 1;
    private static int nextSeed;
    /**
     * Holds masked characters; decodeCharCode unmasks a fresh copy on each call and leaves this
     * array as it is.
     */
    private static char[] lookupChars;

    static {
        // The table is filled when the class loads, so it is ready before validateCode first calls
        // decodeCharCode.
        initLookup();
        int step = seed + 63;
        state = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Returns isValidInput's answer for the whole source; the counter updates around the call do
     * not change the result.
     */
    static boolean acceptsInput(CharSequence source) {
        int step = state + 15;
        seed = step % 128;
        boolean valid = isValidInput(source);
        step = state + 117;
        seed = step % 128;
        if (step % 2 == 0) {
            return valid;
        }
        ((Object) null).hashCode();
        return valid;
    }

    /**
     * Returns a validated code or null. The whole clip is tried first. If it fails, the clip is
     * scanned for three blocks of four characters and each match is tried in turn. On success the
     * clipboard is overwritten with an empty clip, so the same code is not read again. Any
     * exception, including a clip item without text, gives null.
     */
    static String readClipboardCode(Context context) {
        int step = seed + 7;
        state = step % 128;
        String validated;
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
            if (!clipboardManager.hasPrimaryClip()) return null;
            String clip = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
            validated = validateCode(clip);
            if (validated == null) {
                if (TextUtils.isEmpty(clip)) {
                    return null;
                }
                step = seed + 101;
                state = step % 128;
                // The length cap depends on step parity: 32338 characters when step is even, 5000
                // when it is odd.
                if (step % 2 == 0 ? clip.length() >= 32338 : clip.length() >= 5000) {
                    return null;
                }
                // Matches three runs of four ASCII letters or digits, separated by a hyphen or a
                // whitespace character and bounded by word boundaries. For example, "use AB12-cd34
                // EF56 now" yields "AB12-cd34 EF56".
                Matcher codeMatcher = Pattern.compile("\\b([a-zA-Z0-9]{4}[\\-\\s][a-zA-Z0-9]{4}[\\-\\s][a-zA-Z0-9]{4})\\b").matcher(clip);
                step = state + 59;
                seed = step % 128;
                int from = 0;
                while (codeMatcher.find(from)) {
                    String candidate = validateCode(codeMatcher.group(1));
                    if (candidate != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
                        return candidate;
                    }
                    // The next search starts just past the first block and its separator, so
                    // overlapping triples are tried too. For "aaaa-bbbb-cccc-dddd", a failed first
                    // match moves the search to index 5 and finds "bbbb-cccc-dddd".
                    from = codeMatcher.start(1) + 5;
                }
                return null;
            }
            step = seed + 123;
            state = step % 128;
            // Clears the clipboard in the same way as the scan path when the whole clip validated.
            clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
        } catch (Exception unused) {
            return null;
        }
        step = seed + 103;
        state = step % 128;
        if (step % 2 == 0) {
            ((Object) null).hashCode();
        }
        return validated;
    }

    /**
     * Puts a space after every fourth character when raw is at least 8 ASCII letters or digits and
     * its length is a multiple of 4. For example, "abcd1234wxyz" becomes "abcd 1234 wxyz". Input
     * such as "abc" or "abcd123" comes back unchanged.
     */
    static String groupCode(String raw) {
        int step = seed + 33;
        state = step % 128;
        int segCount = raw.length() / 4;
        if (!(segCount < 2)) {
            step = state + 47;
            seed = step % 128;
            if (((raw.length() % 4 == 0) && raw.matches("[a-zA-Z0-9]*"))) {
                StringBuilder grouped = new StringBuilder();
                // Every block except the last gets a trailing space; the last block is appended
                // alone.
                for (int i = 0; i < segCount - 1; i++) {
                    grouped.append(raw.substring(i * 4, (i + 1) * 4)).append(' ');
                }
                grouped.append(raw.substring((segCount - 1) * 4));
                return grouped.toString();
            }
        }
        return raw;
    }

    static void showToast(Context context) {
        int step = state + 121;
        seed = step % 128;
        Toast.makeText(context, R.string.sub_invalid_code, Toast.LENGTH_SHORT).show();
        step = seed + 45;
        state = step % 128;
    }

    /**
     * The first filter caps the field at 50 characters. The second keeps inserted text only when
     * the whole source is 1 to 50 letters, digits, hyphens or spaces, and otherwise replaces it
     * with "". A deletion passes an empty source, which fails the pattern, but returning "" still
     * deletes.
     */
    static InputFilter[] createInputFilters() {
        InputFilter[] filters = new InputFilter[]{
                new InputFilter.LengthFilter(50),
                new InputFilter() {
                    @Override
                    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        if (acceptsInput(source)) {
                            return null;
                        }
                        return "";
                    }
                }
        };
        int step = seed + 71;
        state = step % 128;
        return filters;
    }

    private static boolean isValidInput(CharSequence source) {
        int step = state + 89;
        seed = step % 128;
        // The possessive {1,50}+ needs the entire source to fit, not only the slice between start
        // and end.
        boolean matches = source.toString().matches("^[a-zA-Z0-9- ]{1,50}+$");
        step = seed + 77;
        state = step % 128;
        return matches;
    }

    /**
     * Accepts input only if it is non-null, non-empty and at most 50 characters long. It
     * lowercases the input with Locale.US, drops every character that is not a letter or digit,
     * and requires at least 6 to remain. Scanning from the last character back, each character's
     * position in the decoded alphabet is multiplied alternately by 1 and 2, and both base-31
     * digits of the product are added. The cleaned string is returned only when the total is a
     * multiple of 31.
     */
    public static String validateCode(String input) {
        if (input != null && !input.isEmpty() && input.length() <= 50) {
            StringBuilder cleaned = new StringBuilder(input.length());
            String lower = input.toLowerCase(Locale.US);
            for (int i = 0; i < lower.length(); i++) {
                // Character.isLetterOrDigit also passes non-ASCII letters and digits; those are
                // rejected later if the alphabet lookup does not find them.
                if ((Character.isLetterOrDigit(lower.charAt(i)) ? 0 : 1) == 0) {
                    int step = state + 103;
                    seed = step % 128;
                    cleaned.append(lower.charAt(i));
                }
            }
            String filtered = cleaned.toString();
            if (filtered.length() < 6) {
                int step = seed + 61;
                state = step % 128;
                return null;
            }
            int checksum = 0;
            int multiplier = 1;
            for (int idx = filtered.length() - 1; idx >= 0; idx--) {
                int step = state + 109;
                seed = step % 128;
                int charValue;
                // Both branches decode the same 31-character alphabet with the same arguments, so
                // the parity of step does not change charValue.
                if (step % 2 != 0) {
                    byte[] ops = {1, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                            1, 0};
                    int[] params = {0, 31, 0, 11};
                    Object[] decoded = new Object[1];
                    decodeCharCode(ops, true, params, decoded);
                    // The character's index in the decoded alphabet is its value, and a character
                    // missing from the alphabet ends validation with null.
                    charValue = ((String) decoded[0]).intern().indexOf(filtered.charAt(idx));
                    if (charValue < 0) {
                        return null;
                    }
                } else {
                    byte[] ops = {1, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                            1, 0};
                    int[] params = {0, 31, 0, 11};
                    Object[] decoded = new Object[1];
                    decodeCharCode(ops, true, params, decoded);
                    charValue = ((String) decoded[0]).intern().indexOf(filtered.charAt(idx));
                    if (charValue < 0) {
                        return null;
                    }
                }
                int scaled = charValue * multiplier;
                // The multiplier alternates 1, 2, 1, 2 and so on, starting at 1 on the last
                // character.
                if ((multiplier == 2 ? 0 : 1) != 1) {
                    multiplier = 1;
                } else {
                    multiplier = 2;
                }
                // For example, charValue 20 with multiplier 2 gives 40, which adds 40 / 31 + 40 %
                // 31 = 1 + 9 = 10 to the checksum.
                checksum += (scaled / 31) + (scaled % 31);
            }
            if (checksum % 31 == 0) {
                int step = seed + 1;
                state = step % 128;
                return filtered;
            }
        }
        return null;
    }

    /**
     * Decodes a slice of the lookup table into out[0].
     *
     * @param ops     per-character choice of the chaining step, or null to skip chaining
     * @param reverse whether the decoded characters are reversed
     * @param params  [0]=table offset, [1]=length, [2]=shift, [3]=rotation
     * @param out     out[0] receives the decoded string
     */
    private static void decodeCharCode(byte[] ops, boolean reverse, int[] params, Object[] out) {
        IndexHolder holder = new IndexHolder();
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] table = lookupChars;
        // Each character is unmasked through CharMask.unmask into a new array, so later calls
        // start from the same masked data.
        if (table != null) {
            int tableLength = table.length;
            char[] unmasked = new char[tableLength];
            for (int i = 0; i < tableLength; i++) {
                unmasked[i] = CharMask.unmask(table[i]);
            }
            table = unmasked;
        }
        char[] chars = new char[length];
        // Takes length characters starting at offset, so offset plus length must not exceed the
        // table length.
        System.arraycopy(table, offset, chars, 0, length);
        // Each output character is built from the source character and the previous output
        // character, starting from '\0'. DecoderForms.K is used where ops holds 1 and
        // CharChain.Link.unlink elsewhere, so ops needs at least length entries.
        if (ops != null) {
            char[] chained = new char[length];
            holder.index = 0;
            char previous = '\0';
            while (holder.index < length) {
                if (ops[holder.index] == 1) {
                    chained[holder.index] = DecoderForms.K(chars[holder.index], previous);
                } else {
                    chained[holder.index] = CharChain.Link.unlink(chars[holder.index], previous);
                }
                previous = chained[holder.index];
                IndexSteps.advance(holder, holder);
            }
            chars = chained;
        }
        if (rotation > 0) {
            int step = nextSeed + 39;
            prevSeed = step % 128;
            if (step % 2 == 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 1, copy, 0, length);
                System.arraycopy(copy, 0, chars, length - rotation, rotation);
                System.arraycopy(copy, rotation, chars, 1, length >> rotation);
            } else {
                // Rotates left by rotation places; with length 5 and rotation 2, "abcde" becomes
                // "cdeab".
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                int split = length - rotation;
                System.arraycopy(copy, 0, chars, split, rotation);
                System.arraycopy(copy, rotation, chars, 0, split);
            }
        }
        if (reverse) {
            char[] reversed = new char[length];
            holder.index = 0;
            while (holder.index < length) {
                reversed[holder.index] = chars[length - holder.index - 1];
                holder.index++;
            }
            chars = reversed;
        }
        // Subtracts the shift from every character; validateCode passes a shift of 0, so this step
        // is skipped there.
        if (shift > 0) {
            int step = prevSeed + 107;
            nextSeed = step % 128;
            holder.index = 0;
            while (holder.index < length) {
                chars[holder.index] = (char) (chars[holder.index] - params[2]);
                holder.index++;
            }
        }
        out[0] = new String(chars);
    }

    /**
     * Returns 18962 when step is odd and 144 when it is even, and steps seed as a side effect.
     */
    static int getSeedConstant() {
        int step = state + 47;
        seed = step % 128;
        return step % 2 != 0 ? 18962 : 144;
    }

    static void initLookup() {
        lookupChars = new char[]{'\u86d4', '\u868e', '\u8688', '\u868b', '\u8685', '\u8684', '\u8687', '\u8686', '\u8681',
                '\u8680', '\u8683', '\u86af', '\u86da', '\u86d5', '\u86d4', '\u86d7', '\u86d6', '\u86d1', '\u86d0',
                '\u86b4', '\u869b', '\u869a', '\u8695', '\u8694', '\u8697', '\u8696', '\u8691', '\u8690', '\u8693',
                '\u8692', '\u868d'};
    }

    /**
     * Receives a Host result for a subscription code. On success it reports the three counts with
     * the cleaned key to AnalyticsCore, then saves an encoded form of the code as given under
     * "SubscriptionCode". On error it reports only the error message with the key.
     */
    public static class SubscriptionCallback implements Host.Callback {
        private final String code;
        private final String key;

        /**
         * code is the text that gets encoded and stored; cleanCode is used only as the analytics
         * key.
         */
        SubscriptionCallback(String code, String cleanCode) {
            this.code = code;
            this.key = cleanCode;
        }

        @Override
        public void onResult(int eolflip, int eolcounter, int stoken) {
            try {
                AnalyticsCore.reportCounts(eolflip, eolcounter, stoken, key);
                SharedPreferences.Editor editor = AppController.getSettingsEditor();
                Object codec;
                try {
                    // Each reflected Method is cached in ClassResolver.methodCache under a fixed
                    // integer key, so it is looked up once and reused on later calls.
                    Object method = ClassResolver.methodCache.get(-116119181);
                    if (method == null) {
                        int first = ViewConfiguration.getTouchSlop() >> 8;
                        float maxVolume = AudioTrack.getMaxVolume();
                        method = ((Class<?>) ClassResolver.resolve(first, (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 3,
                                (char) ((ViewConfiguration.getScrollBarSize() >> 8) + 5025))).getMethod("b");
                        ClassResolver.methodCache.put(-116119181, method);
                    }
                    // b is invoked with a null receiver, so it is called as a static method; its
                    // result is the receiver for e below.
                    codec = ((Method) method).invoke(null);
                } catch (Throwable thrown) {
                    // Surface the reflected method's own exception
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                String code = this.code;
                String encoded;
                try {
                    Object[] args = {code};
                    Object method = ClassResolver.methodCache.get(1835837100);
                    if (method == null) {
                        int absoluteGravity = Gravity.getAbsoluteGravity(0, 0);
                        long uptimeMillis = SystemClock.uptimeMillis();
                        float scrollFriction = ViewConfiguration.getScrollFriction();
                        method = ((Class<?>) ClassResolver.resolve(absoluteGravity, (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 3,
                                (char) ((scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 5024)))
                                .getMethod("e", String.class);
                        ClassResolver.methodCache.put(1835837100, method);
                    }
                    // e takes the code as given, not the cleaned key, and its String result is
                    // what gets stored.
                    encoded = (String) ((Method) method).invoke(codec, args);
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                // apply writes the preference without waiting for the write to finish.
                editor.putString("SubscriptionCode", encoded).apply();
            } catch (Throwable thrown) {
                // Any failure, including checked exceptions from reflection, leaves onResult
                // unchecked through sneakyThrow.
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public void onError(Host.Error error) {
            AnalyticsCore.reportTiming(error.getMessage().toString(), key);
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
