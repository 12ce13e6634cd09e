/*
 * Plain fields; DecoderForms.o raises only index and leaves count and the characters unchanged.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class DecodeState2 {
    public int count;
    public char current;
    public int index;
    public int length;
    public char prev;
    public char previous;
}
