/*
 * first returns 0 for any CipherState and reads none of its fields.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CipherIndices {
    public static int first(CipherState a) { return 0; }
}
