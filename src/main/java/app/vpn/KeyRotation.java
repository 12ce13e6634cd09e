/*
 * The nested Target.index ignores the CipherState it gets and always returns 0.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyRotation {
    public static final class Target {
        public static int index(CipherState a) { return 0; }
    }
}
