/*
 * Each step method moves only the first argument's index and never reads the second.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CipherStep {
    /**
     * One shared instance; every member is static, so calls through it behave exactly like calls
     * on the class.
     */
    public static final CipherStep instance = new CipherStep();
    /**
     * Raises index by one, e.g. 4 becomes 5; the StreamCipherState overload does the same.
     */
    public static void advance(CipherState a, CipherState b) { a.index++; }
    public static void advance(StreamCipherState a, StreamCipherState b) { a.index++; }
    /**
     * apply and Counter.advance both raise index by two, e.g. 4 becomes 6.
     */
    public static void apply(CipherState2 a, CipherState2 b) { a.index += 2; }
    /**
     * Returns 0 whatever its thirteen arguments hold.
     */
    public static int locate(PairCipherState a, PairCipherState b, char c, PairCipherState d, PairCipherState e, char f, PairCipherState g, PairCipherState h, char i, PairCipherState j, PairCipherState k, char l, PairCipherState m) { return 0; }
    public static final class Counter {
        public static void advance(CipherState2 a, CipherState2 b) { a.index += 2; }
    }
}
