/*
 * Three public int fields. prepare leaves its array unchanged, round returns its input, and the
 * nested Round.mix returns its first char and ignores the rest.
 */
package app.vpn;

// State and helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class BlockCipher {
    public int index;
    public int left;
    public int right;
    public static void prepare(int[] a) { }
    public static int round(int a) { return a; }
    public static final class Round {
        public static char mix(char a, int b, int c, char d) { return a; }
    }
}
