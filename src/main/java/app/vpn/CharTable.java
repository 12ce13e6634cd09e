/*
 * lookup and unmask return the char they receive; no table is consulted.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharTable {
    public static char lookup(char a) { return a; }
    public static char unmask(char a) { return a; }
}
