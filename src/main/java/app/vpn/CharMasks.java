/*
 * mask returns its char and touches neither MaskState.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharMasks {
    public static char mask(char a, MaskState b, MaskState c) { return a; }
}
