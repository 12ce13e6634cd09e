/*
 * expandKey and prepare return a new array four longer than b, e.g. a 10-char input gives 14, and
 * never read b's contents.
 */
package app.vpn;

// State and helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class DecodeState4 {
    public int index;
    public int offset;
    public static char[] expandKey(long a, char[] b, int c) { return new char[b.length + 4]; }
    public static char[] prepare(long a, char[] b, int c) { return new char[b.length + 4]; }
}
