/*
 * step moves the first CharIndex's position on by one and leaves the second untouched.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class IndexStepper {
    public static void step(CharIndex a, CharIndex b) { a.position++; }
}
