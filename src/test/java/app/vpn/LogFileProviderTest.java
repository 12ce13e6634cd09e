package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogFileProviderTest {
    private static final Uri LOG =
            Uri.parse("content://com.telteno.freedome.vpn.security.privacy.android.FileProvider/Log.txt");

    @Before
    public void installSink() throws Exception {
        PrefsStore.init(RuntimeEnvironment.getApplication()); // TEMP until start lands
        AppLog.sink = new Logger();
        AppLog.sink.flush();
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
    }

    @Test
    public void theLogRotatesPastItsSize() throws Exception {
        char[] pad = new char[1000];
        Arrays.fill(pad, 'x');
        for (int i = 0; i < 480; i++) {
            AppLog.log(Log.INFO, "LogTest", "line " + i + " " + new String(pad));
        }
        AppLog.log(Log.INFO, "LogTest", "last line");
        String log = readWhenLogged("last line");
        File dir = StorageDirs.getDirectory(RuntimeEnvironment.getApplication());
        assertTrue(new File(dir, "pvpn-log-1.txt").length() >= 512000);
        assertTrue(new File(dir, "pvpn-log.txt").length() < 10000);
        assertTrue(log.indexOf("LogTest                   line 0 ") < log.indexOf("last line"));
        assertEquals(-1, log.indexOf("line 0 ", log.indexOf("line 479 ")));
    }
}
