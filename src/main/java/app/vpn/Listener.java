/*
 * A one-method callback. onNotify passes no data, so implementers learn nothing from the call
 * about what changed.
 */
package app.vpn;

/**
 * Told by a ListenerHost when it has news.
 */
public interface Listener {
    void onNotify();
}
