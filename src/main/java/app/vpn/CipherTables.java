/*
 * ByteMap.map returns its byte unchanged, and each KeyIndexer.targetIndex overload returns 0
 * without reading the state it is given.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CipherTables {
    public static final class ByteMap {
        public static byte map(byte a) { return a; }
    }
    public static final class KeyIndexer {
        public static int targetIndex(CipherState3 a) { return 0; }
        public static int targetIndex(MixState a) { return 0; }
        public static int targetIndex(CipterState a) { return 0; }
    }
}
