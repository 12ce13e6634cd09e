/*
 * advance adds two to the index of the first CharState; the second is not changed.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharStates {
    public static void advance(CharState a, CharState b) { a.index += 2; }
}
