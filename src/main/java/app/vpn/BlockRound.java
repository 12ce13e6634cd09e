/*
 * mix returns its int argument b and reads none of the three BlockCipherState objects.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class BlockRound {
    public static int mix(BlockCipherState a, int b, BlockCipherState c, BlockCipherState d) { return b; }
}
