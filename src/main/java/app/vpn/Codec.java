/*
 * convert and ByteMask.apply return their argument unchanged; instance is one shared object of a
 * class whose members are all static.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class Codec {
    public static final Codec instance = new Codec();
    public static char convert(char a) { return a; }
    public static final class ByteMask {
        public static byte apply(byte a) { return a; }
    }
}
