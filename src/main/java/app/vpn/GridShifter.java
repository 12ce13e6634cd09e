/*
 * shiftedIndex returns 0 for any input and has the same eleven-argument layout as GridShift's
 * methods.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class GridShifter {
    public static int shiftedIndex(PairCipherState a, PairCipherState b, char c, char d, PairCipherState e, PairCipherState f, char g, char h, PairCipherState i, char j, PairCipherState k) { return 0; }
}
