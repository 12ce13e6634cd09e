/*
 * Four public fields, two ints and two chars, that callers read and write directly; there are no
 * methods.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class ByteCipherState {
    public int count;
    public char current;
    public int position;
    public char previous;
}
