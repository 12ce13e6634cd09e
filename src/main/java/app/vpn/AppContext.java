/*
 * Tells the watchdog process apart from the others by its process name and, outside it, enables
 * the WatchdogService component while the engine runs. It also holds Callback objects until a
 * provider update has finished. The first runWhenReady call starts the check, and later calls join
 * the pending set. When the update reports success or failure, every queued callback runs and
 * ready is set. The static appCore must be assigned before runWhenReady is called.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArraySet;

import com.telteno.vpn.core.WatchdogService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Application-wide state: the watchdog process check and the callbacks that run once the
 * application is ready.
 */
public final class AppContext {
    /**
     * Returns true in the watchdog process; otherwise optionally enables the watchdog service.
     */
    public static boolean ensureWatchdogEnabled(Context context, boolean isEngineRunning) {
        if (TextUtils.equals(getProcessName(), "com.telteno.vpn.wd")) {
            return true;
        }

        if (isEngineRunning) {
            final ComponentName cn = new ComponentName(context, WatchdogService.class);
            // The setting is only written when it is not already enabled; DONT_KILL_APP keeps the
            // running app process alive across the change.
            if (context.getPackageManager().getComponentEnabledSetting(cn)
                    != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                context.getPackageManager().setComponentEnabledSetting(cn,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
        return false;
    }

    private static String getProcessName() {
        // From API 28 the public call is used; older releases read the name through the internal
        // ActivityThread.currentProcessName by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        } else { //use reflection
            try {
                @SuppressLint("PrivateApi") final Class activityThread = Class.forName("android.app.ActivityThread");
                final String methodName = "currentProcessName";
                @SuppressLint("DiscouragedPrivateApi") final Method getProcessName = activityThread.getDeclaredMethod(methodName);

                return (String) getProcessName.invoke(null);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // A reflection failure is rethrown unchecked, so ensureWatchdogEnabled fails
                // instead of treating the name as unknown.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Listener that is called when the application is ready.
     */
    public interface Callback {
        void onReady();
    }

    public static void runWhenReady(final Context context, final Callback callback) {
        // There are three states: when ready, the callback runs at once; a non-null pending set
        // means a check is under way, so the callback only joins it; otherwise this call starts
        // the check.
        if (ready) {
            callback.onReady();
            return;
        } else if (pendingCallbacks != null) {
            // Listener set is initialized, just add the listener and exit
            pendingCallbacks.add(callback);
            return;
        }
        // We should start checking
        pendingCallbacks = new ArraySet<>();
        pendingCallbacks.add(callback);
        final Runnable servicesReady = new Runnable() {
            @Override
            public void run() {
                ProviderUpdate.Listener providerListener = new ProviderUpdate.Listener() {
                    @Override
                    public void onUpdated() {
                        if (null != pendingCallbacks) {
                            for (Callback callback : pendingCallbacks) {
                                callback.onReady();
                            }
                        }
                        // After the queued callbacks have run, the set is dropped and ready is
                        // set, so later calls take the immediate path at the top.
                        pendingCallbacks = null;
                        ready = true;
                    }
                    @Override
                    public void onUpdateFailed(int errorCode, Intent data) {
                        // A failed update is handled like a success, so the queued callbacks still
                        // run after an error.
                        onUpdated();
                    }
                };
                if (context == null) {
                    throw new NullPointerException("Context must not be null");
                }
                // The update task must be started from the main thread; run() throws otherwise,
                // including when it is run through PackageInstallMonitor.
                if (!Looper.getMainLooper().isCurrentThread()) {
                    throw new IllegalStateException("Must be called on the UI thread");
                }
                // The callbacks run once the update finished, whether it succeeded or not
                new ProviderUpdateTask(context, providerListener).execute();
            }
        };

        if (appCore == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // servicesReady runs at once when the core is disabled or its config does not ask to wait
        // for Play services; otherwise it is handed to PackageInstallMonitor with the Play
        // services package name.
        if (!appCore.isEnabled()) {
            servicesReady.run();
        } else if (!appCore.getConfig().waitForPlayServices()) {
            servicesReady.run();
        } else {
            // Wait for the Play services package before running the update
            PackageInstallMonitor.clearPendingInstalls(context,
                    "com.google.android.gms", servicesReady);
        }
    }

    static Set<Callback> pendingCallbacks;
    public static VpnController2 appCore;
    static boolean ready;
}
