package app.vpn;

import android.app.Application;

public class VpnApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// The watchdog process does not set up the VPN context
		if (AppContext.ensureWatchdogEnabled(this, true)) {
			return;
		}

		NotificationHelper.createChannels(this);
		DrawableCache.setResourcePrefix("flag_");
		// The instance is not kept here; building a second one in the same process throws.
		new VpnContext(this);
	}

	// Only an emulated host (Robolectric, after each test) ends the Application and keeps the
	// process: the next Application in it starts its own controller.
	@Override
	public void onTerminate() {
		AppContext.appCore = null;
		super.onTerminate();
	}
}
