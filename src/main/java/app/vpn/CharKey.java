/*
 * unmask returns the char it is given, with no lookup and no state.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharKey {
    public static char unmask(char a) { return a; }
}
