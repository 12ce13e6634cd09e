/*
 * All three mixing methods return their first char; neither the int arguments nor the second char
 * affect the result.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CipherUtil {
    public static final class CipherImpl {
        public static char mix(char a, int b, int c, char d) { return a; }
        public static char mixRound(char a, int b, int c, char d) { return a; }
    }
    public static final class Round {
        public static char mix(char a, int b, int c, char d) { return a; }
    }
}
