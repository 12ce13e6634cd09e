/*
 * shiftedIndex returns 0 for any arguments; it reads none of the states or chars it takes.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class ColumnShift {
    public static int shiftedIndex(DecodeState a, DecodeState b, char c, char d, DecodeState e, DecodeState f, char g, char h, DecodeState i, char j, DecodeState k) { return 0; }
}
