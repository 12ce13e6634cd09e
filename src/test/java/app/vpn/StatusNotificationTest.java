package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.telteno.freedome.vpn.security.privacy.android.MainActivity;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** The VPN service's status notification (48 on channel 1200), its actions and its tap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedNotifications.class)
public class StatusNotificationTest {

    @BeforeClass
    public static void bindRealServices() {
        ConnectTest.bindRealServices();
    }

    /** Sends the pending intent as the system does and gives the activity intent it started. */
    private static Intent send(PendingIntent pending) throws Exception {
        pending.send();
        ConnectTest.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The host has no VPN binary, so the connection ends at once: the status is read as it was posted. */
    @Test
    public void theOnActionTurnsProtectionOnAndTheServicePostsTheStatusWithOffAndLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectTest.mainScreen();
        // The connection needs the back end's certificate and sites.
        BackendTest.await(() -> AppController.getMonitor().verifyCert() && AppController.getMonitor().getSelectedSite() != null);
        AppContext.appCore.hasServer("nl-ams"); // Amsterdam chosen, as the location screen stores it
        ShadowVpnService.setPrepareResult(null);
        List<String> states = ConnectTest.record();

        Intent on = send(NotificationActionActivity.createOnAction(app).getActionIntent());
        Robolectric.buildActivity(NotificationActionActivity.class, on).setup();
        BackendTest.await(() -> PostedNotifications.LAST.containsKey(48));
        assertTrue(states.contains("on appNotificationAction"));

        Notification status = PostedNotifications.LAST.get(48);
        assertEquals("1200", status.getChannelId());
        assertEquals(app.getString(R.string.notif_connecting, "Netherlands, Amsterdam"), status.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.app_notification_action_off), status.actions[0].title);
        Intent off = send(status.actions[0].actionIntent);
        assertEquals(NotificationActionActivity.class.getName(), off.getComponent().getClassName());
        assertEquals("com.telteno.freedome.vpn.security.privacy.android.notifications.action.OFF", off.getAction());
        assertEquals(SiteSelectActivity.class.getName(), send(status.actions[1].actionIntent).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), send(status.contentIntent).getComponent().getClassName());
    }
}
