/*
 * Builds a BCP 47 style tag such as "de-CH-1996" from a Locale by checking language, region and
 * variant in turn. A bad language discards everything and yields "en-US", while a bad region or
 * variant is dropped on its own. Each failure is reported to AppLog.sink at level 6 under a tag
 * produced by decode, and nothing is logged while the sink is null. localeTag runs the context's
 * current configuration locale through this path.
 */
package app.vpn;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class LocaleTags {
    
    public static String localeTag(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return toBcp47(config.locale);
    }
    
    public static String toBcp47(Locale locale) {
        StringBuilder out = new StringBuilder();
        String lang = locale.getLanguage().toLowerCase(Locale.ROOT);
        
        // The language must be 2 or 3 ASCII letters: "de" passes, while an empty or 4-letter code
        // falls back to "en-US" whatever the region and variant are.
        if (lang.isEmpty() || !isLetters(lang, 3)) {
            String msg = "getLocaleTagBCP47(): language code is not correct format";
            Object[] decoded = new Object[1];
            decode(new char[]{'\ufba6', '\u3ba4', '\uf2c2', '\u4652', '\u6c9f', '\ue5ba', '\u293a', '\ub081', '\u9104', '\u8ef1', '\u38c3', '\u1e37'}, 6 + 6, decoded);
            String tag = ((String) decoded[0]).intern();
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(6, tag, msg);
            }
            // Returning here means a tag never consists of only a region or a variant.
            return "en-US";
        }
        out.append(lang);
        
        String country = locale.getCountry().toUpperCase(Locale.ROOT);
        if (!country.isEmpty()) {
            // The region is kept when it is two letters or three digits, such as "US" or "419";
            // "USA" fails both checks because isLetters allows at most 2 characters here.
            if (isLetters(country, 2) || isDigits3(country)) {
                out.append("-").append(country);
            } else { // Log and skip region tag
                String msg = "getLocaleTagBCP47(): region code code is not correct format";
                Object[] decoded = new Object[1];
                decode(new char[]{'\ufba6', '\u3ba4', '\uf2c2', '\u4652', '\u6c9f', '\ue5ba', '\u293a', '\ub081', '\u9104', '\u8ef1', '\u38c3', '\u1e37'}, 6 + 6, decoded);
                String tag = ((String) decoded[0]).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(6, tag, msg);
                }
            }
        }
        
        // The variant follows the region, or follows the language directly when the region was
        // empty or dropped.
        String variant = normalizeVariant(locale.getVariant());
        if (!variant.isEmpty()) {
            out.append("-").append(variant);
        }
        
        return out.toString();
    }
    
    private static boolean isLetters(String s, int maxLength) {
        int count = s.length();
        // Lengths below 2 are rejected before any character is checked, so a single letter never
        // passes.
        if (count < 2 || count > maxLength) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            char ch = s.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                continue;
            }
            return false;
        }
        return true;
    }
    
    private static boolean isDigits3(String s) {
        if (s.length() != 3) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }
    private static String normalizeVariant(String variant) {
        if (variant == null || variant.isEmpty()) {
            return "";
        }
        // Hyphens and underscores both separate subtags, and the kept variant always uses
        // underscores: "1996-abcde" becomes "1996_abcde".
        String normalized = variant.replace('-', '_');
        String[] parts = normalized.split("_");
        for (String p : parts) {
            // Each subtag needs 5 to 8 alphanumerics, or exactly 4 characters starting with a
            // digit: "1996" and "polyton" pass, while "abcd" fails. A single failing subtag,
            // including an empty one from a leading separator, drops the whole variant.
            if (p.length() < 5 || p.length() > 8) {
                if (p.length() != 4 || p.charAt(0) < '0' || p.charAt(0) > '9' || !isAlnum(p)) {
                    String msg = "setVariant(): Invalid variant: " + variant;
                    Object[] decoded = new Object[1];
                    decode(new char[]{'\ufba6', '\u3ba4', '\uf2c2', '\u4652', '\u6c9f', '\ue5ba', '\u293a', '\ub081', '\u9104', '\u8ef1', '\u38c3', '\u1e37'}, 6 + 6 + 0, decoded);
                    String tag = ((String) decoded[0]).intern();
                    AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(6, tag, msg);
                    }
                    return "";
                }
            } else if (!isAlnum(p)) {
                String msg = "setVariant(): Invalid variant: " + variant;
                Object[] decoded = new Object[1];
                decode(new char[]{'\ufba6', '\u3ba4', '\uf2c2', '\u4652', '\u6c9f', '\ue5ba', '\u293a', '\ub081', '\u9104', '\u8ef1', '\u38c3', '\u1e37'}, 6 + 6, decoded);
                String tag = ((String) decoded[0]).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(6, tag, msg);
                }
                return "";
            }
        }
        return normalized;
    }
    
    private static boolean isAlnum(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                continue;
            }
            return false;
        }
        return true;
    }
    
    // Decrypts the input char pairs in 16 rounds each
    private static void decode(char[] in, int srcLen, Object[] outX) {
        // Reads the input as consecutive char pairs, so its length must be even. Each pair goes
        // through 16 rounds that use keyA, keyC, keyD and keyE, with a running sum that starts at
        // 0xe370 and drops by 0x9e37 each round. Only the first srcLen chars of the output form
        // the string; callers pass 12, which is the full array length.
        CharState local = new CharState();
        char[] out = new char[in.length];
        local.index = 0;
        char[] v = new char[2];
        while (local.index < in.length) {
            v[0] = in[local.index];
            v[1] = in[local.index + 1];
            
            int sum = 0xe370;
            for (int i = 0; i < 16; ++i) {
                v[1] = ((CharCipher.Round) null).apply(v[1], v[0] + sum ^ (v[0] << 4) + (char) (int) (keyD ^ 0x92aded83ff4ca3beL), v[0] >>> 5, keyA);
                v[0] = ((CharCipher.Round) null).apply(v[0], v[1] + sum ^ (v[1] << 4) + (char) (int) (keyE ^ 0x92aded83ff4ca3beL), v[1] >>> 5, keyC);
                sum -= 0x9e37;
            }
            
            out[local.index] = v[0];
            out[local.index + 1] = v[1];
            // steps to the next char pair
            CharStates.advance(local, local);
        }
        // The method is void, so the string is handed back through the caller's one-element array.
        outX[0] = new String(out, 0, srcLen);
    }
    /**
     * These keys are set by the static initializer, so they hold their values before any decode
     * call.
     */
    private static char keyA, keyC, keyD, keyE;
    static { initKeys(); }
    static void initKeys() {
        keyC = '\uebdf';
        keyD = '\u3bc6';
        keyE = '\u382a';
        keyA = '\u3309';
    }
}
