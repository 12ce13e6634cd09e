/*
 * Both key methods return their int argument unchanged, e.g. toKey(7) is 7.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class ClassHelper {
    public static int deriveKey(int a) { return a; }
    public static int toKey(int a) { return a; }
}
