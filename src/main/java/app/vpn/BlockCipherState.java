/*
 * Three public int fields. prepareKeys and reverseKeys leave their array as it is, and round and
 * roundFunction return their argument.
 */
package app.vpn;

// State and helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class BlockCipherState {
    public int index;
    public int left;
    public int right;
    public static void prepareKeys(int[] a) { }
    public static void reverseKeys(int[] a) { }
    public static int round(int a) { return a; }
    public static int roundFunction(int a) { return a; }
}
