/*
 * resolve reads none of its thirteen arguments and always returns 0, changing no state.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class PairColumn {
    public static int resolve(CipherState a, CipherState b, char c, CipherState d, CipherState e, char f, CipherState g, CipherState h, char i, CipherState j, CipherState k, char l, CipherState m) { return 0; }
}
