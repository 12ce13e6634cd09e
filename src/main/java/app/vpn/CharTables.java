/*
 * map returns its argument unchanged; table is a single instance with no state, made when the
 * class loads.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharTables {
    public static final CharTables table = new CharTables();
    public static char map(char a) { return a; }
}
