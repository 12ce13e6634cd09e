/*
 * Each locate overload takes a different state type (CipherState, DecodeState, PairCipherState,
 * PairCursor, PairState), but all behave alike: every argument is ignored, no field is written and
 * 0 comes back. The first overload takes eleven arguments with two chars in a row; the others take
 * thirteen in a repeating state, state, char pattern.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class PairLocator {
    public static int locate(CipherState a, CipherState b, char c, char d, CipherState e, CipherState f, char g, char h, CipherState i, char j, CipherState k) { return 0; }
    public static int locate(DecodeState a, DecodeState b, char c, DecodeState d, DecodeState e, char f, DecodeState g, DecodeState h, char i, DecodeState j, DecodeState k, char l, DecodeState m) { return 0; }
    public static int locate(PairCipherState a, PairCipherState b, char c, PairCipherState d, PairCipherState e, char f, PairCipherState g, PairCipherState h, char i, PairCipherState j, PairCipherState k, char l, PairCipherState m) { return 0; }
    public static int locate(PairCursor a, PairCursor b, char c, PairCursor d, PairCursor e, char f, PairCursor g, PairCursor h, char i, PairCursor j, PairCursor k, char l, PairCursor m) { return 0; }
    public static int locate(PairState a, PairState b, char c, PairState d, PairState e, char f, PairState g, PairState h, char i, PairState j, PairState k, char l, PairState m) { return 0; }
}
