/*
 * Moves through the dome's entries with the D-pad and checks which screen each chosen entry
 * starts.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's dome: a ring entry opens its layer's screen, a top label the toggle screen, a bottom value the info screen. */
@RunWith(RobolectricTestRunner.class)
public class DomeTest {

    @Test
    public void ringEntriesOpenTheirLayersScreens() {
        Activity main = ConnectTest.mainScreen();
        ZoomRingSwitch dome = main.findViewById(R.id.toggle);
        assertEquals(ProtectionSetting.class.getName(), choose(main, dome, 0)); // the outer top label: layer 0
        // Four steps down from the first entry reach the inner bottom value.
        assertEquals(StatusInfoActivity.class.getName(), choose(main, dome, 4)); // the inner bottom value: layer 2
    }

    /** Moves down the dome with the D-pad and chooses the entry there, giving the screen started. */
    private static String choose(Activity main, ZoomRingSwitch dome, int steps) {
        // Each DPAD_DOWN key-down moves one entry; zero steps leave the first entry to be chosen.
        for (int i = 0; i < steps; i++) {
            dome.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        // The center key is sent as a key-up only, which the dome takes as choosing the entry.
        dome.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // Fails with a NullPointerException if the choice started no activity.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }
}
