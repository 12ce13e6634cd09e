/*
 * Holds three mutable ints. unpack ignores its long and int arguments and returns a new char array
 * four longer than b, filled with zero chars.
 */
package app.vpn;

// State and helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyState {
    public int index;
    public int key;
    public int position;
    public static char[] unpack(long a, char[] b, int c) { return new char[b.length + 4]; }
}
