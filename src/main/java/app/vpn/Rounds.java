/*
 * apply returns b unchanged, and Mixer.mix returns its first char a; the remaining arguments are
 * ignored.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class Rounds {
    public static int apply(Code a, int b, Code c, Code d) { return b; }
    public static final class Mixer {
        public static char mix(char a, int b, int c, char d) { return a; }
    }
}
