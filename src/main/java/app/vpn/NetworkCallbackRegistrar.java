/*
 * Forwards network events from ConnectivityManager to a caller-supplied callback on the handler's
 * thread, and only while registration is active. Each event is checked against the volatile
 * registered flag when it arrives and again when a posted runnable runs, so events queued before
 * unregister are dropped. register and unregister change the flag under the object monitor, and
 * register clears it again if registration throws.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;

final class NetworkCallbackRegistrar {
    final ConnectivityManager connectivityManager;
    final Handler handler;
    /**
     * The caller's callback; every event reaches it on the handler's looper thread.
     */
    final ConnectivityManager.NetworkCallback listener;

    /**
     * Volatile because the callback threads read it without taking the monitor that register and
     * unregister hold.
     */
    volatile boolean registered;

    /**
     * Registered with the handler, so events normally arrive on its thread and are forwarded
     * directly; posting is the path for events from any other thread.
     */
    final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public final void onAvailable(final Network network) {
                    if (!registered) {
                        return;
                    }
                    if (handler.getLooper().getThread() != Thread.currentThread()) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (registered) {
                                    listener.onAvailable(network);
                                }
                            }
                        });
                    } else {
                        listener.onAvailable(network);
                    }
                }

                @Override
                public final void onLosing(final Network network, final int maxMsToLive) {
                    if (!registered) {
                        return;
                    }
                    if (handler.getLooper().getThread() != Thread.currentThread()) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (registered) {
                                    listener.onLosing(network, maxMsToLive);
                                }
                            }
                        });
                    } else {
                        listener.onLosing(network, maxMsToLive);
                    }
                }

                @Override
                public final void onLost(final Network network) {
                    if (!registered) {
                        return;
                    }
                    if (handler.getLooper().getThread() != Thread.currentThread()) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (registered) {
                                    listener.onLost(network);
                                }
                            }
                        });
                    } else {
                        listener.onLost(network);
                    }
                }

                @Override
                public final void onUnavailable() {
                    if (!registered) {
                        return;
                    }
                    if (handler.getLooper().getThread() != Thread.currentThread()) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (registered) {
                                    listener.onUnavailable();
                                }
                            }
                        });
                    } else {
                        listener.onUnavailable();
                    }
                }

                @Override
                public final void onCapabilitiesChanged(final Network network, final NetworkCapabilities capabilities) {
                    if (!registered) {
                        return;
                    }
                    if (handler.getLooper().getThread() != Thread.currentThread()) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (registered) {
                                    listener.onCapabilitiesChanged(network, capabilities);
                                }
                            }
                        });
                    } else {
                        listener.onCapabilitiesChanged(network, capabilities);
                    }
                }

                @Override
                public final void onLinkPropertiesChanged(final Network network, final LinkProperties linkProperties) {
                    if (!registered) {
                        return;
                    }
                    if (handler.getLooper().getThread() != Thread.currentThread()) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (registered) {
                                    listener.onLinkPropertiesChanged(network, linkProperties);
                                }
                            }
                        });
                    } else {
                        listener.onLinkPropertiesChanged(network, linkProperties);
                    }
                }
            };

    /**
     * Nothing is registered here; events flow only after register.
     */
    NetworkCallbackRegistrar(Handler handler, ConnectivityManager connectivityManager, ConnectivityManager.NetworkCallback listener) {
        this.handler = handler;
        this.connectivityManager = connectivityManager;
        this.listener = listener;
    }

    /**
     * Repeated calls while registered are ignored, so a second request is never added. On a
     * RuntimeException the flag is reset and the exception rethrown, leaving the object ready for
     * a later retry.
     */
    final void register(NetworkRequest networkRequest) {
        synchronized (this) {
            if (!registered) {
                // The flag is set before registration, so the first callbacks, which may arrive
                // on the handler thread before this call returns, are delivered.
                registered = true;
                try {
                    connectivityManager.registerNetworkCallback(networkRequest, callback, handler);
                } catch (RuntimeException e) {
                    registered = false;
                    throw e;
                }
            }
        }
    }

    /**
     * A no-op unless registered. The flag is cleared after unregistering, and posted runnables
     * that have not run yet then drop their events.
     */
    final void unregister() {
        synchronized (this) {
            if (registered) {
                connectivityManager.unregisterNetworkCallback(callback);
                registered = false;
            }
        }
    }
}
