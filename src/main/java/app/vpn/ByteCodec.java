/*
 * map and transform return their byte unchanged. instance and shared are two separate objects with
 * no state, so comparing them by reference gives false.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class ByteCodec {
    public static final ByteCodec instance = new ByteCodec();
    public static final ByteCodec shared = new ByteCodec();
    public static byte map(byte a) { return a; }
    public static byte transform(byte a) { return a; }
}
