/*
 * advance adds one to the index of the first state; the second state is ignored.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharCipherStep {
    public static void advance(CharCipherState a, CharCipherState b) { a.index++; }
}
