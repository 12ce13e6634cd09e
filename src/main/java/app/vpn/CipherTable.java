/*
 * Every char method here returns its first argument, so single lookups and two-char combinations
 * leave a character unchanged.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CipherTable {
    /**
     * instance and charCipher are shared objects, but all members are static, so calls through
     * them act like calls on the class.
     */
    public static final CipherTable instance = new CipherTable();
    public static final CipherTable.CharCipher charCipher = new CipherTable.CharCipher();
    public static char lookup(char a) { return a; }
    public static final class CharCipher {
        public static char combine(char a, char b) { return a; }
        public static char decipher(char a, char b) { return a; }
        public static char decodeChar(char a, char b) { return a; }
        public static char mix(char a, char b) { return a; }
    }
}
