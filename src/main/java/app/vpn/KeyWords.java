/*
 * unmask hands back the int it is given, unchanged.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyWords {
    public static int unmask(int a) { return a; }
}
