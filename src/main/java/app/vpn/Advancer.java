/*
 * advance adds one to both index and position of its first state; the second state is not touched.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class Advancer {
    public static void advance(DecodeState5 a, DecodeState5 b) { a.index++; a.position++; }
}
