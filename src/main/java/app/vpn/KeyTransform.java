/*
 * apply is the identity on int: the result always equals the argument.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyTransform {
    public static int apply(int a) { return a; }
}
