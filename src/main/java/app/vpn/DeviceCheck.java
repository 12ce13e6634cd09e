/*
 * Answers questions about the running package using its PackageManager entry and the app's
 * settings. It reports whether the package declares the Base service, builds the name it gives
 * itself in a user-agent string, and reads which analytics source, tenant and collector address it
 * uses. All methods are static, and none caches its result, so every call reads afresh.
 */
package app.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * What the running application package offers the VPN code.
 */
final class DeviceCheck {
    private DeviceCheck() {
    }

    /**
     * True when this package declares the VPN service itself.
     */
    static boolean isEnabled(Context context) {
        try {
            // Flags 0 request no extra service metadata; only whether the lookup throws matters.
            context.getPackageManager().getServiceInfo(new ComponentName(context, Base.class), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing declaration is reported as false instead of letting the exception escape.
            return false;
        }
    }

    /**
     * For example "com.example.app/1.2 (Android 14; Pixel 8)".
     */
    static String userAgent(Context context) {
        String version = "";
        try {
            // versionName can itself be null, and string concatenation below then prints it as
            // "null".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The own package is always there; the version then stays empty.
        }
        // Reads the package name and device fields on every call, so the string follows a changed
        // version after reinstall.
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * What the analytics set-up reads on this device: the source it reports as (the package), the
     * tenant id to fall back on when the subscription names none (setting "AnalyticsTenantId") and
     * the analytics collector's address (setting "AnalyticsBaseUrl", by default a server on this
     * machine).
     */
    static Info read(Context context) {
        // Settings come from AppController, not from the context passed in; the context supplies
        // only the package name.
        SharedPreferences settings = AppController.getSettings();
        Info info = new Info();
        info.source = context.getPackageName();
        info.tenantId = settings.getString("AnalyticsTenantId", "");
        // Both settings are read on every call, so a changed value takes effect on the next read
        // without a restart.
        info.brandKey = settings.getString("AnalyticsBaseUrl", "http://localhost:8080");
        return info;
    }

    static final class Info {
        String source;
        String tenantId;
        /** The collector's base address, which Dispatcher.configure takes. */
        String brandKey;
    }

    /**
     * The tunnel is run by OpenVPN through its management interface (see KillSwitch).
     */
    static String getBackendName(Context context) {
        // Returns the same constant for any context; the argument is not read.
        return "openvpn";
    }
}
