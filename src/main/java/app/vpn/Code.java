/*
 * Three public ints plus two static helpers: extension leaves its array alone, and hash returns
 * its argument.
 */
package app.vpn;

// State and helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class Code {
    public int index;
    public int left;
    public int right;
    public static void extension(int[] a) { }
    public static int hash(int a) { return a; }
}
