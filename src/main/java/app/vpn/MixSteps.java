/*
 * sourceIndex reads nothing from its MixState and always returns 0.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class MixSteps {
    public static int sourceIndex(MixState a) { return 0; }
}
