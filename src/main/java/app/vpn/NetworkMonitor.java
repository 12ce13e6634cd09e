/*
 * A monitor is owned by a VpnService and runs between start and stop. start registers a Wi-Fi P2P
 * receiver, points the shared VpnStatusIndicator at this monitor and creates a VpnNetworkTracker,
 * whose callbacks onNetworksChanged and onUnderlyingChanged drive everything else. Those callbacks
 * rebuild the snapshot, move the primary network and its type code, and fan events out to every
 * listener. stop undoes start and puts state back to its not-connected values. One
 * TunnelController is shared by all instances.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.Network;
import android.net.VpnService;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Watches the device's networks for the VPN service while the VPN is on: it keeps the usable
 * underlying networks (through VpnNetworkTracker), the screen state and the Wi-Fi name, and tells
 * its listeners (the OpenVPN driver KillSwitch and the log status line) when they change. It also
 * gives the local subnets and the bypass apps that the tunnel leaves out.
 */
public final class NetworkMonitor implements VpnNetworkTracker.NetworkListener {
    /**
     * Static, so the first constructor creates it and every later monitor reuses it.
     */
    private static TunnelController revokeWatcher;

    private final Context context;
    private final VpnService service;
    /**
     * As a set, a listener added twice is registered once. Copy-on-write lets a listener add or
     * remove listeners while a fan-out loop is iterating.
     */
    private final Set<ConnectionListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * stop never resets this, so the last Wi-Fi name and miss count carry over into the next
     * start.
     */
    private final ConnectionState wifiState = new ConnectionState();
    /**
     * Non-null exactly while tracking runs. start, stop, isAvailable and awaitNetwork all test it.
     */
    private VpnNetworkTracker tracker;
    private NetworkSnapshot snapshot;
    /**
     * The first network of the tracker's latest list, or null when there is none or tracking has
     * stopped.
     */
    private Network primary;
    private int statusCode = -1;
    /**
     * Kept so that stop can unregister the same receiver instance that start registered.
     */
    private BroadcastReceiver receiver;

    public NetworkMonitor(VpnService service) {
        this.service = service;
        // The service doubles as the Context used for system services and receiver registration.
        this.context = service;
        // Locking the class makes the null check and the creation one step, so two monitors built
        // at once still create a single TunnelController. It is built from the application
        // context, not the service.
        synchronized (NetworkMonitor.class) {
            if (revokeWatcher == null) {
                revokeWatcher = new TunnelController(service.getApplicationContext());
            }
        }
    }

    final void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    final void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    /** Starts tracking; a second call while running does nothing. */
    final void start() {
        // tracker serves as the running flag. Without this check a second start would register a
        // second receiver and create a second tracker.
        if (tracker != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Each P2P connection change reaches every listener as onP2pChanged, carrying no
                // data.
                if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
                    for (ConnectionListener listener : listeners) {
                        listener.onP2pChanged();
                    }
                }
            }
        };
        // stop unregisters this receiver through the saved field.
        context.registerReceiver(receiver, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        // The log status line shows this monitor's network and the tunnel state.
        if (VpnStatusIndicator.instance == null) {
            // The indicator is a lazily created singleton. Each start repoints it at this monitor
            // and the current TunnelSession, so the monitor started most recently wins.
            VpnStatusIndicator.instance = new VpnStatusIndicator();
        }
        VpnStatusIndicator.instance.vpnService = this;
        VpnStatusIndicator.instance.session = TunnelSession.getInstance();
        // Added before the tracker is created, so the indicator is already listening when the
        // tracker begins to report.
        addListener(VpnStatusIndicator.instance);
        // Assigned last, so isAvailable stays false until the receiver and listeners are in place
        // and the tracker exists.
        tracker = new VpnNetworkTracker(context, service, this);
    }

    final void stop() {
        if (tracker == null) {
            return;
        }
        tracker.stop();
        tracker = null;
        context.unregisterReceiver(receiver);
        receiver = null;
        // These resets return currentSnapshot, isConnected and getStatusCode to null, false and
        // -1. wifiState and the listener set stay as they are.
        snapshot = null;
        primary = null;
        statusCode = -1;
        // Listeners hear onDisconnected only when tracking really stopped; the early return keeps
        // a stop without a start silent.
        for (ConnectionListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    /** Whether tracking runs, so that awaitNetwork can give a network. */
    final boolean isAvailable() {
        return tracker != null;
    }

    final Network awaitNetwork(long maxWaitMillis) {
        // The field is read once into a local, so a concurrent stop that nulls it cannot cause a
        // NullPointerException between the check and the call. Without tracking the result is
        // null.
        VpnNetworkTracker current = tracker;
        return current != null ? current.awaitNetwork(maxWaitMillis) : null;
    }

    /** A new object after every change of the networks, so callers compare by identity. */
    final NetworkSnapshot currentSnapshot() {
        return snapshot;
    }

    final boolean isConnected() {
        // Any type code, including 0 for mobile, counts as connected; only -1 does not.
        return statusCode >= 0;
    }

    /** The ConnectivityManager type of the primary network (1 Wi-Fi, 0 mobile, 9 ethernet), or -1. */
    final int getStatusCode() {
        return statusCode;
    }

    final boolean isScreenOff() {
        // A missing PowerManager gives false, so the screen is then treated as on.
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && !power.isInteractive();
    }

    /** The private subnets of the Wi-Fi and ethernet networks, which stay outside the tunnel. */
    final Set<CidrBlock> getExcludedSubnets() {
        // The snapshot is read once so the loop works on a single list. With no snapshot yet, an
        // empty set that cannot be modified is returned.
        NetworkSnapshot current = snapshot;
        if (current == null) {
            return Collections.emptySet();
        }
        Set<CidrBlock> subnets = new HashSet<>();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (LinkPropertiesWrapper link : current.interfaces.values()) {
            // Each interface name is mapped back to its Network to learn the network type.
            // Interfaces whose Network or NetworkInfo cannot be found are skipped.
            Network network = WifiNetInfo.findNetworkByInterface(manager, link.properties.getInterfaceName());
            android.net.NetworkInfo info = network != null ? manager.getNetworkInfo(network) : null;
            // Only Wi-Fi and ethernet links contribute, so a mobile link's subnets are never
            // returned.
            if (info == null || (info.getType() != ConnectivityManager.TYPE_WIFI && info.getType() != ConnectivityManager.TYPE_ETHERNET)) {
                continue;
            }
            for (LinkAddress address : link.getLinkAddresses()) {
                // Each link address is paired with its prefix length. Only blocks that isPrivate
                // accepts are kept, so a public address on the same Wi-Fi is not returned.
                CidrBlock block = new CidrBlock(address.getAddress(), address.getPrefixLength());
                if (block.isPrivate()) {
                    subnets.add(block);
                }
            }
        }
        return subnets;
    }

    /** The apps that the user lets bypass the VPN. */
    final Set<String> getExcludedApps() {
        // Returns a copy, so callers may change the result without touching the stored preference
        // set.
        return new HashSet<>(PrefsStore.getStringSet("AppVpnOffPackages"));
    }

    @Override
    public void onUnderlyingChanged(Network network, LinkPropertiesWrapper link) {
        for (ConnectionListener listener : listeners) {
            // allowsNet is true while the changed link still has at least one address.
            listener.onLinkDown(!link.getLinkAddresses().isEmpty());
        }
    }

    @Override
    public void onNetworksChanged(List<VpnNetworkTracker.TrackedNetwork> networks) {
        // Built before the empty check, so even losing every network yields a new object.
        snapshot = new NetworkSnapshot(networks);
        // The old type code and primary are saved first because the flags and the ethernet and
        // Wi-Fi checks below compare old values with new ones.
        int oldCode = statusCode;
        Network oldPrimary = primary;
        // With no networks, listeners get only onNetworkStateChange. No flags, ethernet or Wi-Fi
        // events follow, and wifiState keeps the last name.
        if (networks.isEmpty()) {
            primary = null;
            statusCode = -1;
            for (ConnectionListener listener : listeners) {
                listener.onNetworkStateChange();
            }
            return;
        }
        // The first entry of the tracker's list becomes the primary network and supplies the type
        // code.
        primary = networks.get(0).network;
        statusCode = networks.get(0).type;
        // Value 1 is set when the primary network changed and value 2 when the type stayed the
        // same. Moving from one Wi-Fi to another gives 1|2 = 3, the same network again gives 2,
        // and Wi-Fi to mobile gives 1. The first network after none gives 1, because equals(null)
        // is false and -1 differs from any type.
        int flags = (primary.equals(oldPrimary) ? 0 : 1) | (oldCode == statusCode ? 2 : 0);
        for (ConnectionListener listener : listeners) {
            listener.onConnectionStateChanged(this, flags);
        }
        // Fires only when ethernet starts or stops being the primary type. Mobile (0) to ethernet
        // (9) fires, and so does ethernet to Wi-Fi (1), but mobile to Wi-Fi does not.
        if ((oldCode == ConnectivityManager.TYPE_ETHERNET) != (statusCode == ConnectivityManager.TYPE_ETHERNET)) {
            for (ConnectionListener listener : listeners) {
                listener.onEthernetChanged();
            }
        }
        // The Wi-Fi block runs when Wi-Fi is the new type or was the old one. If neither holds,
        // the Wi-Fi name is not read at all.
        boolean wasOn = oldCode == ConnectivityManager.TYPE_WIFI;
        if (statusCode == ConnectivityManager.TYPE_WIFI || wasOn) {
            // update is evaluated first, so the name is always recorded; leaving Wi-Fi stores
            // null, which counts as a miss. Listeners are told when the name changed or when Wi-Fi
            // just became primary. A move from mobile to Wi-Fi therefore reports even if the name
            // matches the stored one.
            if (wifiState.update(statusCode == ConnectivityManager.TYPE_WIFI ? WifiNetInfo.getCurrentSsid() : null) || !wasOn) {
                for (ConnectionListener listener : listeners) {
                    listener.onWifiChanged(wifiState, wasOn);
                }
            }
        }
    }

    /** Gets the network events; KillSwitch and VpnStatusIndicator implement it. */
    interface ConnectionListener {
        /** The networks changed: flag 1 the primary network is another one, flag 2 its type stayed. */
        void onConnectionStateChanged(NetworkMonitor monitor, int flags);

        /** The Wi-Fi name changed, or Wi-Fi became or stopped being the primary network. */
        void onWifiChanged(ConnectionState state, boolean wasOn);

        /**
         * Sent after onConnectionStateChanged in the same update, and only when ethernet's role as
         * primary changes.
         */
        void onEthernetChanged();

        void onP2pChanged();

        /** The addresses of a network changed; allowsNet is false when it has none left. */
        void onLinkDown(boolean allowsNet);

        /** Tracking stopped. */
        void onDisconnected();

        /** No usable network is left. */
        void onNetworkStateChange();
    }

    /** The Wi-Fi name as last read, and how many reads in a row gave no name. */
    static final class ConnectionState {
        private String ssid;
        /**
         * Counts reads in a row that gave an empty or null name; any non-empty read resets it to
         * 0. The reads null, "", null give 3.
         */
        private int attempts;

        /** Returns true when the name differs from the last read. */
        final boolean update(String current) {
            // Counting happens before the comparison, so a repeated null still adds a miss even
            // though update then returns false.
            attempts = TextUtils.isEmpty(current) ? attempts + 1 : 0;
            // TextUtils.equals treats two nulls as equal, so null after null is no change. Null
            // against an empty string, however, counts as a change.
            boolean changed = !TextUtils.equals(ssid, current);
            ssid = current;
            return changed;
        }

        final String getSsid() {
            return ssid;
        }

        final int getAttempts() {
            return attempts;
        }
    }

    /**
     * Watches, after the system revoked the VPN, whether another app's VPN comes up within two
     * minutes (DisconnectHandler registers the request, VpnRevokeCallback reports the event).
     */
    static final class TunnelController {
        final NetworkCallbackRegistrar networkWatcher;
        long disconnectTime;

        TunnelController(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkWatcher = new NetworkCallbackRegistrar(new Handler(Looper.getMainLooper()), manager, new VpnRevokeCallback(this));
            AppController.getVpnState().addStateListener(new DisconnectHandler(this));
        }
    }
}
