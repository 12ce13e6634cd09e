/*
 * Seven public fields, a pair of chars with row and column ints for each, plus an index; there are
 * no methods.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class CipherBlock {
    public char charA;
    public char charB;
    public int colA;
    public int colB;
    public int index;
    public int rowA;
    public int rowB;
}
