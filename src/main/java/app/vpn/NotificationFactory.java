/*
 * A single method that maps a notification id to a built Notification; implementations choose the
 * content for each id.
 */
package app.vpn;

import android.app.Notification;

/**
 * Builds the notification that WatchdogConnection hands to the watchdog process for the given id.
 */
public interface NotificationFactory {
    Notification create(int id);
}
