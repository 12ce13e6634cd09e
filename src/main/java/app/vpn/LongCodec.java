/*
 * transform returns its char a unchanged and ignores the int, long and second char.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class LongCodec {
    public static char transform(char a, int b, long c, char d) { return a; }
}
