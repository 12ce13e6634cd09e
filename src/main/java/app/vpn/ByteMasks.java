/*
 * apply returns its byte unchanged; the mask field holds a single instance with no state.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class ByteMasks {
    public static final ByteMasks mask = new ByteMasks();
    public static byte apply(byte a) { return a; }
}
