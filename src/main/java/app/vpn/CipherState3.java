/*
 * Five plain mutable fields with no methods; callers read and write them directly.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class CipherState3 {
    public int index;
    public char output;
    public int pos;
    public int position;
    public char value;
}
