/*
 * advance raises the first state's position by one and leaves the second untouched.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class ShiftCipher {
    public static void advance(ShiftCipherState a, ShiftCipherState b) { a.position++; }
}
