/*
 * The two advance overloads raise the first argument's index by one, and Block.advance raises it
 * by two; second arguments are never read.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CursorOps {
    public static void advance(CharCursor a, CharCursor b) { a.index++; }
    public static void advance(DecodeCursor a, DecodeCursor b) { a.index++; }
    public static final class Block {
        public static void advance(BlockState a, BlockState b) { a.index += 2; }
    }
}
