/*
 * locate returns 0 whatever it gets; its thirteen arguments, pairs of states each followed by a
 * char and then one last state, are never read.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class DigraphLocator {
    public static int locate(DigraphState a, DigraphState b, char c, DigraphState d, DigraphState e, char f, DigraphState g, DigraphState h, char i, DigraphState j, DigraphState k, char l, DigraphState m) { return 0; }
}
