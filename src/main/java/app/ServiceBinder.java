package app;

import android.os.Binder;

import com.telteno.vpn.core.openvpn.OpenVpnService;

/** The binder OpenVpnService gives to the app's own bind: it hands over the service. */
public final class ServiceBinder extends Binder {
    private final OpenVpnService service;

    public ServiceBinder(OpenVpnService service) {
        this.service = service;
    }

    public OpenVpnService getService() {
        return service;
    }
}
