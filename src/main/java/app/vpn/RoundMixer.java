/*
 * combine and mix return their int argument b unchanged for every state type; the three state
 * objects are neither read nor written.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class RoundMixer {
    public static int combine(BlockCipherState a, int b, BlockCipherState c, BlockCipherState d) { return b; }
    public static int mix(BlockCipher a, int b, BlockCipher c, BlockCipher d) { return b; }
    public static int mix(BlockState a, int b, BlockState c, BlockState d) { return b; }
    public static int combine(BlockState a, int b, BlockState c, BlockState d) { return b; }
}
