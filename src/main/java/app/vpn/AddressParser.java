/*
 * Static helpers that answer two questions with the same DeviceCheck.isEnabled result, and build
 * the tap action for a notification.
 */
package app.vpn;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Where the VPN code keeps its data, and where its notification leads.
 */
final class AddressParser {
    private AddressParser() {
    }

    /**
     * Always returns the same value as usesFilesDirRoot, because both delegate to
     * DeviceCheck.isEnabled; changing only one of them would make the two disagree.
     */
    static boolean isEnabled(Context context) {
        return DeviceCheck.isEnabled(context);
    }

    /**
     * The package that runs the VPN service keeps its files in the files directory itself; any
     * other keeps them in a subdirectory of its own.
     */
    static boolean usesFilesDirRoot(Context context) {
        return DeviceCheck.isEnabled(context);
    }

    /**
     * Opens the application, or null when it has no launcher activity.
     */
    static PendingIntent createContentIntent(Context context) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // that is the case in which this method returns null.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return null;
        }
        // FLAG_IMMUTABLE stops the receiver from changing the intent. FLAG_UPDATE_CURRENT with
        // request code 0 reuses one PendingIntent slot and replaces its extras on each call.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
