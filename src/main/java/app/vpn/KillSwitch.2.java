/*
 * KillSwitch decides how a running VPN reacts to teardown, unexpected termination, setting changes
 * and network loss. stop() detaches it from its event sources, stops the local socket server and
 * routing, and records the stop in a static ConnectionHistory. handleUnexpectedStop() later reads
 * that history to tell a single crash from a run of quick terminations. Setting changes either
 * re-apply the network policy, rebuild the tunnel configuration, or post a delayed handler message
 * that collapses repeated changes into one. Network-state changes mark the connection as having no
 * internet, pick a retry backoff from the state machine's code, and may trigger an automatic stop.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * One instance listens for network, state-machine, subscription and app-op changes and also serves
 * as a Handler.Callback; scheduleCheck() posts message 1003 to that handler.
 */
final class KillSwitch implements NetworkMonitor.ConnectionListener, VpnStateMachine.StateListener, Scheduler.SubscriptionChangeListener, AppOpsManager.OnOpChangedListener, Handler.Callback {
    /**
     * Local socket server. SignalCheck sends commands through send2() and reads isConnected(), and
     * stop() shuts it down.
     */
    private final LocalSocketServer appState;

    private final X509Certificate certificate;
    /**
     * VPN manager whose enabled flag, connection count and stopVpn()/setNoInternet() calls drive
     * most decisions below.
     */
    private final VpnManager2 connection;
    private final Handler handler;

    private final Request.Site callbacks;

    /**
     * State machine read through readStateCode() and shouldRetry(). Codes 0, 1, 2, 4, 7 and 10 are
     * compared against directly in this class.
     */
    final VpnStateMachine eventSink;

    private final AppOpsManager appOps;
    private final boolean allowBypass;
    private final long andMask;
    private final Runnable dispatchTask;

    private final Base.ServiceComponents builderFactory;

    /**
     * Network monitor this object is registered with; stop() removes the registration.
     */
    final NetworkMonitor connection2;

    /**
     * Shared by all instances. It holds the label, first and last time, and count of consecutive
     * stops on the same network.
     */
    private static final ConnectionHistory stats;

    /**
     * Network label copied into the history on stop(). handleUnexpectedStop() replaces an empty
     * value with "_?_", so the next recorded stop carries a non-empty label that isFlapping() can
     * act on.
     */
    private String currentNetwork;

    /**
     * Read by handleUnexpectedStop(): when false, an unexpected termination turns the VPN off at
     * once.
     */
    private boolean active;
    /**
     * Current tunnel configuration. applyTunnel() replaces it only when both the current and the
     * candidate configuration are established.
     */
    private TunnelConfigurator routeTable;

    private final CommandQueue commandQueue;

    private ComponentKey currentNotice = new ComponentKey();
    private PendingNotice activeRemote;

    private long bytesOut;

    /**
     * Chosen by scheduleRetry() only when retrying is allowed and the state code is 10.
     */
    private static final Backoff DEFAULT_RETRY;
    /**
     * Chosen by scheduleRetry() in every other case.
     */
    private static final Backoff longTimeout;
    static int counterA = 1;
    static int counterB;

    static final class ConnectionHistory {
        String label;
        long firstTime;
        long lastTime;
        int count;

        private ConnectionHistory() {
        }

        /**
         * Average gap between recorded stops, with integer division by 1000 applied after dividing
         * the span by the number of gaps. For example, firstTime 0, lastTime 8000 and count 5 give
         * 8000 / 4 / 1000 = 2. With fewer than two stops there is no gap, so 0 is returned.
         */
        private long averageInterval() {
            if (count > 1) {
                return (lastTime - firstTime) / (count - 1) / 1000L;
            }
            return 0;
        }

        /**
         * The character comparison is true only for a non-empty label, so stops with a null or
         * empty label never count as flapping. Otherwise it needs at least five stops and an
         * average interval below n. With the example above and n = 3, an average of 2 counts as
         * flapping.
         */
        final boolean isFlapping(int n) {
            return (TextUtils.isEmpty(label) ? '1' : 'R') != '1' && count >= 5 && averageInterval() < n;
        }
    }

    /**
     * ComponentKey copy that also carries a string tag.
     */
    static final class PendingNotice extends ComponentKey {
        final String tag;

        PendingNotice(ComponentKey componentKey, String string) {
            super(componentKey);
            this.tag = string;
        }
    }

    /**
     * Retry timing pair. The initial delay is always 1500 and only the maximum differs between
     * instances.
     */
    static final class Backoff {
        final long initialDelay;
        final long maxDelay;

        Backoff(long maxDelay) {
            this.initialDelay = 1500L;
            this.maxDelay = maxDelay;
        }
    }

    /**
     * Named check whose shouldRun() sends the name through the socket server and reports whether
     * sending succeeded. By default it allows retry and is not deferred.
     */
    class Condition {
        final ArrayList<String> entries = new ArrayList<String>();
        final String name;
        private KillSwitch owner;

        Condition(String name) {
            this.owner = KillSwitch.this;
            this.name = name;
        }

        boolean shouldRun() {
            return this.owner.appState.send2(this.name);
        }

        boolean allowsRetry() {
            return true;
        }

        boolean isDeferred() {
            return false;
        }
    }

    /**
     * Check for an incoming signal. The name becomes "signal " plus the signal, and that string is
     * what super.shouldRun() sends.
     */
    final class SignalCheck extends Condition {
        private KillSwitch owner2;

        private final String signal;

        SignalCheck(String signal) {
            super("signal " + signal);
            this.owner2 = KillSwitch.this;
            this.signal = signal;
        }

        @Override
        final boolean shouldRun() {
            // Locks only this check object, so two threads cannot run the same SignalCheck at
            // once. Other KillSwitch methods are not serialized by this lock.
            synchronized (this) {
                // A SIGTERM arriving while the server is not connected returns false without
                // sending anything. Any other signal, or SIGTERM while connected, goes on to be
                // sent.
                if (this.owner2.appState.isConnected() || !"SIGTERM".equals(this.signal)) {
                    if (super.shouldRun()) {
                        // Routing is stopped only when the state machine is not at code 0. The
                        // policy callback below runs after every successful send regardless.
                        if (this.owner2.eventSink.readStateCode() != 0) {
                            this.owner2.stopRouting(VpnStatus.formatLine("SIGNALED", signal));
                        }
                        this.owner2.onNetworkPolicyChanged();
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Returns TunnelSession.getInstance() and advances the shared counters.
     */
    private static TunnelSession initStatics() {
        int seq = counterB + 111;
        counterA = seq % 128;
        int seq2 = seq % 2;
        TunnelSession session = TunnelSession.getInstance();
        int seq3 = counterA + 23;
        counterB = seq3 % 128;
        if ((seq3 % 2 != 0 ? 90 : 87) != 87) {
            int length = ((Object[]) null).length;
            return session;
        }
        return session;
    }

    /**
     * Tears down in a fixed order. It stops watching app ops (API 29 and up), unregisters from the
     * provider controller and network monitor, stops the socket server, sends final traffic stats,
     * stops routing with an EXITING line, and then updates the stop history.
     */
    final void stop() {
        int seq = counterA + 79;
        counterB = seq % 128;
        int seq2 = seq % 2;
        float length = PointF.length(0.0F, 0.0F);
        int i3 = 14 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1);
        byte gestureInset = (byte) (48 - (byte) KeyEvent.getModifierMetaStateMask());
        char[] cs = {};
        Object[] os = new Object[1];
        decryptString(i3, gestureInset, cs, os);
        String s = ((String) os[0]).intern();

        // Logging is skipped entirely when AppLog.sink is null. The same guard appears before
        // every log call in this class.
        AppLog.LogLevel gVar = AppLog.sink;
        if (gVar != null) {
            gVar.log(3, s, "stopManagement");
        }

        if (Build.VERSION.SDK_INT >= 29) {
            this.appOps.stopWatchingMode(this);
        }
        // Removing both registrations before the server stops means later subscription or network
        // events no longer reach this object.
        ProviderController.getInstance().unregister(this);
        this.connection2.removeListener(this);
        this.appState.stop();
        sendTrafficStats(true);
        stopRouting(VpnStatus.formatLine("EXITING", "stop"));
        ConnectionHistory connectionHistory = stats;
        // The label stays null unless the VPN manager is enabled, so a stop while disabled is
        // recorded under a null label.
        String s2 = null;
        if (this.connection.isEnabled()) {
            int seq3 = counterA + 103;
            counterB = seq3 % 128;
            if (seq3 % 2 != 0) {
                s2 = this.currentNetwork;
                int len = ((Object[]) null).length;
            } else {
                s2 = this.currentNetwork;
            }
        }

        // Counts consecutive stops on the same network
        if (TextUtils.equals(s2, connectionHistory.label)) {
            // Same label as the previous stop: extend the run. For example, three stops on
            // "wifi-a" leave count 3 with lastTime moved to the third stop. Because
            // TextUtils.equals treats two nulls as equal, disabled stops also accumulate, but
            // isFlapping() ignores them.
            connectionHistory.count++;
            connectionHistory.lastTime = TimeUtil.now();
        } else {
            // A different label starts a new run at count 1 with first and last time equal, so
            // averageInterval() returns 0 until a second stop arrives.
            connectionHistory.label = s2;
            connectionHistory.count = 1;
            connectionHistory.firstTime = (connectionHistory.lastTime = TimeUtil.now());
        }
        int i16 = 14 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
        byte b17 = (byte) (48 - (byte) KeyEvent.getModifierMetaStateMask());
        char[] cArray17 = {};
        Object[] objectArray16 = new Object[1];
        decryptString(i16, b17, cArray17, objectArray16);
        String string = ((String) objectArray16[0]).intern();

        AppLog.LogLevel logLevel = AppLog.sink;
        if (logLevel != null) {
            int i = counterB + 65;
            counterA = i % 128;
            int i18 = i % 2;
            logLevel.log(3, string, "stopManagement finished");
        }
    }

    /**
     * Handles a VPN process that ended on its own, and only while the manager is enabled. If the
     * switch was not active, the VPN is turned off as cannotStart. If it was active with a valid
     * subscription, the VPN is turned off only when stops are flapping with a 3-unit threshold. If
     * the subscription is invalid, it is turned off as subscriptionExpired.
     */
    final void handleUnexpectedStop() {
        int seq = counterB + 35;
        counterA = seq % 128;
        int seq2 = seq % 2;
        if (this.connection.isEnabled()) {
            int seq3 = counterA + 15;
            counterB = seq3 % 128;
            boolean wasActive = this.active;
            if (seq3 % 2 != 0) {
                ((Object) null).hashCode();
            }
            if (!wasActive) {
                long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                int i2 = (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 13;
                byte b3 = (byte) ((ViewConfiguration.getTapTimeout() >> 16) + 49);
                char[] cArray3 = {};
                Object[] objectArray3 = new Object[1];
                decryptString(i2, b3, cArray3, objectArray3);
                String string2 = ((String) objectArray3[0]).intern();

                AppLog.LogLevel logLevel2 = AppLog.sink;
                if (logLevel2 != null) {
                    int seq4 = counterB + 29;
                    counterA = seq4 % 128;
                    int seq5 = seq4 % 2;
                    logLevel2.log(3, string2, "unexpected stop of running openvpn, turn off");
                }
                this.connection.stopVpn(Host.SessionFlag.cannotStart);
            } else if (ProviderController.getInstance().isSubscriptionValid()) {
                // When active and subscribed but not flapping, nothing is stopped here, leaving
                // the VPN enabled for the usual reconnect path.
                if (stats.isFlapping(3)) {
                    int i16 = 14 - Color.blue(0);
                    byte b17 = (byte) (49 - (ViewConfiguration.getMaximumFlingVelocity() >> 16));
                    char[] cs17 = {};
                    Object[] os16 = new Object[1];
                    decryptString(i16, b17, cs17, os16);
                    String s16 = ((String) os16[0]).intern();

                    AppLog.LogLevel logLevel5 = AppLog.sink;
                    if (logLevel5 != null) {
                        logLevel5.log(5, s16, "repeated immediate termination, turn off");
                    }
                    this.connection.stopVpn(Host.SessionFlag.cannotStart);
                }
            } else {
                int i2 = View.MeasureSpec.getMode(0) + 14;
                long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                byte b3 = (byte) ((packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1) + 50);
                char[] cArray3 = {};
                Object[] objectArray3 = new Object[1];
                decryptString(i2, b3, cArray3, objectArray3);
                String string2 = ((String) objectArray3[0]).intern();

                AppLog.LogLevel logLevel2 = AppLog.sink;
                if (logLevel2 != null) {
                    logLevel2.log(3, string2, "subscription expired, turn off");
                }
                this.connection.stopVpn(Host.SessionFlag.subscriptionExpired);
            }
        }
        // Runs whether or not the manager was enabled, so a placeholder label is always in place
        // before the next stop() records history.
        if (TextUtils.isEmpty(this.currentNetwork)) {
            int seq4 = counterA + 81;
            counterB = seq4 % 128;
            int seq5 = seq4 % 2;
            this.currentNetwork = "_?_";
        }
    }

    /**
     * Handles a preference key change. Trusted Wi-Fi or trusted-type keys re-apply the policy
     * (when CharTransform is active) and rebuild the tunnel. "AppVpnOffPackages" schedules a
     * delayed check, "VpnNetworkPolicy" re-applies the policy, and any other key is ignored.
     */
    final void onSettingChanged(String string) {
        try {
            int seq = counterA + 91;
            counterB = seq % 128;
            boolean trustedWifis = "settings_trusted_wifis".equals(string);
            if (seq % 2 != 0) {
                ((Object) null).hashCode();
            }
            if (trustedWifis || "settings_trusted_types".equals(string)) {
                // On API 29 and up, emptying the trusted Wi-Fi set also resets the tunnel
                // controller's mode before the tunnel is rebuilt.
                if (Build.VERSION.SDK_INT >= 29 && "settings_trusted_wifis".equals(string)
                        && PrefsStore.getStringSet2("settings_trusted_wifis").isEmpty()) {
                    int seq2 = counterA + 5;
                    counterB = seq2 % 128;
                    if (seq2 % 2 != 0) {
                        this.builderFactory.getTunnelController().setMode(1);
                    } else {
                        this.builderFactory.getTunnelController().setMode(0);
                    }
                }
                if (CharTransform.getInstance().isActive()) {
                    int seq2 = counterA + 61;
                    counterB = seq2 % 128;
                    applyNetworkPolicy();
                    if (seq2 % 2 != 0) {
                        ((Object) null).hashCode();
                    }
                }
                // Reached for both trusted-network keys, even when CharTransform is inactive and
                // the policy was not re-applied.
                updateTunnelFor("trusted networks change");
            } else {
                int seq3 = counterA + 53;
                counterB = seq3 % 128;
                boolean appVpnOff = "AppVpnOffPackages".equals(string);
                if (seq3 % 2 != 0) {
                    int c8 = 30 / 0;
                }
                if (appVpnOff) {
                    scheduleCheck();
                    return;
                }
                if ("VpnNetworkPolicy".equals(string)) {
                    applyNetworkPolicy();
                    return;
                }
            }
            int seq8 = counterB + 11;
            counterA = seq8 % 128;
            if (seq8 % 2 == 0) {
                ((Object) null).hashCode();
            }
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    private void scheduleCheck() {
        int seq = counterA + 97;
        counterB = seq % 128;
        int seq2 = seq % 2;
        // Removing the pending message before posting makes this a debounce. Changes at 0 s and 3
        // s produce a single message 1003 delivered at 8 s, not two.
        this.handler.removeMessages(1003);
        this.handler.sendEmptyMessageDelayed(1003, 5000L);
        int seq3 = counterA + 103;
        counterB = seq3 % 128;
        int seq4 = seq3 % 2;
    }

    /**
     * Builds a candidate configuration from the current route table with a fresh builder and hands
     * it to applyTunnel() with the reason text.
     */
    private void updateTunnelFor(String string) {
        int seq2 = counterB + 105;
        counterA = seq2 % 128;
        if (seq2 % 2 == 0) {
            applyTunnel(this.routeTable.withBuilder(this.builderFactory.newBuilder()), string);
            int i = 58 / 0;
        } else {
            applyTunnel(this.routeTable.withBuilder(this.builderFactory.newBuilder()), string);
        }
        int seq4 = counterA + 121;
        counterB = seq4 % 128;
        if (seq4 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * A null or unestablished candidate is ignored. The candidate replaces routeTable only while
     * the current one is established, after which queued messages are drained. The tunnel is
     * reopened only in state 10 and only when the new configuration differs from the live
     * session's configuration, so re-applying an identical configuration causes no reconnect.
     */
    private void applyTunnel(TunnelConfigurator tunnelConfigurator, String string) {
        if (tunnelConfigurator != null) {
            int seq = counterB + 65;
            counterA = seq % 128;
            if (seq % 2 == 0) {
                boolean established = tunnelConfigurator.isEstablished();
                int i = 45 / 0;
                if (!established) {
                    return;
                }
            } else if (!tunnelConfigurator.isEstablished()) {
                return;
            }
            if (this.routeTable.isEstablished()) {
                this.routeTable = tunnelConfigurator;
                drainMessageQueue();
                if (this.routeTable.isEstablished() && this.eventSink.readStateCode() == 10
                        && !this.routeTable.isSameConfig(initStatics().getTunnelConfig())) {
                    StringBuilder sb = new StringBuilder();
                    // The log text is "update TUN for " plus the reason, for example "update TUN
                    // for trusted networks change".
                    sb.append("update TUN for ");
                    sb.append(string);
                    int i3 = 13 - TextUtils.lastIndexOf("", '0', 0);
                    byte b4 = (byte) (KeyEvent.normalizeMetaState(0) + 49);
                    char[] cArray4 = {};
                    Object[] objectArray4 = new Object[1];
                    decryptString(i3, b4, cArray4, objectArray4);
                    String s4 = ((String) objectArray4[0]).intern();
                    String sb2 = sb.toString();

                    AppLog.LogLevel logLevel3 = AppLog.sink;
                    if (logLevel3 != null) {
                        int seq3 = counterB + 29;
                        counterA = seq3 % 128;
                        logLevel3.log(seq3 % 2 == 0 ? 4 : 3, s4, sb2);
                    }
                    initStatics();
                    getContext();
                    openTunnel("tunnel-change");
                    int seq5 = counterB + 7;
                    counterA = seq5 % 128;
                    int seq6 = seq5 % 2;
                }
            }
        }
    }

    /**
     * Passes the stored site callbacks to the VPN manager through setServer().
     */
    private void removeListener() {
        int seq = counterB + 3;
        counterA = seq % 128;
        if (seq % 2 == 0) {
            this.connection.setServer(this.callbacks);
            ((Object) null).hashCode();
        } else {
            this.connection.setServer(this.callbacks);
        }
        int seq3 = counterA + 29;
        counterB = seq3 % 128;
        if (seq3 % 2 == 0) {
            return;
        }
        int length = ((Object[]) null).length;
    }

    /**
     * Both flags are ignored. The command queue is asked to resume only when canResume() allows
     * it.
     */
    @Override
    public final void onSubscriptionChanged(boolean z, boolean z2) {
        int seq = counterB + 1;
        counterA = seq % 128;
        if (seq % 2 == 0) {
            boolean resumable = canResume();
            int i = 84 / 0;
            if (!resumable) {
                return;
            }
        } else if (!canResume()) {
            return;
        }
        this.commandQueue.resumeIfAllowed();
        int seq3 = counterB + 29;
        counterA = seq3 % 128;
        int seq4 = seq3 % 2;
    }

    @Override
    public final void onNetworkStateChange() {
        // Queued messages are drained before the connection count is read. A count of 0 or 1 ends
        // the method with nothing else done.
        drainMessageQueue();
        int count = this.connection.getCount();
        if (count != 0 && count != 1) {
            int seq = counterB + 63;
            counterA = seq % 128;
            int i13 = seq % 2;
            // While paused, the manager is only marked as having no internet. When not paused and
            // the count is anything but 6, it is also given a retry schedule. A count of 6 while
            // not paused gets neither.
            if (CharTransform.getInstance().isPaused()) {
                this.connection.setNoInternet();
            } else if (count != 6) {
                int seq2 = counterA + 49;
                counterB = seq2 % 128;
                int i14 = seq2 % 2;
                this.connection.setNoInternet();
                scheduleRetry();
            }
            int code = this.eventSink.readStateCode();
            // A stopped command queue only logs "already paused". States 1, 2 and 4 only log
            // "already restarting".
            if (!this.commandQueue.isStopped()) {
                if (code != 1 && code != 2) {
                    int seq4 = counterB + 75;
                    counterA = seq4 % 128;
                    int seq5 = seq4 % 2;
                    if (code != 4) {
                        // When retrying is allowed and the state code is 7 or higher, the loss is
                        // logged and ignored. The return happens even when no log sink is set.
                        if (this.eventSink.shouldRetry()) {
                            int seq6 = counterA + 107;
                            counterB = seq6 % 128;
                            int i12 = seq6 % 2;
                            if (this.eventSink.readStateCode() >= 7) {
                                int i9 = 14 - (KeyEvent.getMaxKeyCode() >> 16);
                                byte size2 = (byte) (49 - KeyEvent.keyCodeFromString(""));
                                char[] cArray8 = {};
                                Object[] objectArray8 = new Object[1];
                                decryptString(i9, size2, cArray8, objectArray8);
                                String str9 = ((String) objectArray8[0]).intern();

                                AppLog.LogLevel logLevel10 = AppLog.sink;
                                if (logLevel10 != null) {
                                    logLevel10.log(3, str9, "no network, ignore");
                                    int seq8 = counterA + 105;
                                    counterB = seq8 % 128;
                                    int i10 = seq8 % 2;
                                }
                                return;
                            }
                        }
                        int i5 = (ViewConfiguration.getEdgeSlop() >> 16) + 14;
                        byte b6 = (byte) (48 - ExpandableListView.getPackedPositionChild(0L));
                        char[] cArray6 = {};
                        Object[] objectArray6 = new Object[1];
                        decryptString(i5, b6, cArray6, objectArray6);
                        String str6 = ((String) objectArray6[0]).intern();

                        AppLog.LogLevel logLevel7 = AppLog.sink;
                        if (logLevel7 != null) {
                            int seq9 = counterB + 45;
                            counterA = seq9 % 128;
                            if (seq9 % 2 == 0) {
                                logLevel7.log(4, str6, "onNetworkStateChange: no network -> schedule restart to HOLD");
                            } else {
                                logLevel7.log(3, str6, "onNetworkStateChange: no network -> schedule restart to HOLD");
                            }
                        }

                        // In every remaining case, for example state 3, or state 8 with retry
                        // disallowed, an automatic stop is attempted.
                        tryAutoStop();
                        return;
                    }
                }
                long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                int i7 = 15 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1);
                byte measureSpec2 = (byte) (49 - View.MeasureSpec.getMode(0));
                char[] cArray7 = {};
                Object[] objectArray7 = new Object[1];
                decryptString(i7, measureSpec2, cArray7, objectArray7);
                String str7 = ((String) objectArray7[0]).intern();

                AppLog.LogLevel logLevel8 = AppLog.sink;
                if (logLevel8 != null) {
                    int seq10 = counterA + 93;
                    counterB = seq10 % 128;
                    int i12 = seq10 % 2;
                    logLevel8.log(3, str7, "no network, already restarting");
                }
            } else {
                int i3 = 14 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
                byte r10 = (byte) (48 - ImageFormat.getBitsPerPixel(0));
                char[] cArray2 = {};
                Object[] objectArray2 = new Object[1];
                decryptString(i3, r10, cArray2, objectArray2);
                String str2 = ((String) objectArray2[0]).intern();

                AppLog.LogLevel logLevel3 = AppLog.sink;
                if (logLevel3 != null) {
                    logLevel3.log(3, str2, "no network, already paused");
                }
            }
        }
    }

    /**
     * Picks a backoff for the reconnect. Retry disallowed uses longTimeout. Retry allowed in state
     * 10 uses DEFAULT_RETRY. Retry allowed in any other state also falls back to longTimeout.
     */
    private void scheduleRetry() {
        int seq = counterA + 111;
        counterB = seq % 128;
        boolean retry = this.eventSink.shouldRetry();
        if (seq % 2 != 0) {
            ((Object) null).hashCode();
        }
        if (!retry) {
            scheduleRetry(longTimeout);
            return;
        }
        if (this.eventSink.readStateCode() == 10) {
            scheduleRetry(DEFAULT_RETRY);
            int seq3 = counterA + 29;
            counterB = seq3 % 128;
            int seq4 = seq3 % 2;
            return;
        }
        scheduleRetry(longTimeout);
    }
}
