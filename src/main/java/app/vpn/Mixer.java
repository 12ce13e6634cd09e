/*
 * apply and mixChar return their char argument unchanged and ignore both state arguments.
 * pairIndex, resolve and verticalIndex take the same eleven CipherState and char arguments, read
 * none of them, and always return 0.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class Mixer {
    public static char apply(char a, CipherState b, CipherState c) { return a; }
    public static char mixChar(char a, DecodeState b, DecodeState c) { return a; }
    public static int pairIndex(CipherState a, CipherState b, char c, char d, CipherState e, CipherState f, char g, char h, CipherState i, char j, CipherState k) { return 0; }
    public static int resolve(CipherState a, CipherState b, char c, char d, CipherState e, CipherState f, char g, char h, CipherState i, char j, CipherState k) { return 0; }
    public static int verticalIndex(CipherState a, CipherState b, char c, char d, CipherState e, CipherState f, char g, char h, CipherState i, char j, CipherState k) { return 0; }
}
