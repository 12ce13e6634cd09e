/*
 * Two mutable int fields plus static helpers. The three next overloads return their char
 * unchanged, nextSource and sourceIndex always return 0, and prepare returns a fresh array four
 * chars longer than b.
 */
package app.vpn;

// State and helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyStream {
    public int index;
    public int offset;
    public static char next(char a, CipherState b, CipherState c) { return a; }
    public static char next(char a, KeyState b, KeyState c) { return a; }
    public static char next(char a, LongState b, LongState c) { return a; }
    public static int nextSource(CipherState a) { return 0; }
    /**
     * A 6-char b gives a 10-char array of zero chars. The long and int are not read, and a null b
     * throws NullPointerException.
     */
    public static char[] prepare(long a, char[] b, int c) { return new char[b.length + 4]; }
    public static int sourceIndex(CipherState3 a) { return 0; }
    public static final class Mixer {
        /**
         * The cast keeps only the low 16 bits of a, so 65601 becomes 65; b and c are not read.
         */
        public static char mix(int a, int b, long c) { return (char) a; }
    }
}
