/*
 * deriveKey and the one- and two-argument mix overloads return their first int unchanged. The mix
 * overload that takes a CipherState does nothing and returns nothing.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeyMixer {
    public static int deriveKey(int a) { return a; }
    public static void mix(CipherState a, int b, char c) { }
    public static int mix(int a) { return a; }
    public static int mix(int a, int b) { return a; }
}
