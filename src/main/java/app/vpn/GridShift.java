/*
 * index, shiftDown and shiftedIndex each return 0 for any input. Each takes eleven arguments:
 * states at positions 1, 2, 5, 6, 9 and 11, and chars at positions 3, 4, 7, 8 and 10.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class GridShift {
    public static int index(GridState a, GridState b, char c, char d, GridState e, GridState f, char g, char h, GridState i, char j, GridState k) { return 0; }
    public static int shiftDown(DigraphState a, DigraphState b, char c, char d, DigraphState e, DigraphState f, char g, char h, DigraphState i, char j, DigraphState k) { return 0; }
    public static int shiftedIndex(PairCursor a, PairCursor b, char c, char d, PairCursor e, PairCursor f, char g, char h, PairCursor i, char j, PairCursor k) { return 0; }
}
