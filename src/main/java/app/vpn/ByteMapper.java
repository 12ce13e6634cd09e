/*
 * map, and the map and mapByte methods of the nested Table, each return the byte they are given.
 * instance is a single object with no state, created when the class loads.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class ByteMapper {
    public static final ByteMapper instance = new ByteMapper();
    public static byte map(byte a) { return a; }
    public static final class Table {
        public static byte map(byte a) { return a; }
        public static byte mapByte(byte a) { return a; }
    }
}
