/*
 * combine returns its int argument b; the three CipherState2 objects are not read.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CipherMix {
    public static int combine(CipherState2 a, int b, CipherState2 c, CipherState2 d) { return b; }
}
