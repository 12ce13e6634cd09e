/*
 * Char helpers that return what they are given: decode, map, unmask, translate and expand return
 * their char, Cipher.decode and Step.apply cast their first int to char, and Step.combine and
 * Codec.encode return their first char. Only CipherStep.advance changes anything: it adds two to
 * the blockIndex of the first CipherState. current and shared are two distinct instances with no
 * state.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharCodec {
    public static final CharCodec current = new CharCodec();
    public static final CharCodec shared = new CharCodec();
    public static char decode(char a) { return a; }
    public static char expand(char a, LongState b, LongState c) { return a; }
    public static char map(char a) { return a; }
    public static char unmask(char a) { return a; }
    public static char translate(char a) { return a; }
    public static final class Cipher {
        public static char decode(int a, int b, long c) { return (char) a; }
    }
    public static final class CipherStep {
        public static void advance(CipherState a, CipherState b) { a.blockIndex += 2; }
    }
    public static final class Codec {
        public static char encode(char a) { return a; }
    }
    public static final class Step {
        public static char apply(int a, int b, long c) { return (char) a; }
        public static char combine(char a, char b) { return a; }
    }
}
