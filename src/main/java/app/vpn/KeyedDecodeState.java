/*
 * Holds offset and position. expand ignores its long and int arguments and returns a new
 * zero-filled char array four longer than b.
 */
package app.vpn;

// State and helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyedDecodeState {
    public int offset;
    public int position;
    public static char[] expand(long a, char[] b, int c) { return new char[b.length + 4]; }
}
