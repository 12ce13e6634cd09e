/*
 * Decides, on each network or policy change, whether the VPN session should keep running,
 * reconnect, restart or be suspended for the current network. onConnectionStateChanged first asks
 * evaluateWifiTrust whether the policy allows this network, then handles a flagged change by
 * resetting the protocol list and then queuing a label, only logging, or restarting. A blocked
 * network leads to suspension, either at once or after a Backoff delay carried by handler message
 * 1002, which onRetryMessage and scheduleRetry post and cancel. The static counters are shared by
 * every instance and stepped on nearly every call.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

final class KillSwitch implements NetworkMonitor.ConnectionListener, VpnStateMachine.StateListener,
        SubscriptionManager.SubscriptionChangeListener, AppOpsManager.OnOpChangedListener, Handler.Callback {
    private static final Backoff DEFAULT_RETRY;
    private static final ConnectionHistory stats;
    final VpnStateMachine eventSink;
    private final boolean allowBypass;
    private ComponentKey currentNotice = new ComponentKey();
    /**
     * Protocol order to try next; a network change without flag bit 2 clears it and refills it as
     * udp, then tcp.
     */
    private final ArrayDeque<String> pendingProtocols = new ArrayDeque<>();
    private final ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();
    private final X509Certificate certificate;
    private final Handler handler;
    final NetworkMonitor networkMonitor;
    private final AppOpsManager appOps;
    private final VpnControlService.ServiceComponents builderFactory;
    private final VpnManager connection;
    private final long creationTime;
    private final CommandQueue commandQueue;
    /**
     * Handed to connection.setServer when the state machine reports code 10.
     */
    private PendingNotice activeRemote;
    private String currentNetwork;
    private final long andMask;

    // Counters stepped on each call; their parity selects between branches.
    static int counterA = 1;
    static int counterB;

    /**
     * Timing record of repeated connection events, used to tell whether a connection keeps
     * dropping and coming back.
     */
    static final class ConnectionHistory {
        String label;
        long firstTime;
        int count;
        long lastTime;

        private ConnectionHistory() {
        }

        /**
         * Spreads the time between the first and last event over count - 1 gaps, then divides by
         * 1000, truncating at each step. Example: count 5, firstTime 0, lastTime 8000 gives 8000 /
         * 4 = 2000, then 2. With count 0 or 1 the result is 0.
         */
        private long averageInterval() {
            long span = 0;
            if (count > 1) {
                span = lastTime - firstTime;
                span /= (count - 1);
            }
            return span / 1000L;
        }

        /**
         * True only with a non-empty label, at least five events and an average gap below
         * threshold. With the example above and threshold 3, 2 < 3 gives true.
         */
        final boolean isFlapping(int threshold) {
            return !TextUtils.isEmpty(label) && count >= 5 && averageInterval() < threshold;
        }
    }

    /**
     * Copy of a ComponentKey with an added tag string.
     */
    static final class PendingNotice extends ComponentKey {
        final String tag;

        PendingNotice(ComponentKey desc, String tag) {
            super(desc);
            this.tag = tag;
        }
    }

    /**
     * initialDelay, fixed at 1500, is how long scheduleRetry waits before its 1002 message fires.
     * maxDelay is how long onRetryMessage postpones suspension.
     */
    static final class Backoff {
        final long initialDelay = 1500;
        final long maxDelay;

        Backoff(long maxDelay) {
            this.maxDelay = maxDelay;
        }
    }

    /**
     * Named command that is run by sending its name through the socket server. By default it
     * allows a retry and is not deferred.
     */
    class Condition {
        private KillSwitch owner = KillSwitch.this;
        final ArrayList<String> entries = new ArrayList<>();
        final String name;

        Condition(String name) {
            this.name = name;
        }

        /**
         * The result is whatever send returns for the name, so false means the send did not
         * succeed.
         */
        boolean shouldRun() {
            return KillSwitch.getSocketServer(owner).send(name);
        }

        boolean allowsRetry() {
            return true;
        }

        boolean isDeferred() {
            return false;
        }
    }

    /**
     * Condition for a named signal. Its name becomes "signal " plus the signal, and that whole
     * string is what gets sent.
     */
    final class SignalCheck extends Condition {
        private KillSwitch owner = KillSwitch.this;
        private final String signal;

        SignalCheck(String name) {
            super("signal " + name);
            signal = name;
        }

        @Override
        final boolean shouldRun() {
            synchronized (this) {
                if (KillSwitch.getSocketServer(owner).isConnected() || !"SIGTERM".equals(signal)) {
                    if (super.shouldRun()) {
                        if (KillSwitch.getStateMachine(owner).readStateCode() != 0) {
                            KillSwitch.queueStatus(owner, VpnStatus.formatLine("SIGNALED", signal));
                        }
                        KillSwitch.handleSignalStop(owner);
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
    }

    @Override
    public final void onConnectionStateChanged(NetworkMonitor monitor, int flags) {
        // Queued messages are drained before any decision is made. When the policy blocks this
        // network, scheduleRetry is called before the flag handling below.
        drainMessageQueue();
        if (!evaluateWifiTrust()) {
            int step = counterA + 73;
            counterB = step % 128;
            boolean odd = step % 2 != 0;
            scheduleRetry();
            if (odd) {
                int trap = 92 / 0;
            }
        }
        boolean handleChange = false;
        // Bit value 1 marks a change that needs handling, and the counter parity decides whether
        // it is taken up.
        if ((flags & 1) != 0) {
            int step = counterB + 123;
            counterA = step % 128;
            handleChange = step % 2 != 0;
        }
        if (handleChange) {
            // Bit value 2 keeps the current protocol order and state code. Without it the order is
            // reset and, unless state code 10 allows a retry, a restart or a log follows.
            boolean keepProtocols = (flags & 2) != 0;
            if (!keepProtocols) {
                int step = counterA + 123;
                counterB = step % 128;
                pendingProtocols.clear();
                pendingProtocols.add("udp");
                pendingProtocols.add("tcp");
                eventSink.resetStateCode();
                if (step % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
            }
            updateTunnelFor("network change");
            // If a retry is allowed and the state code is 10, the session is kept: a
            // network-change label is queued for the command queue and nothing restarts.
            if (eventSink.shouldRetry() && eventSink.readStateCode() == 10) {
                int step = counterA + 39;
                counterB = step % 128;
                int code = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 14;
                byte key = (byte) ((ViewConfiguration.getScrollDefaultDelay() >> 16) + 49);
                Object[] dec = new Object[1];
                // The log tag comes from decryptString, using the code and key computed from the
                // two preceding values.
                decryptString(code, key, new char[0], dec);
                String tag = ((String) dec[0]).intern();
                Logger.LogSink sink = Logger.sink;
                if (sink != null) {
                    int next = counterB + 29;
                    counterA = next % 128;
                    sink.log(next % 2 == 0 ? 4 : 3, tag, "peer-id, udp, no reconnect");
                }
                commandQueue.enqueueLabel("network-change");
            } else if (!keepProtocols) {
                // State code 2 only logs why nothing is restarted: either the command queue is
                // paused or a restart is already under way.
                if (eventSink.readStateCode() == 2) {
                    String msg = "network change"
                            + (commandQueue.isPaused() ? " while paused" : ", already restarting");
                    long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
                    int code = 15 - (zoomTimeout < 0L ? -1 : zoomTimeout == 0L ? 0 : 1);
                    byte key = (byte) ((ViewConfiguration.getJumpTapTimeout() >> 16) + 49);
                    Object[] dec = new Object[1];
                    decryptString(code, key, new char[0], dec);
                    String tag = ((String) dec[0]).intern();
                    Logger.LogSink sink = Logger.sink;
                    if (sink != null) {
                        sink.log(3, tag, msg);
                    }
                } else {
                    int code = 14 - (ViewConfiguration.getScrollBarFadeDuration() >> 16);
                    float complexValue = TypedValue.complexToFloat(0);
                    byte key = (byte) (49 - (complexValue > 0.0F ? 1 : complexValue == 0.0F ? 0 : -1));
                    Object[] dec = new Object[1];
                    decryptString(code, key, new char[0], dec);
                    String tag = ((String) dec[0]).intern();
                    Logger.LogSink sink = Logger.sink;
                    if (sink != null) {
                        sink.log(3, tag, "network change, restart needed");
                    }
                    // Every other state code with protocols reset leads to a full restart.
                    restartConnection();
                }
            }
        }
        // Runs at the end of every call, whichever branch was taken.
        commandQueue.resumeIfAllowed();
    }

    /**
     * A negative network type means there is no network, so the connection is only marked as
     * having no internet. Code 10 reapplies the active remote, code 11 leaves things as they are,
     * and any other code reconnects.
     */
    private void handleNetworkState() {
        if (networkMonitor.getNetworkType() < 0) {
            connection.setNoInternet();
            return;
        }
        int state = eventSink.readStateCode();
        if (state != 10) {
            if (state != 11) {
                int step = counterA + 95;
                counterB = step % 128;
                reconnect();
                int next = counterA + 53;
                counterB = next % 128;
            }
            return;
        }
        int step = counterB + 123;
        counterA = step % 128;
        connection.setServer(activeRemote);
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Returns false when an enabled, non-default policy blocks the current network. That happens
     * when there is no network, when the mapped network type is not in the policy, or when on wifi
     * (type 1) the SSID is excluded or is a trusted wifi under exclude-trusted. Every other path
     * returns true.
     */
    private boolean evaluateWifiTrust() {
        VpnPolicy policy = VpnPolicy.getInstance();
        if (policy.isEnabled() && !policy.isDefault()) {
            int step = counterB + 19;
            counterA = step % 128;
            int type = networkMonitor.getNetworkType();
            if (step % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            if (type < 0) {
                int next = counterA + 49;
                counterB = next % 128;
                return false;
            }
            if (!policy.hasType(mapState(type))) {
                return false;
            }
            if (type == 1) {
                int next = counterA + 17;
                counterB = next % 128;
                // The SSID is looked up only if some wifis are excluded or trusted wifis are set
                // to be excluded.
                boolean restricted = policy.hasExcludedWifis();
                if (next % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
                if (!restricted) {
                    int following = counterA + 105;
                    counterB = following % 128;
                    restricted = policy.isExcludeTrusted();
                    if (following % 2 != 0) {
                        int length = ((Object[]) null).length;
                    }
                }
                if (restricted) {
                    String ssid = WifiNetInfo.getCurrentSsid();
                    // An open SSID is never excluded here, so it falls through to true.
                    if (!TextUtils.isEmpty(ssid) && !WifiNetInfo.isOpenSsid(ssid)) {
                        if (policy.isWifiExcluded(ssid)) {
                            int following = counterA + 109;
                            counterB = following % 128;
                            return false;
                        }
                        if (policy.isExcludeTrusted()
                                && PrefsStore.getStringSet("settings_trusted_wifis").contains(ssid)) {
                            return false;
                        }
                    } else if (TextUtils.isEmpty(ssid)
                            && (policy.hasExcludedWifis()
                                    || !PrefsStore.getStringSet("settings_trusted_wifis").isEmpty())) {
                        String msg = "Failed to identify current wifi: permission = "
                                + LocationPermissions.hasFineLocation(builderFactory.getVpnService());
                        long actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                        int code = (actionTimeout < 0L ? -1 : actionTimeout == 0L ? 0 : 1) + 13;
                        long nanos = SystemClock.elapsedRealtimeNanos();
                        byte key = (byte) ((nanos < 0L ? -1 : nanos == 0L ? 0 : 1) + 48);
                        Object[] dec = new Object[1];
                        decryptString(code, key, new char[0], dec);
                        String tag = ((String) dec[0]).intern();
                        Logger.LogSink sink = Logger.sink;
                        if (sink != null) {
                            int following = counterA + 119;
                            counterB = following % 128;
                            sink.log(following % 2 == 0 ? 5 : 2, tag, msg);
                        }
                    }
                }
            }
        }
        // Before returning true, any pending suspension message is dropped. For connection count 6
        // or 1, handleNetworkState then brings the session back in line with the network.
        handler.removeMessages(1002);
        int networkState = connection.getCount();
        if (networkState == 6 || networkState == 1) {
            handleNetworkState();
        }
        return true;
    }

    /**
     * Posts, keeps or skips a delayed suspension, or suspends now. Example: a Backoff with
     * initialDelay 1500, count 2 and a nonzero state code posts message 1002 carrying it, due in
     * 1500 ms, unless one with the same Backoff is already pending.
     */
    private void scheduleRetry(Backoff schedule) {
        int state = connection.getCount();
        // While paused at count 6 with no open descriptor, pending suspensions are cancelled and
        // nothing else happens.
        if (state == 6 && commandQueue.isPaused()) {
            int step = counterB + 115;
            counterA = step % 128;
            boolean open = initStatics().hasOpenDescriptor();
            if (step % 2 == 0) {
                ((Object) null).hashCode();
            }
            if (!open) {
                int next = counterA + 19;
                counterB = next % 128;
                handler.removeMessages(1002);
                return;
            }
        }
        // Counts 0, 4 and 5, a zero state code or a null schedule all send control to the
        // immediate suspension below.
        if (schedule != null && schedule.initialDelay > 0L && state != 0 && state != 4
                && state != 5 && eventSink.readStateCode() != 0) {
            if (!handler.hasMessages(1002, schedule)) {
                int step = counterA + 35;
                counterB = step % 128;
                if (step % 2 != 0) {
                    Message message = handler.obtainMessage(20868, schedule);
                    handler.sendMessageDelayed(message, schedule.initialDelay);
                    return;
                }
                Message message = handler.obtainMessage(1002, schedule);
                handler.sendMessageDelayed(message, schedule.initialDelay);
                return;
            }
        } else {
            int code = -16777202 - Color.rgb(0, 0, 0);
            byte key = (byte) ((byte) KeyEvent.getModifierMetaStateMask() + 50);
            Object[] dec = new Object[1];
            decryptString(code, key, new char[0], dec);
            String tag = ((String) dec[0]).intern();
            Logger.LogSink sink = Logger.sink;
            if (sink != null) {
                sink.log(3, tag, "Suspending for current network");
            }
            handler.removeMessages(1002);
            connection.setSuspended();
            initStatics().close();
            if (eventSink.readStateCode() != 0) {
                int step = counterB + 101;
                counterA = step % 128;
                boolean paused = commandQueue.isPaused();
                if (step % 2 == 0) {
                    ((Object) null).hashCode();
                }
                if (paused) {
                    return;
                }
                resetSession();
            }
        }
    }

    /**
     * Passing null makes scheduleRetry skip the delayed path, so this suspends for the current
     * network at once.
     */
    private void resumeWithoutDelay() {
        int step = counterA + 97;
        counterB = step % 128;
        scheduleRetry((Backoff) null);
        int next = counterA + 19;
        counterB = next % 128;
    }

    /**
     * Re-runs the trust check after the policy changes. An allowed network lets the command queue
     * resume, and a blocked one is suspended immediately.
     */
    private void onNetworkPolicyChanged() {
        int step = counterA + 61;
        counterB = step % 128;
        int code = ImageFormat.getBitsPerPixel(0) + 15;
        byte key = (byte) (49 - KeyEvent.keyCodeFromString(""));
        Object[] dec = new Object[1];
        decryptString(code, key, new char[0], dec);
        String tag = ((String) dec[0]).intern();
        Logger.LogSink sink = Logger.sink;
        if (sink != null) {
            int next = counterA + 93;
            counterB = next % 128;
            sink.log(next % 2 != 0 ? 2 : 3, tag, "Network policy changed");
        }
        handler.removeMessages(1002);
        if (evaluateWifiTrust()) {
            int next = counterB + 123;
            counterA = next % 128;
            commandQueue.resumeIfAllowed();
            return;
        }
        resumeWithoutDelay();
    }

    /**
     * Runs when a retry message arrives. If the network is allowed again, only the command queue
     * is resumed.
     */
    private void onRetryMessage(Message msg) {
        int step = counterA + 75;
        counterB = step % 128;
        if (!evaluateWifiTrust()) {
            int next = counterA + 69;
            counterB = next % 128;
            Object obj = msg.obj;
            boolean isBackoff = obj instanceof Backoff;
            if (next % 2 != 0) {
                ((Object) null).hashCode();
            }
            // A message whose obj is not a Backoff, including the empty message posted below,
            // leads to immediate suspension.
            if (!isBackoff) {
                handler.removeMessages(1002);
                resumeWithoutDelay();
                return;
            }
            int following = counterA + 65;
            counterB = following % 128;
            // A positive maxDelay marks the connection suspended and postpones the full
            // suspension. Example: maxDelay 30000 logs "postponed for 30000 ms" and posts an empty
            // 1002 after 30000 ms. That message carries no Backoff, so on its arrival this method
            // suspends at once.
            long delay = ((Backoff) obj).maxDelay;
            if (delay > 0L) {
                connection.setSuspended();
                Object[] fmtArgs = {delay};
                float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                int code = (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) + 14;
                long threadTime = SystemClock.currentThreadTimeMillis();
                byte key = (byte) ((threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1) + 48);
                Object[] dec = new Object[1];
                decryptString(code, key, new char[0], dec);
                String tag = ((String) dec[0]).intern();
                String text = String.format(Locale.US, "Suspending VPN session postponed for %d ms", fmtArgs);
                Logger.LogSink sink = Logger.sink;
                if (sink != null) {
                    int last = counterB + 115;
                    counterA = last % 128;
                    sink.log(3, tag, text);
                }
                handler.sendEmptyMessageDelayed(1002, delay);
                return;
            }
            handler.removeMessages(1002);
            resumeWithoutDelay();
            return;
        }
        Color.green(0);
        TextUtils.indexOf("", "");
        commandQueue.resumeIfAllowed();
    }

    /**
     * Only acts on API 29 and later, where reading the SSID depends on location access. The SSID
     * counts as unreadable when fine location is not granted, location is off, or the location op
     * value is 1.
     */
    private void handleWifiChange(NetworkMonitor.ConnectionState state) {
        if (Build.VERSION.SDK_INT >= 29) {
            boolean locationMissing = !(LocationPermissions.hasFineLocation(getContext())
                    && LocationPermissions.isLocationEnabled(getContext()));
            boolean ssidUnreadable;
            if (!locationMissing && LocationPermissions.getFineLocationOpWith(getContext(), appOps) != 1) {
                int step = counterB + 29;
                counterA = step % 128;
                ssidUnreadable = false;
            } else {
                ssidUnreadable = true;
            }
            // The tunnel controller is set to a restricted state only if the SSID is unreadable,
            // the connection is enabled, trusted wifis exist and the state has had attempts. It
            // gets 2 when location access is missing and 1 for the op case. With an unreadable
            // SSID but no attempts, nothing changes.
            if (ssidUnreadable && connection.isEnabled()
                    && !PrefsStore.getStringSet("settings_trusted_wifis").isEmpty()) {
                if (state.getAttempts() > 0) {
                    int code = Gravity.getAbsoluteGravity(0, 0) + 14;
                    double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                    byte key = (byte) ((degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1) + 49);
                    Object[] dec = new Object[1];
                    decryptString(code, key, new char[0], dec);
                    String tag = ((String) dec[0]).intern();
                    Logger.LogSink sink = Logger.sink;
                    if (sink != null) {
                        int step = counterA + 99;
                        counterB = step % 128;
                        sink.log(5, tag, "SSID unavailable");
                        int next = counterA + 75;
                        counterB = next % 128;
                    }
                    int tunnelState = locationMissing ? 2 : 1;
                    builderFactory.getTunnelController().setState(tunnelState);
                    int step = counterA + 83;
                    counterB = step % 128;
                    if (step % 2 != 0) {
                        ((Object) null).hashCode();
                    }
                }
            } else {
                // Reached when the SSID is readable, the connection is disabled, or no trusted
                // wifis exist; state 0 clears any earlier restriction.
                builderFactory.getTunnelController().setState(0);
            }
        }
    }
}
