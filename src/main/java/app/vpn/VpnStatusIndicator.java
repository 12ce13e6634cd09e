/*
 * Builds a five-character status string from the VPN service, the tunnel session state, and two
 * marks that connection callbacks keep current. When there is no service or it is not connected,
 * the string is all spaces.
 */
package app.vpn;

public final class VpnStatusIndicator implements NetworkMonitor.ConnectionListener {
    public static VpnStatusIndicator instance;
    TunnelSession session;
    NetworkMonitor vpnService;
    private int stateCode;
    volatile char stateMark = ' ';
    volatile char secondaryMark = ' ';

    /**
     * Example: in the foreground, with session state 2 and status code 0, the result is "fcm  ".
     */
    public final String getStatusText() {
        synchronized(this) {
            if(vpnService == null || !vpnService.isConnected()) { return "     "; }
            char leadMark = AppLifecycleTracker.isInForeground() ? 'f' : secondaryMark;
            char stateChar;
            if(session != null) {
                int state = session.getState();
                // State 2 maps to 'c', 1 to 'b', and any other value to 'n'.
                stateChar = (state != 2) ? ((state != 1) ? 'n' : 'b') : 'c';
            } else {
                stateChar = ' ';
            }
            return String.valueOf(leadMark) + stateChar + stateMark + "  ";
        }
    }

    /**
     * Code 1 maps to 'w', 0 to 'm', 9 to 'e', any other non-negative code to '?', and negative
     * codes to 'n'.
     */
    private void updateMark() {
        if(stateCode == 1) {
            stateMark = 'w';
            return;
        }
        if(stateCode == 0) {
            stateMark = 'm';
            return;
        }
        if(stateCode == 9) {
            stateMark = 'e';
            return;
        }
        if(stateCode >= 0) {
            stateMark = '?';
            return;
        }
        stateMark = 'n';
    }

    @Override
    public final void onDisconnected() {
        // -1 makes updateMark set 'n'.
        stateCode = -1;
        updateMark();
    }

    @Override
    public final void onWifiChanged(NetworkMonitor.ConnectionState state, boolean flush) {
    }

    @Override
    public final void onEthernetChanged() {
    }

    @Override
    public final void onLinkDown(boolean reversed) {
        // Shown only while the app is not in the foreground.
        secondaryMark = reversed ? 's' : 'o';
    }

    @Override
    public final void onP2pChanged() {
    }

    @Override
    public final void onConnectionStateChanged(NetworkMonitor service, int state) {
        stateCode = service.getStatusCode();
        updateMark();
    }

    @Override
    public final void onNetworkStateChange() {
    }
}
