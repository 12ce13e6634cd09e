/*
 * Handles the text lines of a VPN management channel and decides whether the tunnel may come up.
 * processMessage splits lines that start with ">" into a command and an argument and dispatches
 * them: state and byte-count updates, signing and certificate requests, and HOLD. Every other line
 * completes, fails or extends the command at the head of commandQueue. HOLD runs
 * checkConnectionHealth, which uses startTunnel, the shared ConnectionHistory and the screen state
 * to pause or delay the queue, then refills it with the startup commands. Condition objects are
 * the queued commands and call back into the enclosing instance's appState, eventSink and handler.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Registered as a listener for network, state, subscription and app-op changes and as a Handler
 * callback, so its methods can be entered from several callers that share the instance fields.
 */
final class KillSwitch implements NetworkMonitor.ConnectionListener,
        VpnStateMachine.StateListener, Scheduler.SubscriptionChangeListener,
        AppOpsManager.OnOpChangedListener, Handler.Callback {

    /**
     * Shared by all instances; each update sets one counter to the other plus a constant, modulo
     * 128, so after any update the value lies in 0..127.
     */
    static int counterA = 1, counterB = 0;

    /**
     * Posted on handler when a PROTECTFD line arrives; callbacks are removed first, so at most one
     * copy is pending at a time.
     */
    private final Runnable dispatchTask;

    static final class PendingNotice extends ComponentKey {
        final String tag;
        PendingNotice(ComponentKey c, String t) { super(c); tag = t; }
    }

    /**
     * Keeps an event count, the first and last timestamps and a label, so checkConnectionHealth
     * can tell whether events are arriving in quick succession.
     */
    static final class ConnectionHistory {
        int count;
        long firstTime, lastTime;
        String label;

        private ConnectionHistory() {}

        /**
         * Mean gap between events, divided by 1000, so millisecond stamps give seconds. For
         * example, count 5, first 0 and last 400000 give 400000 / 4 / 1000 = 100. A count of 0 or
         * 1 returns 0, which avoids dividing by zero.
         */
        private long averageInterval() {
            if (count <= 1) return 0;
            return ((lastTime - firstTime) / (count - 1)) / 1000;
        }
        /**
         * Flapping needs a non-empty label, at least five events and a mean gap below limit; with
         * limit 180, the 100-second example above counts as flapping.
         */
        final boolean isFlapping(int limit) {
            return !TextUtils.isEmpty(label)
                && count >= 5
                && averageInterval() < limit;
        }
    }

    private static final ConnectionHistory stats;

    /**
     * checkConnectionHealth measures the time elapsed since this stamp to pause the queue for the
     * rest of a 10-second window.
     */
    private long lastTime;
    /**
     * Written from the first BYTECOUNT field and bytesOut from the second, just before
     * sendTrafficStats(false) runs.
     */
    private long lastEventTime;
    private long bytesOut;

    private final Handler handler;
    private final X509Certificate certificate;
    private final LocalSocketServer appState;
    private final VpnManager2 connection;
    private final Request.Site callbacks;
    private final CommandQueue commandQueue;

    private PendingNotice activeRemote;

    private final long creationTime;

    /**
     * When true, startTunnel checks the TUN blocking state and the route, and logs when both are
     * not ready.
     */
    private final boolean allowBypass;

    /**
     * Set true when an INFO notification arrives; nothing in processMessage clears it.
     */
    private boolean active;

    /**
     * A FATAL argument replaces this value unless it already holds the "_establish==null_" marker,
     * so once that marker is stored it stays.
     */
    private String currentNetwork;

    final NetworkMonitor connection2;

    final VpnStateMachine eventSink;
    /**
     * Passed to scheduleRetry when the Wi-Fi trust check fails in startTunnel.
     */
    private static final Backoff longTimeout;
    private static final Backoff DEFAULT_RETRY;

    /**
     * A queued command. name is the text that shouldRun sends through appState.send2, and its
     * result is returned. By default a command allows retry and is not deferred.
     */
    class Condition {
        private KillSwitch owner = KillSwitch.this;
        final String name;
        /**
         * Filled while the command is queued; the "state 1 on" command replays each entry into
         * eventSink.updateState.
         */
        final ArrayList<String> entries = new ArrayList<>();
        Condition(final String n) {
            name = n;
        }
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

    /**
     * A command that sends "signal " followed by the signal name, plus extra bookkeeping after a
     * successful send.
     */
    final class SignalCheck extends Condition {
        private KillSwitch owner2;
        private final String signal;

        SignalCheck(final String s) {
            super("signal "+s);
            owner2 = KillSwitch.this;
            signal = s;
        }

        @Override
        final boolean shouldRun() {
            // Holds the instance lock across the connection check, the send and the follow-up, so
            // two calls on one SignalCheck do not interleave.
            synchronized (this)
            {
                // SIGTERM is not sent while appState reports no connection; false is returned
                // before anything is sent.
                if (!owner2.appState.isConnected() && "SIGTERM".equals(signal)) {
                    return false;
                }
                if (!super.shouldRun()) return false;
                // The SIGNALED line is queued only after a successful send and only when the state
                // code is non-zero. removeListener runs after every successful send.
                if (owner2.eventSink.readStateCode() != 0) {
                    owner2.queueMessage(CommandFormatter.formatLine("SIGNALED",signal));
                }
                owner2.removeListener();
                return true;
            }
        }
    }

    /**
     * initialDelay is always 1500; only maxDelay varies between instances.
     */
    static final class Backoff {
        final long initialDelay;
        final long maxDelay;
        Backoff(final long m) {
            initialDelay = 1500L;
            maxDelay = m;
        }
    }

    /**
     * Returns true only when the connection is enabled, the queue is not stopped, Wi-Fi trust
     * passes and a default network exists; removeListener runs just before that true. A failed
     * trust check schedules a retry with longTimeout on both parity paths.
     */
    private boolean startTunnel() {
        int step = counterB + 119;
        counterA = step % 128;
        int parity = step % 2;
        if (connection.isEnabled() && !commandQueue.isStopped()) {
            if (!evaluateWifiTrust()) {
                int retryStep = counterB + 117;
                counterA = retryStep % 128;
                if (retryStep % 2 == 0) {
                    scheduleRetry(longTimeout);
                    return false;
                }
                scheduleRetry(longTimeout);
                return false;
            }
            // Leaving this block by break skips the error log. When the blocking TUN is not ready
            // and the route check fails, the log is written and execution still continues to the
            // network check.
            blockingCheck: {
                if (allowBypass) {
                    int bypassStep = counterA + 25;
                    counterB = bypassStep % 128;
                    int bypassParity = bypassStep % 2;
                    if (!tunState().isBlocking()) {
                        int routeStep = counterA + 19;
                        counterB = routeStep % 128;
                        if (routeStep % 2 != 0) {
                            boolean ready = checkRouteReady();
                            int fault = 31 / 0;
                            if (ready) {
                                ViewConfiguration.getZoomControlsTimeout();
                                Color.green(0);
                                break blockingCheck;
                            }
                        } else if (checkRouteReady()) {
                            ViewConfiguration.getZoomControlsTimeout();
                            Color.green(0);
                            break blockingCheck;
                        }
                        // the log tag is decoded at runtime
                        long actionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                        int tagLength = 15 - (actionKeyTimeout < 0L ? -1 : actionKeyTimeout == 0L ? 0 : 1);
                        byte tagKey = (byte) (49 - (ViewConfiguration.getPressedStateDuration() >> 16));
                        char[] chars = {};
                        Object[] decoded = new Object[1];
                        decodeString(tagLength, tagKey, chars, decoded);
                        String tag = ((String) decoded[0]).intern();
                        AppLog.Sink sink = AppLog.sink;
                        // Logging is skipped when no sink is installed; level 6 is the error level
                        // here.
                        if (sink != null) {
                            sink.log(6, tag, "Failed to open blocking TUN");
                        }
                    }
                }
            }
            // A missing default network marks the connection as having no internet and refuses to
            // start, whatever the blocking check found.
            if (!connection2.hasDefaultNetwork()) {
                connection.setNoInternet();
                return false;
            }
            removeListener();
            return true;
        }
        return false;
    }

    /**
     * Runs on HOLD. When the connection is enabled, or the queue is stopped, and the subscription
     * is valid, it adjusts the queue's timing and then always re-enqueues the startup commands.
     * Otherwise it only logs and calls tryPause.
     */
    private void checkConnectionHealth() {
        int step = counterB + 87;
        counterA = step % 128;
        int parity = step % 2;
        boolean enabled = connection.isEnabled();
        if (enabled || commandQueue.isStopped()) {
            // An invalid subscription returns at once and leaves the queue untouched.
            if (!isSubscriptionValid()) {
                return;
            }

            // A refused start pauses the queue, but the startup commands below are still enqueued.
            if (!startTunnel()) {
                int pauseStep = counterB + 55;
                counterA = pauseStep % 128;
                int pauseParity = pauseStep % 2;
                commandQueue.pause();
            } else if (eventSink.getStateCode() >= 6) {
                int stateCode2 = eventSink.getStateCode();
                if (stateCode2 % 2 == 0 && connection2.isScreenOff()) {
                    int tagLength = View.MeasureSpec.getMode(0) + 14;
                    byte tagKey = (byte) ((ViewConfiguration.getEdgeSlop() >> 16) + 49);
                    char[] chars = {};
                    Object[] decoded = new Object[1];
                    decodeString(tagLength, tagKey, chars, decoded);
                    String tag = ((String) decoded[0]).intern();
                    AppLog.Sink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(3, tag, "connections keep failing, screen is off --> pause");
                    }
                    commandQueue.scheduleWithJitter(stateCode2 < 20 ? 240 : 450);
                } else if (connection2.isScreenOff()) {
                    int duration = (int)(TimeUtil.elapsedSince(lastTime) / 1000L);
                    if (duration < 10) {
                        commandQueue.pauseFor(10 - duration);
                    }
                }
            } else if (stats.isFlapping(180)) {
                int flapStep = counterB + 57;
                counterA = flapStep % 128;
                int flapParity = flapStep % 2;
                long realtimeNanos = SystemClock.elapsedRealtimeNanos();
                int tagLength = (realtimeNanos < 0L ? -1 : realtimeNanos == 0L ? 0 : 1) + 13;
                byte tagKey = (byte) (48 - TextUtils.lastIndexOf("", '0', 0));
                char[] chars = {};
                Object[] decoded = new Object[1];
                decodeString(tagLength, tagKey, chars, decoded);
                String tag = ((String) decoded[0]).intern();
                AppLog.Sink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(5, tag, "process keeps restarting --> pause");
                    int logStep = counterA + 119;
                    counterB = logStep % 128;
                    int logParity = logStep % 2;
                }
                commandQueue.scheduleWithJitter(connection2.isScreenOff() ? 900 : 30);
            }

            // The queue is cleared first so that the three startup commands go out in this order:
            // "state 1 on", then "bytecount 20", then "hold release".
            commandQueue.clear();
            commandQueue.enqueue(new Condition("state 1 on") {

                @Override
                public final boolean isDeferred() {
                    super.isDeferred();
                    for (String entry : entries)
                        eventSink.updateState(entry);
                    return false;
                }

            });
            commandQueue.enqueueLabel("bytecount 20");
            commandQueue.enqueueLabel("hold release");
            return;
        }
        // Reached only when the connection is disabled and the queue is not stopped.
        int offStep = counterA + 41;
        counterB = offStep % 128;
        int offParity = offStep % 2;
        int tagLength = Color.argb(0, 0, 0, 0) + 14;
        long uptime = SystemClock.uptimeMillis();
        byte tagKey = (byte) (50 - (uptime < 0L ? -1 : uptime == 0L ? 0 : 1));
        char[] chars = {};
        Object[] decoded = new Object[1];
        decodeString(tagLength, tagKey, chars, decoded);
        String tag = ((String) decoded[0]).intern();
        AppLog.Sink sink = AppLog.sink;
        if (sink != null) {
            sink.log(5, tag, "terminate for vpn off");
        }
        commandQueue.tryPause();
    }

    /**
     * Lines are dropped while appState is stopped. Otherwise ">CMD:arg" notifications are
     * dispatched by command, and all other lines are replies to the head of commandQueue.
     */
    private void processMessage(String line) {
        int step = counterB + 89;
        counterA = step % 128;
        int parity = step % 2;
        threadCheck: {
            if (parity == 0) {
                boolean stopped = appState.isStopped();
                ((Object) null).hashCode();
                if (!stopped) {
                    break threadCheck;
                }
            } else if (!appState.isStopped()) {
                break threadCheck;
            }
            long uptime = SystemClock.uptimeMillis();
            int tagLength = 15 - (uptime < 0L ? -1 : uptime == 0L ? 0 : 1);
            byte tagKey = (byte) (49 - Color.alpha(0));
            char[] chars = {};
            Object[] decoded = new Object[1];
            decodeString(tagLength, tagKey, chars, decoded);
            String tag = ((String) decoded[0]).intern();
            AppLog.Sink sink = AppLog.sink;
            if (sink != null) {
                sink.log(3, tag, "processMessage (thread gone, ignore): "+line);
            }
            return;
        }
        // Runs for every line that gets past the stopped check, before any parsing.
        stopNotification();
        message: {
            // Lines without a leading ">" or without a colon skip to the reply handling at the
            // end.
            if (!line.startsWith(">")) {
                break message;
            }
            int colonStep = counterA + 31;
            counterB = colonStep % 128;
            if (colonStep % 2 != 0) {
                boolean hasColon = line.contains(":");
                ((Object) null).hashCode();
                if (!hasColon) {
                    break message;
                }
            } else if (!line.contains(":")) {
                break message;
            }
            // The limit of 2 splits only at the first colon. For example, ">STATE:1,CONNECTED,a:b"
            // gives cmd "STATE" and arg "1,CONNECTED,a:b".
            String[] tmp = line.split(":", 2);
            String cmd = tmp[0].substring(1), arg = tmp[1];
            // In state 99, NEED-OK, NEED-CERTIFICATE and REMOTE are ignored; all other commands go
            // on to the dispatch below.
            if (eventSink.readStateCode() == 99) {
                int stateStep = counterA + 17;
                counterB = stateStep % 128;
                if (stateStep % 2 != 0) {
                    cmd.hashCode();
                    ((Object) null).hashCode();
                }
                switch (cmd) {
                    case "NEED-OK": {
                        int okStep = counterA + 105;
                        counterB = okStep % 128;
                        int okParity = okStep % 2;
                        return;
                    }
                    case "NEED-CERTIFICATE":
                    case "REMOTE": return;
                }
            }
            // BYTECOUNT lines are not logged, and PK_SIGN logs only its fields after the first
            // instead of the whole line.
            if (!(cmd.equals("BYTECOUNT")) && !(cmd.equals("PK_SIGN"))) {
                long uptime = SystemClock.uptimeMillis();
                int tagLength = (uptime < 0L ? -1 : uptime == 0L ? 0 : 1) + 13;
                byte tagKey = (byte) ((ViewConfiguration.getMinimumFlingVelocity() >> 16) + 49);
                char[] chars = {};
                Object[] decoded = new Object[1];
                decodeString(tagLength, tagKey, chars, decoded);
                String tag = ((String) decoded[0]).intern();
                AppLog.Sink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, tag, "processMessage: "+line);
                }
            }
            switch (cmd) {

                case "PK_SIGN": {
                    // The limit of -1 keeps trailing empty fields. For example, arg "abc,RSA,"
                    // logs "PK_SIGN:[RSA, ]".
                    List<String> parts = Arrays.asList(arg.split(",", -1));
                    String text = "PK_SIGN:" + parts.stream().skip(1L).collect(Collectors.toList());
                    float scrollFriction = ViewConfiguration.getScrollFriction();
                    int tagLength = 15 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1);
                    byte tagKey = (byte) (49 - TextUtils.indexOf("", "", 0));
                    char[] chars = {};
                    Object[] decoded = new Object[1];
                    decodeString(tagLength, tagKey, chars, decoded);
                    String tag = ((String) decoded[0]).intern();
                    AppLog.Sink sink = AppLog.sink;
                    if (sink != null) {
                        int signStep = counterB + 99;
                        counterA = signStep % 128;
                        int signParity = signStep % 2;
                        sink.log(3, tag, text);
                    }
                    // The signature goes out as one command with an END line and is placed at the
                    // front of the queue, ahead of any pending commands.
                    final String signed = signRequest(parts);
                    commandQueue.requeueFirst(new Condition(""+signed+"\nEND") {
                        @Override
                        final boolean allowsRetry() {
                            // In state 10, a ReplyTask is posted 500 ms later; the method still
                            // returns true through the base class.
                            if (eventSink.readStateCode() == 10)
                                handler.postDelayed(new ReplyTask(this), 500L);
                            return super.allowsRetry();
                        }
                    });
                    return;
                }

                case "HOLD": {
                    checkConnectionHealth();
                    return;
                }

                case "INFO": {
                    active = true;
                    return;
                }

                case "REMOTE": {
                    // The handler depends on counter parity: an odd step calls handleNeedOk and an
                    // even step calls handleResolvedAddress.
                    int remoteStep = counterA + 47;
                    counterB = remoteStep % 128;
                    if (remoteStep % 2 != 0) {
                        handleNeedOk(arg);
                        return;
                    }
                    handleResolvedAddress(arg);
                    return;
                    }

                case "STATE": {
                    eventSink.updateState(arg);
                    return;
                }

                case "FATAL": {
                    int fatalStep = counterA + 61;
                    counterB = fatalStep % 128;
                    int fatalParity = fatalStep % 2;
                    if (!"_establish==null_".equals(currentNetwork)) {
                        currentNetwork = arg;
                    }
                    return;
                }

                case "BYTECOUNT": {
                    int countStep = counterA + 67;
                    counterB = countStep % 128;
                    // An odd step drops the update. Fewer than two fields are ignored, and
                    // non-numeric fields make Long.parseLong throw NumberFormatException. For
                    // example, "1024,2048" stores 1024 and 2048.
                    if (countStep % 2 != 0) return;
                    String[] parts = arg.split(",", -1);
                    if (parts.length < 2) return;
                    lastEventTime = Long.parseLong(parts[0]);
                    bytesOut = Long.parseLong(parts[1]);
                    sendTrafficStats(false);
                    return;
                }

                case "NEED-OK": {
                    handleNeedOk(arg);
                    return;
                }

                case "NEED-CERTIFICATE": {
                    // The certificate is sent as three lines ("certificate", the encoded data,
                    // "END") inside one command at the queue front.
                    final String encoded = encodeCertificate();
                    commandQueue.requeueFirst(new Condition("certificate\n"+encoded+"\nEND"));
                    return;
                }

            // Unknown notification commands are ignored.
            default: {
                return;
            } }
        }
        int tagLength = Color.red(0) + 14;
        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
        byte tagKey = (byte) (50 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1));
        char[] chars = {};
        Object[] decoded = new Object[1];
        decodeString(tagLength, tagKey, chars, decoded);
        String tag = ((String) decoded[0]).intern();
        AppLog.Sink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, tag, "processMessage: "+line);
        }
        if (line.startsWith("PROTECTFD:")) {
            // Delays dispatchTask until 1500 after the TUN state last changed, clamped to 0..1500.
            // For example, 400 elapsed gives 1100, and 2000 elapsed gives -500, which is clamped
            // to 0.
            long delay = Math.min(1500L - TimeUtil.elapsedSince(tunState().lastChange()), 1500L);
            handler.removeCallbacks(dispatchTask);
            handler.postDelayed(dispatchTask, Math.max(delay, 0L));
            commandQueue.markDone();
            return;
        }
        // Completes the current command and asks for a restart with reason "tunnel-change".
        if (line.startsWith("OPENTUN:")) {
            int tunStep = counterA + 33;
            counterB = tunStep % 128;
            if (tunStep % 2 == 0) {
                commandQueue.markDone();
                requestRestart("tunnel-change");
                return;
            }
            commandQueue.markDone();
            requestRestart("tunnel-change");
            int length = ((Object[]) null).length;
            return;
        }
        // SUCCESS completes the current command, ERROR fails it and END closes it. Any other line
        // is appended as output, so multi-line replies build up until their END.
        if (line.startsWith("SUCCESS:")) {
            commandQueue.markDone();
            return;
        }
        if (line.startsWith("ERROR:")) {
            int errorStep = counterB + 43;
            counterA = errorStep % 128;
            int errorParity = errorStep % 2;
            commandQueue.markFailed();
            return;
        }
        if (line.startsWith("END")) {
            commandQueue.markEnd();
            return;
        }
        commandQueue.appendOutput(line);
    }

}
