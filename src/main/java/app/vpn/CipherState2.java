/*
 * Three public int fields that callers read and write directly, beside static helpers: the array
 * methods leave their array unchanged and the int methods return their argument as it is.
 */
package app.vpn;

// State and helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CipherState2 {
    public int index;
    public int left;
    public int right;
    public static void expand(int[] a) { }
    public static void swapKeys(int[] a) { }
    public static void updateKeys(int[] a) { }
    public static int feistel(int a) { return a; }
    public static int mix(int a) { return a; }
    public static int roundFunction(int a) { return a; }
}
