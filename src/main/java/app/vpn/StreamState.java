/*
 * Holds two chars and three counters for the stepping helpers. expand ignores its long and int and
 * returns a new char array four longer than b, without copying b into it.
 */
package app.vpn;

// State and helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class StreamState {
    public char current;
    public int index;
    public int offset;
    public int position;
    public char previous;
    public static char[] expand(long a, char[] b, int c) { return new char[b.length + 4]; }
}
