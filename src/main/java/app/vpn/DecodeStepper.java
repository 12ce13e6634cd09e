/*
 * advance raises the first XorDecodeState's index by one and ignores the second.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class DecodeStepper {
    public static void advance(XorDecodeState a, XorDecodeState b) { a.index++; }
}
