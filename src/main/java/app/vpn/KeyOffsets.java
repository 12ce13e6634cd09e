/*
 * of returns the given int unchanged, so of(3) is 3.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyOffsets {
    public static int of(int a) { return a; }
}
