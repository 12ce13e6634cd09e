package app;

/**
 * The connection of the older OpenVpnService to one site. The VPN engine itself is not in this
 * tree, so this keeps the site that the service connects to and the status it reports to, and
 * forgets the site on stop.
 */
public final class OpenVpnConnection {
    public Sites.Site site;
    private final VpnStatus status;

    public OpenVpnConnection(VpnStatus status) {
        this.status = status;
    }

    public void connect(Sites.Site site) {
        this.site = site;
    }

    public void stop() {
        site = null;
    }
}
