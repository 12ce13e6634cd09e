/*
 * Public fields only: two chars, a row and column for each, and an index.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class PairState {
    public int col1;
    public int col2;
    public char first;
    public int index;
    public int row1;
    public int row2;
    public char second;
}
