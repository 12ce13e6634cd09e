/*
 * Decoder.shift casts its first int to char, so 65 gives 'A', and it ignores the other two
 * arguments.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharShifter {
    public static final class Decoder {
        public static char shift(int a, int b, long c) { return (char) a; }
    }
}
