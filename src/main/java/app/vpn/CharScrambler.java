/*
 * scramble returns its char unchanged; both XorCursor arguments are unused.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharScrambler {
    public static char scramble(char a, XorCursor b, XorCursor c) { return a; }
}
