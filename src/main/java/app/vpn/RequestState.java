/*
 * One public mutable index and nothing else; it starts at 0.
 */
package app.vpn;

// State of the hidden-string routines: only the fields they use. It decodes nothing.
public final class RequestState {
    public int index;
}
