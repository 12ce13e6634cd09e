/*
 * Two mutable int fields, position and seed, both 0 until set, with no behaviour.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class KeyedCipherState {
    public int position;
    public int seed;
}
