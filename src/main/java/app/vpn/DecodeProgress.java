/*
 * advance raises the first state's position by one; the second state is unused.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class DecodeProgress {
    public static void advance(KeyedDecodeState a, KeyedDecodeState b) { a.position++; }
}
