/*
 * Drives two user paths on a Robolectric device. Seven clicks on the About screen's version text
 * reveal a send-logs button. Its click asks for a mail app, then sends the log file as a content
 * URI, which is read back until a freshly logged line shows up. In the second path, protection is
 * turned on from the main screen and Quit is chosen from the menu. After a confirm dialog, the
 * quit flag is stored, protection is off, the screen finishes and the posted notification is gone.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** About's hidden send-logs button, and Quit from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndQuitTest {

    /**
     * Reads the whole stream behind the URI through the activity's resolver and decodes the bytes
     * with the default charset; try-with-resources closes the stream.
     */
    private static String read(Activity activity, Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void sevenTapsOnTheVersionRevealSendLogsWhichMailsTheLogsContentUri() throws Exception {
        DiagnosticsActivity about = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        View sendLogs = about.findViewById(R.id.send_logs_button);
        // The visibility check comes before each click, so the button is proven hidden through the
        // first six taps, and only the seventh may reveal it.
        for (int tap = 1; tap <= 7; tap++) {
            assertEquals(View.GONE, sendLogs.getVisibility());
            about.findViewById(R.id.version_text).performClick();
        }
        sendLogs.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, picker.intent.getAction());
        // Answers the activity picker with a chosen mail component, which the app must then target
        // with its send intent.
        shadowOf(about).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setClassName("mail.app", "mail.app.Compose"));

        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("mail.app.Compose", mail.getComponent().getClassName());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // Android starts the provider with the app; Robolectric at its first use.
        String text = read(about, log);
        // Logged only after the first read, so the provider is already running when the line
        // reaches the log.
        AppLog.log(Log.INFO, "AboutTest", "line for support");
        // Up to 100 rounds with a 100 ms sleep after each, about 10 s; logMessage(null) flushes
        // anything still queued before the next read.
        for (int i = 0; i < 100 && !text.contains("line for support"); i++, Thread.sleep(100)) {
            AppLog.sink.logMessage(null);
            text = read(about, log);
        }
        assertTrue(text, text.contains("line for support"));
    }

    @Test
    public void quittingWhileProtectedConfirmsThenStopsProtectionAndClearsNotifications() {
        Activity main = ConnectTest.mainScreen();
        main.findViewById(R.id.toggle).performClick();
        ConnectTest.idle();
        List<String> states = ConnectTest.record();
        // The error notification (location needed) stands for what the app has posted.
        VpnContext.ExitInfoReporter.getInstance2(main).setFlags(2);
        NotificationManager manager = (NotificationManager) main.getSystemService("notification");
        assertEquals(1, manager.getActiveNotifications().length);

        shadowOf(main).clickMenuItem(R.string.quit_button);
        ConnectTest.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog must use the title meant for quitting while protection is on.
        assertEquals(main.getString(R.string.quit_title_enabled), ((TextView) confirm.findViewById(R.id.title)).getText().toString());
        confirm.findViewById(R.id.button1).performClick();
        ConnectTest.idle();

        assertTrue(AppController.getSettings().getBoolean("UserQuit", false));
        assertTrue(states.contains("off userQuit"));
        assertFalse(AppContext.appCore.isEnabled());
        assertTrue(main.isFinishing());
        assertEquals(0, manager.getActiveNotifications().length);
    }
}
