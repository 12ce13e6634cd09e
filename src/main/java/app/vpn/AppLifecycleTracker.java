/*
 * Records first-use and upgrade details at startup and reports when the app moves between
 * foreground and background. The static init method logs the app version, the backend name and the
 * OS fingerprint through AppLog's sink when one is set. It then compares the stored first-use
 * time, app version and API level with the current values and calls the matching listener methods.
 * Last, it registers an instance as activity lifecycle callbacks; that instance counts started
 * activities other than VpnConsentActivity and flips the shared static foreground flag when the
 * count crosses zero. Every log tag is built by decodeString from the static data table.
 */
package app.vpn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.preference.ListPreference;

import java.util.Locale;

/** Tracks foreground/background transitions and first-use/version metadata. */
public final class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Declares no methods of its own, so every listener call made here is inherited from
     * Host.HostListener.
     */
    public interface AppStateListener extends Host.HostListener {}

    public interface ApiLevelListener {
        void onApiLevelChanged(int oldLevel, int newLevel);
    }

    private final AppStateListener stateListener;
    /**
     * Count of currently started activities, excluding VpnConsentActivity; it belongs to each
     * registered instance.
     */
    private int startedCount;
    /**
     * Static and volatile, so isInForeground sees updates without holding a tracker reference.
     */
    private static volatile boolean inForeground;
    /**
     * Static, so onFirstActivityCreated fires once per process even if more than one tracker is
     * registered.
     */
    private static boolean initialized;
    /**
     * Masked character table that decodeString slices; it must be filled before any decode.
     */
    private static char[] data;

    static {
        // Runs when the class loads, so data is ready before any decodeString call.
        loadData();
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public static void init(Application app, AppStateListener listener,
                            ApiLevelListener apiListener) {
        // A NameNotFoundException skips only the version and backend log lines; the rest of init
        // still runs.
        try {
            PackageInfo packageInfo = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0);
            Object[] tagOut = new Object[1];
            decodeString(new byte[]{1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1}, true, new int[]{0, 12, 0, 0}, tagOut);
            String tag = ((String) tagOut[0]).intern();
            // With versionName "1.2" the message reads "Version 1.2 /release".
            Object[] objArr = new Object[]{packageInfo.versionName, "release"};
            String obj = String.format(Locale.US, "Version %s /%s", objArr);
            // The sink is read once into a local, so the null check and the call use the same
            // value.
            AppLog.LogSink logSink = AppLog.sink;
            if (logSink != null) {
                logSink.log(4, tag, obj);
            }

            Object[] objArr2 = new Object[]{DeviceCheck.getBackendName(app.getApplicationContext())};
            Object[] tagOut2 = new Object[1];
            decodeString(new byte[]{1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1}, true, new int[]{0, 12, 0, 0}, tagOut2);
            String tag2 = ((String) tagOut2[0]).intern();
            String obj2 = String.format(Locale.US, "Using %s backend", objArr2);
            AppLog.LogSink sink2 = AppLog.sink;
            if (sink2 != null) {
                sink2.log(4, tag2, obj2);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        Object[] fpArgs = new Object[]{Build.FINGERPRINT};
        Object[] fpTagOut = new Object[1];
        decodeString(new byte[]{1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1}, true, new int[]{0, 12, 0, 0}, fpTagOut);
        String fpTag = ((String) fpTagOut[0]).intern();
        String fpMsg = String.format(Locale.US, "OS fingerprint: %s", fpArgs);
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(4, fpTag, fpMsg);
        }

        Object[] deviceTagOut = new Object[1];
        decodeString(new byte[]{1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1}, true, new int[]{0, 12, 0, 0}, deviceTagOut);
        String deviceTag = (String) deviceTagOut[0];
        Configuration config = app.getResources().getConfiguration();
        int screenLayout = config.screenLayout;
        int screenLayout2 = config.screenLayout;
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        float density = metrics.density;
        int densityDpi = metrics.densityDpi;
        Float.valueOf(metrics.xdpi);
        Float.valueOf(metrics.ydpi);
        Integer.valueOf(config.screenWidthDp);
        Integer.valueOf(config.screenHeightDp);
        Integer.valueOf(config.smallestScreenWidthDp);

        // Null when the package lookup fails, and a null version never counts as a change below.
        String versionCode = getVersionName(app);
        SharedPreferences prefs = PrefsStore.getPrefs();
        // A stored FirstUse of 0 means no first run has been recorded yet. The first run saves
        // time, version and API level in one edit and fires only onFirstUse, not the change
        // callbacks.
        if (prefs.getLong("FirstUse", 0L) == 0L) {
            prefs.edit().putLong("FirstUse", System.currentTimeMillis()).putString("AppVersion", versionCode)
                    .putInt("ApiLevel", Build.VERSION.SDK_INT).apply();
            listener.onFirstUse();
        } else {
            String firstVersion3 = prefs.getString("AppVersion", null);
            // A known version with no stored one counts as a change, so onVersionChanged receives
            // null as the old version.
            if (!(versionCode == null || versionCode.equals(firstVersion3))) {
                // Saves the new version and drops ConfigRevisionSent in the same edit.
                prefs.edit().putString("AppVersion", versionCode).remove("ConfigRevisionSent").apply();
                listener.onVersionChanged(firstVersion3);
            }
            // A missing ApiLevel reads as 0, which reports a change from 0. The listener runs
            // before the new level is saved.
            int prevApiLevel = prefs.getInt("ApiLevel", 0);
            int currentApiLevel = Build.VERSION.SDK_INT;
            if (prevApiLevel != currentApiLevel) {
                apiListener.onApiLevelChanged(prevApiLevel, currentApiLevel);
                prefs.edit().putInt("ApiLevel", currentApiLevel).apply();
            }
        }
        // Each init call registers a fresh tracker; the started count is per instance, while the
        // foreground flag is shared.
        app.registerActivityLifecycleCallbacks(new AppLifecycleTracker(listener));
    }

    private AppLifecycleTracker(AppStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public final void onActivityCreated(Activity activity,
                                        Bundle savedInstanceState) {
        activity.getLocalClassName();
        // The flag is set after the callback, so only the first created activity triggers it.
        if (!initialized) {
            stateListener.onFirstActivityCreated();
            initialized = true;
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        // VpnConsentActivity is skipped here and in onActivityStopped, so showing it leaves the
        // count and the foreground state unchanged.
        if (activity instanceof VpnConsentActivity) {
            return;
        }
        startedCount = startedCount + 1;
        // Going from 0 to 1 sets the flag and notifies; a second activity (1 to 2) finds
        // inForeground already true and returns early.
        if (startedCount > 0) {
            if (inForeground) {
                return;
            }
            inForeground = true;
            Object[] tagOut = new Object[1];
            decodeString(new byte[]{1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1}, true, new int[]{0, 12, 0, 0}, tagOut);
            String tag = ((String) tagOut[0]).intern();
            AppLog.LogSink logSink = AppLog.sink;
            if (logSink != null) {
                logSink.log(3, tag, "brought to foreground");
            }
            stateListener.onForeground();
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        if (activity instanceof VpnConsentActivity) {
            return;
        }
        startedCount--;
        // Any stop that leaves the count at or below zero reports background, even if the app is
        // already in the background.
        if (startedCount <= 0) {
            inForeground = false;
            // Clamps to 0 so extra stops cannot leave a negative count, which would make the next
            // start reach 0 instead of 1 and miss onForeground.
            startedCount = 0;
            Object[] tagOut = new Object[1];
            decodeString(new byte[]{1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1}, true, new int[]{0, 12, 0, 0}, tagOut);
            String tag = ((String) tagOut[0]).intern();
            AppLog.LogSink logSink = AppLog.sink;
            if (logSink != null) {
                logSink.log(3, tag, "going to background");
            }
            stateListener.onBackground();
        }
    }

    public static long getFirstUseTime() {
        // Returns 0 until init has recorded the first use.
        return PrefsStore.getPrefs().getLong("FirstUse", 0L);
    }

    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /** Decodes a string from the encoded {@link #data} table into {@code out[0]}. */
    private static void decodeString(byte[] flags, boolean reverse, int[] params, Object[] out) {
        // params holds offset, length, shift and rotation in that order, and flags needs at least
        // length entries.
        CipherState state = new CipherState();
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] source = data;
        // The whole table is unmasked through KeyMask on every call, before the slice is copied.
        if (source != null) {
            int sourceLength = source.length;
            char[] unmasked = new char[sourceLength];
            for (int i = 0; i < sourceLength; i++) {
                unmasked[i] = KeyMask.unmask(source[i]);
            }
            source = unmasked;
        }
        char[] chars = new char[length];
        System.arraycopy(source, offset, chars, 0, length);
        if (flags != null) {
            char[] decoded = new char[length];
            state.index = 0;
            char previous = '\0';
            // Each output char depends on the previously decoded char, starting from '\0'. Flag 1
            // selects DecoderForms.K, any other value selects CharMixer.Chain.mix, and
            // CipherSteps.advance moves the index.
            while (state.index < length) {
                if (flags[state.index] != 1) {
                    decoded[state.index] = CharMixer.Chain.mix(chars[state.index], previous);
                } else {
                    decoded[state.index] = DecoderForms.K(chars[state.index], previous);
                }
                previous = decoded[state.index];
                CipherSteps.advance(state, state);
            }
            chars = decoded;
        }
        // Moves the first rotation chars to the end: with length 5 and rotation 2, "abcde" becomes
        // "cdeab".
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            int split = length - rotation;
            System.arraycopy(copy, 0, chars, split, rotation);
            System.arraycopy(copy, rotation, chars, 0, split);
        }
        // Reversal comes after rotation, so "cdeab" becomes "baedc".
        if (reverse) {
            char[] reversed = new char[length];
            state.index = 0;
            while (state.index < length) {
                reversed[state.index] = chars[length - state.index - 1];
                state.index++;
            }
            chars = reversed;
        }
        // Subtracts shift from every char code, so with shift 1 'd' becomes 'c'; the steps run in
        // the order mix, rotate, reverse, shift.
        if (shift > 0) {
            state.index = 0;
            while (state.index < length) {
                chars[state.index] = (char) (chars[state.index] - params[2]);
                state.index++;
            }
        }
        out[0] = new String(chars);
    }

    /**
     * Every call in this class asks for offset 0 and length 12, which is the whole table.
     */
    static void loadData() {
        data = new char[]{'\u86d0', '\u868a', '\u8685', '\u868c', '\u868c', '\u8686', '\u8687', '\u8685', '\u86b8',
                '\u86bc', '\u8692', '\u86ba'};
    }

    /**
     * These callbacks do nothing, so pausing or resuming without stopping never changes the
     * foreground state.
     */
    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity,
                                                  Bundle outState) {
    }
}
