/*
 * Static device and environment queries: binding or connecting filesystem local sockets, the app's
 * user name, the SIM operator, television or Chromebook form factor, battery optimisation
 * exemption and the last recorded exit of this process. Socket paths that are not absolute are
 * resolved against the app's files directory by changing the working directory with SysUtil for
 * the duration of the bind or connect, then changing it back on success and on failure.
 * Exceptions, checked ones included, are rethrown as they are through sneakyThrow, so the public
 * methods declare no throws clause.
 */
package app.vpn;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.UiModeManager;
import android.content.Context;
import android.graphics.PointF;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

import com.telteno.fs3d.ByteMixer;
import com.telteno.vpn.core.util.SysUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class PermissionChecker {
    // Opaque-predicate counters: their parity picks branches, some of which always throw.
    private static int decodeStep;
    private static int decodeState = 1;
    private static char xorCharKey;
    private static long xorLongKey;
    private static int xorIntKey;
    private static int flowState = 1;
    private static int flowStep;

    static {
        // Sets the keys that decode reads, so they are in place before enterFilesDir can build its
        // log tag.
        init();
        MotionEvent.axisFromString("");
        PointF.length(0.0F, 0.0F);
        int next = flowState + 67;
        flowStep = next % 128;
    }

    /**
     * Binds a new socket at path in the FILESYSTEM namespace and returns it bound; the caller owns
     * the socket and must close it. A relative path such as "sock" lands in the files directory as
     * that directory's "sock" entry.
     */
    public static LocalSocket bindSocket(Context context, String path) {
        try {
            String previousDir = enterFilesDir(context, path);
            LocalSocket socket = new LocalSocket();

            try {
                try {
                    socket.bind(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
                } catch (IOException e) {
                    String message = e.getMessage();
                    // An IOException whose message is "Success" is wrapped in a new one whose
                    // message is the path and whose cause is the original, so the failing path
                    // shows in the error.
                    if ("Success".equals(message)) {
                        throw new IOException(path, e);
                    }

                    throw e;
                }
            } catch (Throwable e) {
                // The working directory belongs to the whole process, so it is restored before
                // rethrowing; otherwise later relative file access would resolve inside the files
                // directory.
                if (previousDir != null) {
                    SysUtil.chdir(previousDir);
                }

                throw e;
            }

            if (previousDir != null) {
                int state = flowState + 93;
                flowStep = state % 128;
                SysUtil.chdir(previousDir);
                if (state % 2 != 0) {
                    ((Object) null).hashCode();
                }
            }

            int next = flowStep + 69;
            flowState = next % 128;
            if (next % 2 == 0) {
                int unused = 26 / 0;
            }

            return socket;
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so nothing is returned here; the throw keyword lets the
            // method end without a return statement.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same directory handling as bindSocket. The socket is closed only when the connect fails.
     */
    public static LocalSocket connectSocket(Context context, String path) {
        try {
            String previousDir = enterFilesDir(context, path);
            LocalSocket socket;

            try {
                socket = new LocalSocket();

                try {
                    socket.connect(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
                } catch (Throwable e) {
                    try {
                        // Closes the unconnected socket so its descriptor is released; a failure
                        // while closing is attached as suppressed to the connect error, so the
                        // first cause is kept.
                        socket.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }

                    throw e;
                }
            } catch (Throwable e) {
                // Same restore as in bindSocket, which also runs when the LocalSocket constructor
                // fails.
                if (previousDir != null) {
                    SysUtil.chdir(previousDir);
                }

                throw e;
            }

            if (previousDir != null) {
                int state = flowStep + 123;
                flowState = state % 128;
                SysUtil.chdir(previousDir);
                if (state % 2 == 0) {
                    int unused = ((Object[]) null).length;
                }
            }

            int next = flowState + 9;
            flowStep = next % 128;
            return socket;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null for an absolute path and leaves the directory alone. For a relative path it
     * records the current directory, moves into the files directory and returns the old one so the
     * caller can move back. When chdir returns non-zero it logs a warning and returns null, so the
     * caller restores nothing and the path resolves against the unchanged directory.
     */
    private static String enterFilesDir(Context context, String path) {
        if (!path.startsWith("/")) {
            int state = flowStep + 99;
            flowState = state % 128;

            String previousDir = SysUtil.getcwd();
            int result = SysUtil.chdir(context.getFilesDir().getAbsolutePath());
            if (state % 2 == 0) {
                int unused = 96 / 0;
            }

            if (result == 0) {
                int next = flowState + 43;
                flowStep = next % 128;
                return previousDir;
            }

            StringBuilder builder = new StringBuilder().append("chdir failed: ").append(result);
            // The log tag is built at run time by decode from these three arrays and two derived
            // values, then interned.
            char[] table = new char[]{'\ue814', '\u6ab3', '\ue527', '\ud61d'};
            char[] encoded = new char[]{'\u5c2c', '\ud5a9', '\u1cb4', '\u413e', '\u9093', '\u6b6a', '\u30de'};
            char[] mask = new char[]{'\u54b5', '\u18b0', '\ud51e', '\u07a4'};
            int offset = 504934483 - ExpandableListView.getPackedPositionChild(0L);
            char seed = (char)(KeyEvent.getMaxKeyCode() >> 16);
            Object[] decoded = new Object[1];
            decode(table, encoded, mask, offset, seed, decoded);

            String tag = ((String)decoded[0]).intern();
            String message = builder.toString();
            // Level 5 is a warning; nothing is logged when no sink is installed.
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(5, tag, message);
            }
        }

        int next = flowState + 77;
        flowStep = next % 128;
        if (next % 2 != 0) {
            ((Object) null).hashCode();
        }

        return null;
    }

    /**
     * Looks up the name that SysUtil gives for the uid of the app that owns the Context.
     */
    public static String getUsername(Context context) {
        int state = flowStep + 67;
        flowState = state % 128;

        int uid = context.getApplicationInfo().uid;
        String name = SysUtil.getusername(uid);
        int next = flowStep + 113;
        flowState = next % 128;
        if (next % 2 != 0) {
            return name;
        }

        ((Object) null).hashCode();
        return name;
    }

    /**
     * Returns the operator code only when the SIM state check passes, otherwise null.
     * requireNonNull makes a missing telephony service throw NullPointerException instead of
     * failing later on the cast.
     */
    public static String getSimOperator(Context context) {
        int state = flowStep + 75;
        flowState = state % 128;
        Object service = context.getSystemService("phone");
        Objects.requireNonNull(service);
        TelephonyManager manager = (TelephonyManager)service;
        boolean ready;
        if (state % 2 == 0) {
            ready = manager.getSimState() == 2;
        } else {
            ready = manager.getSimState() == 5;
        }

        if (ready) {
            return manager.getSimOperator();
        }

        int next = flowStep + 75;
        flowState = next % 128;
        if (next % 2 != 0) {
            return null;
        }

        int unused = ((Object[]) null).length;
        return null;
    }

    /**
     * Logs where it is called from, as a warning.
     */
    public static void logStackTrace() {
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(5, "PermissionChecker", Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Mode type 4 is UI_MODE_TYPE_TELEVISION; any other mode returns false.
     */
    public static boolean isTelevision(Context context) {
        int state = flowStep + 17;
        flowState = state % 128;
        Object service = context.getSystemService("uimode");
        Objects.requireNonNull(service);
        boolean result = false;
        if (((UiModeManager)service).getCurrentModeType() == 4) {
            int next = flowState + 95;
            flowStep = next % 128;
            if (next % 2 != 0) {
                result = true;
            }

            result ^= true;
        }

        return result;
    }

    /**
     * Both tests must pass: Build.DEVICE must end in "_cheets" or begin with "cheets_", as
     * "eve_cheets" does, and the package manager must report the "android.hardware.type.pc"
     * feature. A null DEVICE gives false. It takes no Context and uses AppController's instance
     * instead.
     */
    public static boolean isChromebook() {
        String device = Build.DEVICE;
        if (device != null) {
            int state = flowState + 107;
            flowStep = state % 128;
            boolean matches = device.matches(".+_cheets|cheets_.+");
            if (state % 2 != 0) {
                int unused = ((Object[]) null).length;
            }

            if (!matches) {
                return false;
            }

            if (AppController.getInstance().getPackageManager().hasSystemFeature("android.hardware.type.pc")) {
                int next = flowStep + 83;
                flowState = next % 128;
                return true;
            }
        }

        return false;
    }

    /**
     * True when the package is exempt from battery optimisation; a missing power service throws
     * NullPointerException from requireNonNull.
     */
    public static boolean isIgnoringBatteryOptimizations2(Context context) {
        int state = flowState + 93;
        flowStep = state % 128;
        Object service = context.getSystemService("power");
        Objects.requireNonNull(service);
        PowerManager manager = (PowerManager)service;
        String packageName = context.getPackageName();
        boolean ignoring = manager.isIgnoringBatteryOptimizations(packageName);
        if (state % 2 != 0) {
            int unused = 16 / 0;
        }

        return ignoring;
    }

    /**
     * A null package selects the calling app and pid 0 matches any process. Records come most
     * recent first, so the first one whose process name equals this process's name is the latest
     * exit of this process. Returns null when none matches or when the query throws
     * IllegalArgumentException.
     */
    public static ApplicationExitInfo findLastExit(Context context) {
        int state = flowStep + 109;
        flowState = state % 128;
        ActivityManager manager = (ActivityManager)context.getSystemService("activity");
        Iterator<ApplicationExitInfo> iterator;
        try {
            List<ApplicationExitInfo> reasons;
            if (state % 2 == 0) {
                reasons = manager.getHistoricalProcessExitReasons(null, 1, 0);
            } else {
                reasons = manager.getHistoricalProcessExitReasons(null, 0, 0);
            }

            iterator = reasons.iterator();
        } catch (IllegalArgumentException e) {
            int failed = flowState + 35;
            flowStep = failed % 128;
            return null;
        }

        int next = flowStep + 11;
        flowState = next % 128;
        try {
            while (iterator.hasNext()) {
                ApplicationExitInfo info = iterator.next();
                if (TextUtils.equals(info.getProcessName(), Application.getProcessName())) {
                    return info;
                }
            }
        } catch (IllegalArgumentException ignored) {
            // Treated like no matching exit record.
        }

        int last = flowState + 35;
        flowStep = last % 128;
        return null;
    }

    // Decodes an obfuscated string into result[0].
    private static void decode(char[] table, char[] encoded, char[] mask, int offset, char seed, Object[] result) {
        CipherState state = new CipherState();
        int maskLength = mask.length;
        char[] maskCopy = new char[maskLength];
        int tableLength = table.length;
        char[] tableCopy = new char[tableLength];
        System.arraycopy(mask, 0, maskCopy, 0, maskLength);
        System.arraycopy(table, 0, tableCopy, 0, tableLength);
        maskCopy[0] ^= seed;
        tableCopy[2] += (char) offset;
        int length = encoded.length;
        char[] output = new char[length];
        state.index = 0;
        int step = decodeStep + 109;
        decodeState = step % 128;

        while (state.index < length) {
            int loopStep = decodeStep + 101;
            decodeState = loopStep % 128;
            int source = CipherIndex.source(state);
            int target = CipherSlots.Target.index(state);
            ByteMixer.mix(state, maskCopy[state.index % 4] * 32718, tableCopy[source]);
            tableCopy[target] = DecoderForms.T(maskCopy[target] * 32718, tableCopy[source]);
            maskCopy[target] = state.value;
            int position = state.index;
            char encodedChar = encoded[state.index];
            output[position] = (char) (int) (maskCopy[target] ^ encodedChar ^ (xorLongKey ^ 0xf515545dd45037e0L)
                    ^ (int) (xorIntKey ^ 0xf515545dd45037e0L) ^ (char) (int) (xorCharKey ^ 0xf515545dd45037e0L));
            state.index++;
            int endStep = decodeState + 101;
            decodeStep = endStep % 128;
        }

        result[0] = new String(output);
    }

    /**
     * Sets the three keys that decode XORs into every character; the static initializer calls it
     * first.
     */
    static void init() {
        xorLongKey = 2524462731887894516L;
        xorCharKey = '\u37e0';
        xorIntKey = -732940320;
    }

    /**
     * Always returns false, whatever the build or device.
     */
    public static boolean isDebugMode() {
        int state = flowState + 13;
        flowStep = state % 128;
        int next = flowStep + 65;
        flowState = next % 128;
        return false;
    }

    /**
     * The cast to T is erased at run time, so the original Throwable, checked or not, leaves
     * unchanged. The RuntimeException return type lets callers write throw sneakyThrow(e) to end a
     * method.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
