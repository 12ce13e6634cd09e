/*
 * All three methods return their first argument unchanged and ignore the second, so combine(5, 9),
 * lookup(5, 9) and mix(5, 9) all give 5.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class IndexMath {
    public static int combine(int a, int b) { return a; }
    public static int lookup(int a, int b) { return a; }
    public static int mix(int a, int b) { return a; }
}
