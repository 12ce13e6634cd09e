/*
 * The three-argument apply is void and does nothing. The four-argument apply overloads, told apart
 * by CipherState versus CipherState2, and round and combine each return their int b without
 * reading the states. Step.next and Target.index both return 0.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CipherRound {
    public static void apply(CipherState a, int b, char c) { }
    public static int round(CipherState2 a, int b, CipherState2 c, CipherState2 d) { return b; }
    public static int apply(CipherState a, int b, CipherState c, CipherState d) { return b; }
    public static int apply(CipherState2 a, int b, CipherState2 c, CipherState2 d) { return b; }
    public static int combine(CipherState a, int b, CipherState c, CipherState d) { return b; }
    public static final class Step {
        public static int next(CipherState a) { return 0; }
    }
    public static final class Target {
        public static int index(CipherState a) { return 0; }
    }
}
