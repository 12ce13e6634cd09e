/*
 * Checks what the manifest's Application leaves behind once Robolectric has started it. There is
 * one controller, reached alike through AppContext and AppController, along with its dispatcher
 * and tracker. Protection is off, notification channels exist, and two alarms each resolve to a
 * receiver. A ready flag is set after the background work finishes. A second case fakes the Play
 * Store's install referrer service and checks that the referrer string and two of its utm fields
 * end up in the settings.
 */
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
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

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
        // Getting the application makes Robolectric build and start the manifest's Application
        // class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof VpnApplication);
        VpnController2 controller = AppContext.appCore;
        assertSame(controller, AppController.getInstance());
        assertSame(AppController.getInstance().getBaseContext(), RuntimeEnvironment.getApplication());
        assertSame(Dispatcher.getInstance(controller), AppController.getMonitor());
        assertTrue(AppController.getTracker() instanceof AnalyticsCore.AnalyticsSettings);
        // Freshly started, there is no session and no current server until something connects.
        assertFalse(controller.isEnabled());
        assertFalse(controller.isConnected());
        assertNull(controller.getSession());
        assertNull(controller.getCurrentServer());

        Application app = RuntimeEnvironment.getApplication();
        assertFalse(app.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());

        // What the start scheduled (handlers, alarms, the back-end request that waits for
        // credentials) runs without bringing the process down; each alarm reaches its receiver.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Exactly two alarms; the loop fires each one only after checking that its saved intent
        // matches at least one registered receiver.
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            assertFalse(shadowOf(app).getReceiversForIntent(shadowOf(alarm.operation).getSavedIntent()).isEmpty());
            alarm.operation.send();
        }
        // Thirteen hours of looper time, so handler posts delayed by up to that long run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(13));
        // The request queue starts once the provider update (a background task) has answered.
        for (int i = 0; i < 750 && !AppContext.ready; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The controller is still the one created at start after all this work.
        assertSame(controller, AppContext.appCore);
        assertTrue(AppContext.ready);
        assertFalse(controller.isEnabled());
    }

    private static final String REFERRER = "utm_source=google-play&utm_medium=organic&utm_campaign=spring&utm_content=banner2";

    @Test
    public void installReferrerFromThePlayStoreIsStored() {
        // the Play Store's referrer service, as the Install Referrer API finds and binds it
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        // Installs a package for the store so the referrer client finds the store installed.
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        // The service answers the bind action, so resolving the bind intent finds it.
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                service, new IGetInstallReferrerService.Stub() {
                    { attachInterface(this, IGetInstallReferrerService.class.getName()); }

                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", REFERRER);
                        return details;
                    }
                });

        InstallReferrerParser.requestReferrer(app);
        // Idling lets the main-looper work from the request finish before the settings are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(REFERRER, AppController.getSettings().getString("Referrer", null));
        // Parsed from REFERRER's query pairs, campaign spring and content banner2 land under their
        // own utm_ keys.
        assertEquals("spring", AppController.getSettings().getString("utm_campaign", null));
        assertEquals("banner2", AppController.getSettings().getString("utm_content", null));
    }
}
