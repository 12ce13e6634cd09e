/*
 * Plain fields; DecodeStep.next raises index by one and leaves offset, position and shift alone.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class DecodeState5 {
    public char current;
    public int index;
    public int offset;
    public int position;
    public int shift;
    public char value;
}
