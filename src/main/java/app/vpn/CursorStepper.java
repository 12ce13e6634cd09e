/*
 * advance raises the first state's index by one and ignores the second.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CursorStepper {
    public static void advance(CharDecodeState a, CharDecodeState b) { a.index++; }
}
