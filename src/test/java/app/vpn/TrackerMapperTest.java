package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Tracker Mapper: the map (started from its tutorial), its statistics screen and export, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class TrackerMapperTest {

    private static TrackerMapActivity openMap() throws Exception {
        BackendTest.await(() -> AppController.getMonitor().getCurrentRequest() != null);
        TrackerMapActivity map = Robolectric.buildActivity(TrackerMapActivity.class).setup().get();
        ShadowActivity.IntentForResult tutorial = shadowOf(map).getNextStartedActivityForResult();
        if (tutorial != null) { // once per process: the app keeps that it was shown
            assertEquals(TutorialActivity2.class.getName(), tutorial.intent.getComponent().getClassName());
            shadowOf(map).receiveResult(tutorial.intent, Activity.RESULT_OK, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    @Test
    public void startingTheMapLetsTheStatisticsScreenShowTheTrackersTheBackEndCounted() throws Exception {
        openMap().findViewById(R.id.start_button).performClick();
        // The controller asks for its status once the last answer is half a minute old.
        BackendTest.await(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            AppContext.appCore.isActive();
            return AppController.getConfig().getAntiTrackingCounter() > 0;
        });

        Activity stats = Robolectric.buildActivity(TrackingStatusActivity.class).setup().get();
        assertEquals(AppController.getConfig().getAntiTrackingCounter() + "\ntracking events",
                ((TextView) stats.findViewById(R.id.subtitle)).getText().toString());
        // The data has loaded, so the period of the statistics is written.
        assertTrue(((TextView) stats.findViewById(R.id.date_range_text)).getText().toString().contains(" - "));
    }

    @Test
    public void theUpdateNotificationIsDueHalfwayThroughTheBackEndsLogDuration() throws Exception {
        openMap().findViewById(R.id.start_button).performClick();
        long due = SystemClock.elapsedRealtime() + ProtectionLogManager.getInterval() * 500L;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService("alarm")).getScheduledAlarms()) {
            if ("ProtectionLogUpdateNotification".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                assertEquals(86400L, ProtectionLogManager.getInterval());
                assertEquals(due, alarm.triggerAtTime);
                return;
            }
        }
        throw new AssertionError("no update alarm");
    }

    @Test
    public void exportSharesTheMapsStatisticsAsTrackerMapperTxtThroughTheProvider() throws Exception {
        TrackerMapActivity map = openMap();
        // Android creates the manifest's providers at the process start; Robolectric at first use.
        map.getContentResolver().openInputStream(LogFileProvider.uriFor(map, 4));
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "com.example.notes.Share";
        shadowOf(map.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);

        map.openStatistics();
        Intent share = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("TrackerMapper.txt", file.getLastPathSegment());
        try (InputStream in = map.getContentResolver().openInputStream(file)) {
            assertNotNull(in);
            assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), new String(in.readAllBytes()));
        }
    }
}
