/*
 * advance raises the first cursor's pos by one; the second cursor is ignored.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class Counters {
    public static void advance(Cursor a, Cursor b) { a.pos++; }
}
