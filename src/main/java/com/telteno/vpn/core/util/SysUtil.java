/*
 * Holds process-level helpers for a VPN core: Unix-domain sockets on filesystem paths, device and
 * SIM checks, battery-optimization status, and the last recorded exit of this process. The static
 * initializer fills the shared character table before loading the native library that backs chdir,
 * getcwd and getusername. bindSocket and connectSocket both call resolveWorkingDir first, so a
 * relative socket path resolves against the app's files directory, and both restore the old
 * working directory in a finally block. decodeString rebuilds strings from that character table
 * under a shared lock.
 */
package com.telteno.vpn.core.util;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import app.vpn.AppController;
import com.telteno.vpn.core.util.DecodeState;
import app.vpn.AppLog;

public class SysUtil {

    static {
        // The table is filled before the library loads, so decodeString already has its data when
        // resolveWorkingDir calls it.
        initCharBuffer();
        System.loadLibrary("vpncore");
    }

    public static LocalSocket bindSocket(Context context, String path) throws IOException {
        String workingDir = resolveWorkingDir(context, path);
        LocalSocket socket = new LocalSocket();
        try {
            try {
                socket.bind(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
            } catch (IOException e) {
                // A failure whose message is "Success" is rethrown as a new IOException whose
                // message is the socket path, with the original as its cause. Any other failure is
                // rethrown unchanged.
                if ("Success".equals(e.getMessage())) {
                    throw new IOException(path, e);
                }
                throw e;
            }
            return socket;
        } finally {
            // Runs on success and on failure, so the process working directory is put back either
            // way. A null value means no chdir happened, so there is nothing to restore.
            if (workingDir != null) {
                chdir(workingDir);
            }
        }
    }

    public static LocalSocket connectSocket(Context context, String path) throws IOException {
        String workingDir = resolveWorkingDir(context, path);
        try {
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
            } catch (Throwable e) {
                // The unconnected socket is closed before the error propagates. A failure while
                // closing is attached as suppressed, so the connect error is still the one thrown.
                try {
                    socket.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
                throw e;
            }
            return socket;
        } finally {
            if (workingDir != null) {
                chdir(workingDir);
            }
        }
    }

    /**
     * Switches to the app's files directory for relative socket paths.
     * Returns the previous working directory to restore, or null if nothing changed.
     */
    private static String resolveWorkingDir(Context context, String path) {
        String workingDir;
        // Absolute paths need no directory change, so they return null. Relative paths record the
        // current directory first, so the caller can restore it.
        if (!path.startsWith("/")) {
            workingDir = getcwd();
            int status = chdir(context.getFilesDir().getAbsolutePath());
            // A nonzero status means the switch failed. The failure is logged at level 5 only when
            // a log sink is set, and null is returned so the callers do not try to restore a
            // directory that never changed.
            if (status != 0) {
                String tag = decodeString(new int[]{0, 7, 81, 6}, true, null).intern();
                String message = "chdir failed: " + status;
                AppLog.LogSink logger = AppLog.sink;
                if (logger != null) {
                    logger.log(5, tag, message);
                }
                workingDir = null;
            }
        } else {
            workingDir = null;
        }
        return workingDir;
    }

    public native static int chdir(String path);

    public native static String getcwd();

    public native static String getusername(int uid);

    /**
     * Get unix username for application sandbox
     */
    public static String getAppUsername(Context context) {
        return getusername(context.getApplicationInfo().uid);
    }

    public static String getSimOperator(Context context) {
        Object systemService = context.getSystemService(Context.TELEPHONY_SERVICE);
        Objects.requireNonNull(systemService);
        TelephonyManager manager = (TelephonyManager) systemService;
        // Returns null when the SIM is not in the ready state. Otherwise it returns the operator
        // code reported by the telephony service.
        if (manager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return null;
        }
        return manager.getSimOperator();
    }

    public static boolean isTelevision(Context context) {
        Object systemService = context.getSystemService(Context.UI_MODE_SERVICE);
        Objects.requireNonNull(systemService);
        return ((UiModeManager) systemService).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Checking for ChromeOS Android runtime.
     */
    public static boolean isChromebook() {
        // The device name must end in "_cheets" or start with "cheets_", and the PC system feature
        // must also be present. This check uses the application singleton instead of a passed
        // context.
        if (Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+")) {
            return AppController.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PC);
        }
        return false;
    }

    public static boolean isDisabled() {
        return false;
    }

    /**
     * @return true if the app is exempt from battery optimizations
     */
    public static boolean isIgnoringBatteryOptimizations2(Context context) {
        Object systemService = context.getSystemService(Context.POWER_SERVICE);
        Objects.requireNonNull(systemService);
        PowerManager powerManager = (PowerManager) systemService;
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static ApplicationExitInfo getLastExitInfo(Context context) {
        List<ApplicationExitInfo> exitInfoList;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // A null package, pid 0 and a limit of 0 request every recorded exit for this app. The
            // loop returns the first entry whose process name equals the current process name. It
            // returns null if nothing matches or if the call throws IllegalArgumentException.
            exitInfoList = am.getHistoricalProcessExitReasons(null, 0, 0);
            for (ApplicationExitInfo exitInfo : exitInfoList) {
                if (TextUtils.equals(exitInfo.getProcessName(), Application.getProcessName())) {
                    return exitInfo;
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    /**
     * Shared source characters for decodeString. It stays null until initCharBuffer runs in the
     * static initializer.
     */
    private static char[] charBuffer;

    private static String decodeString(int[] decoderTokens, boolean isFinalDecode,
                                       byte[] modulationTokens) {
        // The loops use the shared static DecodeState.index as their counter, so calls must hold
        // DecodeState.lock or they would overwrite each other's position.
        synchronized (DecodeState.lock) {
            int startOffset = decoderTokens[0];
            int strLength = decoderTokens[1];
            int debtGap = decoderTokens[2];
            int memoryAnchor = decoderTokens[3];
            char[] decodedString = new char[strLength];
            // The tokens give the start offset, the length, a value subtracted from each
            // character, and a rotation count. Start plus length must fit inside charBuffer, or
            // arraycopy throws.
            System.arraycopy(charBuffer, startOffset, decodedString, 0, strLength);
            if (modulationTokens != null) {
                char[] modulationBuffer = new char[strLength];
                char prevChar = 0;
                for (DecodeState.index = 0;
                     DecodeState.index < strLength;
                     DecodeState.index++) {
                    // Each output character is twice the input, plus one where the token is 1,
                    // minus the previous output character. For inputs 10 and 20 with tokens 0 and
                    // 1, the output is 20, then 41 minus 20, which is 21.
                    if (modulationTokens[DecodeState.index] == 1) {
                        modulationBuffer[DecodeState.index] =
                                (char) ((1 + (decodedString[DecodeState.index] << 1)) - prevChar);
                    } else {
                        modulationBuffer[DecodeState.index] =
                                (char) ((decodedString[DecodeState.index] << 1) - prevChar);
                    }
                    prevChar = modulationBuffer[DecodeState.index];
                }
                decodedString = modulationBuffer;
            }
            if (memoryAnchor > 0) {
                char[] anchorBuffer = new char[strLength];
                System.arraycopy(decodedString, 0, anchorBuffer, 0, strLength);
                // Rotates the characters left by memoryAnchor. With length 5 and an anchor of 2,
                // "abcde" becomes "cdeab".
                System.arraycopy(anchorBuffer, 0, decodedString, strLength - memoryAnchor, memoryAnchor);
                System.arraycopy(anchorBuffer, memoryAnchor, decodedString, 0, strLength
                        - memoryAnchor);
            }
            // Reversal runs after the rotation, so the order of these steps decides the result.
            if (isFinalDecode) {
                char[] reverseBuffer = new char[strLength];
                for (DecodeState.index = 0;
                     DecodeState.index < strLength;
                     DecodeState.index++) {
                    reverseBuffer[DecodeState.index] = decodedString[strLength
                            - DecodeState.index - 1];
                }
                decodedString = reverseBuffer;
            }
            if (debtGap > 0) {
                for (DecodeState.index = 0;
                     DecodeState.index < strLength;
                     DecodeState.index++) {
                    // Subtracts the same value as debtGap from each character. This is the last
                    // step, applied after any modulation, rotation and reversal.
                    decodedString[DecodeState.index] = (char) (decodedString[DecodeState.index]
                            - decoderTokens[2]);
                }
            }
            return new String(decodedString);
        }
    }

    static void initCharBuffer() {
        charBuffer = new char[]{186, 197, 166, 196, 202, 164, 189};
    }

}
