package app.vpn;

/**
 * An Events.Item that forwards every call to a delegate. Without a delegate, each call does
 * nothing.
 */
public class ForwardingSiteListener implements Events.Item {
    private final Events.Item delegate;

    /**
     * This constructor leaves the delegate null, so the instance drops every call.
     */
    ForwardingSiteListener() {
        this.delegate = null;
    }

    public ForwardingSiteListener(Events.Item item) {
        this.delegate = item;
    }

    @Override // app.vpn.Events.Item
    public void removeServer(Events.SessionInfo siteFlag) {
        // Every method repeats this null check before forwarding, so a null delegate is never
        // called.
        Events.Item item = this.delegate;
        if (item != null) {
            item.removeServer(siteFlag);
        }
    }

    @Override // app.vpn.Events.Item
    public void addServer(Events.SessionInfo siteFlag) {
        Events.Item item = this.delegate;
        if (item != null) {
            item.addServer(siteFlag);
        }
    }

    @Override // app.vpn.Events.Item
    public void addExcludedApp(String str, Events.Item.SiteError siteError) {
        Events.Item item = this.delegate;
        if (item != null) {
            item.addExcludedApp(str, siteError);
        }
    }

    @Override // app.vpn.Events.Item
    public void clearExclusions() {
        Events.Item item = this.delegate;
        if (item != null) {
            item.clearExclusions();
        }
    }

    @Override // app.vpn.Events.Item
    public void setErrorListener(Events.Item.SiteStatus siteStatus) {
        Events.Item item = this.delegate;
        if (item != null) {
            item.setErrorListener(siteStatus);
        }
    }

    @Override // app.vpn.Events.Item
    public void setFlags(int i) {
        Events.Item item = this.delegate;
        if (item != null) {
            item.setFlags(i);
        }
    }
}
