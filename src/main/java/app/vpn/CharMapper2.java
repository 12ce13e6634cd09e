/*
 * As in CharMapper, map and mapChar each return the char they receive.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharMapper2 {
    public static char map(char a) { return a; }
    public static char mapChar(char a) { return a; }
}
