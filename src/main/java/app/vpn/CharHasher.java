/*
 * hash returns its char unchanged; neither SeedCursor is read or changed.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharHasher {
    public static char hash(char a, SeedCursor b, SeedCursor c) { return a; }
}
