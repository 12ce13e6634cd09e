/*
 * The nested KeyIndexer has two targetIndex overloads, for CipherState3 and MixState. Both ignore
 * their argument and always return 0.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class IndexTables {
    public static final class KeyIndexer {
        public static int targetIndex(CipherState3 a) { return 0; }
        public static int targetIndex(MixState a) { return 0; }
    }
}
