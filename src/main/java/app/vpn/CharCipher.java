/*
 * Every method returns one of its inputs and changes no state: the methods that take a char first
 * give back that char, index and next give back their first int, and Mixer.apply casts its first
 * int to char. The nested Ops, Round and Rounds classes follow the same pattern. instance is a
 * single object with no state.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharCipher {
    public static final CharCipher instance = new CharCipher();
    public static char apply(char a, char b) { return a; }
    public static char chain(char a, char b) { return a; }
    public static char column(char a, char b) { return a; }
    public static char decode(char a, char b) { return a; }
    public static int index(int a, int b, char c) { return a; }
    public static int next(int a, char b) { return a; }
    public static char row(char a, char b) { return a; }
    public static char transform(char a, DecodeState b, DecodeState c) { return a; }
    public static char decode(char a, int b, long c, char d) { return a; }
    public static final class Mixer {
        public static char apply(int a, int b, long c) { return (char) a; }
    }
    public static final class Ops {
        public static char combine(char a, char b) { return a; }
    }
    public static final class Round {
        public static char apply(char a, int b, int c, char d) { return a; }
    }
    public static final class Rounds {
        public static char mix(char a, int b, int c, char d) { return a; }
    }
}
