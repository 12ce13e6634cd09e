/*
 * combine returns its first argument unchanged; the second is ignored.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class BitOps {
    public static int combine(int a, int b) { return a; }
}
