/*
 * The nested Targets.targetIndex ignores the MixState it gets and always returns 0.
 */
package app.vpn;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class MixTables {
    public static final class Targets {
        public static int targetIndex(MixState a) { return 0; }
    }
}
