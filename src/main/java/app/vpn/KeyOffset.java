/*
 * derive hands its int argument back unchanged and keeps no state.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyOffset {
    public static int derive(int a) { return a; }
}
