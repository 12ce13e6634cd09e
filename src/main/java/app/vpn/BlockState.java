/*
 * Three public int fields. permute and rotateKeys leave their array unchanged, and feistel and
 * round each return their argument as it is.
 */
package app.vpn;

// State and helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class BlockState {
    public int index;
    public int left;
    public int right;
    public static void permute(int[] a) { }
    public static void rotateKeys(int[] a) { }
    public static int feistel(int a) { return a; }
    public static int round(int a) { return a; }
}
