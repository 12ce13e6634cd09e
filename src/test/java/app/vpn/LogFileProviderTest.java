package app.vpn;

import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogFileProviderTest {
    private static final Uri LOG =
            Uri.parse("content://com.telteno.freedome.vpn.security.privacy.android.FileProvider/Log.txt");

    /** VpnApplication's start has installed the sink (AppController.start). */
    @Before
    public void openProvider() throws Exception {
        // Android creates the manifest's providers before Application.onCreate; Robolectric at first use.
        read();
    }

    private static String read() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(LOG)) {
            return new String(in.readAllBytes());
        }
    }

    /** The log thread may hold a record a moment longer; logMessage(null) writes out what is queued. */
    private static String readWhenLogged(String text) throws Exception {
        String log = "";
        for (int i = 0; i < 100 && !log.contains(text); i++, Thread.sleep(100)) {
            AppLog.sink.logMessage(null);
            log = read();
        }
        return log;
    }

    @Test
    public void aLoggedLineIsServedAsLogTxt() throws Exception {
        AppLog.log(Log.INFO, "LogTest", "hello log");
        String log = readWhenLogged("hello log");
        assertTrue(log, log.matches("(?s).*  I  .{5}LogTest +hello log\n.*"));
        AppLog.logError("LogTest", "export failed", new IllegalStateException("disk full"));
        log = readWhenLogged("disk full");
        assertTrue(log, log.matches("(?s).*  E  .{5}LogTest +export failed\n.*"));
    }

    @Test
    public void anUncaughtExceptionIsLogged() throws Exception {
        Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
        thread.start();
        thread.join();
        String log = readWhenLogged("boom");
        assertTrue(log, log.contains("Uncaught exception:\njava.lang.IllegalStateException: boom"));
    }

    @Test
    public void theLogRotatesPastItsSize() throws Exception {
        char[] pad = new char[1000];
        Arrays.fill(pad, 'x');
        for (int i = 0; i < 480; i++) {
            AppLog.log(Log.INFO, "LogTest", "line " + i + " " + new String(pad));
        }
        AppLog.log(Log.INFO, "LogTest", "last line");
        readWhenLogged("last line");
        String log = readWhenLogged(" line 479 x");
        File dir = StorageDirs.getDirectory(RuntimeEnvironment.getApplication());
        assertTrue(new File(dir, "pvpn-log-1.txt").length() >= 512000);
        assertTrue(new File(dir, "pvpn-log.txt").length() < 10000);
        // The rotated half is served first, then the new file. The log thread and logMessage(null)
        // both drain the queue, so the last two lines may land in either order.
        int first = log.indexOf(" line 0 x");
        assertTrue(first >= 0 && first < log.indexOf(" line 479 x") && first < log.indexOf("last line"));
    }
}
