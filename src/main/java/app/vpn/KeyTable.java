/*
 * lookup returns its int argument unchanged, so lookup(12) gives 12.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyTable {
    public static int lookup(int a) { return a; }
}
