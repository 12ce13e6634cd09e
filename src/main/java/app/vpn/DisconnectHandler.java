/*
 * Arms the controller's network watcher only after a system-initiated disconnect, and disarms it
 * for every other session state.
 */
package app.vpn;

import android.net.NetworkRequest;

final class DisconnectHandler implements SessionTimer.StateListener {
	private NetworkMonitor.TunnelController controller;

	DisconnectHandler(NetworkMonitor.TunnelController tunnelController) {
		this.controller = tunnelController;
	}

	@Override
	public final void onState(boolean active, VpnClient.DisconnectReason reason) {
		if (active || reason != VpnClient.DisconnectReason.systemDisconnect) {
			this.controller.networkWatcher.unregister();
			return;
		}
		// Stamped before registering so the watcher's callback can measure the time since the
		// drop.
		this.controller.disconnectTime = TimeUtil.now();
		this.controller.networkWatcher.register(new NetworkRequest.Builder().addTransportType(4).removeCapability(15).build());
	}
}
