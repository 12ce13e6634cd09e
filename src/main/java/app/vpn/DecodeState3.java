/*
 * An index and a seed; DecoderForms.M raises only index.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class DecodeState3 {
    public int index;
    public int seed;
}
