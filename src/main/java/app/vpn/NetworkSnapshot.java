/*
 * Copies tracked networks in order and maps each interface name to its properties wrapper; a
 * repeated name keeps the last entry.
 */
package app.vpn;

import android.net.Network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NetworkSnapshot {

    final List<Network> networks = new ArrayList<>();

    final Map<String/*interfaceName*/, LinkPropertiesWrapper> interfaces = new HashMap<>();

    NetworkSnapshot(List<VpnNetworkTracker.TrackedNetwork> l) {
        for (VpnNetworkTracker.TrackedNetwork t : l) {
            networks.add(t.network);
            String interfaceName = t.properties.properties.getInterfaceName();
            this.interfaces.put(interfaceName, t.properties);
        }
    }

}
