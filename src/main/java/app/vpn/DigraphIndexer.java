/*
 * index returns 0 for any arguments; it reads none of the DigraphState objects or chars it takes.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class DigraphIndexer {
    public static int index(DigraphState a, DigraphState b, char c, char d, DigraphState e, DigraphState f, char g, char h, DigraphState i, char j, DigraphState k) { return 0; }
}
