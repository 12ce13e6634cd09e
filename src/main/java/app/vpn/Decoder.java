/*
 * decodeChar, combine and Mixer.mix all return their first char; the int, long and second char
 * arguments never change the result.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class Decoder {
    public static char combine(char a, int b, long c, char d) { return a; }
    public static char decodeChar(char a, int b, long c, char d) { return a; }
    public static final class Mixer {
        public static char mix(char a, char b) { return a; }
    }
}
