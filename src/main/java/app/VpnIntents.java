package app;

/** Local broadcast actions of the VPN service (OpenVpnService). */
public final class VpnIntents {
    /** The VPN status changed; OpenVpnService listens for it through its VpnReceiver. */
    public static final String ACTION_STATUS = "com.telteno.vpn.ACTION_STATUS";

    private VpnIntents() {
    }
}
