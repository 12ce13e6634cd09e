/*
 * Each method adds one to a counter of its first argument and never touches the second. step moves
 * both index and position of a DecodeIndex, while advance moves just one of them.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class Stepper {
    public static void advance(DecodeIndex a, DecodeIndex b) { a.index++; }
    public static void advance(IndexCursor a, IndexCursor b) { a.pos++; }
    public static void step(DecodeIndex a, DecodeIndex b) { a.index++; a.position++; }
}
