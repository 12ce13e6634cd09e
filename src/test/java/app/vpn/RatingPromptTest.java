/*
 * Fires the half-daily broadcast at AlarmReceiver three times, opening and skipping the rating
 * prompt after each of the first two. Notifications are cleared before each broadcast, so
 * getNotification(3) reflects only that round.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With no subscription reminder due, the half-daily alarm asks for a rating (AreYouHappyActivity): skipped, twice at most. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    @Test
    public void theAlarmAsksForARatingTwiceWhenSkipped() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService("notification");
        // Rounds 0 and 1 must post id 3; in round 2 (shown == 2) the null assertion runs and the
        // method returns before contentIntent is touched.
        for (int shown = 0; shown < 3; shown++) {
            notifications.cancelAll();
            // setClass makes the broadcast explicit, so it reaches AlarmReceiver directly.
            app.sendBroadcast(new Intent("com.telteno.freedome.vpn.security.privacy.android.HALF_DAILY_EVENT").setClass(app, AlarmReceiver.class));
            shadowOf(Looper.getMainLooper()).idle();
            Notification rating = shadowOf(notifications).getNotification(3);
            if (shown == 2) {
                assertNull(rating);
                return;
            }
            Intent prompt = shadowOf(rating.contentIntent).getSavedIntent();
            assertEquals(AreYouHappyActivity.class.getName(), prompt.getComponent().getClassName());
            // Each skip counts toward the limit of two prompts; the method is called with no view.
            Robolectric.buildActivity(AreYouHappyActivity.class, prompt).setup().get().onSkipClicked(null);
        }
    }
}
