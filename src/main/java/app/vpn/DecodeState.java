/*
 * Plain fields. DecoderForms.o raises index and position together, DecoderForms.M raises index by
 * one, and DecodeSteps.advance raises it by two.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class DecodeState {
    public int count;
    public char current;
    public char firstChar;
    public int firstColumn;
    public int firstRow;
    public int index;
    public char last;
    public int length;
    public int position;
    public char previous;
    public char secondChar;
    public int secondColumn;
    public int secondRow;
    public int seed;
}
