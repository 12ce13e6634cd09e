/*
 * The nested Round.mix returns its first char unchanged; the two ints and the second char are
 * ignored.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class BlockMixer {
    public static final class Round {
        public static char mix(char a, int b, int c, char d) { return a; }
    }
}
