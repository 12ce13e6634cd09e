package app;

import com.telteno.vpn.core.openvpn.OpenVpnService;

/** Runs when the system revoked the VPN: the service turns the VPN off. */
public final class RevokeTask implements Runnable {
    private final OpenVpnService service;

    public RevokeTask(OpenVpnService service) {
        this.service = service;
    }

    @Override
    public void run() {
        OpenVpnService.requestStop(service, VpnEvents.Reason.systemDisconnect);
    }
}
