/*
 * advance adds one to the first key stream's index and leaves the second argument untouched.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class StreamStepper {
    public static void advance(KeyStream a, KeyStream b) { a.index++; }
}
