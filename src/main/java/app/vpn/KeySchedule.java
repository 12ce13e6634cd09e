/*
 * The nested Slots.nextTarget reads nothing from its CipherState and always returns 0.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class KeySchedule {
    public static final class Slots {
        public static int nextTarget(CipherState a) { return 0; }
    }
}
