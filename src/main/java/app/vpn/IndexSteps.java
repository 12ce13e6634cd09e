/*
 * advance adds one to the first holder's index; the second holder is neither read nor changed.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class IndexSteps {
    public static void advance(IndexHolder a, IndexHolder b) { a.index++; }
}
