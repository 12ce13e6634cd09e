/*
 * advance raises the first state's index by one; the second argument is ignored.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class ScanSteps {
    public static void advance(ScanState a, ScanState b) { a.index++; }
}
