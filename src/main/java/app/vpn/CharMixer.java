/*
 * Each mix overload and Chain.mix return their first char, or the first int cast to char, and read
 * nothing else. Java picks the overload, so mix('a', 1, 2, 'b') calls the int version and mix('a',
 * 1, 2L, 'b') the long one.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharMixer {
    public static final CharMixer instance = new CharMixer();
    public static final CharMixer shared = new CharMixer();
    public static char mix(char a, char b) { return a; }
    public static char mix(char a, int b, int c, char d) { return a; }
    public static char mix(char a, int b, long c, char d) { return a; }
    public static char mix(int a, int b, long c) { return (char) a; }
    public static char mix(char a, CharCursor b, CharCursor c) { return a; }
    public static final class Chain {
        public static char mix(char a, char b) { return a; }
    }
}
