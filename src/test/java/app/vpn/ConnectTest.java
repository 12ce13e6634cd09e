/*
 * Turns protection on from the main screen and follows it through the consent screen to the VPN
 * service. The VPN process then fails to start. The test checks the state sequence, the started
 * services, the released watchdog connection and the written openvpn.conf. Other test classes use
 * its static helpers: record collects the timer listener's states as strings, and mainScreen marks
 * the first run done before building the main screen.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telteno.freedome.vpn.security.privacy.android.MainActivity;
import com.telteno.vpn.core.WatchdogService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The main screen's switch turns protection on: consent, the VPN service in the foreground with
 * the watchdog, the connection to the selected site over the VPN process. The host has no VPN
 * binary and no working LocalSocket, so the process cannot start and the VPN turns itself off.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /** Binding creates the bound service and calls its onBind, as Android does. */
    @BeforeClass
    public static void bindRealServices() {
        // Set once, before any test in the class creates a service binding.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @Test
    public void switchOnAsksConsentThenRunsTheVpnServiceAndConnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Recording starts before the click so the first state is kept.
        List<String> states = record();
        ZoomRingSwitch toggle = mainScreen().findViewById(R.id.toggle);
        toggle.performClick();
        idle();
        assertEquals(Arrays.asList("on appUi"), states);
        assertTrue(toggle.isChecked());

        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnConsentActivity.class.getName(), consent.getComponent().getClassName());
        Activity prompt = Robolectric.buildActivity(VpnConsentActivity.class, consent).setup().get();
        ShadowActivity.IntentForResult system = shadowOf(prompt).getNextStartedActivityForResult();
        // The consent screen asks the system for consent with request code 1313.
        assertEquals(1313, system.requestCode);
        // A null prepare result means consent is already given, as after the user accepts.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(prompt).receiveResult(system.intent, Activity.RESULT_OK, null);
        idle();

        assertTrue(prompt.isFinishing());
        // Where the host stops: the VPN binary is not there, so the driver turns the VPN off.
        for (int i = 0; i < 300 && states.size() < 5; i++) {
            Thread.sleep(50);
            idle();
        }
        // Exactly one on state and one off state, with counts 2, 4 and 0 between and after them.
        assertEquals(Arrays.asList("on appUi", "count 2", "off cannotStart", "count 4", "count 0"), states);
        assertFalse(toggle.isChecked()); // the dome follows, and sends nothing back

        // Base was started with its own class name as the action.
        assertTrue(started(Base.class).anyMatch(intent -> Base.class.getName().equals(intent.getAction())));
        // The VPN went off before the watchdog's connection arrived: the connection is released.
        assertFalse(started(WatchdogService.class).anyMatch(intent -> intent.getBundleExtra("callback") != null));
        assertTrue(shadowOf(app).getUnboundServiceConnections().stream().anyMatch(WatchdogConnection.class::isInstance));
        // The written config must hold a management line naming a unix socket path and must end
        // with a remote line of host, port and a word.
        String config = new String(Files.readAllBytes(new File(app.getFilesDir(), "openvpn.conf").toPath()));
        assertTrue(config, config.matches("(?s).*\nmanagement \\S*\\.m\\d+ unix\n.*\nremote \\S+ \\d+ \\w+\n"));
    }

    @Test
    public void retryOnTheMainScreenAsksForTheStatusAgainAndWaitsAnew() throws Exception {
        // Retry is expected to replace the status fragment in main_content once the client status
        // has come back.
        MainActivity main = (MainActivity) mainScreen();
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment status = fragments.findFragmentById(R.id.main_content);
        main.findViewById(R.id.retry).performClick();
        BackendTest.await(Scheduler::hasClientStatus);
        assertNotSame(status, fragments.findFragmentById(R.id.main_content));
    }

    /**
     * Keeps only the started-service intents whose component class equals the given class.
     */
    static Stream<Intent> started(Class<?> service) {
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().equals(service.getName()));
    }

    static List<String> record() {
        // A CopyOnWriteArrayList, so states added from other threads while a test iterates cause
        // no ConcurrentModificationException.
        List<String> states = new CopyOnWriteArrayList<>();
        AppController.getVpnState().addTimerListener(new SessionTimer.TimerListener() {
            @Override
            public void onCount(int state) {
                states.add("count " + state);
            }

            @Override
            public void onState(boolean on, VpnClient.DisconnectReason reason) {
                // Each state becomes "on " or "off " plus the reason, for example "off
                // cannotStart".
                states.add((on ? "on " : "off ") + reason);
            }

            @Override
            public void onTime(long bytes) {
            }
        });
        return states;
    }

    /** The main screen after the first run, its back end answered. */
    static Activity mainScreen() {
        // Robolectric's clock starts near 0; a device's has long passed the app's 500 ms windows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // These two flags make the launcher skip the EULA and the tutorial.
        AppController.getSettingsEditor().putBoolean("EulaAccepted", true).putBoolean("TutorialDone", true).commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static void idle() {
        // Runs the tasks already due on the main looper, not ones posted with a later delay.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
