/*
 * Wraps a split-tunnel controller through ForwardingSiteListener and, when an excluded app is
 * added, updates VpnStatusFragment's provisioning fields and redraws it.
 */
package app.vpn;

final class ProvisionCallback extends ForwardingSiteListener {
    private VpnStatusFragment owner;

    ProvisionCallback(VpnStatusFragment fragment, Events.SplitTunnelController item) {
        super(item);
        owner = fragment;
    }

    @Override
    public final void addExcludedApp(String packageName, Events.SplitTunnelController.ExclusionListener listener) {
        // After a help retry (retryCount above zero) provisioning becomes ignored; otherwise the
        // listener is stored as the pending request unless provisioning is already ignored. Either
        // way the queued timeout message 111 is cancelled.
        if (owner.retryCount > 0) {
            owner.ignoreProvisioning = true;
        } else if (!owner.ignoreProvisioning) {
            owner.pendingRequest = listener;
        }
        owner.handler.removeMessages(111);
        owner.updateUi();
    }
}
