/*
 * advance raises the first cursor's position by one; its offset and the second cursor stay
 * unchanged.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class ShiftSteps {
    public static void advance(ShiftCursor a, ShiftCursor b) { a.position++; }
}
