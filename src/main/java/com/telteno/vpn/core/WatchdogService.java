/*
 * Keeps a service in the foreground for remote listeners and tries to restore it when a listener's
 * process dies. Listeners register through ForegroundBinder, and each registration also starts the
 * service so that onStartCommand can notify that listener. When a registered listener dies,
 * BindingWatcher cancels any queued retry and schedules a bind to Base, with a short first delay
 * and longer ones later, and the pending notification is shown again. On API 29 and later,
 * fine-location app-op changes for this package call startForeground again with the stored
 * notification.
 */
package com.telteno.vpn.core;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.graphics.ImageFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import app.vpn.Network2;
import app.vpn.Watchdog;
import app.vpn.WatchdogCallback;
import app.vpn.Base;

public class WatchdogService extends Service implements AppOpsManager.OnOpChangedListener {
    /**
     * Holds the retry and timeout state for rebinding; its monitor also guards retryPending.
     */
    private final BindingWatcher connection = new BindingWatcher(this);
    /**
     * The single remote interface instance; its monitor guards foregroundId and both
     * notifications, which is why onOpChanged, showNotificationWithId and onCallbackDied all lock
     * it.
     */
    private final ForegroundBinder binder = new ForegroundBinder();
    /**
     * Set in onCreate and used by onOpChanged and onDestroy.
     */
    private AppOpsManager appOps;

    private static char[] keyChars;
    private static char keySeed;
    // Counters advanced throughout the class; some paths throw depending on their parity
    private static int sequence = 1;
    private static int savedSequence;

    @Override
    public void onOpChanged(String op, String packageName) {

        // Reacts only on API 29 and later, only for this package, and only for mode MODE_ALLOWED
        // or MODE_IGNORED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        if (!TextUtils.equals(packageName, getPackageName())) {
            return;
        }

        int mode = Network2.getFineLocationOpWith(this, appOps);
        if (mode != AppOpsManager.MODE_ALLOWED && mode != AppOpsManager.MODE_IGNORED) {
            return;
        }

        // Returns when the running foreground type already includes location, so startForeground
        // is called again only when that type is missing.
        int type = getForegroundServiceType();
        if ((type & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) != 0) {
            return;
        }

        if (!Network2.hasFineLocation(this)) {
            return;
        }

        // Nothing is shown until showNotificationWithId has stored a nonzero id and a
        // notification.
        synchronized (binder) {
            if (binder.foregroundId != 0) {
                if (binder.activeNotification != null) {
                    binder.startForegroundCompat(binder.foregroundId, binder.activeNotification);
                }
            }
        }
    }

    /**
     * Reports whether any listener is currently registered; BindingWatcher uses it to decide
     * whether to leave the foreground state.
     */
    private boolean hasCallbacks() {
        sequence = (savedSequence + 17) % 128;
        boolean hasCallbacks = false;
        if (binder.callbacks.getRegisteredCallbackCount() > 0) {
            savedSequence = (sequence + 83) % 128;
            hasCallbacks = true;
        }
        return hasCallbacks;
    }

    @Override
    public void onCreate() {
        sequence = (savedSequence + 5) % 128;
        super.onCreate();
        AppOpsManager opsManager = (AppOpsManager) getSystemService(
                Context.APP_OPS_SERVICE
        );
        appOps = opsManager;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // WATCH_FOREGROUND_CHANGES makes onOpChanged fire also when the op changes only for
            // the foreground state.
            opsManager.startWatchingMode("android:fine_location", null,
                    AppOpsManager.WATCH_FOREGROUND_CHANGES, this);
            sequence = (savedSequence + 59) % 128;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        savedSequence = ((sequence + 13) % 128);
        if (intent != null) {
            // Intents sent by addListener carry the listener's binder in a nested bundle under the
            // key callback; other intents go straight to the return.
            Bundle wdState = intent.getBundleExtra("callback");
            if (wdState != null) {
                sequence = ((savedSequence + 33) % 128);
                WatchdogCallback callbacks
                        = WatchdogCallback.Stub.asInterface(wdState.getBinder("callback"));
                if (callbacks != null) {
                    savedSequence = ((sequence + 39) % 128);
                    try {
                        callbacks.notifyWatchdog();
                    } catch (RemoteException e) {
                        // A listener that cannot be reached ends the started state of the service.
                        stopSelf();
                    }
                }
            }
        }

        sequence = ((savedSequence + 79) % 128);
        // The system does not recreate the service after its process is killed unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the op listener that onCreate adds on the same API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.stopWatchingMode(this);
        }
        synchronized (connection) {
            synchronized (connection) {
                // Cancels a queued rebind so that no bind is attempted after destruction.
                connection.retryPending = false;
                connection.handler.removeMessages(100);
            }
        }
        // Unregisters every listener so that no further death notices arrive.
        binder.callbacks.kill();
    }

    @Override
    public IBinder onBind(Intent intent) {
        sequence = ((savedSequence + 91) % 128);
        // Every binding client gets the same ForegroundBinder.
        IBinder r1 = binder.asBinder();
        int r = savedSequence + 29;
        sequence = r % 128;
        if ((r % 2) != 0) {
            return r1;
        }
        int unused = 40 / 0;
        return r1;
    }

    final class ForegroundBinder extends Watchdog.WatchdogStub {
        final CallbackRegistry<WatchdogCallback> callbacks = new CallbackRegistry<>();

        int foregroundId;
        Notification activeNotification;
        /**
         * Stored without starting the foreground; onCallbackDied shows it when a listener dies.
         */
        Notification pendingNotification;

        /**
         * Starts the foreground with the service type taken from Base on API 29 and later, and
         * without a type before that. A SecurityException and an IllegalStateException are both
         * swallowed, so callers never see a failure.
         */
        final void startForegroundCompat(int id, Notification notification) {
            try {
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= Build.VERSION_CODES.Q) {
                    try {
                        int flags = Base.getForegroundServiceFlags(WatchdogService.this);
                        // Without the location type on API 34 and later
                        int type = sdk >= 34
                                ? flags & ~ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                                : flags;
                        WatchdogService.this.startForeground(id, notification, type);
                    } catch (SecurityException ignored) {
                        savedSequence = ((sequence + 95) % 128);
                    }
                } else {
                    WatchdogService.this.startForeground(id, notification);
                }
            } catch (IllegalStateException ignored) {
                savedSequence = ((sequence + 95) % 128);
            }
        }

        @Override
        public final void addListener(WatchdogCallback listener) {
            savedSequence = ((sequence + 95) % 128);
            // The listener is registered first; its binder then travels in the start intent back
            // to onStartCommand, which calls notifyWatchdog on it and keeps the service in the
            // started state.
            callbacks.register(listener);
            Intent intent = new Intent(getApplicationContext(), WatchdogService.class);
            Bundle wdStateBundle = new Bundle();
            wdStateBundle.putBinder("callback", listener.asBinder());
            intent.putExtra("callback", wdStateBundle);
            WatchdogService.this.startService(intent);
        }

        @Override
        public final void removeListener(WatchdogCallback listener) {
            savedSequence = ((sequence + 95) % 128);
            callbacks.unregister(listener);
            // stopSelf ends only the started state; the service keeps running while any client
            // stays bound.
            WatchdogService.this.stopSelf();
        }

        @Override
        public final void showNotification(Notification n) {
            synchronized (this) {
                pendingNotification = n;
            }

        }

        @Override
        public final void showNotificationWithId(int id, Notification n) {
            synchronized (this) {
                savedSequence = ((sequence + 95) % 128);
                // An id of 0 or a null notification is ignored and leaves the earlier values in
                // place.
                if (id != 0 && n != null) {
                    foregroundId = id;
                    activeNotification = n;
                    startForegroundCompat(id, n);
                }
            }
        }

        /**
         * A RemoteCallbackList whose death callback drives the rebind logic; owner holds the
         * enclosing binder so that its lock and fields can be reached.
         */
        final class CallbackRegistry<E extends IInterface> extends RemoteCallbackList<E> {
            ForegroundBinder owner = ForegroundBinder.this;

            @Override
            public final void onCallbackDied(android.os.IInterface callback) {
                savedSequence = ((sequence + 95) % 128);
                sequence = ((savedSequence + 65) % 128);
                BindingWatcher watcher = connection;
                int check = savedSequence + 21;
                sequence = check % 128;
                if ((check % 2) == 0) {
                    ((Object) null).hashCode();
                }
                synchronized (watcher) {
                    synchronized (watcher) {
                        watcher.retryPending = false;
                        watcher.handler.removeMessages(100);
                    }
                    // Queued retries were cancelled just before, so scheduleRebind queues a fresh
                    // one unless the limit measured from the first attempt has passed.
                    watcher.scheduleRebind();
                }
                synchronized (owner) {
                    // The pending notification from showNotification, not the active one, is shown
                    // again under the stored id.
                    if (owner.foregroundId != 0 && owner.pendingNotification != null) {
                        owner.startForegroundCompat(owner.foregroundId, owner.pendingNotification);
                    }
                }
            }

            CallbackRegistry() {
            }
        }
    }

    /**
     * Retries a bind to Base after listener deaths and dead bindings, and treats a connection as
     * success. It gives up and stops the service once 130 seconds have passed since the first
     * attempt, unless a successful connection has reset the clock.
     */
    static final class BindingWatcher implements ServiceConnection, Handler.Callback {
        private static final int MSG_CONNECTION_TIMEOUT = 101;
        /**
         * Limit in uptime milliseconds, counted from bindStartTime, after which scheduleRebind
         * stops the service.
         */
        private static final long CONNECTION_TIMEOUT = 130000;
        private static final long CONNECTION_STABLE_DELAY = 10000;
        /**
         * Delay before the first retry of a failure sequence; later retries use
         * CONNECTION_RETRY_DELAY.
         */
        private static final long INITIAL_RETRY_DELAY = 1000;
        private static final long CONNECTION_RETRY_DELAY = 30000;
        private static final int MSG_CONNECTION_RETRY = 100;

        private final WatchdogService owner;

        /**
         * Uptime of the first retry in the current failure sequence, or 0 when no sequence is
         * running.
         */
        private long bindStartTime;
        final Handler handler = new Handler(this);
        /**
         * True while a retry message is queued; it keeps scheduleRebind from queuing a second one.
         */
        boolean retryPending;

        BindingWatcher(WatchdogService owner) {
            this.owner = owner;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            savedSequence = ((sequence + 95) % 128);
            synchronized (this) {
                retryPending = false;
                handler.removeMessages(MSG_CONNECTION_RETRY);
            }
            handler.removeMessages(MSG_CONNECTION_TIMEOUT);
            // Restarting this timer on each connection means bindStartTime is reset only after ten
            // quiet seconds; scheduleRebind removes the message if another failure comes first.
            handler.sendEmptyMessageDelayed(MSG_CONNECTION_TIMEOUT, CONNECTION_STABLE_DELAY);
            // Unbinds right after connecting, so the connection is not kept.
            owner.unbindService(this);
            savedSequence = ((sequence + 51) % 128);
            boolean hasCallbacks = owner.hasCallbacks();
            int check = savedSequence + 101;
            sequence = check % 128;
            if ((check % 2) == 0) {
                int unused = 85 / 0;
            }
            // With no listener left, the foreground notification is removed.
            if (!hasCallbacks) {
                owner.stopForeground(true);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            savedSequence = ((sequence + 95) % 128);
        }

        @Override
        public final void onBindingDied(ComponentName name) {
            savedSequence = ((sequence + 95) % 128);
            scheduleRebind();
        }

        /**
         * Example with bindStartTime 0 at uptime 50000: bindStartTime becomes 50000 and a retry is
         * queued one second later. A failure at 100000 queues a retry 30 seconds later, because
         * only 50000 ms have passed. A failure at 190000 is past the 130000 ms limit, so the
         * service unbinds and stops itself.
         */
        final void scheduleRebind() {
            synchronized (this) {
                handler.removeMessages(MSG_CONNECTION_TIMEOUT);
                long now = SystemClock.uptimeMillis();
                if (bindStartTime > 0 && (now - bindStartTime) > CONNECTION_TIMEOUT) {
                    savedSequence = ((sequence + 95) % 128);
                    try {
                        // Throws IllegalArgumentException when the service is not currently bound;
                        // that exception is ignored so that stopSelf still runs.
                        owner.unbindService(this);
                    } catch (IllegalArgumentException ignored) {

                    }
                    owner.stopSelf();
                } else if (!retryPending) {
                    long delay = bindStartTime == 0 ?
                            INITIAL_RETRY_DELAY :
                            CONNECTION_RETRY_DELAY
                    ;
                    if(bindStartTime == 0) {
                        bindStartTime = now;
                    }
                    savedSequence = ((sequence + 95) % 128);
                    handler.sendEmptyMessageDelayed(MSG_CONNECTION_RETRY, delay);
                    retryPending = true;
                }
            }
        }

        /**
         * Runs on the handler's thread under this lock. Returning false also lets
         * Handler.handleMessage run, which does nothing here because Handler is not subclassed.
         */
        @Override
        @SuppressLint("InlinedApi")
        public final boolean handleMessage(Message msg) {
            synchronized (this) {
                switch (msg.what) {
                    case MSG_CONNECTION_TIMEOUT:
                        savedSequence = ((sequence + 95) % 128);
                        bindStartTime = 0;
                        break;
                    case MSG_CONNECTION_RETRY:
                        savedSequence = ((sequence + 95) % 128);
                        retryPending = false;
                        Intent intent = new Intent(
                                owner,
                                Base.class
                        ).setAction("com.telteno.vpn.wd.bind");
                        long uptime = SystemClock.uptimeMillis();
                        // Tells the bound side how long, in milliseconds, the failure sequence has
                        // lasted, measured from the bindStartTime that scheduleRebind set.
                        intent.putExtra("restartDelay", uptime-bindStartTime);
                        owner.bindService(
                                intent,
                                this,
                                4161
                        );
                        break;
                }
            }
            return false;
        }
    }

    static {
        initKeys();
        TextUtils.getTrimmedLength("");
        ImageFormat.getBitsPerPixel(0);
        savedSequence = (sequence + 117) % 128;
    }

    static void initKeys() {
        keySeed = '\ub3ef';
        keyChars = new char[]{'\u8622', '\u8607', '\u8620', '\u8615', '\u8619', '\u8618', '\u8627', '\u8616', '\u8612',
                '\u8603', '\u8614', '\u8605', '\u8621', '\u8610', '\u8626', '\u861e'};
    }
}
