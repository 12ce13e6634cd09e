/*
 * Keeps a list of usable underlying networks for a VPN and tells a listener when that list, or a
 * tracked network's link properties, change. Network callbacks delivered on the main looper and,
 * from API 28 on, CONNECTIVITY_ACTION broadcasts feed underlyingNetworks through addNetwork and
 * removeNetwork. Most changes then pass through refreshNetworks, which rebuilds trackedNetworks
 * with computeNetworks, swaps it under the object monitor, logs, notifies the listener and wakes
 * threads blocked in awaitNetwork. Behaviour splits by SDK level: up to 27 only the default
 * network is followed, 28 follows the active network and may set the VPN's underlying networks,
 * and later levels track every network matching a capability request, filtered by the active type.
 * stop must be called to unregister the callback and the receiver.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.telteno.fs3d.ByteMixer;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Tracks the active networks for the VPN and notifies the listener when they change.
 *
 * <p>Requires {@link VpnService} in order to call {@link VpnService#protect(DatagramSocket)} and {@link
 * VpnService#setUnderlyingNetworks(Network[])}
 */
public final class VpnNetworkTracker extends BroadcastReceiver {
    /**
     * True only on API 28. Despite its name it gates the API 28 branches of onReceive,
     * updateUnderlyingNetworks and chooseUnderlyingNetworks.
     */
    private static final boolean loggingEnabled = Build.VERSION.SDK_INT == 28;

    /*
     * Keys used by decrypt().
     */
    private static long cipherMask;
    private static char cipherChar;
    private static int cipherInt;

    static {
        // Runs at class initialization, so the keys are set before any decryptString call.
        initCipherKeys();
    }

    /**
     * Wrapper class for network tracking APIs.
     */
    final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
        /**
         * Up to API 27 the callback follows the default network, so a new network replaces the old
         * one: the list is cleared and then the new one is added, which keeps at most one
         * underlying network as computeNetworks requires. API 28 ignores this event because
         * broadcasts drive it. Later levels add the network alongside the others.
         */
        @Override
        public void onAvailable(final Network network) {
            if (VpnNetworkTracker.legacyNetworkApi) {
                underlyingNetworks.clear();
                addNetwork(network);
                return;
            } else if (isApi28) {
                return;
            }
            addNetwork(network);
        }

        /**
         * A network that is about to be lost stays tracked until onLost arrives.
         */
        @Override
        public void onLosing(Network network, int maxMsToLive) {}

        /**
         * On API 28 removal is left to the broadcast path through updateUnderlyingNetworks. On the
         * other levels the network is dropped, and a refresh follows only if it was known.
         */
        @Override
        public void onLost(final Network network) {
            if (VpnNetworkTracker.isApi28) {
                return;
            }
            removeNetwork(network);
        }

        /**
         * Forwarded on every level. updateLinkProperties ignores networks that are not in
         * underlyingNetworks.
         */
        @Override
        public void onLinkPropertiesChanged(final Network network, final LinkProperties link) {
            updateLinkProperties(network, link);
        }

        /**
         * Forwarded on every level. updateCapabilities refreshes only when usability and tracked
         * state disagree.
         */
        @Override
        public void onCapabilitiesChanged(final Network network, final NetworkCapabilities capabilities) {
            updateCapabilities(network, capabilities);
        }
    }

    /**
     * Snapshot of one usable network. The type and label are taken from NetworkInfo when it is
     * built, while properties is mutable and is replaced in place by updateLinkProperties.
     * Equality and hash use only network, so List.equals and indexOf in refreshNetworks compare
     * membership and order, not link properties.
     */
    static final class TrackedNetwork {
        final Network network;
        LinkPropertiesWrapper properties;
        private final String label;
        final int type;

        /**
         * info must be non-null. computeNetworks skips networks whose NetworkInfo is null before
         * building one.
         */
        TrackedNetwork(final Network network, final NetworkInfo info, final LinkPropertiesWrapper properties) {
            this.network = network;
            this.properties = properties;
            type = info.getType();
            label = WifiNetInfo.describeNetworkInfo(info);
        }

        /**
         * The label, type and properties are ignored, so two snapshots of the same Network with
         * different addresses are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof TrackedNetwork))
                return false;
            TrackedNetwork that = (TrackedNetwork) o;
            return network.equals(that.network);
        }

        @Override
        public int hashCode() {
            return Objects.hash(network);
        }

        @Override
        public String toString() {
            // Used in the log messages written by refreshNetworks and updateLinkProperties.
            return network + ":" + label;
        }
    }

    /**
     * Callback for when networking information changes.
     */
    interface NetworkListener {
        /**
         * Called when a network stays tracked but its link properties are no longer equivalent,
         * from refreshNetworks or updateLinkProperties.
         */
        void onUnderlyingChanged(Network network, LinkPropertiesWrapper link);
        /**
         * Receives the new list whenever it differs from the previous one in membership or order;
         * this includes an empty list when every network is gone.
         */
        void onNetworksChanged(List<TrackedNetwork> networks);
    }

    /**
     * Context used to register the connectivity receiver.
     */
    private final Context context;

    /**
     * Callback object.
     */
    private final NetworkListener listener;

    /**
     * legacyNetworkApi and isApi28 never hold together. When both are false the level is 29 or
     * higher.
     */
    private static final boolean legacyNetworkApi = Build.VERSION.SDK_INT <= 27;
    private static final boolean isApi28 = Build.VERSION.SDK_INT == 28;

    /**
     * Networks reported as available, filtered into {@link #trackedNetworks}.
     */
    private final List<Network> underlyingNetworks = new ArrayList<Network>();

    /**
     * Current networks that are being used by the VPN for requests.
     */
    private List<TrackedNetwork> trackedNetworks = new ArrayList<>();

    /**
     * The VPN system.
     */
    private final VpnService vpnService;

    /**
     * The system connectivity manager.
     */
    private final ConnectivityManager connectivityManager;

    /**
     * Helper that registers the network callback.
     */
    private final NetworkCallbackRegistrar requestHelper;
    /**
     * Monitor used only for the timed wait in awaitNetwork and the notifyAll in refreshNetworks.
     * The swap of trackedNetworks is guarded by this instead.
     */
    private final Object networkLock = new Object();

    /**
     * Requests to a specific allowed network will pick one in round-robin fashion.
     */
    private int roundRobinIndex = 0;

    /**
     * Create a tracker for valid networks. Registers notifications for looking up.
     */
    VpnNetworkTracker(final Context context, final VpnService vpnService, final NetworkListener listener) {
        if (loggingEnabled && !isApi28) {
            throw new RuntimeException();
        }
        this.context = context;
        this.vpnService = vpnService;
        this.listener = listener;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The handler runs on the main looper, so the DefaultNetworkCallback methods run one at a
        // time on the main thread.
        requestHelper = new NetworkCallbackRegistrar(new Handler(Looper.getMainLooper()), connectivityManager, new DefaultNetworkCallback());
        // Up to API 27 the default network callback is registered directly through the registrar's
        // fields. The registered flag, checked under the registrar's monitor, prevents a second
        // registration. No broadcast receiver is registered on this path, which matches stop.
        if (legacyNetworkApi) {
            // Register the default network callback once.
            synchronized (requestHelper) {
                if (!requestHelper.registered) {
                    requestHelper.connectivityManager.registerDefaultNetworkCallback(requestHelper.callback, requestHelper.handler);
                    requestHelper.registered = true;
                }
            }
            // Seeds the list with the current active network, since the callback's first
            // onAvailable may come later. addNetwork refreshes and notifies the listener
            // synchronously, before the constructor returns.
            final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                final Network network = getActiveNetwork();
                if (network != null) {
                    addNetwork(network);
                }
            }
        }
        else {
            // API level 28 and above.
            final NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder() //
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) //
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) //
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) //
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Same capabilities that isUsableCapabilities checks on these versions.
                networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
                networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
            }
            // Requests networks with the capabilities built above, so on API 29 and later the
            // callback only reports networks that already passed these checks.
            requestHelper.register(networkRequestBuilder.build());
            // On API 28 the broadcast is the only source of adds and removes. On later levels it
            // triggers refiltering by active type.
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // On API 28 the initial state comes from the active network, and the VPN's underlying
            // networks may be overridden. The scan of existing networks is skipped.
            if (isApi28) {
                updateUnderlyingNetworks(true);
                return;
            }
            // Later levels seed from every existing network of the active type, with a full
            // capability check (true). For example, if Wi-Fi is active, a validated cellular
            // network is skipped. A type of -1 means there is no active network, so nothing is
            // seeded.
            final int activeType = getActiveNetworkType();
            if (activeType >= 0) {
                /*
                 * Add usable networks of the active type that already exist.
                 */
                for (final Network network : connectivityManager.getAllNetworks()) {
                    if (!isUsableNetwork(network, true)) {
                        continue;
                    }
                    final NetworkInfo info = connectivityManager.getNetworkInfo(network);
                    if (info != null && info.getType() == activeType) {
                        addNetwork(network);
                    }
                }
            }
        }
    }

    /**
     * Unregister notification handlers.
     */
    void stop() {
        // The receiver exists only outside the legacy path. Calling stop a second time would make
        // unregisterReceiver throw, because the receiver is no longer registered.
        requestHelper.unregister();
        if (!legacyNetworkApi) {
            context.unregisterReceiver(this);
        }
    }

    /**
     * Get a network that can be tracked in a round-robin fashion.
     */
    Network awaitNetwork(final long maxWaitMillis) {
        // Waits once, and only if the list is empty when the method is entered and maxWaitMillis
        // is positive. The wait ends on notifyAll from refreshNetworks, on timeout or spuriously,
        // and it is not retried, so callers must still handle null.
        if (trackedNetworks.isEmpty() && maxWaitMillis > 0) {
            synchronized (networkLock) {
                try {
                    networkLock.wait(maxWaitMillis);
                } catch (final InterruptedException e) {
                    // Restores the interrupt flag for the caller. The list is still checked
                    // afterwards.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Holding this stops refreshNetworks from swapping the list while a network is being
        // chosen.
        synchronized (this) {
            if (!trackedNetworks.isEmpty()) {
                // With one network there is nothing to choose, so no probe socket is created.
                if (trackedNetworks.size() == 1) {
                    return trackedNetworks.get(0).network;
                }
                // Create a random socket connection to help with network choice.
                final InetSocketAddress address = new InetSocketAddress(randomAddressString(), 9);
                final Network detectedNetwork = detectNetworkForRoute(address);
                final Network network;
                if (detectedNetwork != null) {
                    network = detectedNetwork;
                } else {
                    // Couldn't determine explicitly so fall back to round robin.
                    roundRobinIndex = roundRobinIndex % trackedNetworks.size();
                    network = trackedNetworks.get(roundRobinIndex++).network;
                }
                final String message = "chose network " + network;
                // Priority 3 is android.util.Log.DEBUG. The tag is produced by decryptString.
                log(3, decryptString(new char[]{}, new char[]{}, new char[]{},
                        Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()) - 1,
                        (char) (42458 - (android.os.Process.myPid() >> 22))), message);
                return network;
            }
        }
        // Reached when the list is still empty after the optional wait.
        return null;
    }

    /**
     * Returns the type of the first tracked network, or -1 when none is tracked, the same value
     * getActiveNetworkType uses for no active network.
     */
    int getPrimaryNetworkType() {
        synchronized (this) {
            if (!trackedNetworks.isEmpty()) {
                return trackedNetworks.get(0).type;
            }
        }
        return -1;
    }

    private String randomAddressString() {
        final String address = String.format(Locale.US, "",
            this.random.nextInt(89) + 11,
            this.random.nextInt(256),
            this.random.nextInt(256),
            this.random.nextInt(256)
        );
        return address;
    }

    /**
     * Shared by randomAddressString. java.util.Random instances may be used from several threads.
     */
    private final Random random = new Random();

    /**
     * Returns the first tracked network as the only underlying network if it is unmetered.
     *
     * @return a network or <code>null</code> if none is chosen
     */
    Network[] chooseUnderlyingNetworks() {
        // Acts only on API 28, where loggingEnabled is true. If the first tracked network is
        // metered, the result is null, and updateUnderlyingNetworks then leaves the VPN with the
        // null it set just before.
        if (!loggingEnabled || trackedNetworks.isEmpty()) {
            return null;
        }
        final NetworkCapabilities info = connectivityManager.getNetworkCapabilities(trackedNetworks.get(0).network);
        if (info != null && info.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            return new Network[]{trackedNetworks.get(0).network};
        }
        return null;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // The receiver is registered only for this action; other intents are ignored.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        // Type 17 is ConnectivityManager.TYPE_VPN. Events about VPN networks, including this one's
        // own tunnel, cause no refresh. A missing extra yields -1, and that event is processed.
        final int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
        if (type == 17/*VPN*/) {
            return;
        }
        if (isApi28) {
            if (loggingEnabled) {
                // The extra may be absent. Then a string from decryptString is logged in its
                // place.
                final NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                final Object shown;
                if (info != null) {
                    shown = info;
                } else {
                    final float scrollFriction = ViewConfiguration.getScrollFriction();
                    shown = decryptString(new char[]{}, new char[]{}, new char[]{},
                            1 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                            (char) (18738 - (ViewConfiguration.getKeyRepeatDelay() >> 16)));
                }
                final String message = "Connectivity event: " + shown;
                log(3, decryptString(new char[]{}, new char[]{}, new char[]{},
                        Color.argb(0, 0, 0, 0), (char) (42458 - View.resolveSize(0, 0))), message);
                // Refreshes when the event reports a connected network, or when it concerns the
                // type of the first tracked network. For example, with Wi-Fi tracked, a cellular
                // disconnect is ignored, while a Wi-Fi disconnect refreshes without overriding the
                // underlying networks.
                final boolean connected = info != null && info.isConnected();
                if (connected || (!trackedNetworks.isEmpty() && type == trackedNetworks.get(0).type)) {
                    updateUnderlyingNetworks(connected);
                }
                return;
            }
            updateUnderlyingNetworks(true);
            return;
        }
        // With one underlying network the active-type filter in computeNetworks has nothing to
        // remove, so the refresh is skipped. Passing false means state is logged only if the list
        // changed.
        if (!legacyNetworkApi && underlyingNetworks.size() > 1) {
            // With several underlying networks, filter them again by the active network type.
            refreshNetworks(false);
        }
    }

    /**
     * Register the active network and update the VPN's underlying networks.
     */
    private void updateUnderlyingNetworks(final boolean detectOverrides) {
        // Used only on API 28, where this tracker follows the single active network.
        if (!isApi28) {
            return;
        }
        if (loggingEnabled) {
            // A null list lets the VPN use the system default network. It is cleared first and set
            // again below only when an unmetered override applies.
            vpnService.setUnderlyingNetworks(null);
        }
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no connected active network, everything is dropped. The listener receives an empty
        // list if networks were tracked before.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            underlyingNetworks.clear();
            refreshNetworks(true);
            return;
        }
        final Network network = getActiveNetwork();
        // If no Network matched the active interface, the current state is kept.
        if (network == null) {
            return;
        }
        // A new active network replaces the single entry. When it is the same network, no refresh
        // happens.
        if (!underlyingNetworks.contains(network)) {
            underlyingNetworks.clear();
            addNetwork(network);
        }
        if (loggingEnabled && detectOverrides && !trackedNetworks.isEmpty()) {
            final Network[] networks = chooseUnderlyingNetworks();
            if (networks == null) {
                return;
            }
            vpnService.setUnderlyingNetworks(networks);
        }
    }

    /**
     * Returns the active network's type, or -1 when there is none. Whether it is connected is not
     * checked.
     */
    private int getActiveNetworkType() {
        final NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        if (activeInfo == null) {
            return -1;
        }
        return activeInfo.getType();
    }

    /**
     * Gets the currently active network.
     *
     * @return active network, or null if it's not valid
     */
    private Network getActiveNetwork() {
        // Resolves the active network by matching the interface name of the active link
        // properties. Returns null when those properties are unavailable.
        final LinkPropertiesWrapper linkProperty = LinkPropertiesWrapper.fromConnectivity(connectivityManager);
        if (linkProperty == null) {
            return null;
        }
        return WifiNetInfo.findNetworkByInterface(connectivityManager, linkProperty.properties.getInterfaceName());
    }

    /**
     * Try to determine the validated network used for the specified route.
     *
     * @return network instance or {@code null} if it failed
     */
    private Network detectNetworkForRoute(final InetSocketAddress address) {
        // try-with-resources closes the socket on every path.
        try (final DatagramSocket socket = new DatagramSocket()) {
            // protect makes this socket bypass the VPN; otherwise the route would resolve to the
            // tunnel itself.
            vpnService.protect(socket);
            socket.connect(address);
            // Find the network that owns the local address picked for the route.
            final Network network = WifiNetInfo.findNetworkByAddress(connectivityManager, socket.getLocalAddress());
            if (network != null) {
                final LinkProperties properties = connectivityManager.getLinkProperties(network);
                if (properties != null) {
                    // Only a network that has a default route is accepted, so a network with only
                    // local routes is not chosen. Otherwise null is returned and awaitNetwork
                    // falls back to round robin.
                    for (final RouteInfo route : properties.getRoutes()) {
                        if (route.isDefaultRoute()) {
                            return network;
                        }
                    }
                }
            }
        } catch (final SocketException e) {
            // Creation or connect failures are logged at priority 5, android.util.Log.WARN, and
            // the method returns null.
            final String message = "detect failed: " + e.getMessage();
            log(5, decryptString(new char[]{}, new char[]{}, new char[]{},
                    TextUtils.indexOf("", ""), (char) (42458 - Color.argb(0, 0, 0, 0))), message);
        }
        return null;
    }

    /**
     * Add a new network to the VPN and notify the callback and refresh the
     * networks for traffic.
     *
     * @param network network instance
     */
    private void addNetwork(final Network network) {
        // A duplicate is ignored without a refresh. Otherwise refreshCallback is true, so state is
        // logged even when the filtered list ends up the same.
        if (underlyingNetworks.contains(network)) {
            return;
        }
        underlyingNetworks.add(network);
        refreshNetworks(true);
    }

    /**
     * Remove network and refresh networks for traffic if it was
     * already a known network.
     *
     * @param network network instance
     */
    private void removeNetwork(final Network network) {
        // An unknown network is ignored. Removing a known one always refreshes with state logging.
        if (!underlyingNetworks.contains(network)) {
            return;
        }
        VpnNetworkTracker.this.underlyingNetworks.remove(network);
        refreshNetworks(true);
    }

    /**
     * @return true if the internal tracking structure contains the specified network
     */
    private boolean isTracked(final Network network) {
        // Compares by Network only, through a linear search of the current list.
        final TrackedNetwork existingNetwork = findTrackedNetwork(network, trackedNetworks);
        return existingNetwork != null;
    }

    /**
     * Returns the first entry whose Network equals the argument, or null.
     */
    private static TrackedNetwork findTrackedNetwork(final Network network, final List<TrackedNetwork> networks) {
        for (final TrackedNetwork trackedNetwork : networks) {
            if (trackedNetwork.network.equals(network)) {
                return trackedNetwork;
            }
        }
        return null;
    }

    /**
     * Refreshes the networks used for traffic based on all networks given
     * to us by the OS - filtering out only useful ones. Also notifies the
     * callback if the list of networks used has been replaced.
     */
    private void refreshNetworks(final boolean refreshCallback) {
        // computeNetworks queries ConnectivityManager outside the lock. Only the reference swap
        // and the comparison are synchronized, so awaitNetwork sees either the whole old list or
        // the whole new one.
        final List<TrackedNetwork> oldNetworks = this.trackedNetworks;
        final List<TrackedNetwork> newNetworks = computeNetworks();
        final boolean updated;
        synchronized (this) {
            this.trackedNetworks = newNetworks;
            // List.equals uses TrackedNetwork.equals, so a change in link properties alone does
            // not count as updated, while a change in order does.
            updated = !oldNetworks.equals(newNetworks);
        }
        if (updated) {
            for (final TrackedNetwork oldNetwork : oldNetworks) {
                if (!newNetworks.contains(oldNetwork)) {
                    log(3, decryptString(new char[]{}, new char[]{}, new char[]{},
                            TextUtils.indexOf("", "", 0),
                            (char) (42459 - Long.signum(SystemClock.elapsedRealtime()))),
                        String.format(Locale.US, "No longer current: %s", oldNetwork));
                }
            }
            for (final TrackedNetwork newNetwork : newNetworks) {
                log(3, decryptString(new char[]{}, new char[]{}, new char[]{},
                        android.os.Process.getThreadPriority(0) + 20 >> 6,
                        (char) (42458 - (ViewConfiguration.getPressedStateDuration() >> 16))),
                    String.format(Locale.US, "Current network: %s %s", newNetwork, newNetwork.properties));
            }
            this.listener.onNetworksChanged(newNetworks);
            // Waiters are woken only when there is something to return. An empty list leaves them
            // until timeout.
            if (!newNetworks.isEmpty()) {
                synchronized (this.networkLock) {
                    this.networkLock.notifyAll();
                }
            }
        }
        // refreshCallback forces a state log even when nothing changed.
        if (refreshCallback || updated) {
            logNetworkState();
        }
        // For networks present both before and after, link properties are compared separately. For
        // example, if Wi-Fi gains an address, the lists are equal and updated is false, but
        // onUnderlyingChanged still fires here. It can fire in the same call as onNetworksChanged.
        for (final TrackedNetwork newNetwork : newNetworks) {
            final int index = oldNetworks.indexOf(newNetwork);
            if (index >= 0 && !oldNetworks.get(index).properties.isEquivalent(newNetwork.properties)) {
                log(3, decryptString(new char[]{}, new char[]{}, new char[]{},
                        (byte) KeyEvent.getModifierMetaStateMask() + 1,
                        (char) (42458 - Color.alpha(0))),
                    String.format(Locale.US, "Link properties changed: %s %s", newNetwork, newNetwork.properties));
                this.listener.onUnderlyingChanged(newNetwork.network, newNetwork.properties);
            }
        }
    }

    /**
     * Builds the list of usable networks from the underlying networks.
     */
    private List<TrackedNetwork> computeNetworks() {
        // Up to API 28 at most one underlying network is tracked.
        if ((legacyNetworkApi || isApi28) && underlyingNetworks.size() > 1) {
            // On API 28 and lower, every add path clears the list first or adds at most one
            // network, so more than one entry breaks that invariant.
            throw new RuntimeException();
        }
        final List<TrackedNetwork> newNetworks = new ArrayList<TrackedNetwork>();
        for (final Network network : underlyingNetworks) {
            // With false, API 29 and later accept the network without checks, since the request
            // already filtered it. API 28 and lower run the full capability check.
            if (!isUsableNetwork(network, false)) {
                continue;
            }
            final NetworkInfo info = connectivityManager.getNetworkInfo(network);
            // NetworkInfo is null when the network has already gone, so it is skipped.
            if (info == null) {
                continue;
            }
            final LinkProperties linkProperties = this.connectivityManager.getLinkProperties(network);
            // A network without link addresses is left out until a later onLinkPropertiesChanged
            // makes updateLinkProperties refresh.
            if (linkProperties != null && !linkProperties.getLinkAddresses().isEmpty()) {
                newNetworks.add(new TrackedNetwork(network, info, new LinkPropertiesWrapper(linkProperties)));
            }
        }
        // Networks of mixed types are reduced to the active type. If there is no active type or
        // none of them match, the list becomes empty. For example, with Wi-Fi and cellular and
        // Wi-Fi active, only Wi-Fi stays; with Ethernet active, nothing stays. Several networks of
        // one type are all kept.
        if (newNetworks.size() > 1
            && !newNetworks.stream().allMatch(network -> hasSameTypeAsFirst(newNetworks, network))) {
            final int type = getActiveNetworkType();
            if (type >= 0 && newNetworks.stream().anyMatch(network -> matchesType(type, network))) {
                newNetworks.removeIf(network -> differsFromType(type, network));
            } else {
                newNetworks.clear();
            }
        }
        return newNetworks;
    }

    /**
     * The list must be non-empty. The caller calls this only when it holds more than one entry.
     */
    private static boolean hasSameTypeAsFirst(final List<TrackedNetwork> networks, final TrackedNetwork network) {
        return network.type == networks.get(0).type;
    }

    private static boolean matchesType(final int type, final TrackedNetwork network) {
        return network.type == type;
    }

    private static boolean differsFromType(final int activeType, final TrackedNetwork network) {
        return network.type != activeType;
    }

    /**
     * Update the link properties of a network.
     */
    private void updateLinkProperties(final Network network, final LinkProperties link) {
        // Events for networks never added are ignored.
        if (!underlyingNetworks.contains(network)) {
            return;
        }
        // A tracked network with addresses is updated in place, and the change is visible through
        // the current list without a swap. An untracked network, or one whose addresses are now
        // empty, gets a full refresh that may add it or drop it.
        final TrackedNetwork existingNetwork = findTrackedNetwork(network, trackedNetworks);
        if (existingNetwork != null && !link.getLinkAddresses().isEmpty()) {
            final LinkPropertiesWrapper newLinkProperties = new LinkPropertiesWrapper(link);
            if (!newLinkProperties.isEquivalent(existingNetwork.properties)) {
                existingNetwork.properties = newLinkProperties;
                log(3, decryptString(new char[]{}, new char[]{}, new char[]{},
                        View.resolveSize(0, 0),
                        (char) (42458 - (ViewConfiguration.getScrollBarFadeDuration() >> 16))),
                    String.format(Locale.US, "Link properties changed: %s %s", existingNetwork, link));
                this.listener.onUnderlyingChanged(network, newLinkProperties);
            }
        } else {
            refreshNetworks(false);
        }
    }

    /**
     * Update capabilities for a network. If its usability no longer matches whether it is tracked,
     * refresh the list of active networks.
     */
    private void updateCapabilities(final Network network, final NetworkCapabilities capabilities) {
        if (!underlyingNetworks.contains(network)) {
            return;
        }
        // On API 29 and later the capability check with false always passes, so this refreshes
        // only for an underlying network that is not tracked yet.
        if (isUsableCapabilities(capabilities, false) != isTracked(network)) {
            refreshNetworks(false);
        }
    }

    /**
     * Check a network for validity.
     */
    private boolean isUsableNetwork(final Network network, final boolean defaultNetwork) {
        // The capabilities are null for a network that has gone. Unless the check is skipped, that
        // makes the network unusable.
        final NetworkCapabilities info = connectivityManager.getNetworkCapabilities(network);
        return isUsableCapabilities(info, defaultNetwork);
    }

    /**
     * With wasValidated false on API 29 and later, true is returned before any capability is read,
     * even when capabilities is null.
     */
    private static boolean isUsableCapabilities(final NetworkCapabilities capabilities, final boolean wasValidated) {
        /*
         * After API 28 the capabilities are only checked when the flag is set.
         */
        if (!legacyNetworkApi && !isApi28 && !wasValidated) {
            return true;
        }
        if (capabilities == null
            || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            return false;
        }
        /*
         * Before API 28 these capabilities are enough.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Up to API 27, the four base capabilities are enough. From P on, a network must also
            // be in the foreground and not suspended.
            return true;
        } else if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) {
            return true;
        }
        return false;
    }

    /**
     * Logs the available and current networks.
     */
    private void logNetworkState() {
        // Only API 29 and later log these lists.
        if (legacyNetworkApi || isApi28) {
            return;
        }
        final Object[] args = {
             Arrays.toString(this.underlyingNetworks.toArray()),
             Arrays.toString(this.trackedNetworks.toArray())};
        final float maxVolume = AudioTrack.getMaxVolume();
        // Logs underlyingNetworks against the filtered trackedNetworks, at priority 3.
        log(3, decryptString(new char[]{}, new char[]{}, new char[]{},
                ViewConfiguration.getWindowTouchSlop() >> 8,
                (char) (42459 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1))),
            String.format(Locale.US, "Available: %s Current: %s", args));
    }

    /**
     * Passes a message to the application logger if one is installed.
     */
    private static void log(final int priority, final String tag, final String message) {
        // The sink is read once into a local, so clearing it concurrently cannot break the call
        // after the null check. Messages are dropped when no sink is installed.
        final AppLog.LogSink printer = AppLog.sink;
        if (printer != null) {
            printer.log(priority, tag, message);
        }
    }

    /**
     * decrypt returns its result through a one-element array. The string is interned, so equal
     * tags share one instance.
     */
    private static String decryptString(final char[] block, final char[] encrypted, final char[] key,
                                        final int offset, final char seed) {
        final Object[] result = new Object[1];
        decrypt(block, encrypted, key, offset, seed, result);
        return ((String) result[0]).intern();
    }

    /**
     * Decodes an obfuscated string into result[0].
     */
    private static void decrypt(final char[] block, final char[] encrypted, final char[] key,
                                final int offset, final char seed, final Object[] result) {
        // Works on copies of key and block, so the caller's arrays stay unchanged. seed is XORed
        // into the first key slot and offset is added to the third block slot before the loop.
        final CipherState state = new CipherState();
        final int keyLength = key.length;
        final char[] keyCopy = new char[keyLength];
        final int blockLength = block.length;
        final char[] blockCopy = new char[blockLength];
        System.arraycopy(key, 0, keyCopy, 0, keyLength);
        System.arraycopy(block, 0, blockCopy, 0, blockLength);
        keyCopy[0] ^= seed;
        blockCopy[2] += (char) offset;
        // The output has exactly one char per encrypted char. Each one is the evolving key slot
        // XORed with the input char and the three static keys.
        final int length = encrypted.length;
        final char[] output = new char[length];
        state.index = 0;
        while (state.index < length) {
            final int source = KeyStream.nextSource(state);
            final int target = KeySchedule.Slots.nextTarget(state);
            ByteMixer.mix(state, keyCopy[state.index % 4] * 32718, blockCopy[source]);
            blockCopy[target] = DecoderForms.T(keyCopy[target] * 32718, blockCopy[source]);
            keyCopy[target] = state.value;
            output[state.index] = (char) (int) (keyCopy[target] ^ encrypted[state.index]
                    ^ (cipherMask ^ 0xf515545dd45037e0L) ^ (int) (cipherInt ^ 0xf515545dd45037e0L)
                    ^ (char) (int) (cipherChar ^ 0xf515545dd45037e0L));
            state.index++;
        }
        result[0] = new String(output);
    }

    /**
     * Package-private, so it can be called again; doing so writes the same values back.
     */
    static void initCipherKeys() {
        cipherMask = -786629797935564832L;
        cipherChar = '\uc21b';
        cipherInt = -732940320;
    }
}
