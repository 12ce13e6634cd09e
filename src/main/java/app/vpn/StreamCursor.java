/*
 * Both advance overloads add one to a counter of the first state (index for StreamCipherState,
 * position for StreamState) and ignore the second.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class StreamCursor {
    public static void advance(StreamCipherState a, StreamCipherState b) { a.index++; }
    public static void advance(StreamState a, StreamState b) { a.position++; }
}
