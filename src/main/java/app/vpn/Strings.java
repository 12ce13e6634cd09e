/*
 * capitalize upper-cases only the first character using the given locale. parseIntOrZero turns
 * every parse failure, including null input, into 0.
 */
package app.vpn;

import java.util.Locale;

public final class Strings {
    
    public static String capitalize(Locale locale, final String orig) {
        if (orig == null || orig.length() == 0) {
            return "";
        }
        
        return orig.substring(0, 1).toUpperCase(locale) + orig.substring(1);
    }
    
    public static int parseIntOrZero(final String str) {
        try {
            return Integer.parseInt(str);
            
        } catch (final Exception e) {
            return 0;
        }
    }
}
