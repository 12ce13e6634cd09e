/*
 * Starting the VPN service with the system's VpnService action, with no UI involved, must report
 * protection turning on exactly once, with the alwaysOn reason.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The system starts the VPN service itself for an always-on VPN: protection turns on. */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnStartTest {

    @Test
    public void systemStartOfTheVpnServiceTurnsProtectionOn() {
        List<String> states = ConnectTest.record();
        // Flags 0 and start id 1, as for the service's first start.
        Robolectric.buildService(Base.class, new Intent("android.net.VpnService")).create().startCommand(0, 1);
        assertEquals(Arrays.asList("on alwaysOn"), states);
    }
}
