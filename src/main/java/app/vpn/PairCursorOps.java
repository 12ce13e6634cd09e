/*
 * advance moves the first cursor's index two places on; b is ignored.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class PairCursorOps {
    public static void advance(PairCursor a, PairCursor b) { a.index += 2; }
}
