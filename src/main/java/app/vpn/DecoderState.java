package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class DecoderState {
    public int count;
    public char current;
    public int index;
    public char previous;
}
