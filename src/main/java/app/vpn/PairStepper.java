/*
 * Both advance overloads raise the first argument's index by two; the second argument is never
 * touched.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class PairStepper {
    public static void advance(CharState a, CharState b) { a.index += 2; }
    public static void advance(PairCursor a, PairCursor b) { a.index += 2; }
}
