/*
 * Turns network, connection-state, subscription and app-op callbacks into actions on a VPN command
 * queue and state machine. Command strings are queued and then drained in arrival order on the
 * Handler after message 1001. Message 1002 carries a command message, and message 1003 rebuilds
 * the tunnel configuration. State codes read from the state machine gate the actions: code 3
 * allows the notice to be cancelled, and codes 3 to 10 allow auto-stop. Most methods update the
 * static counters counterA and counterB, and the parity of each new value picks between two paired
 * branches.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One object is every listener and the Handler callback, so each callback reaches the same command
 * queue, tunnel configurator, pending protocols and message queue.
 */
final class KillSwitch implements
        NetworkMonitor.ConnectionListener,
        VpnStateMachine.StateListener,
        SubscriptionManager.SubscriptionChangeListener,
        AppOpsManager.OnOpChangedListener,
        Handler.Callback {

    private static final Backoff DEFAULT_RETRY;
    private static final ConnectionHistory stats;
    private final long andMask;
    private final long creationTime;
    private final Handler handler;
    private final Base.ServiceComponents builderFactory;
    final NetworkMonitor connection2;
    final VpnStateMachine stateMachine;
    private final VpnManager2 connection;
    private final CommandQueue commandQueue;
    private final HostResolver notifier;
    private final AppOpsManager appOps;
    private final X509Certificate certificate;
    private final boolean allowBypass;
    private final Runnable dispatchTask;
    private final LocalSocketServer appState;
    /**
     * Starts as an empty key rather than null. onDisconnect copies it into the pending notice.
     */
    private ComponentKey currentKey = new ComponentKey();
    private String currentNetwork;
    /**
     * Rebuilt on each onStateChanged and applied by onDisconnect, so onDisconnect applies the
     * configuration made by the latest state change.
     */
    private TunnelConfigurator routeTable;
    private long lastEventTime;
    private long bytesOut;
    /**
     * Set by onDisconnect and cleared by a "server-pushed-connection-reset" state change. While it
     * is set, its protocol steers reset handling.
     */
    private PendingNotice activeRemote;
    /**
     * Holds at most one protocol from this class: both adds happen only when the deque is empty.
     * onDisconnect clears it.
     */
    private final ArrayDeque<String> pendingProtocols = new ArrayDeque<>();

    /**
     * Concurrent, so queueMessage can add from any thread while the handler thread polls.
     */
    private final ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();
    /**
     * Re-entry guard for drainMessageQueue. It is true only while a drain loop runs.
     */
    private boolean blocked;
    /**
     * Each update stores (other counter + constant) % 128. For example, counterB 0 plus 107 gives
     * counterA 107, whose odd parity selects the second branch.
     */
    static int counterA = 1;
    static int counterB = 0;

    static final class Backoff {
        final long initialDelay;
        final long maxDelay;

        Backoff(long maxDelay) {
            this.initialDelay = 1500L;
            this.maxDelay = maxDelay;
        }
    }

    static final class ConnectionHistory {
        String label;
        int count;
        long firstTime;
        long lastTime;

        private ConnectionHistory() {
        }

        /**
         * Mean gap between the first and last event, divided by 1000. For example, count 5,
         * firstTime 0 and lastTime 8000 give 8000 / 4 = 2000, then 2. With fewer than two events
         * it returns 0.
         */
        private long averageInterval() {
            long avg = count > 1 ? (lastTime - firstTime) / (count - 1) : 0L;
            return avg / 1000;
        }

        /**
         * True only for a labelled history with at least 5 events whose average gap is below
         * maxInterval. With the example above and maxInterval 3, 2 < 3 gives true.
         */
        final boolean isFlapping(int maxInterval) {
            return !TextUtils.isEmpty(label)
                    && count >= 5 && averageInterval() < maxInterval;
        }
    }

    /**
     * Copies an existing key and keeps a tag beside it. onDisconnect passes the key's label as the
     * tag.
     */
    static final class PendingNotice extends ComponentKey {
        final String tag;

        PendingNotice(ComponentKey imported, String tag) {
            super(imported);
            this.tag = tag;
        }
    }

    class Condition {
        private KillSwitch owner = KillSwitch.this;
        final String name;
        final ArrayList<String> entries = new ArrayList<>();

        Condition(String name) {
            this.name = name;
        }

        /**
         * Sends this condition's name through the local socket server and reports whether the send
         * succeeded.
         */
        boolean shouldRun() {
            return owner.appState.send2(name);
        }

        boolean allowsRetry() {
            return true;
        }

        boolean isDeferred() {
            return false;
        }
    }

    final class SignalCheck extends Condition {
        private final String signal;
        private KillSwitch owner2;

        SignalCheck(String signal) {

            super("signal " + signal);
            owner2 = KillSwitch.this;
            this.signal = signal;
        }

        @Override
        final boolean shouldRun() {
            // Locked per instance, so one check sends its signal and terminates at most once at a
            // time.
            synchronized (this) {
                // When the socket server is not connected, SIGTERM is refused before anything is
                // sent. Other signals are still attempted.
                if (!owner2.appState.isConnected() && "SIGTERM".equals(this.signal)) {
                    return false;
                }
                if (super.shouldRun()) {

                    // Records a "SIGNALED" line only when the state code is nonzero. Termination
                    // follows in either case.
                    if (owner2.stateMachine.readStateCode() != 0) {
                        owner2.handleChange(VpnStatus.formatLine("SIGNALED", this.signal));
                    }
                    owner2.terminate();
                    return true;
                }

                return false;
            }
        }

    }


    @Override
    public final void onOpChanged(String op, String packageName) {
        // Acts only on API 29 and above, and only for this app's own package. Changes for other
        // packages are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && TextUtils.equals(packageName, getContext().getPackageName())) {
            int i = counterB + 107;
            counterA = i % 128;
            if (i % 2 == 0) {
                int mode = Network2.getFineLocationOpWith(getContext(), this.appOps);
                ((Object) null).hashCode();
                if (mode != 0) {
                    return;
                }
            } else if (Network2.getFineLocationOpWith(getContext(), this.appOps) != 0) {
                return;
            }
            KillSwitch owner = this;
            // Posted to the handler so stopping the session and later commands run on the handler
            // thread, not on the app-ops callback thread.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // When stopSession reports a stop, the "ssid access allowed" command runs.
                    // Otherwise the connection is rechecked.
                    if (owner.stopSession()) {
                        owner.handleCommand("ssid access allowed");
                        return;
                    }
                    owner.checkConnection();
                }
            });
            int i2 = counterB + 79;
            counterA = i2 % 128;
            int i3 = i2 % 2;
        }
    }

    @Override
    public final void onWifiChanged(NetworkMonitor.ConnectionState connectionState, boolean wasOn) {
        int i = counterA + 19;
        counterB = i % 128;
        if (i % 2 != 0) {
            handleChange("local routing on wifi change");
            int length = ((Object[]) null).length;
            // Local routing is always refreshed. The Wi-Fi state is applied only when wasOn is
            // true.
            if (!wasOn) {
                return;
            }
        } else {
            handleChange("local routing on wifi change");
            if (!wasOn) {
                return;
            }
        }
        int i2 = counterB + 13;
        counterA = i2 % 128;
        if ((i2 % 2 == 0 ? '\n' : '9') != '9') {
            applyWifiState(connectionState);
            int length = ((Object[]) null).length;
            return;
        }
        applyWifiState(connectionState);
    }

    @Override
    public final void onEthernetChanged() {
        int i = counterA + 23;
        counterB = i % 128;
        boolean z = i % 2 == 0;
        handleChange("local routing on ethernet change");
        int i2 = counterA + 111;
        counterB = i2 % 128;
        if ((i2 % 2 != 0 ? '\n' : 2) != '\n') {
            return;
        }
        ((Object) null).hashCode();
    }

    @Override
    public final void onP2pChanged() {
        int i = counterB + 37;
        counterA = i % 128;
        if ((i % 2 != 0 ? 'T' : ';') == ';') {
            handleChange("P2P change");
            int i2 = 10 / 0;
        } else {
            handleChange("P2P change");
        }
        int i3 = counterB + 91;
        counterA = i3 % 128;
        if (i3 % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    @Override
    public final void onLinkDown(boolean allowsNet) {
        // The command queue is reset only when the lost link still allows networking.
        if (allowsNet) {
            int i = counterB + 27;
            counterA = i % 128;
            if ((i % 2 == 0 ? '8' : '\'') != '8') {
                this.commandQueue.reset();
            } else {
                this.commandQueue.reset();
                ((Object) null).hashCode();
            }
        }
        int i3 = counterB + 3;
        counterA = i3 % 128;
        if ((i3 % 2 == 0 ? ' ' : 'b') != 'b') {
            int i4 = 38 / 0;
        }
    }

    @Override
    public final void onDisconnected() {
        int i = counterA + 59;
        counterB = i % 128;
        int i1 = i % 2;
        // Every disconnect triggers a connection check.
        checkConnection();
        int i2 = counterA + 67;
        counterB = i2 % 128;
        if ((i2 % 2 != 0 ? 'P' : 'E') != 'E') {
            int i3 = 96 / 0;
        }
    }

    @Override
    public final void onDisconnect() {
        // Applies the configurator built by the latest onStateChanged before the pending state is
        // replaced.
        applyTunnel(this.routeTable, "change while connecting");
        this.pendingProtocols.clear();
        // Snapshots the current key, with its label as the tag, for later reset handling in
        // onStateChanged.
        this.activeRemote = new PendingNotice(this.currentKey, this.currentKey.label);

        int c = this.connection.getStatus();
        // The notice is handed to the connection unless its status is 1 or the excluded code that
        // counter parity chooses (106 or 6).
        if (c != 1) {
            int i = counterA + 93;
            counterB = i % 128;
            if (i % 2 != 0 ? c != 106 : c != 6) {
                this.connection.setPending(this.activeRemote);
            }
        }
        int i3 = counterB + 63;
        counterA = i3 % 128;
        int i4 = i3 % 2;
    }

    @Override
    public final void onStateChanged(String s, int connectionState) {
        // Rebuilt on every state change from a fresh builder, so later applyTunnel calls see
        // current routes.
        this.routeTable = new TunnelConfigurator(this.builderFactory.newBuilder(), this.connection2);

        // A server-pushed reset remembers the pending remote's protocol, unless one is already
        // held, and drops the pending remote.
        if (this.activeRemote != null && "server-pushed-connection-reset".equals(s)) {
            if (this.pendingProtocols.isEmpty()) {
                this.pendingProtocols.add(this.activeRemote.protocol);
            }
            this.activeRemote = null;
        } else {
            // Only codes 6 to 9 react to "ping-restart". For example, code 10 skips this block and
            // falls through to the TCP reset check.
            if (connectionState >= 6) {
                int i = counterB + 15;
                counterA = i % 128;
                int i1 = i % 2;
                if (connectionState < 10) {
                    int i2 = counterA + 31;
                    counterB = i2 % 128;
                    int i3 = i2 % 2;
                    if ("ping-restart".equals(s)) {
                        int i4 = counterB + 123;
                        counterA = i4 % 128;
                        if (i4 % 2 == 0) {
                            ComponentKey key = this.currentKey;
                            int length = ((Object[]) null).length;
                            if (key == null) {
                                AppController.scheduler().schedule(79200L);
                                return;
                            }
                        } else if (this.currentKey == null) {
                            AppController.scheduler().schedule(79200L);
                            return;
                        }
                        // Records the current key's protocol only when nothing is held yet. The
                        // character comparison is true when the deque is empty.
                        if ((this.pendingProtocols.isEmpty() ? 'c' : '/') != '/') {
                            this.pendingProtocols.add(this.currentKey.protocol);
                            int i5 = counterB + 67;
                            counterA = i5 % 128;
                            int i6 = i5 % 2;
                        }
                        AppController.scheduler().schedule(79200L);
                        return;
                    }
                }
            }
            ComponentKey remote = this.activeRemote;
            // A connection reset over TCP with a pending remote sets fallback mode 1, but only if
            // no fallback is set yet.
            if (remote != null && "tcp".equals(remote.protocol) && "connection-reset".equals(s)) {
                int i7 = counterA + 61;
                counterB = i7 % 128;
                int i8 = i7 % 2;
                if (!this.commandQueue.hasFallback()) {
                    this.commandQueue.setFallback(1);
                }
            }
        }
        // Each path that completes ends with one schedule(79200L) call.
        AppController.scheduler().schedule(79200L);
    }

    @Override
    public final void onHealthResult(boolean connected) {
        // Auto-stop is tried only when the health check fails while the state code is 10.
        if (!connected && this.stateMachine.readStateCode() == 10) {
            int i = counterB + 111;
            counterA = i % 128;
            int i1 = i % 2;
            tryAutoStop();
            if (i1 == 0) {
                int length = ((Object[]) null).length;
            }
        }
        int i3 = counterB + 71;
        counterA = i3 % 128;
        if (i3 % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    private void tryAutoStop() {
        // Queued commands run first, so they act before the queue may be auto-stopped.
        drainMessageQueue();
        int state = this.stateMachine.readStateCode();
        // Inclusive range: states 3 to 10 auto-stop, and state 2 or 11 does not.
        if (state >= 3 && state <= 10) {
            int i2 = counterA + 103;
            counterB = i2 % 128;
            if (i2 % 2 != 0) {
                this.commandQueue.autoStop();
                int i3 = 11 / 0;
            } else {
                this.commandQueue.autoStop();
            }
        }
        int i = counterA + 47;
        counterB = i % 128;
        int i1 = i % 2;
    }

    final boolean stopSession() {
        int i = counterB + 123;
        counterA = i % 128;
        // the log tag is decoded at run time
        Object[] out = new Object[1];
        if (i % 2 != 0) {
            decode(14 - (ViewConfiguration.getMaximumFlingVelocity() >> 16),
                    (byte) (48 - ExpandableListView.getPackedPositionChild(0L)), new char[0], out);
        } else {
            decode((ViewConfiguration.getMaximumFlingVelocity() + 56) * 24,
                    (byte) (49 % ExpandableListView.getPackedPositionChild(0L)), new char[0], out);
        }
        String str = ((String) out[0]).intern();
        LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, str, "signalStop");
        }
        // The result of the command queue's stop becomes the method's return value, which the
        // app-ops callback uses to pick its command.
        boolean stopped = this.commandQueue.stop();
        int i3 = counterA + 35;
        counterB = i3 % 128;
        if ((i3 % 2 != 0 ? '!' : 10) == 10) {
            return stopped;
        }
        ((Object) null).hashCode();
        return stopped;
    }

    /**
     * Unlike tryAutoStop, this auto-stops without checking the state code.
     */
    private void resetSession() {
        int i = counterB + 117;
        counterA = i % 128;
        if (i % 2 == 0) {
            drainMessageQueue();
            this.commandQueue.autoStop();
            int i2 = 12 / 0;
            return;
        }
        drainMessageQueue();
        this.commandQueue.autoStop();
    }

    private void sendTrafficStats(boolean isDaemon) {
        int i = counterB + 111;
        counterA = i % 128;
        if (!(i % 2 != 0)) {
            // The two values sent come from the event time, byte count, mask and creation time.
            // How they are combined depends on counter parity.
            this.connection.reportTraffic(this.lastEventTime & this.andMask, this.bytesOut ^ this.creationTime, isDaemon);
        } else {
            this.connection.reportTraffic(this.andMask + this.lastEventTime, this.creationTime + this.bytesOut, isDaemon);
        }
        // The subscription check runs after each report and may stop the command queue.
        isSubscriptionValid();
    }

    private boolean isSubscriptionValid() {
        int i = counterB + 101;
        counterA = i % 128;
        int i2 = i % 2;
        // An active subscription returns true. An inactive one returns false, and the queue is
        // stopped only when no grace period is held.
        if (!(AppController.subscription().isActive())) {
            int i3 = counterA + 85;
            counterB = i3 % 128;
            if (i3 % 2 == 0) {
                // During a grace period the subscription counts as invalid, but the session keeps
                // running.
                if (this.commandQueue.hasGrace()) {
                    return false;
                }
            } else {
                boolean grace = this.commandQueue.hasGrace();
                ((Object) null).hashCode();
                if (grace) {
                    return false;
                }
            }

            Object[] out = new Object[1];
            decode(TextUtils.getTrimmedLength("") + 14,
                    (byte) (49 - ((android.os.Process.getThreadPriority(0) + 20) >> 6)), new char[0], out);
            String str = ((String) out[0]).intern();
            LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(4, str, "Subscription status: expired");
            }
            // Logged at level 4 before stopping, when a log sink is installed.
            this.commandQueue.stop();
            return false;
        }
        int i4 = counterB + 73;
        counterA = i4 % 128;
        if (!(i4 % 2 == 0)) {
            return true;
        }
        int i5 = 86 / 0;
        return true;
    }

    private void queueMessage(String str) {
        synchronized (this) {
            // Called first, so the notice is cancelled in state 3 before the message is queued.
            // The shared lock keeps this step and the enqueue from interleaving with
            // stopNotification.
            stopNotification();
            this.messageQueue.add(str);
            // Wakes the handler thread to drain the queue. Many messages queued before the drain
            // are handled by one drain pass.
            this.handler.sendEmptyMessage(1001);
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        int i = counterA + 55;
        counterB = i % 128;
        if (i % 2 == 0) {
            // Which code triggers a drain here depends on counter parity. A matching message
            // returns true without reaching the switch.
            if (msg.what == 1001) {
                drainMessageQueue();
                return true;
            }
        } else if (msg.what == 11819) {
            drainMessageQueue();
            return true;
        }
        switch (msg.what) {
            case 1002:
                int i2 = counterB + 65;
                counterA = i2 % 128;
                int i3 = i2 % 2;
                handleCommandMessage(msg);
                return true;
            case 1003:
                // Rebuilds the current configurator with a fresh builder and applies it, labelled
                // as a bypass-apps change.
                applyTunnel(this.routeTable.rebuild(this.builderFactory.newBuilder()), "bypass-apps change");
                return true;
            default:
                // Returning false lets the Handler fall back to its own handling of unknown codes.
                return false;
        }
    }

    private void stopRouting(String str) {
        int i = counterA + 87;
        counterB = i % 128;
        boolean z = i % 2 != 0;
        // Cancels the notice before the state machine stops, while the state code can still read
        // 3.
        stopNotification();
        this.stateMachine.stop(str);
        int i2 = counterA + 109;
        counterB = i2 % 128;
        int i3 = i2 % 2;
    }

    private void stopNotification() {
        synchronized (this) {
            // The notice is cancelled only in state 3. It is left alone in any other state.
            if (this.stateMachine.readStateCode() == 3) {
                this.notifier.cancel();
            }
        }
    }

    private void drainMessageQueue() {
        int i = counterB + 9;
        counterA = i % 128;
        boolean busy;
        if (i % 2 == 0) {
            busy = this.blocked;
            ((Object) null).hashCode();
        } else {
            busy = this.blocked;
        }
        // a drain already in progress handles the queued messages
        if (busy) {
            int i3 = counterB + 5;
            counterA = i3 % 128;
            if (i3 % 2 == 0) {
                int i4 = 23 / 0;
            }
            return;
        }
        // Set before the first poll, so a nested call from handleCommand returns at once and the
        // outer loop keeps order.
        this.blocked = true;
        String poll = this.messageQueue.poll();
        while (true) {
            // The loop ends only when poll returns null, and the guard is cleared at that point.
            // The comparison is true for a null poll.
            if ((poll != null ? 'a' : '#') != 'a') {
                this.blocked = false;
                return;
            }
            int i5 = counterB + 13;
            counterA = i5 % 128;
            boolean z = i5 % 2 == 0;
            handleCommand(poll);
            // Polls again after each command, so messages added during handling are processed in
            // this same pass.
            poll = this.messageQueue.poll();
            if (z) {
                int length = ((Object[]) null).length;
            }
        }
    }
}
