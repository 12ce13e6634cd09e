/*
 * lookup returns 0 for any input; the CipherBlock arguments and the four chars between them are
 * never read.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class DigraphLookup {
    public static int lookup(CipherBlock a, CipherBlock b, char c, CipherBlock d, CipherBlock e, char f, CipherBlock g, CipherBlock h, char i, CipherBlock j, CipherBlock k, char l, CipherBlock m) { return 0; }
}
