package app.vpn;

import android.net.NetworkRequest;

final class DisconnectHandler implements SessionTimer.StateListener {
	private NetworkMonitor.TunnelController controller;

	DisconnectHandler(NetworkMonitor.TunnelController tunnelController) {
		this.controller = tunnelController;
	}

	@Override
	public final void onState(boolean active, Host.SessionFlag reason) {
		if (active || reason != Host.SessionFlag.systemDisconnect) {
			this.controller.networkWatcher.unregister();
			return;
		}
		this.controller.disconnectTime = TimeUtil.now();
		this.controller.networkWatcher.register(new NetworkRequest.Builder().addTransportType(4).removeCapability(15).build());
	}
}
