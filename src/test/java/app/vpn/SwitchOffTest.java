package app.vpn;

import static app.vpn.ConnectTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

/** Protection stays or goes off: consent refused, or the switch turned off while consent is asked. */
@RunWith(RobolectricTestRunner.class)
public class SwitchOffTest {

    @BeforeClass
    public static void bindRealServices() {
        ConnectTest.bindRealServices();
    }

    @Test
    public void refusedConsentOrSwitchOffTurnsProtectionOffWithItsReason() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> states = ConnectTest.record();
        ZoomRingSwitch toggle = ConnectTest.mainScreen().findViewById(R.id.toggle);

        // ON from the notification; the person refuses (a refusal within 400 ms is the system's).
        Robolectric.buildActivity(NotificationActionActivity.class, new Intent(app, NotificationActionActivity.class)
                .setAction("com.telteno.freedome.vpn.security.privacy.android.notifications.action.ON")).setup();
        idle();
        Activity prompt = consentPrompt(app);
        ShadowActivity.IntentForResult system = shadowOf(prompt).getNextStartedActivityForResult();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        shadowOf(prompt).receiveResult(system.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList("on appNotificationAction", "off consentPrompt"), states);
        assertTrue(prompt.isFinishing());

        toggle.performClick();
        idle();
        prompt = consentPrompt(app);
        toggle.performClick();
        idle();
        assertEquals(Arrays.asList("on appNotificationAction", "off consentPrompt", "on appUi", "off appUi"), states);
        assertTrue(prompt.isFinishing());
    }

    private static Activity consentPrompt(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnConsentActivity.class.getName(), intent.getComponent().getClassName());
        Activity prompt = Robolectric.buildActivity(VpnConsentActivity.class, intent).setup().get();
        idle();
        return prompt;
    }
}
