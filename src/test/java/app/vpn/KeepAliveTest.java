/*
 * Sends a boot broadcast, waits for the site configuration, then stores Wi-Fi protection and a
 * past quit. Opening the main screen must then turn protection on with reason userQuit, clear the
 * quit flag and report the boot as detected.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Protection comes back without the switch: Wi-Fi protection after a quit; the boot is noted. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    @Test
    public void wifiProtectionTurnsProtectionBackOnWhenTheAppReturnsAfterAQuit() throws Exception {
        List<String> states = ConnectTest.record();
        // The boot broadcast is what later makes isBootDetected true.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The sites are known (a first configuration would turn Wi-Fi protection on by itself).
        for (int i = 0; i < 750 && AppController.getMonitor().getCurrentRequest() == null; i++) {
            Thread.sleep(20);
            ConnectTest.idle();
        }
        AppController.getSettingsEditor().putBoolean("WifiProtection", true).putBoolean("UserQuit", true).commit();
        ConnectTest.mainScreen();
        assertEquals(Arrays.asList("on userQuit"), states);
        // Read with a default of true, so false means the flag was written back.
        assertFalse(AppController.getSettings().getBoolean("UserQuit", true));
        assertTrue(AppContext.appCore.isBootDetected());
    }
}
