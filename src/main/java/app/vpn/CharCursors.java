/*
 * advance adds one to the index of the first cursor and leaves the second alone.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharCursors {
    public static void advance(CharCursor a, CharCursor b) { a.index++; }
}
