/*
 * Extends Robolectric's notification manager shadow so that every notify call is also recorded in
 * a static map before the usual shadow handling; cancel is not overridden, so a recorded entry
 * outlives it.
 */
package app.vpn;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** Robolectric's notification manager that also keeps the last notification posted under each id, cancelled or not. */
@Implements(NotificationManager.class)
public class PostedNotifications extends ShadowNotificationManager {
    /**
     * Static and never cleared here; ConcurrentHashMap accepts puts from any thread, but throws
     * NullPointerException on a null notification before super.notify runs.
     */
    static final Map<Integer, Notification> LAST = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected void notify(String tag, int id, Notification notification) {
        LAST.put(id, notification);
        super.notify(tag, id, notification);
    }
}
