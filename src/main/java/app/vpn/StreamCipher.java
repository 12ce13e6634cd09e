/*
 * The advance and step overloads each add one to a counter of their first argument and ignore the
 * second. appendFirst leaves the builder as it is and always returns null, whatever it is given.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class StreamCipher {
    public static void advance(DecodeState4 a, DecodeState4 b) { a.index++; }
    public static void advance(KeyState a, KeyState b) { a.position++; }
    public static Object appendFirst(ByteCipherState a, int b, int c, StringBuilder d) { return null; }
    public static void step(DecodeState4 a, DecodeState4 b) { a.index++; }
}
