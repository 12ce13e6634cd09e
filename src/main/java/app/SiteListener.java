package app;

import app.vpn.Dispatcher;
import app.vpn.Request;

import com.telteno.vpn.core.openvpn.OpenVpnService;

/**
 * Connects the VPN service to a site once the site list has become available.
 */
public final class SiteListener implements Dispatcher.ConfigListener
{
    private final OpenVpnService service;

    public SiteListener(OpenVpnService service)
    {
        this.service = service;
    }

    @Override
    public void onSiteStateChanged(boolean changed, Request oldRequest, Request newRequest)
    {
        if (newRequest == null) {
            OpenVpnService.connectService(service);
        }
    }
}
