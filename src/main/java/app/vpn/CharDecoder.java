/*
 * appendFirst and decodeFirst return null and leave the StringBuilder unchanged. decode returns
 * its char without reading either KeyedCursor.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharDecoder {
    public static Object appendFirst(DecodeState a, int b, int c, StringBuilder d) { return null; }
    public static char decode(char a, KeyedCursor b, KeyedCursor c) { return a; }
    public static Object decodeFirst(DecodeState a, int b, int c, StringBuilder d) { return null; }
}
