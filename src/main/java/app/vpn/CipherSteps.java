/*
 * Each step moves only the first argument's index: by one in the top-level advance, and by two in
 * Block, BlockAdvance and Cursor.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CipherSteps {
    public static void advance(CipherState a, CipherState b) { a.index++; }
    public static final class Block {
        public static void advance(BlockCipherState a, BlockCipherState b) { a.index += 2; }
    }
    public static final class BlockAdvance {
        public static void next(BlockCipherState a, BlockCipherState b) { a.index += 2; }
    }
    public static final class CharShift {
        /**
         * Returns its first argument narrowed to char, so only the low 16 bits count, e.g. 65601
         * gives 65 (65601 - 65536); b and c have no effect.
         */
        public static char apply(int a, int b, long c) { return (char) a; }
    }
    public static final class Cursor {
        public static void advance(CipherState a, CipherState b) { a.index += 2; }
    }
    public static final class Stream {
        /**
         * Narrows exactly as CharShift.apply does; b and c never change the result.
         */
        public static char decode(int a, int b, long c) { return (char) a; }
    }
}
