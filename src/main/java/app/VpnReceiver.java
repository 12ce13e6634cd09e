package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.vpn.core.openvpn.OpenVpnService;

/** Gets the VPN status broadcasts for OpenVpnService and connects again while the VPN is on. */
public final class VpnReceiver extends BroadcastReceiver {
    private final OpenVpnService service;

    public VpnReceiver(OpenVpnService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (VpnIntents.ACTION_STATUS.equals(intent.getAction()) && OpenVpnService.getVpnStatus(service).isOn()) {
            OpenVpnService.connectService(service);
        }
    }
}
