package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The UI base lines (AppCompat activity, EolBaseActivity, MessageDialog, ViewPager pages) under the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class UiBaseTest {

    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
        return out;
    }

    private static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    @Test
    public void congratsShowsItsTextsAndOkFinishes() {
        CongratsActivity activity = Robolectric.buildActivity(CongratsActivity.class).setup().get();
        List<String> shown = texts(activity);
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.congrats_title)));
        assertTrue(shown.contains(activity.getString(R.string.congrats_message)));
        activity.findViewById(R.id.ok_button).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(CongratsActivity.isCongratsShown());
    }

    @Test
    public void eolScreenShowsBannerTitleAboveItsLayout() {
        DiagnosticsActivity activity = Robolectric.buildActivity(DiagnosticsActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(activity);
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.about_title)));
        TextView version = activity.findViewById(R.id.version_text);
        assertEquals(activity.getString(R.string.about_version, "1.0"), version.getText().toString());
        int[] at = new int[2];
        version.getLocationInWindow(at);
        int[] banner = new int[2];
        activity.getBannerView().getLocationInWindow(banner);
        assertTrue(at[1] >= banner[1] + activity.getBannerView().getHeight());
    }

    @Test
    public void theEndOfSaleBannerShowsOnceItsNagTimeIsStored() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        AppController.getConfig().updateStatus(new JSONObject().put("now", now).put("stats", new JSONObject()).put("sub", new JSONObject()
                .put("subscriptionCreated", now - 86400).put("subscriptionEnds", now + 86400).put("failTime", 0)
                .put("subscriptionType", "subs").put("subscriptionSource", "voucher")
                .put("features", new JSONObject().put("freedome-eol-warning", now - 60))));
        DiagnosticsActivity activity = Robolectric.buildActivity(DiagnosticsActivity.class).setup().visible().get();
        View close = activity.findViewById(R.id.close_icon);
        assertFalse(close.isShown());
        AppController.getSettingsEditor().putLong("EolNagged", TimeUtil.now()).apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(close.isShown());
    }

    @Test
    public void tutorialPagerShowsFirstPageThenMovesOn() {
        TutorialActivity2 activity = Robolectric.buildActivity(TutorialActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.tutorial2_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        activity.onButtonNextClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        activity.onButtonNextClick(null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void messageDialogShowsItsTextsAndGivesItsResultToTheActivity() {
        TrackerMapActivity activity = Robolectric.buildActivity(TrackerMapActivity.class).setup().get();
        new TrackerMapActivity.ConfirmDialog().showFragment(activity, "ConfigRequestDialog", false);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> shown = texts(dialog.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.tracker_clear_title)));
        assertTrue(shown.contains(activity.getString(R.string.tracker_clear_message)));
        assertTrue(shown.contains(activity.getString(R.string.tracker_clear_button)));
        assertTrue(shown.contains(activity.getString(R.string.tracker_dialog_cancel)));
        View start = activity.findViewById(R.id.start_button);
        assertEquals(View.VISIBLE, start.getVisibility());
        dialog.findViewById(R.id.button1).performClick();
        // The activity heard ConfirmDialog's OK (-1) and starts the tracking log: the start button makes way for progress.
        assertEquals(View.INVISIBLE, start.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }
}
