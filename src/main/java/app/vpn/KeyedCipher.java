/*
 * transform returns its char unchanged and reads neither KeyedCipherState argument.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyedCipher {
    public static char transform(char a, KeyedCipherState b, KeyedCipherState c) { return a; }
}
