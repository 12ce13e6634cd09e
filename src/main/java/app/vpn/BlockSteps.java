/*
 * advance adds two to the position of the first cursor and leaves the second cursor unchanged.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class BlockSteps {
    public static void advance(BlockCursor a, BlockCursor b) { a.position += 2; }
}
