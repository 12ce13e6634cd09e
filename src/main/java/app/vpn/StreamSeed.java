/*
 * start ignores every argument, leaves the builder unchanged and always returns null.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class StreamSeed {
    public static Object start(StreamState a, int b, int c, StringBuilder d) { return null; }
}
