/*
 * Starts the VPN service again when protection is enabled and the app holds location permission
 * for the foreground only. In any other case it does nothing.
 */
package app.vpn;

import android.content.Context;

/**
 * From API 30 an app sees the Wi-Fi name in the background only through a foreground service of
 * the location type.
 */
final class LocationPolicy {
    private LocationPolicy() {
    }

    /**
     * While protection is on and location is granted for the foreground only, the VPN service is
     * started again so that it runs with the location type.
     */
    static void apply(Context context) {
        // Both checks must pass. With protection off, or with background location granted, no
        // service is started here.
        if (Base.getVpnStatus().isEnabled() && Network2.hasForegroundLocationOnly(context)) {
            Base.startVpnService(context);
        }
    }
}
