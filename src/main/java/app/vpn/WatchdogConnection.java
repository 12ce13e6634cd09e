/*
 * Keeps a bound connection to WatchdogService and passes it notifications built by a
 * NotificationFactory. submit stores the latest id and factory and starts binding on first use.
 * onServiceConnected registers this object as a listener and shows the notification field. Later
 * notifyWatchdog callbacks post sendPending to the main looper, which builds and sends the pending
 * notification. acknowledge of the current id, or a failure, unbinds and clears bindRequested, and
 * a dropped connection is rebound while a bind is still requested. All methods share the watchdog,
 * bindRequested, pendingId and activeId state.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.telteno.vpn.core.WatchdogService;

public final class WatchdogConnection extends WatchdogCallback.Stub implements ServiceConnection {
    /**
     * Captured once in the constructor; when false, submit ignores every request.
     */
    private final boolean serviceEnabled;
    private static char[] keyChars;
    /**
     * keyLocked and keyReady pick which code array decodeString reads; initKeys sets both, so only
     * the byte branch runs.
     */
    private static boolean keyReady;
    private static int keySeed;
    private static boolean keyLocked;
    /**
     * Main-looper handler, so sendPending runs on the thread that also delivers ServiceConnection
     * callbacks.
     */
    private final Handler mainHandler;
    private final Context context;
    /**
     * Non-null only between a successful onServiceConnected and the next teardown.
     */
    private Watchdog watchdog;
    /**
     * True from the bindService call in submit until unbind or a failed connection clears it,
     * including while the connection is still pending.
     */
    private boolean bindRequested;
    private NotificationFactory pendingData;
    private int pendingId;
    /**
     * Id of the last notification the service accepted; reset to 0 when sending fails so a later
     * submit sends again.
     */
    private int activeId;
    private Notification notification;

    // Decodes an obfuscated string from the byte, char or int code array into out[0]
    private static void decodeString(byte[] data, char[] chars, int[] codes, int offset, Object[] out) {
        DecodeState state = new DecodeState();
        char[] keyCopy = keyChars;
        if (keyCopy != null) {
            int len = keyCopy.length;
            char[] mapped = new char[len];
            for (int i = 0; i < len; i++) {
                mapped[i] = CharMapper2.map(keyCopy[i]);
            }
            keyCopy = mapped;
        }
        // The seed is subtracted from every output char.
        int seed = KeyDerivation.derive(keySeed);
        if (!keyLocked) {
            if (!keyReady) {
                state.length = codes.length;
                char[] result = new char[state.length];
                state.index = 0;
                while (state.index < state.length) {
                    result[state.index] = (char) (keyCopy[codes[state.length - 1 - state.index] - offset] - seed);
                    state.index++;
                }
                out[0] = new String(result);
                return;
            }
            state.length = chars.length;
            char[] result = new char[state.length];
            state.index = 0;
            while (state.index < state.length) {
                result[state.index] = (char) (keyCopy[chars[state.length - 1 - state.index] - offset] - seed);
                DecoderForms.o(state, state);
            }
            out[0] = new String(result);
            return;
        }
        state.length = data.length;
        char[] result = new char[state.length];
        state.index = 0;
        while (state.index < state.length) {
            // Reads the codes from the end, so output char 0 comes from the last code; each code
            // plus offset indexes the mapped table.
            result[state.index] = (char) (keyCopy[data[state.length - 1 - state.index] + offset] - seed);
            DecoderForms.o(state, state);
        }
        out[0] = new String(result);
    }

    static {
        initKeys();
        ViewConfiguration.getEdgeSlop();
    }

    public WatchdogConnection(Context context) {
        boolean enabled;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        // Only an explicit COMPONENT_ENABLED_STATE_ENABLED counts. The default state
        // leaves serviceEnabled false. The setting is read once here, so later changes are not
        // seen.
        if (context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, WatchdogService.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            enabled = true;
        } else {
            enabled = false;
        }
        serviceEnabled = enabled;
    }

    /**
     * Called by the service through the Stub, possibly on a binder thread; the work is moved to
     * the main looper.
     */
    @Override
    public final void notifyWatchdog() {
        ExpandableListView.getPackedPositionForGroup(0);
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                sendPending();
            }
        });
    }

    private void sendPending() {
        if (!bindRequested) {
            return;
        }
        // Both checks are needed: a bind can be requested while the connection has not arrived
        // yet.
        if (watchdog == null) {
            return;
        }
        try {
            // activeId moves only after the remote call returns, so a failed send leaves no stale
            // record of delivery.
            watchdog.showNotificationWithId(pendingId, pendingData.create(pendingId));
            activeId = pendingId;
        } catch (RemoteException e) {
            Object[] out = new Object[1];
            decodeString(new byte[]{-125, -115, -116, -117, -118, -119, -120, -121, -122, -123, -124, -125, -126, -127}, null, null, 126 - TextUtils.indexOf("", '0', 0), out);
            String tag = ((String) out[0]).intern();
            String stack = Log.getStackTraceString(e);
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(5, tag, stack);
            }
            activeId = 0;
        }
    }

    /**
     * While the connection has not arrived yet, only drops the request so the arriving connection
     * is released. A failing removeListener is only logged; the binding is still released.
     */
    private void unbind() {
        if (watchdog == null) {
            bindRequested = false;
            return;
        }
        ViewConfiguration.getScrollDefaultDelay();

        try {
            watchdog.removeListener(this);
        } catch (RemoteException e) {
            Object[] out = new Object[1];
            decodeString(new byte[]{-125, -115, -116, -117, -118, -119, -120, -121, -122, -123, -124, -125, -126, -127}, null, null, 126 + Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()), out);
            String tag = ((String) out[0]).intern();
            String stack = Log.getStackTraceString(e);
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(5, tag, stack);
            }
        }

        // Clearing watchdog first makes any later disconnect callback a no-op in
        // disconnectAndRebind instead of a rebind.
        watchdog = null;
        context.unbindService(this);
        bindRequested = false;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
        Watchdog noticeBoard;

        ViewConfiguration.getScrollBarFadeDuration();

        if (iBinder == null) {
            noticeBoard = null;
        } else {
            // In the same process the binder returns the service's own object; otherwise calls go
            // through the proxy.
            IInterface iface = iBinder.queryLocalInterface("com.telteno.vpn.core.IWatchdog");
            if (iface != null && iface instanceof Watchdog) {
                noticeBoard = (Watchdog) iface;
            } else {
                noticeBoard = new Watchdog.WatchdogStub.WatchdogProxy(iBinder);
            }
        }
        watchdog = noticeBoard;

        // A bind can be released by acknowledge before the connection arrives; in that case the
        // new connection is dropped at once.
        if (bindRequested) {
            try {
                watchdog.addListener(this);
                watchdog.showNotification(notification);
            } catch (RemoteException e) {
                Object[] out = new Object[1];
                decodeString(new byte[]{-125, -115, -116, -117, -118, -119, -120, -121, -122, -123, -124, -125, -126, -127}, null, null, Color.argb(0, 0, 0, 0) + 127, out);
                String tag = ((String) out[0]).intern();
                StringBuilder builder = new StringBuilder();
                String msg = builder.append("starting failed: ").append(e).toString();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(5, tag, msg);
                }
                // A failed registration tears down the binding and clears bindRequested, so the
                // next submit binds again.
                watchdog = null;
                context.unbindService(this);
                bindRequested = false;
            }
        } else {
            unbind();
        }
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        Object[] out = new Object[1];
        decodeString(new byte[]{-125, -115, -116, -117, -118, -119, -120, -121, -122, -123, -124, -125, -126, -127}, null, null, TextUtils.indexOf("", "") + 127, out);
        String tag = ((String) out[0]).intern();
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(5, tag, "watchdog binding died");
        }
        disconnectAndRebind();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        AppLog.LogSink sink;
        String msg;
        String tag;
        Object[] out = new Object[1];
        decodeString(new byte[]{-125, -115, -116, -117, -118, -119, -120, -121, -122, -123, -124, -125, -126, -127}, null, null, TextUtils.indexOf("", '0') + 128, out);
        tag = ((String) out[0]).intern();
        sink = AppLog.sink;
        msg = "watchdog disconnected";
        if (sink != null) {
            sink.log(3, tag, msg);
        }

        disconnectAndRebind();
    }

    /**
     * Does nothing once watchdog is already null, so a teardown that already ran is not repeated
     * and no rebind happens.
     */
    private void disconnectAndRebind() {
        if (watchdog == null) {
            return;
        }
        watchdog = null;
        context.unbindService(this);
        if (bindRequested) {
            bindWatchdog();
        }
    }

    @SuppressLint("InlinedApi")
    private void bindWatchdog() {
        Intent intent = new Intent(context, WatchdogService.class);
        // Auto-creates the service, marks the binding as important, and passes this process's
        // capabilities to the service; the last flag exists only on newer API levels.
        int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT | Context.BIND_INCLUDE_CAPABILITIES;
        context.bindService(intent, this, flags);
    }

    public final void submit(int id, NotificationFactory factory) {
        if (!serviceEnabled) {
            return;
        }

        pendingId = id;
        pendingData = factory;

        // The first submit only binds; the notification for this id goes out when the service
        // later calls notifyWatchdog.
        if (!bindRequested) {
            ViewConfiguration.getTapTimeout();
            bindWatchdog();
            bindRequested = true;
            return;
        }

        // Repeating the id already delivered sends nothing, e.g. activeId 5 and submit(5);
        // submit(6) sends at once.
        if (activeId != pendingId) {
            sendPending();
        }
    }

    public final void acknowledge(int id) {
        if (!bindRequested) {
            return;
        }
        // Only the latest submitted id releases the binding; acknowledgements for older ids are
        // ignored.
        if (id == pendingId) {
            unbind();
        }
    }

    static void initKeys() {
        // Fixes decodeString to its byte-array branch for the lifetime of the class.
        keyLocked = true;
        keyReady = true;
        keyChars = new char[]{'\u211f', '\u2129', '\u213c', '\u212b', '\u2130', '\u212c', '\u2137', '\u212f', '\u210b',
                '\u2134', '\u2131', '\u212d', '\u2136'};
        keySeed = 1239097672;
    }
}
