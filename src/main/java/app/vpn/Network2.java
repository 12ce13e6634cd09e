/*
 * Static helpers that read location permission and setting state, the fine-location app-op mode,
 * and the capabilities and type of the active network. Each check is gated by SDK level where the
 * platform API needs it, and each call queries the system service afresh from the given Context.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public final class Network2 {
    public static final String[] LOCATION_PERMISSIONS = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    public static boolean hasFineLocation(Context context) {
        // Below API 29 this reports true without a check; otherwise 0, the PERMISSION_GRANTED
        // value, means the fine location permission is held.
        return Build.VERSION.SDK_INT < 29 || context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0;
    }

    public static boolean isLocationEnabled(Context context) {
        // Starts as true, so below API 29 location counts as on; from API 29, a missing
        // LocationManager counts as off.
        boolean enabled = true;
        if (Build.VERSION.SDK_INT >= 29) {
            LocationManager manager = (LocationManager)context.getSystemService("location");
            if (manager == null || !manager.isLocationEnabled()) {
                enabled = false;
            }
        }

        return enabled;
    }

    public static int getFineLocationOp(Context context) {
        // Returns the app-op mode for this process's uid and op package rather than a boolean, and
        // does not throw when the op is denied; hasForegroundLocationOnly compares the mode with
        // MODE_FOREGROUND.
        return ((AppOpsManager)context.getSystemService("appops"))
                .unsafeCheckOpNoThrow("android:fine_location", android.os.Process.myUid(), context.getOpPackageName());
    }

    public static int getFineLocationOpWith(Context context, AppOpsManager manager) {
        // Same check as getFineLocationOp, using a manager the caller already holds instead of
        // looking one up.
        return manager.unsafeCheckOpNoThrow("android:fine_location", android.os.Process.myUid(),
                context.getOpPackageName());
    }

    /**
     * Fine location is granted, but only while the app is in the foreground.
     */
    public static boolean hasForegroundLocationOnly(Context context) {
        return getFineLocationOp(context) == AppOpsManager.MODE_FOREGROUND;
    }

    public static boolean isOnline(Context context) {
        // INTERNET only means the network claims internet access; isValidated asks whether the
        // system has confirmed that access.
        return hasCapability(context, NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isValidated(Context context) {
        return hasCapability(context, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private static boolean hasCapability(Context context, int capability) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager, no active network or no capabilities, the result is false.
        NetworkCapabilities capabilities = manager != null ? manager.getNetworkCapabilities(manager.getActiveNetwork()) : null;
        return capabilities != null && capabilities.hasCapability(capability);
    }

    /**
     * The ConnectivityManager type of the active network (1 is Wi-Fi), or -1 without one.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null ? info.getType() : -1;
    }

    public static void applyPermissionsPolicy(Context context) {
        // LocationPolicy is applied only from API 30; on older releases this does nothing.
        if (Build.VERSION.SDK_INT >= 30) {
            LocationPolicy.apply(context);
        }

    }
}
