/*
 * resolveKey always returns 0, whatever CipherState3 it gets. The shared instance carries no
 * fields.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyIndexer {
    public static final KeyIndexer instance = new KeyIndexer();
    public static int resolveKey(CipherState3 a) { return 0; }
}
