/*
 * source ignores the CipherState it is passed and always returns 0.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyIndex {
    public static int source(CipherState a) { return 0; }
}
