/*
 * Holds five fixed integer ids in a public array, filled once when the nested class loads.
 */
package app.vpn;

public final class ResourceIds {
    public static final class Attrs {
        public static final int[] resourceIds;

        static {
            int[] ids = {2130968632, 2130968634, 2130968750, 2130969079, 2130969252};
            resourceIds = ids;
        }
    }
}
