/*
 * Passes each Events.SplitTunnelController call unchanged to one controller fixed at construction,
 * so an instance can stand wherever a controller is expected. The package-private no-argument
 * constructor gives an instance with no target, and every call on it returns without effect. The
 * target never changes after construction.
 */
package app.vpn;

/**
 * An Events.SplitTunnelController that forwards every call to a delegate. Without a delegate, each call does
 * nothing.
 */
public class ForwardingSiteListener implements Events.SplitTunnelController {
    /**
     * Final and possibly null, so each method tests it before forwarding rather than the
     * constructor rejecting it.
     */
    private final Events.SplitTunnelController delegate;

    ForwardingSiteListener() {
        this.delegate = null;
    }

    /**
     * Null is accepted here too and gives the same do-nothing behaviour as the no-argument
     * constructor.
     */
    public ForwardingSiteListener(Events.SplitTunnelController item) {
        this.delegate = item;
    }

    @Override // app.vpn.Events.SplitTunnelController
    public void removeServer(Events.SessionInfo siteFlag) {
        // Each method copies the field into a local and tests it for null, so an instance without
        // a target returns with no side effects.
        Events.SplitTunnelController item = this.delegate;
        if (item != null) {
            item.removeServer(siteFlag);
        }
    }

    @Override // app.vpn.Events.SplitTunnelController
    public void addServer(Events.SessionInfo siteFlag) {
        Events.SplitTunnelController item = this.delegate;
        if (item != null) {
            item.addServer(siteFlag);
        }
    }

    @Override // app.vpn.Events.SplitTunnelController
    public void addExcludedApp(String str, Events.SplitTunnelController.ExclusionListener siteError) {
        Events.SplitTunnelController item = this.delegate;
        if (item != null) {
            item.addExcludedApp(str, siteError);
        }
    }

    @Override // app.vpn.Events.SplitTunnelController
    public void clearExclusions() {
        Events.SplitTunnelController item = this.delegate;
        if (item != null) {
            item.clearExclusions();
        }
    }

    @Override // app.vpn.Events.SplitTunnelController
    public void onExclusionError(Events.SplitTunnelController.ExclusionError siteStatus) {
        Events.SplitTunnelController item = this.delegate;
        if (item != null) {
            item.onExclusionError(siteStatus);
        }
    }

    @Override // app.vpn.Events.SplitTunnelController
    public void setFlags(int i) {
        Events.SplitTunnelController item = this.delegate;
        if (item != null) {
            item.setFlags(i);
        }
    }
}
