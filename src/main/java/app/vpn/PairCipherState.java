/*
 * Public mutable fields with no methods; first and firstChar, like firstCol and firstColumn, are
 * separate fields that nothing here keeps in sync.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class PairCipherState {
    public char first;
    public char firstChar;
    public int firstCol;
    public int firstColumn;
    public int firstRow;
    public int index;
    public char second;
    public char secondChar;
    public int secondCol;
    public int secondColumn;
    public int secondRow;
}
