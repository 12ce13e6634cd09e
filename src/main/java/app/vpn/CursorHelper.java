/*
 * advance raises the first cursor's index by one and leaves the second untouched.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CursorHelper {
    public static void advance(IndexCursor a, IndexCursor b) { a.index++; }
}
