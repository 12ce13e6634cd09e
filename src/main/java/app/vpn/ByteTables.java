/*
 * The nested Mapper.map returns the byte it is given, unchanged.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class ByteTables {
    public static final class Mapper {
        public static byte map(byte a) { return a; }
    }
}
