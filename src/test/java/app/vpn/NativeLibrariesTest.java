/*
 * Loads classes whose static initialisation loads the app's native libraries, then runs the
 * renderer's start-up calls and the SysUtil working-directory calls. A missing or broken library
 * therefore fails here with an initialiser or link error rather than later in another test. The
 * chdir test restores the starting directory in a finally block, so the rest of the process keeps
 * its original working directory.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.telteno.fs3d.FS3D;
import com.telteno.fs3d.FS3DLog;
import com.telteno.vpn.core.util.SysUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native libraries the code loads by name (e95edd, nativelib, vpncore) load and answer. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibrariesTest {

    @Test
    public void classesLoadingTheLibrariesInitialise() throws Exception {
        for (String name : new String[] {"app.vpn.StringDecoder", "app.vpn.CharTransform", "app.vpn.Shuffler",
                "app.vpn.NativeClickListener", "com.telteno.fs3d.pt", "com.telteno.vpn.core.util.SysUtil"}) {
            // Passing true makes Class.forName run each class's static initialiser, which is where
            // the loading happens; a failure surfaces as ExceptionInInitializerError or
            // UnsatisfiedLinkError.
            Class.forName(name, true, getClass().getClassLoader());
        }
        // As EolBaseActivity starts the renderer.
        Application app = RuntimeEnvironment.getApplication();
        FS3D.initialize(app);
        FS3DLog.setLogLevel(FS3DLog.LogLevel.Warning.ordinal());
    }

    @Test
    public void chdirChangesTheWorkingDirectory() {
        String before = SysUtil.getcwd();
        String target = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        try {
            assertEquals(0, SysUtil.chdir(target));
            assertEquals(new File(target).getAbsolutePath(), SysUtil.getcwd());
            // A non-zero result means the change failed, here for a directory that does not exist.
            assertNotEquals(0, SysUtil.chdir(target + "/missing"));
        } finally {
            SysUtil.chdir(before);
        }
        assertEquals(before, SysUtil.getcwd());
    }
}
