/*
 * combine always returns 0 and reads none of its eleven arguments. decode, expand and transform
 * each return their char argument unchanged and ignore both state objects.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class BitUtil {
    public static int combine(CipherBlock a, CipherBlock b, char c, char d, CipherBlock e, CipherBlock f, char g, char h, CipherBlock i, char j, CipherBlock k) { return 0; }
    public static char decode(char a, LongState b, LongState c) { return a; }
    public static char expand(char a, DecodeState3 b, DecodeState3 c) { return a; }
    public static char transform(char a, LongState b, LongState c) { return a; }
}
