/*
 * Every method ignores its argument, whether a CipherState3 or a MixState, and always returns 0.
 * The two sourceIndex overloads differ only in parameter type.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class IndexCalculator {
    public static int calculateIndex(CipherState3 a) { return 0; }
    public static int compute(CipherState3 a) { return 0; }
    public static int firstIndex(CipherState3 a) { return 0; }
    public static int nextIndex(CipherState3 a) { return 0; }
    public static int sourceIndex(CipherState3 a) { return 0; }
    public static int sourceIndex(MixState a) { return 0; }
}
