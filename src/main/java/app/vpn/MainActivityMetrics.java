/*
 * sourceIndex ignores its CipterState argument and always returns 0.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class MainActivityMetrics {
    public static int sourceIndex(CipterState a) { return 0; }
}
