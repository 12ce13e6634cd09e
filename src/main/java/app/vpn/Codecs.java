/*
 * CharCodec.advance raises the first Code's index by two and ignores the second Code.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class Codecs {
    public static final class CharCodec {
        public static void advance(Code a, Code b) { a.index += 2; }
    }
}
