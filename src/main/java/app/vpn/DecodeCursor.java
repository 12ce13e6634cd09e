/*
 * Three plain ints; DecoderForms.o and h each raise index and position together.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class DecodeCursor {
    public int index;
    public int length;
    public int position;
}
