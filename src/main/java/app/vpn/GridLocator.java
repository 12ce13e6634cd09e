/*
 * Four locate overloads, one per state type, each returning 0 without reading any argument. Java
 * picks the overload from the static type of the states, so mixing state types in one call does
 * not compile.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class GridLocator {
    public static int locate(DigraphState a, DigraphState b, char c, DigraphState d, DigraphState e, char f, DigraphState g, DigraphState h, char i, DigraphState j, DigraphState k, char l, DigraphState m) { return 0; }
    /**
     * All overloads take states at positions 1, 2, 4, 5, 7, 8, 10, 11 and 13, and chars at
     * positions 3, 6, 9 and 12.
     */
    public static int locate(GridState a, GridState b, char c, GridState d, GridState e, char f, GridState g, GridState h, char i, GridState j, GridState k, char l, GridState m) { return 0; }
    public static int locate(PairCipherState a, PairCipherState b, char c, PairCipherState d, PairCipherState e, char f, PairCipherState g, PairCipherState h, char i, PairCipherState j, PairCipherState k, char l, PairCipherState m) { return 0; }
    public static int locate(PairCursor a, PairCursor b, char c, PairCursor d, PairCursor e, char f, PairCursor g, PairCursor h, char i, PairCursor j, PairCursor k, char l, PairCursor m) { return 0; }
}
