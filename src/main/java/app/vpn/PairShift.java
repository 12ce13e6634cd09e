/*
 * index always returns 0 without reading or writing any of the states or chars passed.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class PairShift {
    public static int index(CipherState a, CipherState b, char c, char d, CipherState e, CipherState f, char g, char h, CipherState i, char j, CipherState k) { return 0; }
}
