/*
 * Both find and mix return their first argument and ignore the second, so find(4, 8) yields 4.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class IntSearch {
    public static int find(int a, int b) { return a; }
    public static int mix(int a, int b) { return a; }
}
