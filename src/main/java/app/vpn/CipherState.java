/*
 * Public int and char fields that callers read and write directly; each starts at zero or the null
 * char. expandKey and swapKeys leave their array unchanged, and mix and roundFunction return their
 * int as it is. The only method shown that changes a CipherState is CharCodec.CipherStep.advance,
 * which adds two to blockIndex.
 */
package app.vpn;

// State and helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CipherState {
    public int blockIndex;
    public char carry;
    public int colA;
    public int colB;
    public char current;
    public char first;
    public int firstCol;
    public int firstColumn;
    public int firstRow;
    public int index;
    public int key;
    public int left;
    public char output;
    public int position;
    public char result;
    public int right;
    public int rotation;
    public int rowA;
    public int rowB;
    public char second;
    public int secondCol;
    public int secondColumn;
    public int secondRow;
    public int seed;
    public char value;
    public static void expandKey(int[] a) { }
    public static int mix(int a) { return a; }
    public static int roundFunction(int a) { return a; }
    public static void swapKeys(int[] a) { }
}
