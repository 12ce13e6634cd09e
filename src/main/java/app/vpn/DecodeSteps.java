/*
 * The DecodeState overload raises index by two and the ShiftDecodeState overload by one; second
 * arguments are unused.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class DecodeSteps {
    public static void advance(DecodeState a, DecodeState b) { a.index += 2; }
    public static void advance(ShiftDecodeState a, ShiftDecodeState b) { a.index++; }
}
