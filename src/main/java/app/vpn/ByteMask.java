/*
 * unmask returns its byte as it is; shared is one instance with no state.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class ByteMask {
    public static final ByteMask shared = new ByteMask();
    public static byte unmask(byte a) { return a; }
}
