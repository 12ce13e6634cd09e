/*
 * mix gives back its first argument untouched and ignores the second, so mix(7, 3) is 7.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class IntMixer {
    public static int mix(int a, int b) { return a; }
}
