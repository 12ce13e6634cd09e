/*
 * Checks that changes to the stored server configuration move the selected site while auto
 * selection is on, and leave a manual choice alone unless the configuration drops it. The test
 * waits for the monitor's first request and reads the selection through
 * SiteSelectionTest.selected(). refreshWith edits serverconfig.json in place and calls the
 * monitor's refresh, so each assertion sees the result of one edit. The steps depend on one
 * another: each refresh starts from the file the previous one wrote.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new server configuration: auto selection moves to its nearest site, a manual choice stays while it is there. */
@RunWith(RobolectricTestRunner.class)
public class SiteAutoSelectionTest {

    @Test
    public void autoSelectionFollowsTheNearestSiteOfANewConfigurationAManualChoiceStays() throws Exception {
        RuntimeEnvironment.getApplication();
        // Nothing is selected before the monitor has a request in flight, so the first assertion
        // waits for one.
        BackendTest.await(() -> AppController.getMonitor().getCurrentRequest() != null);
        assertEquals("de-fra", SiteSelectionTest.selected());
        // Auto selection is on, because AutoSelectSite defaults to true, so the new nearest site
        // at-vie replaces de-fra.
        refreshWith("at-vie", "ee-tll");
        assertEquals("at-vie", SiteSelectionTest.selected());

        AppContext.appCore.hasServer("nl-ams");
        // From here on the selection is manual, so a refresh that names another nearest site must
        // not move it.
        AppController.getSettingsEditor().putBoolean("AutoSelectSite", false).apply();
        refreshWith("de-fra", "at-vie");
        // de-fra is now the nearest site and at-vie is dropped, but nl-ams is still listed, so the
        // selection stays.
        assertEquals("nl-ams", SiteSelectionTest.selected());
        // A choice the configuration no longer has falls back to its nearest site.
        refreshWith("de-fra", "nl-ams");
        assertEquals("de-fra", SiteSelectionTest.selected());
    }

    /** The stored configuration, now naming another nearest site and without one site, read again. */
    private static void refreshWith(String nearest, String dropped) throws Exception {
        File file = new File(StorageDirs.getInstance().resolveDir(), "serverconfig.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        config.getJSONObject("auto-selection").put("nearest-site", nearest);
        JSONArray sites = config.getJSONArray("sites");
        // The loop walks backwards so that removing index i does not shift the entries still to be
        // checked.
        for (int i = sites.length() - 1; i >= 0; i--) {
            if (sites.getJSONObject(i).getString("id").equals(dropped)) {
                sites.remove(i);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The monitor only sees the edited file after this refresh; the assertions that follow
        // read its selection.
        AppController.getMonitor().refresh();
    }
}
