/*
 * Cursor.advance raises the first state's index by two, Indices.second always returns 0, and
 * Rounds.mix returns its first char; no other argument affects a result.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CipherSupport {
    public static final class Cursor {
        public static void advance(BlockState a, BlockState b) { a.index += 2; }
    }
    public static final class Indices {
        public static int second(CipherState a) { return 0; }
    }
    public static final class Rounds {
        public static char mix(char a, int b, int c, char d) { return a; }
    }
}
