/*
 * Follows a message of the day from the test back end's configuration to the notification manager
 * and back. Each test sets the static BackendServer.motd, asks the monitor to refresh, and polls
 * until the expected notification id is posted. The notified helper does this for ordinary
 * messages, after accepting the EULA and tutorial so that the main screen can show the message.
 * Each test uses its own motd-id, because a message id that was already shown or dismissed is not
 * notified again.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;

import com.telteno.freedome.vpn.security.privacy.android.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A message of the day in the back end's configuration: notification 14, whose tap shows it in MainActivity; one asking for an update is AlertActivity's. */
@RunWith(RobolectricTestRunner.class)
public class MotdNotificationTest {

    /**
     * Robolectric's shadow of this manager records posted notifications, which the tests read by
     * id.
     */
    private final NotificationManager manager =
            (NotificationManager) RuntimeEnvironment.getApplication().getSystemService("notification");

    /** The app keeps its settings objects across the tests of one class: each test has its own message id. */
    private Notification notified(String id) throws Exception {
        AppController.getSettingsEditor().putBoolean("EulaAccepted", true).putBoolean("TutorialDone", true).commit();
        // BackendServer.motd is what the test back end returns next; refresh makes the monitor
        // fetch the configuration again.
        BackendServer.motd = new JSONObject().put("motd-id", id).put("title", "News").put("message", "Sites added");
        AppController.getMonitor().refresh();
        // Polls because the configuration arrives asynchronously; getNotification returns null
        // until id 14 is posted.
        BackendTest.await(() -> shadowOf(manager).getNotification(14) != null);
        return shadowOf(manager).getNotification(14);
    }

    @Test
    public void aMessageOfTheDayIsNotifiedAndItsTapShowsItInTheMainScreen() throws Exception {
        Notification motd = notified("m1");
        assertEquals("1300", motd.getChannelId());
        assertEquals("Sites added", motd.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent records the activity start on the application's shadow, which
        // is read next.
        motd.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.telteno.freedome.NOTIFICATION_SHOW_POPUP", tap.getAction());
        // MainActivity, built with the tap's intent, shows the message in a dialog once the looper
        // idles.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("News", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Sites added", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertNull(shadowOf(manager).getNotification(14)); // shown, so not posted again
    }

    @Test
    public void anUpdateRequiredMessageIsAnAlertNotifiedOn11() throws Exception {
        // Only the EULA is accepted here; an upgrade-required reason routes the message to id 11
        // and AlertActivity instead of the main screen.
        AppController.getSettingsEditor().putBoolean("EulaAccepted", true).commit();
        BackendServer.motd = new JSONObject().put("motd-id", "u1").put("reason", "upgrade-required").put("title", "Update");
        AppController.getMonitor().refresh();
        BackendTest.await(() -> shadowOf(manager).getNotification(11) != null);
        // getSavedIntent reads the intent wrapped in the PendingIntent without sending it.
        Intent alert = shadowOf(shadowOf(manager).getNotification(11).contentIntent).getSavedIntent();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        // The update message must not also be posted under the ordinary id 14.
        assertNull(shadowOf(manager).getNotification(14));
    }

    @Test
    public void aMessageSwipedAwayIsNotNotifiedAgain() throws Exception {
        // The delete intent is what the system fires when the notification is swiped away; the
        // test replays that by hand after cancelling.
        Intent swiped = shadowOf(notified("m2").deleteIntent).getSavedIntent();
        manager.cancel(14);
        // Calling onHandleIntent directly delivers the swipe synchronously, so
        // NotificationClearedService has handled it before the later steps run.
        Robolectric.buildIntentService(NotificationClearedService.class, swiped).get().onHandleIntent(swiped);
        shadowOf(Looper.getMainLooper()).idle();
        VpnContext.ExitInfoReporter.getInstance2(RuntimeEnvironment.getApplication()).addServer(AppContext.appCore.getSession());
        assertNull(shadowOf(manager).getNotification(14));
    }
}
