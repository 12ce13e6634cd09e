/*
 * Abstract base that holds a listener list and calls onNotify on each listener in turn; subclasses
 * supply onUpdate.
 */
package app.vpn;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ListenerHost {
    /**
     * Copy-on-write iteration runs over a snapshot, so a listener may add or remove listeners
     * inside onNotify without breaking the loop in notifyListeners.
     */
    public CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    public boolean active = false;

    public ListenerHost(boolean enabled) {
    }

    public final void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onNotify();
        }
    }

    public abstract void onUpdate();
}
