/*
 * Each method moves only its first argument two places on: the index, the position, or both for
 * CharCursor. The second argument is ignored.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class ProfileIdCreator {
    public static void advance(BlockDecodeState a, BlockDecodeState b) { a.index += 2; }
    public static void advance(CharCursor a, CharCursor b) { a.index += 2; a.position += 2; }
    public static void step(CipherState a, CipherState b) { a.position += 2; }
}
