/*
 * Finds the half-daily alarm scheduled for AlarmReceiver and fires it before any client status
 * exists, checking that nothing is posted. It then advances the clock and waits for the status, so
 * that the reminder keyed "expired" becomes due. The reminder's intent opens
 * NaggingPromptActivity, whose positive action starts SubscriptionActivity, and a third firing
 * afterwards posts nothing more.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The half-daily alarm posts the reminder that is due, opening the nagging prompt, and nothing when none is. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void dueReminderIsPostedOnceAndOpensThePromptNoneBeforeTheStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stays null if no scheduled alarm targets AlarmReceiver, in which case halfDaily.send()
        // throws NullPointerException.
        PendingIntent halfDaily = null;
        // Of all scheduled alarms, the one whose saved intent names AlarmReceiver is taken; if
        // several match, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService("alarm")).getScheduledAlarms()) {
            if (AlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                halfDaily = alarm.operation;
            }
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService("notification");
        halfDaily.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(2)); // no status yet: nothing is due

        // weeks of uptime, and the status: no subscription and no end of life
        BackendTest.await(() -> AppController.getMonitor().getCurrentRequest() != null);
        // Advances Robolectric's clock 25 days after the request is seen; together with an
        // unsubscribed status, that makes the "expired" reminder due.
        ShadowSystemClock.advanceBy(Duration.ofDays(25));
        AppContext.appCore.isActive();
        BackendTest.await(Scheduler::hasClientStatus);
        halfDaily.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = shadowOf(notifications).getNotification(2);
        Intent prompt = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals("expired", prompt.getStringExtra("EXTRA_REMINDER_KEY"));

        Robolectric.buildActivity(NaggingPromptActivity.class, prompt).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.reminder_subscription_summary),
                ((TextView) dialog.findViewById(R.id.reminder_summary_text)).getText().toString());
        // The positive action starts the store screen, which is recorded on the application's
        // shadow.
        dialog.findViewById(R.id.reminder_positive_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Clearing first means the null below shows that nothing new was posted, not a leftover.
        notifications.cancelAll();
        halfDaily.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(2)); // seen: not posted again
    }
}
