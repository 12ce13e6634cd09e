/*
 * Two Robolectric tests walk the launcher's first-run routing by hand. Each step reads the next
 * started intent from an activity's shadow, checks its class and builds that activity from the
 * intent. The chain runs from the EULA through the tutorial and the congratulations screen back to
 * MainActivity. The main looper is idled after every start so posted work runs before the next
 * check. Within a test, what earlier screens stored persists, which is why a second MainActivity
 * launch starts nothing.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckedTextView;

import androidx.viewpager.widget.ViewPager;

import com.telteno.freedome.vpn.security.privacy.android.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher's first-run routing: EULA, then tutorial, then the main screen with the one-time congratulations over it. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstStartGoesThroughEulaAndTutorialToTheMainScreen() {
        // On a fresh launch MainActivity routes to the EULA.
        Activity eula = next(start(MainActivity.class), EulaActivity.class);
        eula.findViewById(R.id.accept_button).performClick();
        // After acceptance, MainActivity is launched again and now routes on to the tutorial.
        Activity tutorial = next(next(eula, MainActivity.class), TutorialActivity.class);
        ViewPager pages = tutorial.findViewById(R.id.tutorial_pager);
        // Moving off page 0 and back runs the page change for the welcome page.
        pages.setCurrentItem(1, false);
        pages.setCurrentItem(0, false);
        assertNotNull(tutorial.findViewById(R.id.welcome_logo).getAnimation()); // the welcome page animates once shown

        // Smooth scroll to page 3. Idling 16 s lets delayed posted work finish before retry is
        // clicked.
        pages.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        tutorial.findViewById(R.id.retry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tutorial.isFinishing());
        // Intents come out in the order they were started: the congratulations screen first, then
        // MainActivity.
        next(tutorial, CongratsActivity.class).findViewById(R.id.ok_button).performClick();
        assertTrue(next(tutorial, MainActivity.class).findViewById(R.id.toggle) instanceof ZoomRingSwitch);

        // With the EULA and tutorial done, the launcher stays put.
        Activity again = start(MainActivity.class);
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void acceptingTheEulaStoresTheAnalyticsChoiceAndLeaves() {
        Activity eula = start(EulaActivity.class);
        ((CheckedTextView) eula.findViewById(R.id.analytics_checkbox)).setChecked(false);
        eula.findViewById(R.id.accept_button).performClick();

        assertTrue(VpnHelper.isEulaAccepted());
        // The default is true, so reading false proves that the unchecked choice was stored.
        assertFalse(AppController.getSettings().getBoolean("AllowAnalytics", true));
        assertTrue(eula.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * setup() takes the activity through create, start and resume before the looper is idled.
     */
    private static Activity start(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Checks that {@code from} started {@code type} and starts it with that intent. */
    private static Activity next(Activity from, Class<? extends Activity> type) {
        // If nothing was started, the intent is null and the next line fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
