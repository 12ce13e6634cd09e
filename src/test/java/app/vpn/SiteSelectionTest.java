/*
 * Drives the site chooser end to end under Robolectric. It opens SiteSelectActivity and taps
 * "Other locations", then builds the list screen by hand from the recorded intent. A row is picked
 * and the list's result is handed back to the first screen. After that the test checks the stored
 * selection and the AutoSelectSite setting. selected() is package-visible so that
 * SiteAutoSelectionTest can read the selection the same way.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** "Choose virtual location": the back end's sites, the stored choice the connection reads, auto selection. */
@RunWith(RobolectricTestRunner.class)
public class SiteSelectionTest {

    /**
     * The tag of the site the monitor holds as selected, which is the value the connection reads.
     */
    static String selected() {
        return AppController.getMonitor().getSelectedSite().getTag();
    }

    /**
     * An absent AutoSelectSite key counts as on, so a fresh install auto-selects.
     */
    private static boolean auto() {
        return AppController.getSettings().getBoolean("AutoSelectSite", true);
    }

    @Test
    public void aSiteChosenFromTheListIsStoredAndShownUntilAutoIsChosen() throws Exception {
        RuntimeEnvironment.getApplication();
        // Before the back end has answered there is nothing to choose: the screen closes in onCreate.
        assertTrue(Robolectric.buildActivity(SiteSelectActivity.class).create().get().isFinishing());
        // The chooser needs the back end's server list; without it the screen would finish again,
        // as the check above shows.
        BackendTest.await(() -> !AppContext.appCore.getServers().isEmpty());
        SiteSelectActivity screen = Robolectric.buildActivity(SiteSelectActivity.class).setup().get();
        ((View) screen.findViewById(R.id.flag).getParent()).performClick(); // "Other locations"
        // Robolectric records an activity started for result but does not launch it, so the list
        // screen is built from this recorded intent.
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        Activity list = Robolectric.buildActivity(SiteListScreen.class, opened.intent).setup().get();
        // Runs the queued main-thread work, including fragment transactions, so that the fragments
        // below exist.
        shadowOf(Looper.getMainLooper()).idle();
        SiteMapFragment map = (SiteMapFragment) ((SiteListScreen) list).getSupportFragmentManager().getFragments().get(0);
        // The rows belong to the first child fragment of the map fragment; with the four sites,
        // index 3 is the last row.
        AbsListView rows = SiteListFragment.access$000((SiteListFragment) map.getChildFragmentManager().getFragments().get(0));
        assertEquals(4, rows.getCount());
        assertEquals("Estonia, Tallinn", ((Events.ServerDetails) rows.getItemAtPosition(3)).getDisplayName());

        // Clicks position 3, with id 3, as a user tapping the Tallinn row would.
        rows.performItemClick(rows.getChildAt(3), 3, 3);
        assertTrue(list.isFinishing());
        // Robolectric does not pass results between activities, so the list's result code and
        // intent are given to the chooser here.
        shadowOf(screen).receiveResult(opened.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("ee-tll", selected());
        // Picking a site from the list turns auto selection off.
        assertFalse(auto());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Opened again, the screen marks the stored choice, not the nearest site.
        SiteSelectActivity again = Robolectric.buildActivity(SiteSelectActivity.class).setup().get();
        // The chooser view's manualSite field holds the stored choice, ee-tll, rather than the
        // nearest site.
        assertEquals("ee-tll", ((SiteChooserView) again.findViewById(R.id.site_chooser)).manualSite);

        again.findViewById(R.id.auto_mode_row).performClick();
        assertTrue(auto());
        assertEquals("de-fra", selected()); // the nearest site
    }
}
