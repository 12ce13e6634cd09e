/*
 * Mutable fields only: two chars with a row and column each, and an index that the advance helpers
 * move.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class PairCursor {
    public char first;
    public int firstColumn;
    public int firstRow;
    public int index;
    public char second;
    public int secondColumn;
    public int secondRow;
}
