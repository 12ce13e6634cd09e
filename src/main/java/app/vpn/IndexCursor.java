/*
 * Plain holder of four mutable int fields, all 0 until set. It has no methods.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class IndexCursor {
    public int i;
    public int index;
    public int length;
    public int pos;
}
