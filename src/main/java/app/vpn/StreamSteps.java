/*
 * advance adds one to the first StreamState's index and leaves the second argument untouched.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class StreamSteps {
    public static void advance(StreamState a, StreamState b) { a.index++; }
}
