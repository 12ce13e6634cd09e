/*
 * advance adds two to the index of the first state; the second BlockState is not touched.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class BlockStep {
    public static void advance(BlockState a, BlockState b) { a.index += 2; }
}
