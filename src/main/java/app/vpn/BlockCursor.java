/*
 * Holds one position field. The nested Step.advance adds two to the index of its first BlockCipher
 * and ignores the second.
 */
package app.vpn;

// State and helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class BlockCursor {
    public int position;
    public static final class Step {
        public static void advance(BlockCipher a, BlockCipher b) { a.index += 2; }
    }
}
