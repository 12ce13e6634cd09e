/*
 * Defines a final class holding one private string label, initially null.
 */
package app.vpn;

public final class Tag {
    private String label = null;
}
