/*
 * Current char, position and shift as public fields; ShiftCipher.advance moves the position.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class ShiftCipherState {
    public char current;
    public int position;
    public int shift;
}
