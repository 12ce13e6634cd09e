package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The manifest's Application starts the program: one controller, reachable where the code reads it. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void applicationStartsOneControllerWithProtectionOff() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VpnApplication);
        VpnController2 controller = AppContext.appCore;
        assertSame(controller, AppController.getInstance());
        assertSame(AppController.getInstance().getBaseContext(), RuntimeEnvironment.getApplication());
        assertSame(Dispatcher.getInstance(controller), AppController.getMonitor());
        assertTrue(AppController.getTracker() instanceof AnalyticsCore.AnalyticsSettings);
        assertFalse(controller.isEnabled());
        assertFalse(controller.isConnected());
        assertNull(controller.getSession());
        assertNull(controller.getCurrentServer());

        Application app = RuntimeEnvironment.getApplication();
        assertFalse(app.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());

        // What the start scheduled (handlers, alarms, the back-end request that waits for
        // credentials) runs without bringing the process down; each alarm reaches its receiver.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            assertFalse(shadowOf(app).getReceiversForIntent(shadowOf(alarm.operation).getSavedIntent()).isEmpty());
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(13));
        // The request queue starts once the provider update (a background task) has answered.
        for (int i = 0; i < 750 && !AppContext.ready; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(controller, AppContext.appCore);
        assertTrue(AppContext.ready);
        assertFalse(controller.isEnabled());
    }
}
