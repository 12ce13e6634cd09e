/*
 * Switches the VPN on or off from notification buttons without showing any UI. createOnAction()
 * and createOffAction() build actions whose PendingIntents relaunch this activity with the ON or
 * OFF action string. onCreate() maps that string to VpnClient.setEnabled() and then finishes at
 * once.
 */
package app.vpn;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class NotificationActionActivity extends Activity {
    static NotificationCompat.Action createOnAction(Context context) {
        return createAction(context, "com.telteno.freedome.vpn.security.privacy.android.notifications.action.ON", R.drawable.ic_vpn_on_24, R.string.app_notification_action_on);
    }

    static NotificationCompat.Action createOffAction(Context context) {
        return createAction(context, "com.telteno.freedome.vpn.security.privacy.android.notifications.action.OFF", R.drawable.ic_vpn_off_24, R.string.app_notification_action_off);
    }

    /**
     * Both actions use request code 0 and differ only in their Intent action, which is enough for
     * PendingIntent to keep them apart. FLAG_CANCEL_CURRENT replaces any earlier matching
     * PendingIntent, and FLAG_IMMUTABLE stops the sender from altering the Intent.
     */
    private static NotificationCompat.Action createAction(Context context, String action, int iconId, int textId) {
        Intent serviceIntent = new Intent(context, NotificationActionActivity.class);
        serviceIntent.setAction(action);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action(iconId, context.getString(textId), pendingIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        // A null or unrecognised action matches neither branch, so nothing changes and the
        // activity just finishes.
        if ("com.telteno.freedome.vpn.security.privacy.android.notifications.action.ON".equals(action)) {
            // Request to turn on VPN connection.
            VpnClient appCore = AppContext.appCore;
            if (appCore == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            appCore.setEnabled(true, VpnClient.DisconnectReason.appNotificationAction);
        } else if ("com.telteno.freedome.vpn.security.privacy.android.notifications.action.OFF".equals(action)) {
            // Request to turn off VPN connection.
            VpnClient appCore = AppContext.appCore;
            if (appCore == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            // When the system manages the VPN, the app does not switch it off here; instead the
            // user is sent to the system VPN settings.
            if (appCore.isSystemManaged()) {
                VpnHelper.openVpnSettings(getApplicationContext());
            } else {
                VpnClient current = AppContext.appCore;
                if (current == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                current.setEnabled(false, VpnClient.DisconnectReason.appNotificationAction);
            }
        }

        // Reached on every path that does not throw, so this activity never stays on screen.
        finish();
    }
}
