/*
 * Combiner.combine returns its first char a unchanged; b plays no part in it.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class Scramble {
    public static final class Combiner {
        public static char combine(char a, char b) { return a; }
    }
}
