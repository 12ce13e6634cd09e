/*
 * compositeState hands back the int it is given, unchanged, and keeps no state.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class InterfaceStateListener {
    public static int compositeState(int a) { return a; }
}
