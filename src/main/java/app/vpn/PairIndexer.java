/*
 * index returns 0 for every input and changes none of the state objects passed in.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class PairIndexer {
    public static int index(PairState a, PairState b, char c, char d, PairState e, PairState f, char g, char h, PairState i, char j, PairState k) { return 0; }
}
