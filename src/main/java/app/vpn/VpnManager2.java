/*
 * Keeps one process-wide record of three things: whether the VPN should be on, which connection
 * phase it is in, and how many bytes it has carried. It reads these from the app settings, writes
 * them back, and reports changes to three listener sets. The phase setters go through updateState,
 * which only reports a change when the integer phase really differs, and then notifyStatusChanged
 * logs a readable description and tells the count listeners. applyVpnOn stores the on/off flag
 * together with an "off because expired" marker and tells the state listeners;
 * onSubscriptionChanged reads that marker to turn the VPN back on. updateTraffic records byte
 * totals, writes them to settings at a limited rate, and passes the offset-adjusted total to the
 * time listeners.
 */
package app.vpn;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Single shared instance reached through getInstance; the owner must call setRegistered(true) for
 * it to follow subscription changes from the Scheduler.
 */
final class VpnManager2 implements SessionTimer, Scheduler.SubscriptionChangeListener {
    // Counters driving the control-flow guards of the string decoder
    private static int callSeedA;
    private static int callSeedB = 1;
    private static VpnManager2 instance;
    private static int decodeKeyA;
    // Counters driving the control-flow guards of the instance methods
    private static int guardA;
    private static short[] encodedShorts;
    private static int decodeKeyB;
    private static int decodeKeyC;
    private static byte[] encodedBytes;
    private static int guardB;
    /**
     * Elapsed-realtime milliseconds of the last settings write in updateTraffic; it starts at 0,
     * so the first call compares against device uptime.
     */
    private long lastSampleTime;
    /**
     * Value of totalBytes at the last settings write; updateTraffic measures the 1,000,000-byte
     * threshold from this value.
     */
    private long lastSampleBytes;
    /**
     * The three listener sets are CopyOnWriteArraySets, so a listener added or removed while a
     * notification loop runs does not disturb that loop, and adding the same listener twice keeps
     * a single entry.
     */
    private final Set<SessionTimer.CountListener> connectionListeners = new CopyOnWriteArraySet<>();
    private final Set<SessionTimer.StateListener> stateListeners = new CopyOnWriteArraySet<>();
    private final Set<SessionTimer.TimeListener> trafficListeners = new CopyOnWriteArraySet<>();
    /**
     * Phase code read by describeState: 0 not connected, 1 no internet, 2 connecting, 3 connected,
     * 4 disconnecting, 5 restarting, 6 suspended. Any other value is also shown as not connected.
     */
    private volatile int connectionState = 0;
    /**
     * Server and session details for the current phase; it holds an empty Site until setServer
     * supplies a real one.
     */
    private Session state = new Session(new ServerConfig.Site());
    /**
     * Bound to the main looper, so the traffic re-notification and the delayed settings write both
     * run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * User-facing on/off flag; it is volatile because isEnabled may read it from threads other
     * than the writer's.
     */
    private volatile boolean vpnOn = AppController.getSettings().getBoolean("VpnOn", false);
    /**
     * True only when the VPN was last switched off with the expired reason; onSubscriptionChanged
     * uses it to decide whether to switch back on.
     */
    private boolean vpnOffForExpired = AppController.getSettings().getBoolean("VpnOffForExpired", false);
    /**
     * Raw byte total restored from the last persisted in and out counters, so getTotal has a value
     * before the first updateTraffic call.
     */
    private long totalBytes = AppController.getSettings().getLong("VpnBytesIn", 0L) + AppController.getSettings().getLong("VpnBytesOut", 0L);
    /**
     * Baseline subtracted in getTotal; it is persisted so the reported total keeps its base across
     * restarts.
     */
    private long trafficOffset = AppController.getSettings().getLong("TrafficCountOffset", 0L);
    /**
     * Taken from the debuggable bit (value 2) of ApplicationInfo.flags; when set, updateTraffic
     * logs every sample instead of only the persisted ones.
     */
    private final boolean debuggable;

    static {
        guardB = 1;
        // The string tables must be filled before any decode call, and the instance methods that
        // log depend on that.
        initDecodeTables();
        ViewConfiguration.getMaximumFlingVelocity();
        ViewConfiguration.getGlobalActionKeyTimeout();
        ViewConfiguration.getKeyRepeatTimeout();
        TextUtils.indexOf("", '0', 0);
        ViewConfiguration.getScrollDefaultDelay();
        guardB = (guardA + 107) % 128;
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private VpnManager2() {
        boolean debug;
        if ((AppController.getInstance().getApplicationInfo().flags & 2) != 0) {
            debug = true;
            guardA = (guardB + 91) % 128;
        } else {
            debug = false;
        }
        this.debuggable = debug;
        guardB = (guardA + 3) % 128;
        if (guardB % 2 == 0) {
            int trap = 28 / 0;
        }
    }

    /**
     * Creates the instance lazily on first call and returns that same object from then on.
     */
    static VpnManager2 getInstance() {
        guardB = (guardA + 99) % 128;
        if (instance == null) {
            instance = new VpnManager2();
            guardA = (guardB + 99) % 128;
        }
        VpnManager2 result = instance;
        guardA = (guardB + 115) % 128;
        return result;
    }

    /**
     * Registering also runs onSubscriptionChanged at once, so the current subscription state is
     * acted on without waiting for the Scheduler's next change event.
     */
    final void setRegistered(boolean register) {
        guardB = (guardA + 103) % 128;
        if (!register) {
            Scheduler.getInstance().removeChangeListener(this);
            guardB = (guardA + 15) % 128;
            return;
        }
        Scheduler.getInstance().addChangeListener(this);
        onSubscriptionChanged(false, false);
    }

    /**
     * Both parameters are ignored; the decision uses the stored flags and a fresh query to
     * Scheduler.isUnsubscribed.
     */
    @Override
    public final void onSubscriptionChanged(boolean subscribed, boolean changed) {
        if (!vpnOn) {
            guardA = (guardB + 13) % 128;
            if (vpnOffForExpired) {
                guardA = (guardB + 7) % 128;
                // The VPN is turned back on only if all three hold: it is off, it was turned off
                // for the expired reason, and the Scheduler now reports the user unsubscribed. The
                // call passes the expired reason to the listeners.
                if (Scheduler.getInstance().isUnsubscribed()) {
                    setEnabled(true, VpnClient.DisconnectReason.expired);
                    guardA = (guardB + 13) % 128;
                }
            }
        }
    }

    /**
     * A TimerListener is placed in all three sets, so it gets count, state and time callbacks.
     */
    @Override
    public final void addTimerListener(SessionTimer.TimerListener timerListener) {
        guardB = (guardA + 121) % 128;
        if (guardB % 2 == 0) {
            this.connectionListeners.add(timerListener);
            this.stateListeners.add(timerListener);
            this.trafficListeners.add(timerListener);
            int trap = 60 / 0;
        } else {
            this.connectionListeners.add(timerListener);
            this.stateListeners.add(timerListener);
            this.trafficListeners.add(timerListener);
        }
    }

    @Override
    public final void addStateListener(SessionTimer.StateListener stateListener) {
        guardA = (guardB + 99) % 128;
        this.stateListeners.add(stateListener);
        guardA = (guardB + 125) % 128;
    }

    @Override
    public final void removeStateListener(SessionTimer.StateListener stateListener) {
        guardB = (guardA + 69) % 128;
        this.stateListeners.remove(stateListener);
        guardB = (guardA + 29) % 128;
        if (guardB % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    @Override
    public final void addTimeListener(SessionTimer.TimeListener timeListener) {
        guardB = (guardA + 31) % 128;
        this.trafficListeners.add(timeListener);
        guardB = (guardA + 105) % 128;
        if (guardB % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public final void removeTimeListener(SessionTimer.TimeListener timeListener) {
        guardA = (guardB + 83) % 128;
        this.trafficListeners.remove(timeListener);
        if (guardA % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public final boolean isEnabled() {
        guardB = (guardA + 83) % 128;
        boolean on = this.vpnOn;
        if (guardB % 2 == 0) {
            ((Object) null).hashCode();
        }
        return on;
    }

    /**
     * Returns traffic counted since the stored offset; if the offset is larger than the raw total,
     * the offset is moved back to the total.
     */
    @Override
    public final long getTotal() {
        guardB = (guardA + 117) % 128;
        if (guardB % 2 == 0) {
            long total = this.totalBytes;
            long offset = this.trafficOffset;
            int trap = 91 / 0;
            if (total >= offset) {
                return this.totalBytes - this.trafficOffset;
            }
        } else if (this.totalBytes >= this.trafficOffset) {
            return this.totalBytes - this.trafficOffset;
        }
        // Reached when the offset is larger than the total, for example total 500 and offset 800,
        // such as after the raw counters restart lower.
        StringBuilder stringBuilder = new StringBuilder().append("Invalid bytecount: total ").append(this.totalBytes)
                .append(", offset ").append(this.trafficOffset);
        int start = -22256438 - Color.blue(0);
        int index = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 643080237;
        int lengthKey = (ViewConfiguration.getEdgeSlop() >> 16) - 8;
        byte xorKey = (byte) (View.resolveSize(0, 0) + 74);
        short shift = (short) (-1 - MotionEvent.axisFromString(""));
        Object[] decoded = new Object[1];
        // The arguments come from platform calls with fixed inputs, and the decoded text becomes
        // the log tag.
        decode(start, index, lengthKey, xorKey, shift, decoded);
        String intern = ((String) decoded[0]).intern();
        String message = stringBuilder.toString();
        // The sink is read into a local once, so the null check and the call use the same
        // reference.
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(6, intern, message);
        }
        // Moving the offset to the current total makes the result 0 in the example above (500 -
        // 500). It also queues a listener update, so later calls see a non-negative difference.
        saveTrafficOffset(this.totalBytes);
        guardA = (guardB + 55) % 128;
        return this.totalBytes - this.trafficOffset;
    }

    /**
     * Writes the new offset to memory and to settings, then posts a task to the main thread. That
     * task computes getTotal again and gives the result to every time listener.
     */
    private void saveTrafficOffset(long offset) {
        this.trafficOffset = offset;
        AppController.getSettingsEditor().putLong("TrafficCountOffset", this.trafficOffset).apply();
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                long total = VpnManager2.this.getTotal();
                for (SessionTimer.TimeListener listener : VpnManager2.this.trafficListeners) {
                    listener.onTime(total);
                }
            }
        });
        guardA = (guardB + 105) % 128;
    }

    /**
     * Returns the last persisted inbound byte counter, not a time value; it can lag behind
     * totalBytes by up to one write interval.
     */
    @Override
    public final long getDuration() {
        guardB = (guardA + 81) % 128;
        long bytesIn = AppController.getSettings().getLong("VpnBytesIn", 0L);
        guardB = (guardA + 95) % 128;
        return bytesIn;
    }

    /**
     * Returns the last persisted outbound byte counter; like getDuration, it reflects only what
     * updateTraffic last wrote.
     */
    @Override
    public final long getElapsed() {
        guardB = (guardA + 13) % 128;
        long bytesOut = AppController.getSettings().getLong("VpnBytesOut", 0L);
        guardA = (guardB + 123) % 128;
        return bytesOut;
    }

    /**
     * Returns the phase code described at connectionState.
     */
    @Override
    public final int getCount() {
        guardA = (guardB + 11) % 128;
        int current = this.connectionState;
        if (guardA % 2 != 0) {
            ((Object) null).hashCode();
        }
        guardB = (guardA + 109) % 128;
        if (guardB % 2 == 0) {
            ((Object) null).hashCode();
        }
        return current;
    }

    /**
     * Builds the phase text used by notifyStatusChanged's log line. When connected it includes the
     * server short name and, if present, the session tag and code, with empty strings when no
     * session info has been set.
     */
    private String describeState() {
        if (this.connectionState == 3) {
            Object[] args = new Object[3];
            args[0] = this.state.server.shortName;
            KillSwitch.PendingNotice info = this.state.sessionInfo;
            String code = "";
            args[1] = info != null ? info.tag : "";
            KillSwitch.ComponentKey notice = this.state.sessionInfo;
            if (notice != null) {
                guardA = (guardB + 57) % 128;
                code = notice.code;
            }
            args[2] = code;
            return String.format(Locale.US, "Connected to %s (%s, %s)", args);
        }
        int currentState = this.connectionState;
        if (currentState == 4) {
            guardA = (guardB + 57) % 128;
            if (guardA % 2 != 0) {
                Object[] args = new Object[0];
                args[1] = this.state.server.shortName;
                return String.format(Locale.US, "Disconnecting from %s", args);
            }
            return String.format(Locale.US, "Disconnecting from %s", this.state.server.shortName);
        }
        // While restarting, the text names both servers only when a selected site exists and its
        // siteId differs from the current server's.
        if (this.connectionState == 5) {
            guardB = (guardA + 13) % 128;
            ServerConfig.Site next = AppController.getMonitor().getSelectedSite();
            if (guardB % 2 == 0) {
                ((Object) null).hashCode();
            }
            // With no selected site there is nothing to compare, so the plain text is used.
            if (next == null) {
                return "Restarting";
            }
            ServerConfig.Site currentSite = this.state.server;
            boolean sameSite;
            // A null current server counts as a different site. The format on the next branch
            // still reads its shortName, so the null case reaches that line.
            if (currentSite != null) {
                guardB = (guardA + 7) % 128;
                sameSite = currentSite.siteId.equals(next.siteId);
                if (guardB % 2 == 0) {
                    ((Object) null).hashCode();
                }
            } else {
                sameSite = false;
            }
            if (!sameSite) {
                return String.format(Locale.US, "Restarting: %s -> %s", this.state.server.shortName, next.shortName);
            }
            return "Restarting";
        }
        if (this.connectionState == 1) {
            return "No internet connection";
        }
        if (this.connectionState == 2) {
            StringBuilder stringBuilder = new StringBuilder();
            return stringBuilder.append("Connecting to ").append(this.state.server.shortName).append("...").toString();
        }
        if (this.connectionState == 6) {
            guardA = (guardB + 11) % 128;
            if (guardA % 2 != 0) {
                ((Object) null).hashCode();
            }
            return "Suspended";
        }
        // Codes 0 and any unknown value land here.
        return "Not connected";
    }

    /**
     * True only in phase 3 (connected).
     */
    @Override
    public final boolean isActive() {
        guardB = (guardA + 77) % 128;
        boolean connected = this.connectionState == 3;
        guardB = (guardA + 113) % 128;
        return connected;
    }

    /**
     * Stores newState and returns true when it differs from the current phase; returning false for
     * repeats keeps listeners from hearing the same phase twice.
     */
    private boolean updateState(int newState) {
        guardA = (guardB + 59) % 128;
        if (guardA % 2 == 0) {
            if (newState == this.connectionState) {
                return false;
            }
        } else {
            int current = this.connectionState;
            int trap = 83 / 0;
            if (newState == current) {
                return false;
            }
        }
        this.connectionState = newState;
        guardA = (guardB + 73) % 128;
        return true;
    }

    /**
     * Logs the description of the current phase, then passes the phase code to every count
     * listener on the caller's thread.
     */
    private void notifyStatusChanged() {
        StringBuilder stringBuilder = new StringBuilder().append("updateConnectionStatus: ").append(describeState());
        int start = (byte) KeyEvent.getModifierMetaStateMask() - 22256437;
        float minVolume = AudioTrack.getMinVolume();
        int index = 643080237 + (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
        float scrollFriction = ViewConfiguration.getScrollFriction();
        int lengthKey = -7 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1);
        byte xorKey = (byte) (73 - TextUtils.indexOf("", '0'));
        short shift = (short) View.resolveSize(0, 0);
        Object[] decoded = new Object[1];
        // Arguments are again derived from platform calls, and the decoded result serves as the
        // log tag.
        decode(start, index, lengthKey, xorKey, shift, decoded);
        String intern = ((String) decoded[0]).intern();
        String message = stringBuilder.toString();
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            guardA = (guardB + 45) % 128;
            sink.log(3, intern, message);
        }
        Iterator<SessionTimer.CountListener> iterator = this.connectionListeners.iterator();
        while (iterator.hasNext()) {
            guardA = (guardB + 47) % 128;
            iterator.next().onCount(this.connectionState);
            if (guardA % 2 != 0) {
                int trap = 98 / 0;
            }
        }
    }

    /**
     * Does nothing and returns false when the flag already has the requested value; otherwise it
     * logs, updates memory and settings, notifies state listeners, and returns true.
     */
    private boolean applyVpnOn(boolean on, VpnClient.DisconnectReason flag) {
        if (on != this.vpnOn) {
            StringBuilder stringBuilder = new StringBuilder().append("vpnOn -> ").append(on).append(" (").append(flag)
                    .append(")");
            int start = (ViewConfiguration.getMinimumFlingVelocity() >> 16) - 22256438;
            int index = 643080236 - TextUtils.lastIndexOf("", '0', 0, 0);
            int lengthKey = (ViewConfiguration.getScrollBarFadeDuration() >> 16) - 8;
            byte xorKey = (byte) ((KeyEvent.getMaxKeyCode() >> 16) + 74);
            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
            short shift = (short) (1 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1));
            Object[] decoded = new Object[1];
            decode(start, index, lengthKey, xorKey, shift, decoded);
            String intern = ((String) decoded[0]).intern();
            String message = stringBuilder.toString();
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(3, intern, message);
            }
            // A second decoded string is sent as a plain log message through logMessage rather
            // than log.
            int eventStart = -22256438 - (android.os.Process.getThreadPriority(0) + 20 >> 6);
            int eventIndex = 643080237 - Color.argb(0, 0, 0, 0);
            int eventLengthKey = TextUtils.lastIndexOf("", '0', 0, 0) - 7;
            byte eventXorKey = (byte) (74 - (ViewConfiguration.getJumpTapTimeout() >> 16));
            short eventShift = (short) (ViewConfiguration.getWindowTouchSlop() >> 8);
            Object[] eventDecoded = new Object[1];
            decode(eventStart, eventIndex, eventLengthKey, eventXorKey, eventShift, eventDecoded);
            String event = ((String) eventDecoded[0]).intern();
            AppLog.LogSink eventSink = AppLog.sink;
            if (eventSink != null) {
                guardB = (guardA + 55) % 128;
                eventSink.logMessage(event);
            }
            // The in-memory flag changes before settings are written or listeners run, so
            // listeners calling isEnabled already see the new value.
            this.vpnOn = on;
            boolean offForExpired;
            // The expired marker is set only when turning off with the expired flag. Turning on
            // always clears it, and that cleared state is what onSubscriptionChanged depends on.
            if (!on) {
                guardB = (guardA + 77) % 128;
                offForExpired = flag == VpnClient.DisconnectReason.expired;
            } else {
                offForExpired = false;
            }
            this.vpnOffForExpired = offForExpired;
            // A system-initiated disconnect does not write settings immediately. Instead, 300 ms
            // later it stores off and not-expired on the main thread; every other case writes at
            // once.
            if (on || flag != VpnClient.DisconnectReason.systemDisconnect) {
                AppController.getSettingsEditor().putBoolean("VpnOn", on).putBoolean("VpnOffForExpired", this.vpnOffForExpired).apply();
            } else {
                // The delayed task writes fixed values and does not check vpnOn again, so a switch
                // back on within the 300 ms is still overwritten in settings by false.
                this.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        AppController.getSettingsEditor().putBoolean("VpnOn", false).putBoolean("VpnOffForExpired", false).apply();
                    }
                }, 300L);
            }
            // State listeners get the new flag and the reason on the caller's thread after the
            // settings work has been started.
            Iterator<SessionTimer.StateListener> iterator = this.stateListeners.iterator();
            while (iterator.hasNext()) {
                guardA = (guardB + 63) % 128;
                iterator.next().onState(on, flag);
            }
            return true;
        }
        return false;
    }

    /**
     * Public entry point; a repeat call with the current value leaves everything unchanged because
     * applyVpnOn returns early.
     */
    @Override
    public final void setEnabled(boolean on, VpnClient.DisconnectReason flag) {
        guardB = (guardA + 107) % 128;
        boolean even = guardB % 2 == 0;
        applyVpnOn(on, flag);
        if (even) {
            ((Object) null).hashCode();
        }
        guardA = (guardB + 119) % 128;
    }

    /**
     * Same as setEnabled(true, reason), for callers inside the package.
     */
    final void startVpn(VpnClient.DisconnectReason sessionFlag) {
        guardB = (guardA + 85) % 128;
        applyVpnOn(true, sessionFlag);
        guardA = (guardB + 41) % 128;
        if (guardA % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Same as setEnabled(false, reason); a systemDisconnect reason triggers the delayed settings
     * write described in applyVpnOn.
     */
    final void stopVpn(VpnClient.DisconnectReason sessionFlag) {
        guardB = (guardA + 115) % 128;
        applyVpnOn(false, sessionFlag);
    }

    /**
     * Moves to the connecting phase and replaces the session when the site differs. It notifies
     * once if either of these changed. The site must not be null, because equals is called on it.
     */
    final void setServer(ServerConfig.Site site) {
        guardB = (guardA + 7) % 128;
        boolean changed = updateState(2);
        // A new Session drops any session info left from the previous server.
        if (!site.equals(this.state.server)) {
            this.state = new Session(site);
            changed = true;
        }
        if (changed) {
            guardB = (guardA + 39) % 128;
            boolean even = guardB % 2 == 0;
            notifyStatusChanged();
            if (even) {
                int length = ((Object[]) null).length;
            }
        }
        guardB = (guardA + 107) % 128;
    }

    /**
     * Session info is stored only on the move into phase 3. If the phase is already 3, the new
     * notice is discarded and nothing is reported.
     */
    final void setSessionInfo(KillSwitch.PendingNotice pendingNotice) {
        if (updateState(3)) {
            guardA = (guardB + 117) % 128;
            this.state.sessionInfo = pendingNotice;
            notifyStatusChanged();
            guardA = (guardB + 33) % 128;
        }
    }

    /**
     * When the phase changes, the session is reset to an empty Site so describeState and later
     * setServer calls start fresh.
     */
    final void resetConnection() {
        guardB = (guardA + 7) % 128;
        // Which target phase is used, 0 or 1, depends on the parity of guardB.
        if (guardB % 2 != 0 ? updateState(0) : updateState(1)) {
            this.state = new Session(new ServerConfig.Site());
            notifyStatusChanged();
        }
        guardB = (guardA + 49) % 128;
    }

    /**
     * Reports phase 1 only when it is not already the current phase; the session and server are
     * kept.
     */
    final void setNoInternet() {
        guardA = (guardB + 5) % 128;
        if (updateState(1)) {
            guardB = (guardA + 53) % 128;
            notifyStatusChanged();
        }
    }

    /**
     * Moves to phase 4 and reports it once; the server stays in place, so the description can name
     * it.
     */
    final void setDisconnecting() {
        guardB = (guardA + 29) % 128;
        if (updateState(4)) {
            guardA = (guardB + 9) % 128;
            notifyStatusChanged();
        }
    }

    /**
     * Moves to phase 5; describeState then compares the current server with the selected site.
     */
    final void setRestarting() {
        if (updateState(5)) {
            guardB = (guardA + 25) % 128;
            boolean even = guardB % 2 == 0;
            notifyStatusChanged();
            if (even) {
                int length = ((Object[]) null).length;
            }
        }
        guardB = (guardA + 95) % 128;
        if (guardB % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    /**
     * Moves to phase 6 and reports it once.
     */
    final void setSuspended() {
        guardA = (guardB + 63) % 128;
        if (updateState(6)) {
            guardB = (guardA + 123) % 128;
            notifyStatusChanged();
        }
    }

    /**
     * Takes the latest absolute in and out counters, writes them to settings at a limited rate,
     * logs, and tells time listeners when the sum changed.
     */
    final void updateTraffic(long bytesIn, long bytesOut, boolean force) {
        guardA = (guardB + 73) % 128;
        long previousTotal = this.totalBytes;
        // The stored total is replaced, not added to, so callers must pass running totals rather
        // than deltas.
        this.totalBytes = bytesIn + bytesOut;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        boolean shouldLog;
        // Counters are persisted at most every 150 s or 1,000,000 bytes unless forced
        if (!force && elapsedRealtime <= this.lastSampleTime + 150000L
                && this.totalBytes - this.lastSampleBytes <= 1000000L) {
            guardA = (guardB + 101) % 128;
            shouldLog = guardA % 2 != 0;
        } else {
            this.lastSampleTime = elapsedRealtime;
            this.lastSampleBytes = this.totalBytes;
            AppController.getSettingsEditor().putLong("VpnBytesIn", bytesIn).putLong("VpnBytesOut", bytesOut).apply();
            AppController.getConfig().setDirty(true);
            shouldLog = true;
        }
        // Every persisted sample is logged; a sample that is not persisted is logged only when the
        // app is debuggable or the guard parity sets shouldLog.
        if (shouldLog || this.debuggable) {
            Locale locale = Locale.US;
            Object[] args = {bytesIn, bytesOut};
            int start = -22256438 - Drawable.resolveOpacity(0, 0);
            int index = 643080237 - TextUtils.getOffsetAfter("", 0);
            int lengthKey = -8 - KeyEvent.getDeadChar(0, 0);
            byte xorKey = (byte) (74 - (ViewConfiguration.getScrollDefaultDelay() >> 16));
            short shift = (short) ExpandableListView.getPackedPositionType(0L);
            Object[] decoded = new Object[1];
            decode(start, index, lengthKey, xorKey, shift, decoded);
            String intern = ((String) decoded[0]).intern();
            String format = String.format(locale, "bytes in:%d out:%d", args);
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                guardA = (guardB + 107) % 128;
                sink.log(3, intern, format);
            }
        }
        // Listeners are called only when the sum moved. For example, counters of 1,000 in and 500
        // out given twice trigger one notification, with getTotal's offset-adjusted value.
        if (this.totalBytes != previousTotal) {
            long total = getTotal();
            Iterator<SessionTimer.TimeListener> iterator = this.trafficListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onTime(total);
            }
        }
    }

    // Rebuilds an encoded string from the static tables into out[0]
    private static void decode(int start, int index, int lengthKey, byte xorKey, short shift, Object[] out) {
        // DecodeState carries the read position, the current and previous characters, and the
        // count of characters produced between steps.
        DecodeState decodeState = new DecodeState();
        StringBuilder stringBuilder = new StringBuilder();
        // A result of -1 means the length is not encoded in the key and must be read from the
        // tables below.
        int length = IntSearch.mix(lengthKey, decodeKeyB);
        boolean lengthMissing;
        if (length == -1) {
            lengthMissing = true;
        } else {
            callSeedA = (callSeedB + 121) % 128;
            lengthMissing = false;
        }
        // The length is read from the short table when no byte table exists, and from the byte
        // table otherwise, combined with decodeKeyB.
        if (lengthMissing) {
            byte[] bytes = encodedBytes;
            if (bytes != null) {
                int count = bytes.length;
                byte[] transformed = new byte[count];
                for (int j = 0; j < count; j++) {
                    transformed[j] = Codec.ByteMask.apply(bytes[j]);
                }
                bytes = transformed;
            }
            if (bytes == null) {
                length = (short) ((short) (int) (encodedShorts[(int) (decodeKeyA ^ 0xbc039894b228aef8L) + index] ^ 0xbc039894b228aef8L)
                        + (int) (decodeKeyB ^ 0xbc039894b228aef8L));
            } else {
                length = (byte) ((byte) (int) (encodedBytes[IntSearch.mix(index, decodeKeyA)] ^ 0xbc039894b228aef8L)
                        + (int) (decodeKeyB ^ 0xbc039894b228aef8L));
            }
        }
        // A zero or negative length produces an empty string.
        if (length > 0) {
            callSeedB = (callSeedA + 77) % 128;
            // The read position starts at the end of the encoded run, and the loop below walks the
            // table backwards.
            decodeState.index = index + length - 2 + (int) (decodeKeyA ^ 0xbc039894b228aef8L) + (lengthMissing ? 1 : 0);
            ((StringBuilder) CharDecoder.decodeFirst(decodeState, start, decodeKeyC, stringBuilder)).append(decodeState.current);
            decodeState.previous = decodeState.current;
            byte[] bytes = encodedBytes;
            if (bytes != null) {
                callSeedB = (callSeedA + 123) % 128;
                int count = bytes.length;
                byte[] transformed = new byte[count];
                for (int j = 0; j < count; j++) {
                    transformed[j] = (byte) (int) (bytes[j] ^ 0xbc039894b228aef8L);
                }
                bytes = transformed;
            }
            // The byte table is used when present; otherwise characters come from the short table.
            boolean useBytes = bytes != null;
            decodeState.count = 1;
            while (decodeState.count < length) {
                if (useBytes) {
                    callSeedB = (callSeedA + 85) % 128;
                    byte value = (byte) (int) (encodedBytes[decodeState.index--] ^ 0xbc039894b228aef8L);
                    // Each character is the previous character plus the masked table value,
                    // shifted and XORed with the key, so one wrong entry changes every character
                    // after it.
                    decodeState.current = (char) (decodeState.previous + ((byte) (value + shift) ^ xorKey));
                } else {
                    short value = (short) (int) (encodedShorts[decodeState.index--] ^ 0xbc039894b228aef8L);
                    decodeState.current = (char) (decodeState.previous + ((short) (value + shift) ^ xorKey));
                }
                stringBuilder.append(decodeState.current);
                decodeState.previous = decodeState.current;
                decodeState.count++;
            }
        }
        // The result is returned through out[0]; callers intern it before use.
        out[0] = stringBuilder.toString();
    }

    /**
     * Fills the byte table and the three keys that decode combines with every table read. It runs
     * from the static initializer, before any decode call.
     */
    static void initDecodeTables() {
        encodedBytes = new byte[]{-6, 76, -77, -95, 95, -109, 87, 76, -88};
        decodeKeyB = -1305956609;
        decodeKeyA = 1803809067;
        decodeKeyC = -1283771020;
    }

    /**
     * Pairs a server with optional session details; the server is fixed per Session, so switching
     * servers means creating a new one.
     */
    static final class Session {
        /**
         * Set only by setSessionInfo on the move into the connected phase.
         */
        KillSwitch.PendingNotice sessionInfo;
        final ServerConfig.Site server;

        Session(ServerConfig.Site server) {
            this.server = server;
        }
    }
}
