/*
 * mapKey is an identity function: it returns the int it is given.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyMapper {
    public static int mapKey(int a) { return a; }
}
