/*
 * columnShiftIndex and locate each return 0 and read none of their many PairCursor or CipherState
 * arguments. scramble returns its char unchanged and uses neither SeedCursor.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CipherMath {
    public static int columnShiftIndex(PairCursor a, PairCursor b, char c, char d, PairCursor e, PairCursor f, char g, char h, PairCursor i, char j, PairCursor k) { return 0; }
    public static int locate(CipherState a, CipherState b, char c, CipherState d, CipherState e, char f, CipherState g, CipherState h, char i, CipherState j, CipherState k, char l, CipherState m) { return 0; }
    public static char scramble(char a, SeedCursor b, SeedCursor c) { return a; }
}
