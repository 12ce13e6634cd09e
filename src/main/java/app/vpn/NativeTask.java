package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class NativeTask {
    public static Object begin(CharCursor a, int b, int c, StringBuilder d) { return null; }
    public static Object decode(DecodeState2 a, int b, int c, StringBuilder d) { return null; }
    public static Object decodeString(DecodeState2 a, int b, int c, StringBuilder d) { return null; }
    public static Object prepare(DecoderState a, int b, int c, StringBuilder d) { return null; }
    public static Object prime(DecodeState2 a, int b, int c, StringBuilder d) { return null; }
}
