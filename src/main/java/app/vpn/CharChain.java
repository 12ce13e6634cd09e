/*
 * Link.unlink and Step.apply both return their first char and discard the second, so chaining them
 * leaves a char unchanged.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CharChain {
    public static final class Link {
        public static char unlink(char a, char b) { return a; }
    }
    public static final class Step {
        public static char apply(char a, char b) { return a; }
    }
}
