/*
 * lookup returns its char unchanged; table is one shared instance.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CodecTables {
    public static final CodecTables table = new CodecTables();
    public static char lookup(char a) { return a; }
}
