/*
 * Both decode methods, the outer one and the one in Decoder, cast their first int to char and
 * ignore the other two arguments. instance is one shared object with no state.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class ByteCipher {
    public static final ByteCipher instance = new ByteCipher();
    public static char decode(int a, int b, long c) { return (char) a; }
    public static final class Decoder {
        public static char decode(int a, int b, long c) { return (char) a; }
    }
}
