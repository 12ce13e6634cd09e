/*
 * Runs one VPN process through its line-based management socket and keeps it in step with the
 * device's network and the user's trusted-network rules. Lines from LocalSocketServer are queued
 * by queueMessage, drained on the handler's thread by drainMessageQueue and parsed by
 * processMessage. That parser answers notifications such as HOLD, NEED-OK, PK_SIGN and REMOTE, and
 * passes reply lines to CommandQueue, which sends commands one at a time and waits for each reply.
 * Network, settings and app-op callbacks call evaluateWifiTrust; when the network must not be
 * tunnelled, handler message 1002 carrying a Backoff postpones and then suspends the session.
 * Addresses, routes and DNS entries from NEED-OK requests build up in routeTable until openTunnel
 * creates the interface and hands its descriptor to the process.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.net.VpnService;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import com.telteno.fs3d.ByteMixer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Listens to the network monitor, the state machine, the subscription scheduler and fine-location
 * app-op changes. As Handler.Callback it handles message 1001 (drain the line queue), 1002 (retry
 * or suspend for an untrusted network) and 1003 (rebuild the tunnel after bypass-app changes). The
 * handler is built without an explicit Looper, so the constructor must run on a thread that has
 * one, and all three messages are handled on that thread.
 */
final class KillSwitch implements NetworkMonitor.ConnectionListener, VpnStateMachine.StateListener,
        Scheduler.SubscriptionChangeListener, AppOpsManager.OnOpChangedListener, Handler.Callback {

    /**
     * A snapshot of a remote endpoint. onDisconnect builds it from currentNotice and stores that
     * remote's name in tag. handleResolvedAddress and onStateChanged then read its code (the
     * three-letter protocol) to decide which protocol to ask for next.
     */
    static final class PendingNotice extends ComponentKey {
        final String tag;

        PendingNotice(ComponentKey info, String status) {
            super(info);
            this.tag = status;
        }
    }

    /**
     * Record of consecutive stops that share the same label, kept in the single static stats
     * instance, so it outlives any one KillSwitch. stop() writes it. isFlapping reads it to spot
     * quick restarts, and openTunnel reads count to stop the VPN after repeated tunnel failures.
     */
    static final class ConnectionHistory {
        String label;
        long firstTime;
        int count;
        long lastTime;

        private ConnectionHistory() {}

        /**
         * Mean gap between the first and last recorded stop, divided by 1000. With count 5,
         * firstTime 0 and lastTime 8000, the result is 8000 / 4 = 2000, then 2. With a count of 0
         * or 1 there is no gap to measure, so the result is 0.
         */
        private long averageInterval() {
            long interval = (this.count > 1) ? (this.lastTime - this.firstTime) / (this.count - 1) : 0;
            return interval / 1000;
        }

        /**
         * True when the label is not empty, at least five stops were recorded and the mean gap is
         * below threshold. handleUnexpectedStop passes 3 and checkConnectionHealth passes 180.
         * With the example above (mean 2), isFlapping(3) is true and isFlapping(1) is false.
         */
        final boolean isFlapping(int threshold) {
            return !TextUtils.isEmpty(this.label) &&
                   this.count >= 5 &&
                   this.averageInterval() < threshold;
        }
    }

    /**
     * A command for CommandQueue. name is the text sent to the process, and entries collects the
     * output lines that arrive while this command is current. allowsRetry runs when the reply is
     * SUCCESS and isDeferred runs when an END line closes the output. Subclasses override these
     * hooks, and CommandQueue ignores their return values.
     */
    class Condition {
        final KillSwitch ksw = KillSwitch.this;
        final ArrayList<String> entries = new ArrayList<>();
        final String name;

        Condition(String name) {
            this.name = name;
        }

        /**
         * Sends name through the socket server and returns whatever send2 reports. dispatchNext
         * calls this once when the command reaches the head of the queue.
         */
        boolean shouldRun() {
            return KillSwitch.this.appState.send2(this.name);
        }

        /**
         * Hook for a SUCCESS reply. The base version does nothing. The PK_SIGN reply overrides it
         * to schedule a ReplyTask.
         */
        boolean allowsRetry() {
            return true;
        }

        /**
         * Hook for an END line. The base version does nothing. The "state 1 on" command overrides
         * it to replay its collected output lines into the state machine.
         */
        boolean isDeferred() {
            return false;
        }
    }

    /**
     * Sends "signal <name>" to the process. sendUsr1 queues it at the head of the queue, while
     * CommandQueue.stop runs it directly, because a stopped queue would drop it.
     */
    final class SignalCheck extends Condition {
        private final String signal;

        SignalCheck(String signal) {
            super("signal " + signal);
            this.signal = signal;
        }

        @Override
        final boolean shouldRun() {
            synchronized (this) {
                // SIGTERM is only honoured while the local socket server reports a connection
                if (KillSwitch.this.appState.isConnected() || !"SIGTERM".equals(this.signal)) {
                    if (super.shouldRun()) {
                        // A signal that was sent ends the current state: unless the state machine
                        // is at code 0, a SIGNALED status line is fed to it first.
                        if (KillSwitch.this.eventSink.readStateCode() != 0) {
                            KillSwitch.this.stopRouting(VpnStatus.formatLine("SIGNALED", this.signal));
                        }
                        // Lines that arrived while the signal was being sent are processed now, so
                        // replies are not left sitting in messageQueue.
                        KillSwitch.this.drainMessageQueue();
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * A retry schedule for message 1002. initialDelay, always 1500 ms, is how long scheduleRetry
     * waits before posting. maxDelay is how long onRetryMessage postpones the final suspension
     * once the network is still untrusted. A maxDelay of 0 means suspend at once.
     */
    static final class Backoff {
        final long initialDelay;
        final long maxDelay;

        Backoff(long maxDelay) {
            this.initialDelay = 1500;
            this.maxDelay = maxDelay;
        }
    }

    private static int nextCursor;
    private static int cursor = 1;
    private static char keyChar;
    private static char[] keyChars;
    static int counterA = 1;
    private static final Backoff DEFAULT_RETRY;
    private static final Backoff longTimeout;
    private static final ConnectionHistory stats;
    /**
     * True when Build.MANUFACTURER equals the empty literal. When set, handleResolvedAddress marks
     * early addresses as skippable, and openTunnel handles an IllegalStateException softly instead
     * of stopping the VPN.
     */
    private static final boolean emptyManufacturer;
    static int counterB;

    /**
     * Set by the first ">INFO" line. handleUnexpectedStop reads it to tell a process that never
     * became ready from one that died while running.
     */
    private boolean active;
    /**
     * Despite its name, this holds the last failure label: the argument of ">FATAL",
     * "_establish==null_" from openTunnel, or "_?_" from handleUnexpectedStop. stop() records it
     * in stats, so repeats of the same failure grow the count.
     */
    private String currentNetwork;
    /**
     * Re-entrancy guard for drainMessageQueue. processMessage can reach drainMessageQueue again
     * through signals, tunnel updates and tryAutoStop.
     */
    private boolean blocked;
    /**
     * Time of the last REMOTE handling or resolve result. checkConnectionHealth uses it to hold
     * the queue until 10 s have passed since then while the screen is off.
     */
    private long lastTime;
    /**
     * Remote snapshot taken in onDisconnect. onStateChanged clears it after a server-pushed reset,
     * and handleResolvedAddress falls back to its protocol when no protocol is pending.
     */
    private PendingNotice activeRemote;
    /**
     * The remote most recently accepted in handleResolvedAddress. After a successful resolve its
     * name is rewritten to the chosen IP address.
     */
    private ComponentKey currentNotice = new ComponentKey();
    /**
     * Protocols still wanted, in order. A network change resets the list to udp then tcp.
     * handleResolvedAddress skips remotes whose code differs from the head and removes the head
     * once a matching remote resolves.
     */
    private final ArrayDeque<String> pendingProtocols = new ArrayDeque<>();
    /**
     * Lines from the socket server. The queue is concurrent, so lines can be added from the
     * server's thread while the handler thread drains them.
     */
    private final ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();
    /**
     * Posted after a PROTECTFD reply. If the state machine wants a retry, it asks it to schedule a
     * health check on the network monitor.
     */
    private final Runnable dispatchTask;
    private final Base.ServiceComponents builderFactory;
    private final PrivateKey privateKey;
    private final X509Certificate certificate;
    private final VpnManager2 connection;
    final NetworkMonitor connection2;
    private final HostResolver notifier;
    private final ServerConfig.Site callbacks;
    private final Handler handler;
    private final AppOpsManager appOps;
    /**
     * Traffic totals that connection reported at construction. sendTrafficStats adds this
     * session's BYTECOUNT values to them.
     */
    private final long bootTime;
    private final long creationTime;
    private long lastEventTime;
    private long bytesOut;
    private final CommandQueue commandQueue;
    final VpnStateMachine eventSink;
    private TunnelConfigurator routeTable;
    /**
     * Value of the settings_automatic_killswitch preference, default true. When true, startTunnel
     * keeps a blocking tunnel open, and the descriptor handed to the process is left open instead
     * of being closed after sending.
     */
    private final boolean allowBypass;
    private final LocalSocketServer appState;

    static {
        KillSwitch.initKeys();
        // DEFAULT_RETRY waits 1500 ms and then postpones suspension by 8500 ms. longTimeout waits
        // 1500 ms and then suspends straight away.
        DEFAULT_RETRY = new Backoff(8500);
        longTimeout = new Backoff(0);
        stats = new ConnectionHistory();
        emptyManufacturer = "".equals(Build.MANUFACTURER);
    }

    /**
     * The process needs the private key and certificate to answer PK_SIGN and NEED-CERTIFICATE.
     * info is the server handed to connection.setServer when the starting network is trusted.
     * errorHandler goes to the socket server.
     */
    KillSwitch(Base.ServiceComponents builderFactory, PrivateKey privateKey, X509Certificate certificate,
               ServerConfig.Site info, LocalSocketServer.ErrorHandler errorHandler) {
        this.dispatchTask = new Runnable() {
            @Override
            public final void run() {
                if (KillSwitch.this.eventSink.shouldRetry()) {
                    KillSwitch.this.eventSink.scheduleHealthCheck(KillSwitch.this.connection2);
                }
            }
        };
        this.builderFactory = builderFactory;
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.connection = VpnManager2.getInstance();
        this.connection2 = builderFactory.getMonitor();
        this.notifier = builderFactory.getNetworkWatcher();
        this.callbacks = info;
        // Handler(Callback) binds to the constructing thread's Looper, so handleMessage and every
        // posted Runnable run on that thread.
        this.handler = new Handler(this);
        this.appOps = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
        this.bootTime = this.connection.getDuration();
        this.creationTime = this.connection.getElapsed();
        this.lastEventTime = 0;
        this.bytesOut = 0;
        this.commandQueue = new CommandQueue();
        this.eventSink = new VpnStateMachine(this);
        // Starts from the tunnel configuration the shared TunnelSession holds, so a tunnel from an
        // earlier instance can be reused.
        this.routeTable = TunnelConfigurator.create(initStatics().getTunnelConfig(), builderFactory.newBuilder(), this.connection2);

        this.allowBypass = AppController.getSettings().getBoolean("settings_automatic_killswitch", true);
        String message = "killswitch: " + this.allowBypass;
        long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
        int tagLength = 14 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1);
        byte tagSeed = (byte) ((ViewConfiguration.getKeyRepeatTimeout() >> 16) + 49);
        char[] tagData = {};
        Object[] tagOut = new Object[1];
        // Log tags throughout this class come from decryptString, which fills out[0] from the
        // computed length and seed; the result is interned before use.
        decryptString(tagLength, tagSeed, tagData, tagOut);
        String tag = ((String) tagOut[0]).intern();
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, tag, message);
        }

        // Bridges the socket server to this object: text lines go to queueMessage, and descriptors
        // the process sends are protected so its own sockets bypass the VPN.
        LocalSocketServer.Listener listener = new LocalSocketServer.Listener() {
            private static final char keyA = '\u7c91';
            private static final char keyB = '\ue96c';
            private static final char keyC = '\udaf2';
            private static final char keyD = '\uc11e';

            @Override
            public final void onMessage(String msg) {
                KillSwitch.this.queueMessage(msg);
            }

            @Override
            public final void onDescriptors(FileDescriptor[] fds) {
                char[] infoTagData = {};
                Object[] infoTagOut = new Object[1];
                decrypt(infoTagData, Color.blue(0) + 14, infoTagOut);
                String infoTag = ((String) infoTagOut[0]).intern();
                String info = String.format(Locale.US, "Protecting %d fd(s)", fds.length);
                AppLog.LogSink infoSink = AppLog.sink;
                if (infoSink != null) {
                    infoSink.log(3, infoTag, info);
                }

                for (FileDescriptor fd : fds) {
                    try {
                        // Reads the raw descriptor number through FileDescriptor's hidden getInt$
                        // method, because the public API does not expose it. Negative numbers are
                        // skipped.
                        int rawFd = ((Integer) FileDescriptor.class.getDeclaredMethod("getInt$")
                                .invoke(fd)).intValue();
                        if (rawFd < 0) {
                            continue;
                        }
                        // adoptFd takes ownership of the number, so closing pfd after
                        // VpnService.protect also closes the process's copy. protect only needs
                        // the number while the call runs.
                        ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(rawFd);
                        KillSwitch.this.builderFactory.getVpnService().protect(pfd.getFd());
                        pfd.close();
                    } catch (IOException | IllegalStateException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        char[] errorTagData = {};
                        float scrollFriction = ViewConfiguration.getScrollFriction();
                        int errorTagLength = (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 13;
                        Object[] errorTagOut = new Object[1];
                        decrypt(errorTagData, errorTagLength, errorTagOut);
                        String errorTag = ((String) errorTagOut[0]).intern();
                        String stackTrace = Log.getStackTraceString(e);
                        AppLog.LogSink errorSink = AppLog.sink;
                        if (errorSink != null) {
                            errorSink.log(5, errorTag, stackTrace);
                        }
                    }
                }
            }

            // Turns paired chars into text. Two chars are read per step, so data must have an even
            // length, and 16 rounds of CipherUtil.Round.mix run per pair before length chars are
            // kept.
            private void decrypt(char[] data, int length, Object[] out) {
                CharCursor state = new CharCursor();
                char[] result = new char[data.length];
                state.index = 0;
                char[] block = new char[2];
                while (state.index < data.length) {
                    block[0] = data[state.index];
                    block[1] = data[state.index + 1];
                    int sum = 58224;
                    for (int round = 0; round < 16; round++) {
                        block[1] = CipherUtil.Round.mix(block[1],
                                block[0] + sum ^ (block[0] << 4) + (char) (int) (keyD ^ 0x92aded83ff4ca3beL),
                                block[0] >>> 5, keyC);
                        block[0] = CipherUtil.Round.mix(block[0],
                                block[1] + sum ^ (block[1] << 4) + (char) (int) (keyB ^ 0x92aded83ff4ca3beL),
                                block[1] >>> 5, keyA);
                        sum -= 40503;
                    }
                    result[state.index] = block[0];
                    result[state.index + 1] = block[1];
                    ProfileIdCreator.advance(state, state);
                }
                out[0] = new String(result, 0, length);
            }
        };
        // The socket server is created only after listener exists, because the listener is its
        // only way back into this object.
        this.appState = new LocalSocketServer(getContext(), listener, errorHandler);
        // The starting decision: a trusted network gets the configured server, otherwise the
        // session is suspended. Both happen before listeners are added, and because the new
        // CommandQueue starts held, any SIGUSR1 this triggers is dropped.
        if (evaluateWifiTrust()) {
            this.removeListener();
        } else {
            this.resumeWithoutDelay();
        }
        // Registration order matters for stop(), which removes these in reverse. Network callbacks
        // can arrive from here on and use appState, which already exists.
        this.connection2.addListener(this);
        this.appState.start();
        AppController.getConfig().addChangeListener(this);

        // On API 29 and above, reading the Wi-Fi SSID depends on fine location. Watching
        // foreground mode changes lets onOpChanged re-check trust once access is granted.
        if (Build.VERSION.SDK_INT >= 29) {
            this.appOps.startWatchingMode(AppOpsManager.OPSTR_FINE_LOCATION, null, AppOpsManager.WATCH_FOREGROUND_CHANGES, this);
        }
    }

    /**
     * The VpnService doubles as the Context for system services, preferences and intents.
     */
    private Context getContext() {
        return this.builderFactory.getVpnService();
    }

    // The hidden-string decoder called above has no body in the tree: it stores an empty string.
    private static void decryptString(int length, byte seed, char[] data, Object[] out) {
        out[0] = "";
    }

    // The same decoder under the names of the .4 and .5/.6 sections: no body in the tree either.
    private static void decode(int length, byte seed, char[] data, Object[] out) {
        out[0] = "";
    }

    private static void decodeString(int length, byte seed, char[] data, Object[] out) {
        out[0] = "";
    }

    // Fills the decoder's table in the tree's missing form; nothing reads it but that decoder.
    private static void initKeys() {
        keyChars = new char[0];
    }

    /** The management socket server, whose socket path the VPN process is given. */
    static LocalSocketServer getSocketServer(KillSwitch owner) {
        return owner.appState;
    }

    /** Whether the management queue may run: the VPN is on and a network is there. */
    private boolean canResume() {
        // Used by resumeIfAllowed and onSubscriptionChanged. Without both conditions a held queue
        // stays held.
        return this.connection.isEnabled() && this.connection2.isConnected();
    }

    /** The policy type bit of a ConnectivityManager network type: 1 mobile, 2 Wi-Fi, 4 ethernet, 8 others. */
    private static int mapState(int networkType) {
        switch (networkType) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 9:
                return 4;
            default:
                return 8;
        }
    }

    /**
     * Throws the given throwable unchanged. The unchecked cast to T lets checked exceptions pass
     * without a throws clause, and the RuntimeException return type lets callers write "throw
     * rethrowUnchecked(e)" so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Returns the process-wide TunnelSession, which owns the open tunnel descriptor and its stored
     * configuration.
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
     * Unwinds the constructor's registrations, reports final traffic, ends the state, and then
     * records the stop in stats. Call it once, after which the socket server no longer delivers
     * lines.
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

        AppLog.LogSink gVar = AppLog.sink;
        if (gVar != null) {
            gVar.log(3, s, "stopManagement");
        }

        if (Build.VERSION.SDK_INT >= 29) {
            this.appOps.stopWatchingMode(this);
        }
        AppController.getConfig().removeChangeListener(this);
        this.connection2.removeListener(this);
        this.appState.stop();
        // isDaemon true marks the final report; it also runs the subscription check.
        sendTrafficStats(true);
        // Status line EXITING goes to the state machine, and any pending resolve notification is
        // cancelled first.
        stopRouting(VpnStatus.formatLine("EXITING", "stop"));
        ConnectionHistory connectionHistory = stats;
        String s2 = null;
        // The label is recorded only while the VPN is still enabled. A disabled VPN records null,
        // which TextUtils.equals treats as equal to an earlier null, but isFlapping never counts a
        // null label.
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
            // For example, three stops in a row with currentNetwork "_establish==null_" leave
            // count at 3; a stop with any other label starts again at 1 with firstTime equal to
            // lastTime.
            connectionHistory.count++;
            connectionHistory.lastTime = TimeUtil.now();
        } else {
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

        AppLog.LogSink logLevel = AppLog.sink;
        if (logLevel != null) {
            int i = counterB + 65;
            counterA = i % 128;
            int i18 = i % 2;
            logLevel.log(3, string, "stopManagement finished");
        }
    }

    /**
     * Decides whether the VPN should be turned off after the process exits unexpectedly. It acts
     * only while the VPN is enabled, and in the flapping-free active case it leaves the VPN on.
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
            // active is false when no ">INFO" line ever arrived, so the process never got ready:
            // the VPN stops with reason cannotStart.
            if (!wasActive) {
                long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                int i2 = (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 13;
                byte b3 = (byte) ((ViewConfiguration.getTapTimeout() >> 16) + 49);
                char[] cArray3 = {};
                Object[] objectArray3 = new Object[1];
                decryptString(i2, b3, cArray3, objectArray3);
                String string2 = ((String) objectArray3[0]).intern();

                AppLog.LogSink logLevel2 = AppLog.sink;
                if (logLevel2 != null) {
                    int seq4 = counterB + 29;
                    counterA = seq4 % 128;
                    int seq5 = seq4 % 2;
                    logLevel2.log(3, string2, "unexpected stop of running openvpn, turn off");
                }
                this.connection.stopVpn(VpnClient.DisconnectReason.cannotStart);
            } else if (AppController.getConfig().isActive()) {
                if (stats.isFlapping(3)) {
                    int i16 = 14 - Color.blue(0);
                    byte b17 = (byte) (49 - (ViewConfiguration.getMaximumFlingVelocity() >> 16));
                    char[] cs17 = {};
                    Object[] os16 = new Object[1];
                    decryptString(i16, b17, cs17, os16);
                    String s16 = ((String) os16[0]).intern();

                    AppLog.LogSink logLevel5 = AppLog.sink;
                    if (logLevel5 != null) {
                        logLevel5.log(5, s16, "repeated immediate termination, turn off");
                    }
                    this.connection.stopVpn(VpnClient.DisconnectReason.cannotStart);
                }
            } else {
                // An inactive subscription explains the exit, so the VPN stops with reason
                // expired.
                int i2 = View.MeasureSpec.getMode(0) + 14;
                long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                byte b3 = (byte) ((packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1) + 50);
                char[] cArray3 = {};
                Object[] objectArray3 = new Object[1];
                decryptString(i2, b3, cArray3, objectArray3);
                String string2 = ((String) objectArray3[0]).intern();

                AppLog.LogSink logLevel2 = AppLog.sink;
                if (logLevel2 != null) {
                    logLevel2.log(3, string2, "subscription expired, turn off");
                }
                this.connection.stopVpn(VpnClient.DisconnectReason.expired);
            }
        }
        // Gives the next stop() a non-empty label, so unexplained exits can still add up in stats
        // and trip isFlapping.
        if (TextUtils.isEmpty(this.currentNetwork)) {
            int seq4 = counterA + 81;
            counterB = seq4 % 128;
            int seq5 = seq4 % 2;
            this.currentNetwork = "_?_";
        }
    }

    /**
     * Reacts to one preference key. Trusted Wi-Fi or trusted-type changes re-check trust and
     * rebuild the tunnel, bypass-app changes are debounced, and policy changes re-run trust. Any
     * other key is ignored.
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
                // An emptied trusted-Wi-Fi set on API 29 and above clears the SSID-unavailable
                // state that handleWifiChange may have set on the tunnel controller.
                if (Build.VERSION.SDK_INT >= 29 && "settings_trusted_wifis".equals(string)
                        && PrefsStore.getStringSet("settings_trusted_wifis").isEmpty()) {
                    int seq2 = counterA + 5;
                    counterB = seq2 % 128;
                    if (seq2 % 2 != 0) {
                        this.builderFactory.getTunnelController().setState(1);
                    } else {
                        this.builderFactory.getTunnelController().setState(0);
                    }
                }
                // The policy re-check runs only while that policy is enabled; the route rebuild
                // below runs either way.
                if (CharTransform.getInstance5().isEnabled()) {
                    int seq2 = counterA + 61;
                    counterB = seq2 % 128;
                    onNetworkPolicyChanged();
                    if (seq2 % 2 != 0) {
                        ((Object) null).hashCode();
                    }
                }
                // Local routes may depend on trusted networks, so the configurator is rebuilt with
                // a fresh builder.
                updateTunnelFor("trusted networks change");
            } else {
                int seq3 = counterA + 53;
                counterB = seq3 % 128;
                boolean appVpnOff = "AppVpnOffPackages".equals(string);
                if (seq3 % 2 != 0) {
                    int c8 = 30 / 0;
                }
                // Bypass-app changes go through the 5 s debounce of scheduleCheck instead of
                // rebuilding at once.
                if (appVpnOff) {
                    scheduleCheck();
                    return;
                }
                if ("VpnNetworkPolicy".equals(string)) {
                    onNetworkPolicyChanged();
                    return;
                }
            }
            int seq8 = counterB + 11;
            counterA = seq8 % 128;
            if (seq8 % 2 == 0) {
                ((Object) null).hashCode();
            }
        } catch (Throwable undeclared) {
            // Any throwable, checked or not, leaves this method unchanged.
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Debounces message 1003. Each call drops the pending one and posts a new one 5000 ms out, so
     * five changes within 4 s lead to one rebuild 5 s after the last change.
     */
    private void scheduleCheck() {
        int seq = counterA + 97;
        counterB = seq % 128;
        int seq2 = seq % 2;
        this.handler.removeMessages(1003);
        this.handler.sendEmptyMessageDelayed(1003, 5000L);
        int seq3 = counterA + 103;
        counterB = seq3 % 128;
        int seq4 = seq3 % 2;
    }

    /**
     * Builds a candidate from the current routeTable with a fresh VpnService.Builder and lets
     * applyTunnel decide whether to adopt it.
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
     * Adopts candidate as routeTable only when both the candidate and the current table report
     * isEstablished. A null or unestablished candidate is dropped.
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
            // After adopting, queued lines are drained first, so any state change they carry is in
            // place before the reopen check.
            if (this.routeTable.isEstablished()) {
                this.routeTable = tunnelConfigurator;
                drainMessageQueue();
                // The interface is reopened only in state 10 and only when the adopted
                // configuration differs from the one TunnelSession holds, so a rebuild with the
                // same routes does nothing.
                if (this.routeTable.isEstablished() && this.eventSink.readStateCode() == 10
                        && !this.routeTable.isSameConfig(initStatics().getTunnelConfig())) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("update TUN for ");
                    sb.append(string);
                    int i3 = 13 - TextUtils.lastIndexOf("", '0', 0);
                    byte b4 = (byte) (KeyEvent.normalizeMetaState(0) + 49);
                    char[] cArray4 = {};
                    Object[] objectArray4 = new Object[1];
                    decryptString(i3, b4, cArray4, objectArray4);
                    String s4 = ((String) objectArray4[0]).intern();
                    String sb2 = sb.toString();

                    AppLog.LogSink logLevel3 = AppLog.sink;
                    if (logLevel3 != null) {
                        int seq3 = counterB + 29;
                        counterA = seq3 % 128;
                        logLevel3.log(seq3 % 2 == 0 ? 4 : 3, s4, sb2);
                    }
                    initStatics();
                    getContext();
                    // Opens a new interface and queues a "tunnel-change" command that carries its
                    // descriptor.
                    openTunnel("tunnel-change");
                    int seq5 = counterB + 7;
                    counterA = seq5 % 128;
                    int seq6 = seq5 % 2;
                }
            }
        }
    }

    /**
     * Despite its name, this only hands the configured server to connection.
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
     * Ignores both flags; when the VPN is enabled and a network is up, a held queue is resumed.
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

    /**
     * Runs when connectivity drops. Counts of 0 and 1 from connection.getCount end here; other
     * counts mark no-internet and decide between ignoring the drop, restarting to HOLD, or noting
     * that a restart is already under way.
     */
    @Override
    public final void onNetworkStateChange() {
        drainMessageQueue();
        int count = this.connection.getCount();
        if (count != 0 && count != 1) {
            int seq = counterB + 63;
            counterA = seq % 128;
            int i13 = seq % 2;
            // With a network policy enabled, only no-internet is set. Without one, count 6 is left
            // alone, and every other count also starts a retry through scheduleRetry.
            if (CharTransform.getInstance5().isEnabled()) {
                this.connection.setNoInternet();
            } else if (count != 6) {
                int seq2 = counterA + 49;
                counterB = seq2 % 128;
                int i14 = seq2 % 2;
                this.connection.setNoInternet();
                scheduleRetry();
            }
            // On a stopped queue nothing is restarted; only "already paused" is logged.
            int code = this.eventSink.readStateCode();
            if (!this.commandQueue.isStopped()) {
                if (code != 1 && code != 2) {
                    int seq4 = counterB + 75;
                    counterA = seq4 % 128;
                    int seq5 = seq4 % 2;
                    // States 1, 2 and 4 count as already restarting and are only logged.
                    if (code != 4) {
                        if (this.eventSink.shouldRetry()) {
                            int seq6 = counterA + 107;
                            counterB = seq6 % 128;
                            int i12 = seq6 % 2;
                            // When the state machine wants a retry and is at state 7 or above, the
                            // loss is ignored and the session left as is.
                            if (this.eventSink.readStateCode() >= 7) {
                                int i9 = 14 - (KeyEvent.getMaxKeyCode() >> 16);
                                byte size2 = (byte) (49 - KeyEvent.keyCodeFromString(""));
                                char[] cArray8 = {};
                                Object[] objectArray8 = new Object[1];
                                decryptString(i9, size2, cArray8, objectArray8);
                                String str9 = ((String) objectArray8[0]).intern();

                                AppLog.LogSink logLevel10 = AppLog.sink;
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

                        AppLog.LogSink logLevel7 = AppLog.sink;
                        if (logLevel7 != null) {
                            int seq9 = counterB + 45;
                            counterA = seq9 % 128;
                            if (seq9 % 2 == 0) {
                                logLevel7.log(4, str6, "onNetworkStateChange: no network -> schedule restart to HOLD");
                            } else {
                                logLevel7.log(3, str6, "onNetworkStateChange: no network -> schedule restart to HOLD");
                            }
                        }

                        // Sends SIGUSR1 in states 3 to 10, so the process returns to HOLD;
                        // checkConnectionHealth handles that HOLD.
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

                AppLog.LogSink logLevel8 = AppLog.sink;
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

                AppLog.LogSink logLevel3 = AppLog.sink;
                if (logLevel3 != null) {
                    logLevel3.log(3, str2, "no network, already paused");
                }
            }
        }
    }

    /**
     * Picks the Backoff. When the state machine wants a retry and is at state 10, it uses
     * DEFAULT_RETRY: 1500 ms, then suspension postponed 8500 ms. Every other case uses
     * longTimeout: 1500 ms, then immediate suspension.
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

    /**
     * Runs on each connectivity change. Untrusted networks start the retry path, and the tunnel is
     * rebuilt for the new network. Then either the process is nudged (network-change, SIGUSR1) or
     * a restart already under way is logged, and finally a held queue gets a chance to resume.
     */
    @Override
    public final void onConnectionStateChanged(NetworkMonitor monitor, int flags) {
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
        // Bit 1 of flags gates the change handling below, and bit 2 keeps the pending protocols
        // and state code as they are.
        if ((flags & 1) != 0) {
            int step = counterB + 123;
            counterA = step % 128;
            handleChange = step % 2 != 0;
        }
        if (handleChange) {
            boolean keepProtocols = (flags & 2) != 0;
            if (!keepProtocols) {
                int step = counterA + 123;
                counterB = step % 128;
                // A fresh network asks for UDP remotes first and TCP second; handleResolvedAddress
                // enforces this order.
                pendingProtocols.clear();
                pendingProtocols.add("udp");
                pendingProtocols.add("tcp");
                eventSink.resetStateCode();
                if (step % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
            }
            // Interfaces, routes and bypass rules can change with the network, so the configurator
            // is rebuilt before any restart.
            updateTunnelFor("network change");
            // In state 10 with a retry wanted, the process is told about the change instead of
            // being restarted.
            if (eventSink.shouldRetry() && eventSink.readStateCode() == 10) {
                int step = counterA + 39;
                counterB = step % 128;
                int code = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 14;
                byte key = (byte) ((ViewConfiguration.getScrollDefaultDelay() >> 16) + 49);
                Object[] dec = new Object[1];
                decryptString(code, key, new char[0], dec);
                String tag = ((String) dec[0]).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    int next = counterB + 29;
                    counterA = next % 128;
                    sink.log(next % 2 == 0 ? 4 : 3, tag, "peer-id, udp, no reconnect");
                }
                commandQueue.enqueueLabel("network-change");
            } else if (!keepProtocols) {
                // State 2 means a restart is already in progress, so only the reason is logged.
                if (eventSink.readStateCode() == 2) {
                    String msg = "network change"
                            + (commandQueue.isPaused() ? " while paused" : ", already restarting");
                    long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
                    int code = 15 - (zoomTimeout < 0L ? -1 : zoomTimeout == 0L ? 0 : 1);
                    byte key = (byte) ((ViewConfiguration.getJumpTapTimeout() >> 16) + 49);
                    Object[] dec = new Object[1];
                    decryptString(code, key, new char[0], dec);
                    String tag = ((String) dec[0]).intern();
                    AppLog.LogSink sink = AppLog.sink;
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
                    AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(3, tag, "network change, restart needed");
                    }
                    // Any other state needs a restart, so SIGUSR1 goes to the head of the queue.
                    commandQueue.sendUsr1();
                }
            }
        }
        // Runs whichever branch was taken, so a held queue resumes as soon as canResume allows.
        commandQueue.resumeIfAllowed();
    }

    /**
     * Called by evaluateWifiTrust on a trusted network when connection's count is 6 or 1. With no
     * network it marks no-internet; in state 10 it republishes activeRemote; in state 11 it does
     * nothing; any other state gets SIGUSR1.
     */
    private void handleNetworkState() {
        if (connection2.getStatusCode() < 0) {
            connection.setNoInternet();
            return;
        }
        int state = eventSink.readStateCode();
        if (state != 10) {
            if (state != 11) {
                int step = counterA + 95;
                counterB = step % 128;
                commandQueue.sendUsr1();
                int next = counterA + 53;
                counterB = next % 128;
            }
            return;
        }
        int step = counterB + 123;
        counterA = step % 128;
        connection.setSessionInfo(activeRemote);
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Returns false when the current network must not be tunnelled under the enabled, non-default
     * policy: no network, a type the policy lacks, or an identified, non-open Wi-Fi that is
     * excluded or trusted. Every other case, including a disabled policy and an unreadable SSID,
     * returns true after cancelling a pending 1002 retry.
     */
    private boolean evaluateWifiTrust() {
        CharTransform policy = CharTransform.getInstance5();
        if (policy.isEnabled() && !policy.isDefault()) {
            int step = counterB + 19;
            counterA = step % 128;
            int type = connection2.getStatusCode();
            if (step % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            // A negative status code from the monitor means no network, which is treated as
            // untrusted, so the retry path suspends.
            if (type < 0) {
                int next = counterA + 49;
                counterB = next % 128;
                return false;
            }
            // mapState turns the type into one bit, so Wi-Fi (1) is tested as bit 2 and ethernet
            // (9) as bit 4.
            if (!policy.hasType(mapState(type))) {
                return false;
            }
            // Only Wi-Fi goes on to the SSID checks; an included mobile or ethernet network is
            // trusted as is.
            if (type == 1) {
                int next = counterA + 17;
                counterB = next % 128;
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
                // The SSID is read only when some Wi-Fi is excluded or trusted networks are to be
                // left out.
                if (restricted) {
                    String ssid = WifiNetInfo.getCurrentSsid();
                    // Open networks are never trusted by SSID, even when listed, so they stay
                    // tunnelled.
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
                        // The SSID could not be read although lists exist. The location permission
                        // state is logged, and the method falls through to true, keeping the VPN
                        // on.
                        String msg = "Failed to identify current wifi: permission = "
                                + Network2.hasFineLocation(builderFactory.getVpnService());
                        long actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                        int code = (actionTimeout < 0L ? -1 : actionTimeout == 0L ? 0 : 1) + 13;
                        long nanos = SystemClock.elapsedRealtimeNanos();
                        byte key = (byte) ((nanos < 0L ? -1 : nanos == 0L ? 0 : 1) + 48);
                        Object[] dec = new Object[1];
                        decryptString(code, key, new char[0], dec);
                        String tag = ((String) dec[0]).intern();
                        AppLog.LogSink sink = AppLog.sink;
                        if (sink != null) {
                            int following = counterA + 119;
                            counterB = following % 128;
                            sink.log(following % 2 == 0 ? 5 : 2, tag, msg);
                        }
                    }
                }
            }
        }
        // A trusted network cancels any pending retry or suspension message.
        handler.removeMessages(1002);
        int networkState = connection.getCount();
        if (networkState == 6 || networkState == 1) {
            handleNetworkState();
        }
        return true;
    }

    /**
     * Either posts message 1002 carrying schedule, or suspends at once. A null schedule, counts 0,
     * 4 or 5, or state code 0 suspend; otherwise 1002 is posted after initialDelay unless an equal
     * one is pending. At count 6, a held queue with no open TunnelSession descriptor only cancels
     * 1002.
     */
    private void scheduleRetry(Backoff schedule) {
        int state = connection.getCount();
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
        if (schedule != null && schedule.initialDelay > 0L && state != 0 && state != 4
                && state != 5 && eventSink.readStateCode() != 0) {
            // hasMessages matches on the Backoff object too, so DEFAULT_RETRY and longTimeout can
            // each have one pending message and repeated calls do not reset the timer.
            if (!handler.hasMessages(1002, schedule)) {
                int step = counterA + 35;
                counterB = step % 128;
                if (step % 2 != 0) {
                    Message message = handler.obtainMessage(20868, schedule);
                    handler.sendMessageDelayed(message, schedule.initialDelay);
                    return;
                }
                // onRetryMessage receives the Backoff as msg.obj and re-checks trust once the
                // delay ends.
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
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(3, tag, "Suspending for current network");
            }
            // Suspension: cancel retries, mark the connection suspended and close the
            // TunnelSession. Unless the state code is 0 or the queue is held, SIGUSR1 is also
            // sent.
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
     * Despite its name, this always suspends, because scheduleRetry takes its suspend branch for a
     * null schedule.
     */
    private void resumeWithoutDelay() {
        int step = counterA + 97;
        counterB = step % 128;
        scheduleRetry((Backoff) null);
        int next = counterA + 19;
        counterB = next % 128;
    }

    /**
     * Re-applies the network policy. A trusted network resumes a held queue; an untrusted one
     * suspends at once, with no Backoff.
     */
    private void onNetworkPolicyChanged() {
        int step = counterA + 61;
        counterB = step % 128;
        int code = ImageFormat.getBitsPerPixel(0) + 15;
        byte key = (byte) (49 - KeyEvent.keyCodeFromString(""));
        Object[] dec = new Object[1];
        decryptString(code, key, new char[0], dec);
        String tag = ((String) dec[0]).intern();
        AppLog.LogSink sink = AppLog.sink;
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
     * Handles message 1002. A trusted network just resumes the queue. Otherwise a Backoff with
     * maxDelay above 0 suspends and re-posts an empty 1002 after maxDelay, and any other message
     * suspends fully.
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
            if (!isBackoff) {
                handler.removeMessages(1002);
                resumeWithoutDelay();
                return;
            }
            int following = counterA + 65;
            counterB = following % 128;
            long delay = ((Backoff) obj).maxDelay;
            // With DEFAULT_RETRY, the first 1002 marks the connection suspended and posts an empty
            // 1002 for 8500 ms later; that one, still untrusted, takes the branch below and closes
            // the session.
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
                AppLog.LogSink sink = AppLog.sink;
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
        // The network became trusted while the message was pending, so nothing is suspended.
        commandQueue.resumeIfAllowed();
    }

    /**
     * Runs on API 29 and above only. Sets the tunnel controller's state to show why trusted Wi-Fi
     * matching cannot work: 2 when location permission or location services are missing, 1 when
     * the fine-location op returns 1. It clears to 0 when the SSID is readable or no trusted list
     * is used.
     */
    private void handleWifiChange(NetworkMonitor.ConnectionState state) {
        if (Build.VERSION.SDK_INT >= 29) {
            boolean locationMissing = !(Network2.hasFineLocation(getContext())
                    && Network2.isLocationEnabled(getContext()));
            boolean ssidUnreadable;
            // The op is checked only when permission and location are present. An op value of 1
            // also counts as unreadable.
            if (!locationMissing && Network2.getFineLocationOpWith(getContext(), appOps) != 1) {
                int step = counterB + 29;
                counterA = step % 128;
                ssidUnreadable = false;
            } else {
                ssidUnreadable = true;
            }
            if (ssidUnreadable && connection.isEnabled()
                    && !PrefsStore.getStringSet("settings_trusted_wifis").isEmpty()) {
                // The state is set only after the monitor reports at least one attempt. With zero
                // attempts, nothing changes.
                if (state.getAttempts() > 0) {
                    int code = Gravity.getAbsoluteGravity(0, 0) + 14;
                    double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                    byte key = (byte) ((degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1) + 49);
                    Object[] dec = new Object[1];
                    decryptString(code, key, new char[0], dec);
                    String tag = ((String) dec[0]).intern();
                    AppLog.LogSink sink = AppLog.sink;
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
                builderFactory.getTunnelController().setState(0);
            }
        }
    }

    /**
     * Watches fine-location changes for this package only. When the op returns 0 for this package,
     * trust is re-evaluated on the handler thread, since SSID matching may work now.
     */
    @Override
    public final void onOpChanged(String op, String packageName) {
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
            // Posting runs the check on the handler thread, which keeps it in line with the rest
            // of the state handling.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (owner.evaluateWifiTrust()) {
                        owner.updateTunnelFor("ssid access allowed");
                        return;
                    }
                    owner.onNetworkPolicyChanged();
                }
            });
            int i2 = counterB + 79;
            counterA = i2 % 128;
            int i3 = i2 % 2;
        }
    }

    /**
     * Every Wi-Fi change rebuilds local routes. The SSID permission state is re-checked only when
     * wasOn is true.
     */
    @Override
    public final void onWifiChanged(NetworkMonitor.ConnectionState connectionState, boolean wasOn) {
        int i = counterA + 19;
        counterB = i % 128;
        if (i % 2 != 0) {
            updateTunnelFor("local routing on wifi change");
            int length = ((Object[]) null).length;
            if (!wasOn) {
                return;
            }
        } else {
            updateTunnelFor("local routing on wifi change");
            if (!wasOn) {
                return;
            }
        }
        int i2 = counterB + 13;
        counterA = i2 % 128;
        if ((i2 % 2 == 0 ? '\n' : '9') != '9') {
            handleWifiChange(connectionState);
            int length = ((Object[]) null).length;
            return;
        }
        handleWifiChange(connectionState);
    }

    /**
     * Local routes can depend on ethernet, so the configurator is rebuilt.
     */
    @Override
    public final void onEthernetChanged() {
        int i = counterA + 23;
        counterB = i % 128;
        boolean z = i % 2 == 0;
        updateTunnelFor("local routing on ethernet change");
        int i2 = counterA + 111;
        counterB = i2 % 128;
        if ((i2 % 2 != 0 ? '\n' : 2) != '\n') {
            return;
        }
        ((Object) null).hashCode();
    }

    /**
     * Peer-to-peer changes also alter local routes, so the same rebuild runs.
     */
    @Override
    public final void onP2pChanged() {
        int i = counterB + 37;
        counterA = i % 128;
        if ((i % 2 != 0 ? 'T' : ';') == ';') {
            updateTunnelFor("P2P change");
            int i2 = 10 / 0;
        } else {
            updateTunnelFor("P2P change");
        }
        int i3 = counterB + 91;
        counterA = i3 % 128;
        if (i3 % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    /**
     * When the link goes down and networking is still allowed, pending and current commands are
     * dropped, so stale replies cannot be matched to them.
     */
    @Override
    public final void onLinkDown(boolean allowsNet) {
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

    /**
     * Treated as a policy change: the trust decision is made again for whatever network remains.
     */
    @Override
    public final void onDisconnected() {
        int i = counterA + 59;
        counterB = i % 128;
        int i1 = i % 2;
        onNetworkPolicyChanged();
        int i2 = counterA + 67;
        counterB = i2 % 128;
        if ((i2 % 2 != 0 ? 'P' : 'E') != 'E') {
            int i3 = 96 / 0;
        }
    }

    /**
     * Runs when the process disconnects from its server. It tries to adopt the current
     * configurator, forgets pending protocols, snapshots the current remote into activeRemote,
     * and, for counts other than 1 and 6, publishes that snapshot to connection.
     */
    @Override
    public final void onDisconnect() {
        applyTunnel(this.routeTable, "change while connecting");
        this.pendingProtocols.clear();
        this.activeRemote = new PendingNotice(this.currentNotice, this.currentNotice.name);

        int c = this.connection.getCount();
        if (c != 1) {
            int i = counterA + 93;
            counterB = i % 128;
            if (i % 2 != 0 ? c != 106 : c != 6) {
                this.connection.setSessionInfo(this.activeRemote);
            }
        }
        int i3 = counterB + 63;
        counterA = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Runs on each state change with reason s. The configurator is replaced with an empty one, so
     * the next NEED-OK requests rebuild the routes. Reconnect reasons may queue a protocol to
     * retry. Every path ends with a schedule(79200) call on the monitor.
     */
    @Override
    public final void onStateChanged(String s, int connectionState) {
        this.routeTable = new TunnelConfigurator(this.builderFactory.newBuilder(), this.connection2);

        // A server-pushed reset retries the same protocol. It is queued only when nothing else is
        // pending, and activeRemote is cleared.
        if (this.activeRemote != null && "server-pushed-connection-reset".equals(s)) {
            if (this.pendingProtocols.isEmpty()) {
                this.pendingProtocols.add(this.activeRemote.code);
            }
            this.activeRemote = null;
        } else {
            // A ping-restart in states 6 to 9 retries the current remote's protocol, again only
            // when nothing is pending. With no current remote, only the monitor is scheduled.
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
                            ComponentKey key = this.currentNotice;
                            int length = ((Object[]) null).length;
                            if (key == null) {
                                AppController.getMonitor().schedule(79200L);
                                return;
                            }
                        } else if (this.currentNotice == null) {
                            AppController.getMonitor().schedule(79200L);
                            return;
                        }
                        if ((this.pendingProtocols.isEmpty() ? 'c' : '/') != '/') {
                            this.pendingProtocols.add(this.currentNotice.code);
                            int i5 = counterB + 67;
                            counterA = i5 % 128;
                            int i6 = i5 % 2;
                        }
                        AppController.getMonitor().schedule(79200L);
                        return;
                    }
                }
            }
            ComponentKey remote = this.activeRemote;
            // A connection reset on a TCP remote holds the queue for one second, unless it is
            // already held.
            if (remote != null && "tcp".equals(remote.code) && "connection-reset".equals(s)) {
                int i7 = counterA + 61;
                counterB = i7 % 128;
                int i8 = i7 % 2;
                if (!this.commandQueue.isPaused()) {
                    this.commandQueue.pauseFor(1);
                }
            }
        }
        AppController.getMonitor().schedule(79200L);
    }

    /**
     * A failed health check in state 10 restarts the process through SIGUSR1.
     */
    @Override
    public final void onHealthResult(boolean connected) {
        if (!connected && this.eventSink.readStateCode() == 10) {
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

    /**
     * Drains queued lines first, so the state code read next is current. Only states 3 to 10
     * inclusive get SIGUSR1, and sendUsr1 drops it while the queue is held or stopped.
     */
    private void tryAutoStop() {
        drainMessageQueue();
        int state = this.eventSink.readStateCode();
        if (state >= 3 && state <= 10) {
            int i2 = counterA + 103;
            counterB = i2 % 128;
            if (i2 % 2 != 0) {
                this.commandQueue.sendUsr1();
                int i3 = 11 / 0;
            } else {
                this.commandQueue.sendUsr1();
            }
        }
        int i = counterA + 47;
        counterB = i % 128;
        int i1 = i % 2;
    }

    /**
     * Stops the queue for good and sends SIGTERM. Returns false when the queue was already stopped
     * or the signal could not be sent.
     */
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
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, str, "signalStop");
        }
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
     * Drains pending lines, then restarts the process with SIGUSR1. scheduleRetry calls it after
     * suspending a running session.
     */
    private void resetSession() {
        int i = counterB + 117;
        counterA = i % 128;
        if (i % 2 == 0) {
            drainMessageQueue();
            this.commandQueue.sendUsr1();
            int i2 = 12 / 0;
            return;
        }
        drainMessageQueue();
        this.commandQueue.sendUsr1();
    }

    /**
     * Reports totals as baseline plus session count: with bootTime 1000 and a BYTECOUNT of
     * 500,200, connection receives 1500 and creationTime plus 200.
     */
    private void sendTrafficStats(boolean isDaemon) {
        int i = counterB + 111;
        counterA = i % 128;
        if (!(i % 2 != 0)) {
            this.connection.updateTraffic(this.lastEventTime & this.bootTime, this.bytesOut ^ this.creationTime, isDaemon);
        } else {
            this.connection.updateTraffic(this.bootTime + this.lastEventTime, this.creationTime + this.bytesOut, isDaemon);
        }
        // Called for its side effect: an expired subscription stops the queue here. The result is
        // ignored.
        isSubscriptionValid();
    }

    /**
     * True while the configuration reports an active subscription. Otherwise the queue is stopped
     * with SIGTERM once; later calls on a stopped queue return false without logging again.
     */
    private boolean isSubscriptionValid() {
        int i = counterB + 101;
        counterA = i % 128;
        int i2 = i % 2;
        if (!(AppController.getConfig().isActive())) {
            int i3 = counterA + 85;
            counterB = i3 % 128;
            if (i3 % 2 == 0) {
                if (this.commandQueue.isStopped()) {
                    return false;
                }
            } else {
                boolean grace = this.commandQueue.isStopped();
                ((Object) null).hashCode();
                if (grace) {
                    return false;
                }
            }

            Object[] out = new Object[1];
            decode(TextUtils.getTrimmedLength("") + 14,
                    (byte) (49 - ((android.os.Process.getThreadPriority(0) + 20) >> 6)), new char[0], out);
            String str = ((String) out[0]).intern();
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(4, str, "Subscription status: expired");
            }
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

    /**
     * Adds a line to the queue and posts message 1001 for the handler thread. Taking the lock with
     * stopNotification keeps the state-3 check and the cancel together.
     */
    private void queueMessage(String str) {
        synchronized (this) {
            stopNotification();
            this.messageQueue.add(str);
            this.handler.sendEmptyMessage(1001);
        }
    }

    /**
     * Message 1001 drains lines, 1002 runs the retry check with its Backoff, and 1003 rebuilds the
     * tunnel when bypass apps changed. false sends other codes back to Handler's own handling.
     */
    @Override
    public final boolean handleMessage(Message msg) {
        int i = counterA + 55;
        counterB = i % 128;
        if (i % 2 == 0) {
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
                onRetryMessage(msg);
                return true;
            case 1003:
                // rebuildIfChanged returns the candidate that applyTunnel judges; a null result
                // leaves the tunnel as is.
                applyTunnel(this.routeTable.rebuildIfChanged(this.builderFactory.newBuilder()), "bypass-apps change");
                return true;
            default:
                return false;
        }
    }

    /**
     * Feeds a status line to the state machine after cancelling a pending resolve in state 3.
     * stop() and SignalCheck use it.
     */
    private void stopRouting(String str) {
        int i = counterA + 87;
        counterB = i % 128;
        boolean z = i % 2 != 0;
        stopNotification();
        this.eventSink.updateState(str);
        int i2 = counterA + 109;
        counterB = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * State 3 has a resolve pending in the notifier; any new line or state change cancels it.
     */
    private void stopNotification() {
        synchronized (this) {
            if (this.eventSink.readStateCode() == 3) {
                this.notifier.cancelPending();
            }
        }
    }

    /**
     * Processes every queued line in arrival order on the calling thread. A nested call made while
     * a drain runs returns at once, and the outer loop then polls the lines that call would have
     * handled.
     */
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
        // blocked is set before the first poll and cleared only when the queue is empty.
        this.blocked = true;
        String poll = this.messageQueue.poll();
        while (true) {
            if ((poll != null ? 'a' : '#') != 'a') {
                this.blocked = false;
                return;
            }
            int i5 = counterB + 13;
            counterA = i5 % 128;
            boolean z = i5 % 2 == 0;
            processMessage(poll);
            poll = this.messageQueue.poll();
            if (z) {
                int length = ((Object[]) null).length;
            }
        }
    }

    /**
     * Prepares to release HOLD. Needs an enabled VPN, a queue that is not stopped, a trusted
     * network and a connected monitor; it also opens a blocking tunnel when configured to. Returns
     * true after handing the server to connection.
     */
    private boolean startTunnel() {
        int step = counterB + 119;
        counterA = step % 128;
        int parity = step % 2;
        if (connection.isEnabled() && !commandQueue.isStopped()) {
            // On an untrusted network the 1500 ms longTimeout suspension is scheduled, and the
            // caller holds the queue.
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
            blockingCheck: {
                // With the kill-switch preference on and no tunnel open yet, checkRouteReady opens
                // one, so traffic is held while the process connects.
                if (allowBypass) {
                    int bypassStep = counterA + 25;
                    counterB = bypassStep % 128;
                    int bypassParity = bypassStep % 2;
                    if (!initStatics().hasOpenDescriptor()) {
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
                        AppLog.LogSink sink = AppLog.sink;
                        if (sink != null) {
                            // A failed blocking tunnel is logged at level 6, but startup
                            // continues.
                            sink.log(6, tag, "Failed to open blocking TUN");
                        }
                    }
                }
            }
            // Without a network the process is not released; connection is marked no-internet.
            if (!connection2.isConnected()) {
                connection.setNoInternet();
                return false;
            }
            removeListener();
            return true;
        }
        return false;
    }

    /**
     * Handles ">HOLD". Checks the subscription, prepares the tunnel and may hold the queue to slow
     * repeated failures. Then it clears the queue and enqueues "state 1 on", "bytecount 20" and
     * "hold release". Those sit in pending while the queue is held and are sent once it resumes.
     */
    private void checkConnectionHealth() {
        int step = counterB + 87;
        counterA = step % 128;
        int parity = step % 2;
        boolean enabled = connection.isEnabled();
        // When the VPN is disabled and the queue is not stopped, the process is terminated below
        // instead.
        if (enabled || commandQueue.isStopped()) {
            if (!isSubscriptionValid()) {
                return;
            }

            // A failed start holds the queue with no timer, so only resumeIfAllowed from a
            // callback brings it back.
            if (!startTunnel()) {
                int pauseStep = counterB + 55;
                counterA = pauseStep % 128;
                int pauseParity = pauseStep % 2;
                commandQueue.pause();
            } else if (eventSink.getStateCode() >= 6) {
                int stateCode2 = eventSink.getStateCode();
                // An even state code of 6 or more with the screen off holds for about 240 s, or
                // 450 s from state 20 on, with jitter.
                if (stateCode2 % 2 == 0 && connection2.isScreenOff()) {
                    int tagLength = View.MeasureSpec.getMode(0) + 14;
                    byte tagKey = (byte) ((ViewConfiguration.getEdgeSlop() >> 16) + 49);
                    char[] chars = {};
                    Object[] decoded = new Object[1];
                    decodeString(tagLength, tagKey, chars, decoded);
                    String tag = ((String) decoded[0]).intern();
                    AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(3, tag, "connections keep failing, screen is off --> pause");
                    }
                    commandQueue.scheduleWithJitter(stateCode2 < 20 ? 240 : 450);
                } else if (connection2.isScreenOff()) {
                    // With the screen off and the last remote handled 4 s ago, duration is 4 and
                    // the queue is held for 6 s, so attempts are at least 10 s apart.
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
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(5, tag, "process keeps restarting --> pause");
                    int logStep = counterA + 119;
                    counterB = logStep % 128;
                    int logParity = logStep % 2;
                }
                // Quick restarts by the 180 measure hold the queue about 900 s with the screen
                // off, or 30 s otherwise.
                commandQueue.scheduleWithJitter(connection2.isScreenOff() ? 900 : 30);
            }

            // Commands from the previous run are dropped; the held or idle flags are left as they
            // are.
            commandQueue.reset();
            // The state command's output lines are collected in entries and replayed into the
            // state machine when END arrives.
            commandQueue.enqueue(new Condition("state 1 on") {

                @Override
                public final boolean isDeferred() {
                    super.isDeferred();
                    for (String entry : entries)
                        eventSink.updateState(entry);
                    return false;
                }

            });
            // The process then reports traffic every 20 seconds as ">BYTECOUNT" lines.
            commandQueue.enqueueLabel("bytecount 20");
            // Queued last, so the process leaves HOLD only after state and byte counts are set up.
            commandQueue.enqueueLabel("hold release");
            return;
        }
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
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(5, tag, "terminate for vpn off");
        }
        // SIGTERM through stop(); the queue accepts nothing afterwards.
        commandQueue.stop();
    }

    /**
     * Handles one line from the process. Notifications have the form ">NAME:argument" and are
     * answered here. Other lines are replies to the current command and go to CommandQueue, except
     * PROTECTFD and OPENTUN, which also trigger work here.
     */
    private void processMessage(String line) {
        int step = counterB + 89;
        counterA = step % 128;
        int parity = step % 2;
        // Lines that arrive after the socket server stopped are logged and dropped.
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
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(3, tag, "processMessage (thread gone, ignore): "+line);
            }
            return;
        }
        // Any line ends a pending resolve in state 3.
        stopNotification();
        message: {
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
            // Splitting at the first colon only keeps colons inside the argument:
            // ">STATE:1,CONNECTED" gives cmd "STATE" and arg "1,CONNECTED".
            String[] tmp = line.split(":", 2);
            String cmd = tmp[0].substring(1), arg = tmp[1];
            // In state 99, NEED-OK, NEED-CERTIFICATE and REMOTE requests are ignored and get no
            // reply.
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
            // BYTECOUNT and PK_SIGN lines are not logged here; PK_SIGN logs its own text without
            // the payload.
            if (!(cmd.equals("BYTECOUNT")) && !(cmd.equals("PK_SIGN"))) {
                long uptime = SystemClock.uptimeMillis();
                int tagLength = (uptime < 0L ? -1 : uptime == 0L ? 0 : 1) + 13;
                byte tagKey = (byte) ((ViewConfiguration.getMinimumFlingVelocity() >> 16) + 49);
                char[] chars = {};
                Object[] decoded = new Object[1];
                decodeString(tagLength, tagKey, chars, decoded);
                String tag = ((String) decoded[0]).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, tag, "processMessage: "+line);
                }
            }
            switch (cmd) {

                case "PK_SIGN": {
                    // The -1 limit keeps empty fields. Field 0 is the Base64 payload, so the log
                    // shows only the later options.
                    List<String> parts = Arrays.asList(arg.split(",", -1));
                    String text = "PK_SIGN:" + parts.stream().skip(1L).collect(Collectors.toList());
                    float scrollFriction = ViewConfiguration.getScrollFriction();
                    int tagLength = 15 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1);
                    byte tagKey = (byte) (49 - TextUtils.indexOf("", "", 0));
                    char[] chars = {};
                    Object[] decoded = new Object[1];
                    decodeString(tagLength, tagKey, chars, decoded);
                    String tag = ((String) decoded[0]).intern();
                    AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        int signStep = counterB + 99;
                        counterA = signStep % 128;
                        int signParity = signStep % 2;
                        sink.log(3, tag, text);
                    }
                    // An empty string comes back on any signing failure.
                    final String signed = signRequest(parts);
                    // The reply goes at the head of the queue as one command, signature then
                    // "END". If the queue is held or stopped it is dropped.
                    commandQueue.requeueFirst(new Condition(""+signed+"\nEND") {
                        @Override
                        final boolean allowsRetry() {
                            // After SUCCESS in state 10, a ReplyTask is posted 500 ms later.
                            if (eventSink.readStateCode() == 10)
                                handler.postDelayed(new ReplyTask(this), 500L);
                            return super.allowsRetry();
                        }
                    });
                    return;
                }

                case "HOLD": {
                    // HOLD is where the process waits for release.
                    checkConnectionHealth();
                    return;
                }

                case "INFO": {
                    // Marks the process as having started.
                    active = true;
                    return;
                }

                case "REMOTE": {
                    int remoteStep = counterA + 47;
                    counterB = remoteStep % 128;
                    if (remoteStep % 2 != 0) {
                        handleNeedOk(arg);
                        return;
                    }
                    // The argument is "host,port,protocol", parsed by ComponentKey.
                    handleResolvedAddress(arg);
                    return;
                    }

                case "STATE": {
                    // STATE lines go straight to the state machine.
                    eventSink.updateState(arg);
                    return;
                }

                case "FATAL": {
                    int fatalStep = counterA + 61;
                    counterB = fatalStep % 128;
                    int fatalParity = fatalStep % 2;
                    // The establish-failure marker takes precedence, so a later FATAL does not
                    // overwrite the label openTunnel counts.
                    if (!"_establish==null_".equals(currentNetwork)) {
                        currentNetwork = arg;
                    }
                    return;
                }

                case "BYTECOUNT": {
                    int countStep = counterA + 67;
                    counterB = countStep % 128;
                    if (countStep % 2 != 0) return;
                    // Needs two fields, in and out. A non-numeric field throws
                    // NumberFormatException out of processMessage.
                    String[] parts = arg.split(",", -1);
                    if (parts.length < 2) return;
                    lastEventTime = Long.parseLong(parts[0]);
                    bytesOut = Long.parseLong(parts[1]);
                    sendTrafficStats(false);
                    return;
                }

                case "NEED-OK": {
                    // NEED-OK asks the app to set up or open the interface.
                    handleNeedOk(arg);
                    return;
                }

                case "NEED-CERTIFICATE": {
                    // The process asks for the client certificate; the reply goes at the head of
                    // the queue.
                    final String encoded = encodeCertificate();
                    commandQueue.requeueFirst(new Condition("certificate\n"+encoded+"\nEND"));
                    return;
                }

            default: {
                // Unknown notifications are ignored.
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
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, tag, "processMessage: "+line);
        }
        // The process has protected its sockets. The health-check task fires 1500 ms after the
        // session timestamp: 400 ms elapsed gives 1100 ms, 2000 ms gives 0.
        if (line.startsWith("PROTECTFD:")) {
            long delay = Math.min(1500L - TimeUtil.elapsedSince(initStatics().getTimestamp()), 1500L);
            handler.removeCallbacks(dispatchTask);
            handler.postDelayed(dispatchTask, Math.max(delay, 0L));
            // The reply also completes the current command.
            commandQueue.markDone();
            return;
        }
        if (line.startsWith("OPENTUN:")) {
            int tunStep = counterA + 33;
            counterB = tunStep % 128;
            if (tunStep % 2 == 0) {
                commandQueue.markDone();
                updateTunnelFor("tunnel-change");
                return;
            }
            // The command is complete, and the tunnel is rebuilt for the new routes.
            commandQueue.markDone();
            updateTunnelFor("tunnel-change");
            int length = ((Object[]) null).length;
            return;
        }
        // SUCCESS calls the command's allowsRetry hook before the next command is sent.
        if (line.startsWith("SUCCESS:")) {
            commandQueue.markDone();
            return;
        }
        if (line.startsWith("ERROR:")) {
            int errorStep = counterB + 43;
            counterA = errorStep % 128;
            int errorParity = errorStep % 2;
            // ERROR drops the current command without a hook and sends the next.
            commandQueue.markFailed();
            return;
        }
        if (line.startsWith("END")) {
            // END calls the command's isDeferred hook on its collected lines.
            commandQueue.markEnd();
            return;
        }
        // Any other line is output of the current command.
        commandQueue.appendOutput(line);
    }

    /**
     * Signs or encrypts the Base64 payload in params[0] with the private key, following the
     * options in params. Results and errors come back as Base64 or an empty string; only the
     * exceptions listed in the catch are turned into an empty string.
     */
    private String signRequest(List<String> params) {
        try {
            byte[] payload = Base64.decode(params.get(0), 0);
            // The counter-dependent branches inside these lambdas deliberately throw at runtime.
            String hash = (String) params.stream().filter(p -> {
                int step = counterA + 53;
                counterB = step % 128;
                boolean isHash = isHashAlgParam(p);
                if (step % 2 != 0) {
                    int trap = 71 / 0;
                }
                int nextStep = counterA + 53;
                counterB = nextStep % 128;
                if (nextStep % 2 != 0) {
                    int trap = ((Object[]) null).length;
                    return isHash;
                }
                return isHash;
            }).map(p -> {
                int step = counterB + 3;
                counterA = step % 128;
                String stripped;
                if (step % 2 == 0) {
                    stripped = stripPrefix(p);
                    int trap = 23 / 0;
                } else {
                    stripped = stripPrefix(p);
                }
                counterA = (counterB + 19) % 128;
                return stripped;
            }).findFirst().orElse("");
            // "data=message" asks for a signature that computes its own digest; otherwise the
            // payload is already a digest, and it is encrypted raw.
            if (params.contains("data=message")) {
                Signature signer;
                if (params.contains("RSA_PKCS1_PSS_PADDING")) {
                    // The hash name comes from "hashalg=SHA256" and the like, so the algorithm
                    // becomes "SHA256withRSA/PSS".
                    signer = Signature.getInstance(hash + "withRSA/PSS");
                    int digestKind;
                    switch (hash) {
                        case "SHA256":
                            digestKind = 0;
                            break;
                        case "SHA384": {
                            int step = counterB + 51;
                            counterA = step % 128;
                            digestKind = step % 2 != 0 ? 1 : 0;
                            break;
                        }
                        case "SHA512":
                            counterA = (counterB + 27) % 128;
                            digestKind = 2;
                            break;
                        default:
                            digestKind = -1;
                            break;
                    }
                    PSSParameterSpec pssParams;
                    if (digestKind == 0) {
                        // The PSS salt defaults to the digest length: 32 bytes for SHA-256, 48 for
                        // SHA-384 and 64 for SHA-512. Other hashes leave the spec null.
                        pssParams = new PSSParameterSpec("SHA-256", "", MGF1ParameterSpec.SHA256, 32, 1);
                    } else {
                        counterB = (counterA + 109) % 128;
                        if (digestKind != 1) {
                            if (digestKind != 2) {
                                pssParams = null;
                            } else {
                                pssParams = new PSSParameterSpec("SHA-512", "", MGF1ParameterSpec.SHA512, 64, 1);
                            }
                        } else {
                            pssParams = new PSSParameterSpec("SHA-384", "", MGF1ParameterSpec.SHA384, 48, 1);
                            counterB = (counterA + 15) % 128;
                        }
                    }
                    if (pssParams != null) {
                        int step = counterB + 115;
                        counterA = step % 128;
                        boolean saltMax;
                        if (step % 2 != 0) {
                            saltMax = params.contains("saltlen=max");
                        } else {
                            saltMax = params.contains("saltlen=max");
                            int trap = ((Object[]) null).length;
                        }
                        if (saltMax) {
                            // Largest salt the key's modulus allows for this digest
                            Cipher tempCipher = Cipher.getInstance("RSA");
                            tempCipher.init(1, this.privateKey);
                            // For a 2048-bit key the RSA output is 256 bytes, so (2048 - 1) / 8
                            // rounds up to 256, minus 32 for SHA-256 and 2, giving a 222-byte
                            // salt.
                            int saltLength = (int) (Math.ceil(((tempCipher.getOutputSize(0) << 3) - 1) / 8.0)
                                    - pssParams.getSaltLength() - 2.0);
                            pssParams = new PSSParameterSpec(pssParams.getDigestAlgorithm(), pssParams.getMGFAlgorithm(),
                                    pssParams.getMGFParameters(), saltLength, pssParams.getTrailerField());
                        }
                    }
                    signer.setParameter(pssParams);
                } else {
                    // Only PSS and PKCS#1 v1.5 are accepted for message signing; anything else
                    // throws and becomes an empty reply.
                    if (!params.contains("RSA_PKCS1_PADDING")) {
                        throw new NoSuchPaddingException("Invalid padding mode for digest");
                    }
                    signer = Signature.getInstance(hash + "withRSA");
                }
                signer.initSign(this.privateKey);
                signer.update(payload);
                // Flag 2 is Base64.NO_WRAP, so the signature is one line.
                return Base64.encodeToString(signer.sign(), 2);
            }
            // PSS cannot be applied to a raw digest here, so that combination is refused.
            if (params.contains("RSA_PKCS1_PSS_PADDING")) {
                throw new NoSuchPaddingException("PSS padding requires DigestSign");
            }
            String cipherPadding;
            if (!params.contains("RSA_PKCS1_PADDING")) {
                cipherPadding = "RSA/ECB/NoPadding";
            } else {
                counterA = (counterB + 17) % 128;
                cipherPadding = "";
            }
            // Mode 1 is Cipher.ENCRYPT_MODE; with the private key this produces the raw RSA
            // signature block of the prepared digest.
            Cipher pssCipher = Cipher.getInstance(cipherPadding);
            pssCipher.init(1, this.privateKey);
            String encodedData = Base64.encodeToString(pssCipher.doFinal(payload), 2);
            counterB = (counterA + 19) % 128;
            return encodedData;
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | SignatureException | InvalidAlgorithmParameterException e) {
            long uptime = SystemClock.elapsedRealtimeNanos();
            int tagLength = (uptime < 0L ? -1 : uptime == 0L ? 0 : 1) + 13;
            byte tagSeed = (byte) ((ViewConfiguration.getTapTimeout() >> 16) + 49);
            char[] tagChars = {};
            Object[] decoded = new Object[1];
            decodeString(tagLength, tagSeed, tagChars, decoded);
            String tag = ((String) decoded[0]).intern();
            String stackTrace = Log.getStackTraceString(e);
            AppLog.LogSink logger = AppLog.sink;
            if (logger != null) {
                logger.log(5, tag, stackTrace);
            }
            // The failure is logged at level 5.
            return "";
        }
    }

    /**
     * Drops the first 8 characters, the length of "hashalg=", so it is only applied to parameters
     * isHashAlgParam accepted.
     */
    private static String stripPrefix(String value) {
        counterB = (counterA + 57) % 128;
        String stripped = value.substring(8);
        counterB = (counterA + 79) % 128;
        return stripped;
    }

    private void handleResolvedAddress(final String s) {
        final ComponentKey newIp;
        try {
            newIp = new ComponentKey(s);
        } catch (IllegalArgumentException e) {
            // An argument with fewer than three fields restarts the process instead of getting a
            // reply.
            this.commandQueue.sendUsr1();
            return;
        }
        // The head of pendingProtocols is the wanted protocol. Without one, state 0 falls back to
        // the protocol of the last remote.
        String newProtocol = this.pendingProtocols.peek();
        // the entry that was queued when this lookup started, compared by identity later
        final Object requested = newProtocol;
        if (newProtocol == null && this.activeRemote != null && this.eventSink.readStateCode() == 0) {
            counterA = (counterB + 99) % 128;
            newProtocol = this.activeRemote.code;
        }
        if (newProtocol != null) {
            int i = counterA + 109;
            counterB = i % 128;
            // The three-letter code compares protocol families: "udp6" and "udp" both give "udp".
            boolean matches = newProtocol.equals(newIp.code);
            if (i % 2 != 0) {
                throw new NullPointerException();
            }
            if (!matches) {
                float length = PointF.length(0.0F, 0.0F);
                long uptime = SystemClock.uptimeMillis();
                Object[] out = new Object[1];
                decryptString((length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 14, (byte) (50 - Long.signum(uptime)), new char[]{}, out);
                String tag = ((String) out[0]).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, tag, "skip this address, want " + newProtocol);
                }
                // A mismatch is answered at once, and the process offers its next remote.
                this.commandQueue.enqueueLabel("remote SKIP");
                return;
            }
        }
        // The RESOLVE status line goes through messageQueue, so it is handled after the line being
        // processed now.
        queueMessage(VpnStatus.formatLine("RESOLVE", newIp.name));
        this.currentNotice = newIp;
        this.lastTime = TimeUtil.now();
        int eventstateCode = this.eventSink.readStateCode();
        boolean skipaddr = false;
        resolveFlags: {
            if (this.activeRemote != null) {
                // On devices with an empty manufacturer, addresses seen in early states (below 4)
                // are marked as skippable for the selector.
                if (emptyManufacturer) {
                    int i = counterB + 21;
                    counterA = i % 128;
                    if (i % 2 == 0 ? eventstateCode < 3 : eventstateCode < 4) {
                        skipaddr = true;
                        break resolveFlags;
                    }
                }
                if (this.allowBypass && eventstateCode < 2) {
                    int i = counterB + 83;
                    counterA = i % 128;
                    initStatics();
                    getContext();
                    if (i % 2 == 0) {
                        throw new ArithmeticException("/ by zero");
                    }
                }
            }
            counterB = (counterA + 47) % 128;
        }
        final boolean skip = skipaddr;
        // The second argument is the inverse of the kill-switch preference. The callback may run
        // after later lines were processed, so it re-reads pendingProtocols at that time.
        this.notifier.resolve(newIp.name, !this.allowBypass, skipaddr, new HostResolver.ResolveListener() {

            // The boolean marks a usable result. The selector then picks an address for the port,
            // and the chosen address replaces name in currentNotice.
            @Override
            public final void onResolved(HostResolver.AddressSelector addrSelector, boolean errorcode) {
                KillSwitch.this.lastTime = TimeUtil.now();
                if (errorcode) {
                    String port = newIp.type;
                    InetAddress addrInet = addrSelector.select(port, skip);
                    if (addrInet != null) {
                        String newIpString = addrInet.getHostAddress();
                        KillSwitch.this.commandQueue.enqueueLabel(String.format(Locale.US, "remote MOD %s %s", newIpString, port));
                        newIp.name = newIpString;
                        KillSwitch.this.currentNotice = newIp;
                        if (requested == KillSwitch.this.pendingProtocols.peek()) {
                            KillSwitch.this.pendingProtocols.poll();
                        }
                        return;
                    }
                }
                // A failed lookup or no usable address still answers, so the process is not left
                // waiting for a reply.
                KillSwitch.this.commandQueue.enqueueLabel("remote MOD 0.0.0.0 0");
            }
        });
    }

    /**
     * Selects the "hashalg=" option among PK_SIGN fields.
     */
    private static boolean isHashAlgParam(String key) {
        int i = counterB + 119;
        counterA = i % 128;
        boolean startsWith = key.startsWith("hashalg=");
        if (i % 2 == 0) {
            throw new NullPointerException();
        }
        counterA = (counterB + 63) % 128;
        return startsWith;
    }

    /**
     * Base64 with default flags wraps lines and ends with a newline, so the END marker starts on
     * its own line. A missing or unencodable certificate gives an empty reply.
     */
    private String encodeCertificate() {
        String encoded;
        try {
            encoded = "" + Base64.encodeToString(this.certificate.getEncoded(), 0) + "-----END CERTIFICATE-----";
        } catch (CertificateEncodingException | NullPointerException ex) {
            return "";
        }
        counterB = (counterA + 7) % 128;
        return encoded;
    }

    /**
     * Handles ">NEED-OK" requests of the form "Need 'TYPE' confirmation MSG:data". Each type adds
     * to routeTable or opens the tunnel, and the request is answered with "needok TYPE status". A
     * successful OPENTUN is answered by the descriptor command instead.
     */
    private void handleNeedOk(String newValue) {
        int i = counterA + 81;
        counterB = i % 128;
        Object[] out = new Object[1];
        if (i % 2 == 0) {
            decryptString((KeyEvent.getMaxKeyCode() >> 16) + 14, (byte) (View.getDefaultSize(0, 0) + 49), new char[]{}, out);
        } else {
            decryptString(KeyEvent.getMaxKeyCode() + 46 + 41, (byte) (58 << View.getDefaultSize(1, 0)), new char[]{}, out);
        }
        String AppLog_Tag = ((String) out[0]).intern();
        Matcher matcher = Pattern.compile("Need '([^']+)' confirmation MSG:(.+)").matcher(newValue);
        if (!matcher.find()) {
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(5, AppLog_Tag, "needok handler: Pattern mismatch:" + newValue);
            }
            // A line the pattern cannot read gets no needok reply; SIGUSR1 restarts the process
            // instead.
            this.commandQueue.sendUsr1();
            return;
        }
        String s2 = matcher.group(1);
        String data = matcher.group(2);
        String status = "";
        try {
            if (s2 == null || data == null) {
                throw new IllegalArgumentException();
            }
            int c = -1;
            // Matches the type by hash code and then by equals, so a hash collision cannot pick
            // the wrong case.
            switch (s2.hashCode()) {
                case -2116912211:
                    if (s2.equals("PROTECTFD")) {
                        c = 0;
                    }
                    break;
                case -1929611617:
                    if (s2.equals("IFCONFIG")) {
                        c = 1;
                    }
                    break;
                case -1871803603:
                    if (s2.equals("ROUTE6")) {
                        int i2 = counterA + 45;
                        counterB = i2 % 128;
                        c = i2 % 2 != 0 ? 2 : 4;
                    }
                    break;
                case -1477105907:
                    if (s2.equals("DNSDOMAIN")) {
                        counterB = (counterA + 93) % 128;
                        c = 7;
                    }
                    break;
                case -1056734836:
                    if (s2.equals("DNSSERVER")) {
                        c = 5;
                    }
                    break;
                case -545191069:
                    if (s2.equals("OPENTUN")) {
                        int i2 = counterA + 15;
                        counterB = i2 % 128;
                        c = i2 % 2 != 0 ? 6 : 9;
                    }
                    break;
                case 78166569:
                    if (s2.equals("ROUTE")) {
                        c = 3;
                    }
                    break;
                case 311582071:
                    if (s2.equals("IFCONFIG6")) {
                        c = 2;
                    }
                    break;
                case 801000499:
                    if (s2.equals("PERSIST_TUN_ACTION")) {
                        c = 8;
                        counterA = (counterB + 29) % 128;
                    }
                    break;
                case 2021854672:
                    if (s2.equals("")) {
                        counterB = (counterA + 11) % 128;
                        c = 6;
                    }
                    break;
            }
            switch (c) {
                case 0:
                    // PROTECTFD needs no work here; its empty status is sent below.
                    break;
                case 1: {
                    String[] ifconfig = data.split(" ");
                    // IFCONFIG data is "local netmask mtu mode". Fewer than four fields leave the
                    // address unset, and a bad MTU throws NumberFormatException, which the catch
                    // below handles as an IllegalArgumentException.
                    if (ifconfig.length >= 4) {
                        setLocalAddress(ifconfig[0], ifconfig[1], Integer.parseInt(ifconfig[2]), ifconfig[3]);
                    }
                    break;
                }
                case 2: {
                    String[] ifconfig6 = data.split(" ");
                    if (ifconfig6.length > 0) {
                        counterA = (counterB + 39) % 128;
                        // IFCONFIG6 data is "address/prefix mtu"; the address is added only when
                        // the prefix is present.
                        String[] ipv6 = ifconfig6[0].split("/");
                        if (ipv6.length >= 2) {
                            AppLog.LogSink sink = AppLog.sink;
                            if (sink != null) {
                                sink.log(3, AppLog_Tag, String.format(Locale.US, "add ifconfig6: %s %s", ipv6[0], ipv6[1]));
                            }
                            this.routeTable.addAddress(ipv6[0], Integer.parseInt(ipv6[1]));
                        }
                        if (ifconfig6.length >= 2) {
                            this.routeTable.setMtu(Integer.parseInt(ifconfig6[1]));
                        }
                    }
                    break;
                }
                case 3: {
                    String[] route = data.split(" ");
                    if (route.length >= 2) {
                        String routeGateway = route[0];
                        int routePrefix = prefixLength(route[1]);
                        if (routePrefix > 1) {
                            AppLog.LogSink sink = AppLog.sink;
                            if (sink != null) {
                                sink.log(3, AppLog_Tag, String.format(Locale.US, "add route: %s/%d", routeGateway, Integer.valueOf(routePrefix)));
                            }
                            this.routeTable.addRoute(routeGateway, routePrefix, true);
                        }
                    }
                    break;
                }
                case 4: {
                    String[] route6 = data.split(" ");
                    if (route6.length > 0) {
                        int i2 = counterB + 41;
                        counterA = i2 % 128;
                        // ROUTE6 data is "address/prefix"; as with IPv4, prefixes of 0 or 1 are
                        // not added.
                        String[] ipv6 = route6[0].split("/");
                        String ipPart = ipv6[0];
                        int routePrefix = Integer.parseInt(i2 % 2 == 0 ? ipv6[0] : ipv6[1]);
                        if (routePrefix > 1) {
                            counterA = (counterB + 39) % 128;
                            AppLog.LogSink sink = AppLog.sink;
                            if (sink != null) {
                                sink.log(3, AppLog_Tag, String.format(Locale.US, "add route6: %s/%d", ipPart, Integer.valueOf(routePrefix)));
                            }
                            this.routeTable.addRoute(ipPart, routePrefix, true);
                        }
                    }
                    break;
                }
                case 5:
                case 6:
                    // DNS server text is passed on as given.
                    this.routeTable.addDnsServer(data);
                    break;
                case 7:
                    // The search domain is added to the configurator.
                    this.routeTable.addSearchDomain(data);
                    break;
                case 8:
                    initStatics();
                    getContext();
                    // Answers PERSIST_TUN_ACTION with OPEN_BEFORE_CLOSE.
                    status = "OPEN_BEFORE_CLOSE";
                    break;
                case 9:
                    // OPENTUN with empty data commits the pending settings and opens the
                    // interface. On success the descriptor command sends "needok OPENTUN ok"
                    // itself, so the generic reply is skipped; on failure it answers cancel.
                    if (data.equals("")) {
                        this.routeTable.applyPending();
                        if (this.openTunnel("needok OPENTUN ok")) {
                            return;
                        }
                        status = "cancel";
                    }
                    break;
                default: {
                    AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        counterA = (counterB + 9) % 128;
                        sink.log(5, AppLog_Tag, "needok handler: unknown req:" + s2);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // Malformed numbers land here too, since NumberFormatException is an
            // IllegalArgumentException, and the request is answered with an empty status.
            AppLog.logWarning(AppLog_Tag, "Illegal argument: " + s2 + ":" + data, e);
            status = "";
        }
        // Every path that gets here answers, so the process is not left waiting on its request.
        this.commandQueue.enqueueLabel("needok " + s2 + " " + status);
    }

    /**
     * Opens a blocking tunnel without handing it to the process. It uses the established
     * configurator, else one built from TunnelSession's stored configuration, else the current one
     * with this app excluded. The kill-switch preference off means no tunnel.
     */
    private boolean checkRouteReady() {
        if (!this.allowBypass) {
            return false;
        }
        int i = counterA + 123;
        counterB = i % 128;
        if (i % 2 != 0) {
            this.routeTable.isEstablished();
            throw new NullPointerException();
        }
        if (this.routeTable.isEstablished()) {
            int i1 = counterB + 125;
            counterA = i1 % 128;
            boolean sentOk = this.openTunnel(null);
            if (i1 % 2 == 0) {
                throw new NullPointerException();
            }
            return sentOk;
        }
        // The stored configuration is used only for this open; routeTable is put back afterwards,
        // so NEED-OK answers keep adding to the same object.
        if (initStatics().getTunnelConfig() != null) {
            TunnelConfigurator provisional = this.routeTable;
            this.routeTable = TunnelConfigurator.create(initStatics().getTunnelConfig(), this.builderFactory.newBuilder(), this.connection2);
            boolean sentOk = this.openTunnel(null);
            this.routeTable = provisional;
            return sentOk;
        }
        // Excluding the app keeps its own traffic, such as the management socket and resolves, out
        // of the blocking tunnel.
        this.routeTable.excludeOwnApp(getContext());
        return this.openTunnel(null);
    }

    /**
     * Builds the interface from routeTable through TunnelSession. A non-null descriptorPrefix
     * queues a command that sends the descriptor with that text. A null result counts toward
     * stopping the VPN, and exceptions may stop it at once.
     */
    private boolean openTunnel(String descriptorPrefix) {
        try {
            // The configure intent is what the system opens when the user taps the VPN
            // notification.
            routeTable.setConfigureIntent(
                    AddressParser.createContentIntent(getContext()));
            routeTable.withBuilder(
                    builderFactory.newBuilder());

            // VpnService.prepare returns an Intent when the user has not approved this app. This
            // is only logged, and the open is still attempted.
            if (VpnService.prepare(getContext()) != null) {
                Object[] tagHolder = new Object[1];
                decryptString(14, (byte) 49, new char[] {}, tagHolder);
                String tag = ((String) tagHolder[0]).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(6, tag, "VpnService consent missing");
                }
            }

            TunnelSession owner = initStatics();
            getContext();
            // The kill-switch preference tells TunnelSession how to treat the interface; the
            // descriptor it returns is sent below.
            ParcelFileDescriptor tunnel = owner.openTunnel(
                    routeTable, allowBypass);
            if (tunnel != null) {
                if (descriptorPrefix != null) {
                    commandQueue.enqueue(new Condition(descriptorPrefix) {
                        private static int[] keyWords = {};

                        @Override
                        public final boolean shouldRun() {
                            // The descriptor is attached only while this command is sent, so it
                            // travels with exactly this message and is detached afterwards.
                            KillSwitch.this.appState.setFileDescriptors(
                                    new FileDescriptor[] {
                                            tunnel.getFileDescriptor()});
                            boolean result = super.shouldRun();
                            Object[] tagHolder = new Object[1];
                            decode(new int[] {}, 14, tagHolder);
                            String tag = ((String) tagHolder[0]).intern();
                            String message = String.format(Locale.US,
                                    "fd sent with %s", descriptorPrefix);
                            AppLog.LogSink sink = AppLog.sink;
                            if (sink != null) {
                                sink.log(3, tag, message);
                            }
                            KillSwitch.this.appState.setFileDescriptors(null);
                            // With the kill-switch preference off, the local copy is closed after
                            // sending. With it on, the descriptor stays open.
                            if (!KillSwitch.this.allowBypass) {
                                try {
                                    tunnel.close();
                                } catch (IOException ignored) {
                                }
                            }
                            return result;
                        }

                        // Decodes packed words into text with a 16-round Feistel network.
                        private static void decode(int[] data, int length, Object[] out) {
                            CipherState state = new CipherState();
                            char[] block = new char[4];
                            char[] chars = new char[data.length * 2];
                            int[] keys = keyWords;
                            if (keys != null) {
                                int keyCount = keys.length;
                                int[] unmasked = new int[keyCount];
                                for (int n = 0; n < keyCount; n++) {
                                    unmasked[n] = KeyWords.unmask(keys[n]);
                                }
                                keys = unmasked;
                            }
                            // The schedule needs at least 18 words, since entries 16 and 17 are
                            // used after the rounds, and data needs an even length, since two
                            // words are read per block.
                            int count = keys.length;
                            int[] schedule = new int[count];
                            int[] source = keyWords;
                            if (source != null) {
                                int sourceCount = source.length;
                                int[] unmasked = new int[sourceCount];
                                for (int n = 0; n < sourceCount; n++) {
                                    unmasked[n] = KeyWords.unmask(source[n]);
                                }
                                source = unmasked;
                            }
                            System.arraycopy(source, 0, schedule, 0, count);
                            state.index = 0;
                            while (state.index < data.length) {
                                block[0] = (char) (data[state.index] >> 16);
                                block[1] = (char) data[state.index];
                                block[2] = (char) (data[state.index + 1] >> 16);
                                block[3] = (char) data[state.index + 1];
                                state.left = (block[0] << 16) + block[1];
                                state.right = (block[2] << 16) + block[3];
                                CipherState.swapKeys(schedule);
                                for (int round = 0; round < 16; round++) {
                                    state.left ^= schedule[round];
                                    int next = CipherRound.combine(state,
                                            CipherState.roundFunction(state.left), state, state);
                                    state.left = state.right;
                                    state.right = next;
                                }
                                int swap = state.left;
                                state.left = state.right;
                                state.right = swap;
                                state.right ^= schedule[16];
                                state.left ^= schedule[17];
                                block[0] = (char) (state.left >>> 16);
                                block[1] = (char) state.left;
                                block[2] = (char) (state.right >>> 16);
                                block[3] = (char) state.right;
                                CipherState.swapKeys(schedule);
                                chars[state.index * 2] = block[0];
                                chars[state.index * 2 + 1] = block[1];
                                chars[state.index * 2 + 2] = block[2];
                                chars[state.index * 2 + 3] = block[3];
                                CipherSteps.Cursor.advance(state, state);
                            }
                            out[0] = new String(chars, 0, length);
                        }
                    });
                }
                // true means the interface exists; the descriptor reply goes through the queue.
                return true;
            }

            Object[] tagHolder = new Object[1];
            decryptString(14, (byte) 49, new char[] {}, tagHolder);
            String tag = ((String) tagHolder[0]).intern();
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(5, tag, "OPENTUN: establish() returned null");
            }
            // The marker becomes the stats label at the next stop, and FATAL will not overwrite
            // it.
            currentNetwork = "_establish==null_";
            builderFactory.getTunnelController();
            Base.TunnelController.logConsentRequired();

            // Repeated failures with the same message stop the VPN.
            ConnectionHistory history = stats;
            String message = currentNetwork;
            int failures;
            // Failures count only when the last recorded label is this same marker: after four
            // recorded stops with "_establish==null_", count is 4 and the VPN is turned off.
            if (TextUtils.isEmpty(message)
                    || !TextUtils.equals(message, history.label)) {
                failures = 0;
            } else {
                failures = history.count;
            }
            // On the NEED-OK path the session is not signalled, but the VPN is still stopped with
            // reason vpnExit.
            if (failures >= 4) {
                if (!"needok OPENTUN ok".equals(descriptorPrefix)) {
                    stopSession();
                }
                connection.stopVpn(VpnClient.DisconnectReason.vpnExit);
            }
            return false;
        } catch (Exception e) {
            Object[] tagHolder = new Object[1];
            decryptString(14, (byte) 49, new char[] {}, tagHolder);
            AppLog.logError(((String) tagHolder[0]).intern(), "OPENTUN exception: " + e, e);

            // An IllegalStateException on a device with an empty manufacturer does not stop the
            // VPN. The NEED-OK path closes the session; a named descriptor command restarts the
            // process with SIGUSR1.
            if (e instanceof IllegalStateException && emptyManufacturer) {
                if ("needok OPENTUN ok".equals(descriptorPrefix)) {
                    initStatics().close();
                } else if (descriptorPrefix != null) {
                    tryAutoStop();
                }
            } else {
                // Any other exception goes to the tunnel controller, and then the VPN is stopped
                // with reason vpnExit.
                builderFactory.getTunnelController()
                        .handleTunnelError(e);
                if (!"needok OPENTUN ok".equals(descriptorPrefix)) {
                    stopSession();
                }
                connection.stopVpn(VpnClient.DisconnectReason.vpnExit);
            }
            return false;
        }
    }

    /**
     * Sets the IPv4 address and MTU from an IFCONFIG request. netmask is either a real mask or, in
     * point-to-point modes, the peer address.
     */
    private void setLocalAddress(String local, String netmask, int mtu, String mode) {
        String message = "setLocalIPv4: "
                + String.format(Locale.US, "Local=%s Netmask=%s MTU=%d mode=%s",
                local, netmask, mtu, mode);
        Object[] tagHolder = new Object[1];
        decryptString(14, (byte) 49, new char[] {}, tagHolder);
        String tag = ((String) tagHolder[0]).intern();
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, tag, message);
        }

        int prefixLength = prefixLength(netmask);
        if (prefixLength < 0) {
            try {
                int diff = Math.abs(addressToInt(local) - addressToInt(netmask));
                if (diff == 1) {
                    // A local address ending .6 with a peer ending .5 differs by 1, so it becomes
                    // /30 in net30 mode and /31 otherwise. Any other difference leaves the address
                    // unset.
                    prefixLength = mode.equals("net30") ? 30 : 31;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        // A prefix of 0 or an unresolved one leaves the interface without an address and is logged
        // at level 6.
        if (prefixLength > 0) {
            routeTable.addAddress(local, prefixLength);
            routeTable.setMtu(mtu);
            return;
        }
        Object[] errorTagHolder = new Object[1];
        decryptString(14, (byte) 49, new char[] {}, errorTagHolder);
        String errorTag = ((String) errorTagHolder[0]).intern();
        AppLog.LogSink errorSink = AppLog.sink;
        if (errorSink != null) {
            errorSink.log(6, errorTag, "setLocalIPv4: address not set!");
        }
    }

    private static int addressToInt(String address) {
        try {
            byte[] bytes = InetAddress.getByName(address).getAddress();
            if (bytes.length != 4) {
                throw new IllegalArgumentException();
            }
            return ((bytes[0] & 0xFF) << 24)
                    | ((bytes[1] & 0xFF) << 16)
                    | ((bytes[2] & 0xFF) << 8)
                    | (bytes[3] & 0xFF);
        } catch (UnknownHostException e) {
            Object[] tagHolder = new Object[1];
            decryptString(14, (byte) 49, new char[] {}, tagHolder);
            String tag = ((String) tagHolder[0]).intern();
            String stackTrace = Log.getStackTraceString(e);
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(5, tag, stackTrace);
            }
        }
        throw new IllegalArgumentException();
    }

    private static int prefixLength(String mask) {
        try {
            int value = addressToInt(mask);
            int ones = Integer.bitCount(value);
            int zeros = Integer.numberOfTrailingZeros(value);
            if (ones + zeros == 32) {
                return ones;
            }
            return -1;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * Sends management commands to the process one at a time and matches each SUCCESS, ERROR or
     * END reply to the command in flight. Two flags gate sending: idle holds the queue for now and
     * paused ends it for good. pauseFor, pause and resumeIfAllowed move idle, and only stop sets
     * paused.
     */
    final class CommandQueue{
        private static int decodeCounter;
        private static int decodeSeed = 1;
        private static char keyChar;
        private static int keyInt;
        private static long keyLong;
        private static int branchSeed = 1;
        private static int branchCounter;
        private final Runnable resumeTask;
        /**
         * Set once by stop(). A paused queue drops new and requeued commands, and resumeIfAllowed
         * will not restart it.
         */
        private boolean paused;
        /**
         * Commands waiting their turn. They may build up while idle and are sent once the queue
         * resumes.
         */
        private final LinkedList<Condition> pending = new LinkedList<>();
        /**
         * Starts true, so nothing is sent before the first resumeIfAllowed finds the VPN enabled
         * and a network up.
         */
        private boolean idle = true;
        /**
         * The command whose reply is awaited; null when none is in flight.
         */
        private Condition current;

        /**
         * Pauses the queue for the given delay, shifted by a random jitter of up to a sixth either way.
         */
        final void scheduleWithJitter(int delay)
        {
            int counter = branchSeed + 101;
            branchCounter = counter % 128;
            if (counter % 2 != 0) {
                int divisor = (int) (Math.random() % 0.5 - delay % 3.0);
                pauseFor(delay / divisor);
            } else {
                // delay 240 gives a hold of 200 to 280 seconds, uniformly chosen.
                pauseFor(delay + (int) ((Math.random() - 0.5) * (delay / 3.0)));
            }
            int next = branchCounter + 97;
            branchSeed = next % 128;
        }

        /**
         * Resumes a held queue when the VPN is enabled and a network is up, then sends the first
         * waiting command. A timer set by pauseFor is cancelled on every call. If the check fails
         * the queue stays held with no new timer.
         */
        final void resumeIfAllowed() {
            handler.removeCallbacks(resumeTask);
            if (idle && (!paused ? 11 : 36) != 36) {

                if (canResume()) {

                    int measureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
                    double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                    char flip = (char) (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
                    Object[] out = new Object[1];
                    decryptString(new char[]{}, new char[]{}, new char[]{}, measureSpec, flip, out);

                    String tag = ((String) out[0]).intern();
                    AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        int counter = branchSeed + 45;
                        branchCounter = counter % 128;
                        sink.log(Log.DEBUG, tag, "resuming command queue");
                    }

                    idle = false;
                    dispatchNext();
                    return;
                }

                long uptimeMillis = SystemClock.uptimeMillis();
                int shift = (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) - 1;
                double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                char flip = (char) (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
                Object[] out = new Object[1];
                decryptString(new char[]{}, new char[]{}, new char[]{}, shift, flip, out);
                String tag = ((String) out[0]).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    int counter = branchCounter + 81;
                    branchSeed = counter % 128;
                    if (counter % 2 == 0) {
                        sink.log(Log.INFO, tag, "stay paused");
                    } else {
                        sink.log(Log.DEBUG, tag, "stay paused");
                    }
                }
            }
        }

        /**
         * Reports idle, the temporary hold.
         */
        final boolean isPaused() {
            int counter = branchSeed + 83;
            branchCounter = counter % 128;
            if (counter % 2 == 0) {
                return idle;
            }
            boolean result = idle;
            int length = ((Object[]) null).length;
            return result;
        }

        /**
         * Reports paused, the permanent stop set by stop().
         */
        final boolean isStopped() {
            int counter = branchSeed + 75;
            branchCounter = counter % 128;
            boolean result = paused;
            if (counter % 2 != 0) {
                ((Object) null).hashCode();
            }
            int next = branchSeed + 107;
            branchCounter = next % 128;
            return result;
        }

        /**
         * Wraps plain command text in a Condition with no hooks.
         */
        final void enqueueLabel(String s) {
            enqueue(new Condition(s));
            int counter = branchCounter + 75;
            branchSeed = counter % 128;
        }

        /**
         * Appends a command and tries to send it. A stopped queue drops it silently. A command
         * that must wait is logged with the number waiting and the name of the one in flight.
         */
        final void enqueue(Condition condition) {
            if (paused) {
                return;
            }

            int counter = branchSeed + 21;
            branchCounter = counter % 128;
            pending.add(condition);

            if (!dispatchNext()) {
                String qInfo;
                if (!pending.isEmpty()) {
                    qInfo = String.format(Locale.US, " (%d waiting)", Integer.valueOf(pending.size()));
                } else {
                    int emptyCounter = branchSeed + 11;
                    branchCounter = emptyCounter % 128;
                    if (emptyCounter % 2 != 0) {
                        ((Object) null).hashCode();
                    }
                    qInfo = "";
                }

                String curInfo = "";
                Condition running = current;
                if (running != null) {
                    int runningCounter = branchCounter + 83;
                    branchSeed = runningCounter % 128;
                    if (runningCounter % 2 != 0) {
                        curInfo = String.format(Locale.US, " ('%s' in progress)", running.name);
                    } else {
                        Object[] args = new Object[0];
                        args[1] = running.name;
                        curInfo = String.format(Locale.US, " ('%s' in progress)", args);
                    }
                }

                Object[] formatArgs = {condition.name, qInfo, curInfo};
                int argb = Color.argb(0, 0, 0, 0);
                float maxVolume = AudioTrack.getMaxVolume();
                char flip = (char) (1 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1));
                Object[] out = new Object[1];
                decryptString(new char[]{}, new char[]{}, new char[]{}, argb, flip, out);
                String tag = ((String) out[0]).intern();
                String sinkInfo = String.format(Locale.US, "queueCommand: '%s' %s%s", formatArgs);

                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    int logCounter = branchCounter + 33;
                    branchSeed = logCounter % 128;
                    if (logCounter % 2 == 0) {
                        sink.log(Log.INFO, tag, sinkInfo);
                    } else {
                        sink.log(Log.DEBUG, tag, sinkInfo);
                    }
                }
            }
        }

        /**
         * Sends the next command when the queue is running and nothing is in flight. Returns true
         * when a command was taken, whatever shouldRun reported, so a failed send still waits for
         * a reply.
         */
        private boolean dispatchNext() {
            int counter = branchCounter + 101;
            branchSeed = counter % 128;

            if (!idle && !paused && current == null) {
                Condition next = pending.pollFirst();
                current = next;
                if (next != null) {
                    int startCounter = branchSeed + 59;
                    branchCounter = startCounter % 128;
                    next.shouldRun();
                    int doneCounter = branchSeed + 93;
                    branchCounter = doneCounter % 128;
                    return true;
                }
            }
            return false;
        }

        /**
         * Forgets the current and waiting commands but keeps idle and paused, so a held queue
         * stays held.
         */
        final void reset() {
            int counter = branchCounter + 101;
            branchSeed = counter % 128;
            current = null;
            pending.clear();
            if (counter % 2 == 0) {
                int fault = 84 / 0;
            }
        }

        /**
         * Puts a command at the head of the queue and tries to run it.
         * @param condition the command to requeue
         */
        final void requeueFirst(Condition condition) {
            int counter = branchSeed + 103;
            branchCounter = counter % 128;
            boolean stopped = paused;
            if (counter % 2 != 0) {
                int fault = 61 / 0;
            }

            // Dropped unless the queue is running. When a command is in flight, this one is sent
            // right after it.
            if (!stopped && !idle) {
                pending.addFirst(condition);
                dispatchNext();
            }
            int next = branchSeed + 115;
            branchCounter = next % 128;
        }

        /**
         * SIGUSR1 jumps ahead of waiting commands.
         */
        final void sendUsr1() {
            requeueFirst(new SignalCheck("SIGUSR1"));
            int counter = branchCounter + 109;
            branchSeed = counter % 128;
        }

        /**
         * One Runnable instance, so removeCallbacks can cancel the timer pauseFor posted.
         */
        CommandQueue() {
            resumeTask = new Runnable() {
                @Override
                public void run() {
                    resumeIfAllowed();
                }
            };
        }

        /** Holds the queue for the given seconds, then tries to resume it. */
        final void pauseFor(int seconds) {
            // Holds the queue and replaces any earlier timer; resumeIfAllowed runs after seconds *
            // 1000 ms.
            idle = true;
            handler.removeCallbacks(resumeTask);
            handler.postDelayed(resumeTask, seconds * 1000L);
        }

        /** Holds the queue until resumeIfAllowed runs. */
        final void pause() {
            // Holds the queue with no timer; a callback must call resumeIfAllowed later.
            idle = true;
            handler.removeCallbacks(resumeTask);
        }

        /** Ends the queue for good and sends SIGTERM; false when the signal could not be sent. */
        final boolean stop() {
            // Runs at most once, and later calls return false. Waiting and current commands are
            // dropped, and SIGTERM is sent directly, since enqueue would drop it on a stopped
            // queue.
            if (paused) {
                return false;
            }
            paused = true;
            handler.removeCallbacks(resumeTask);
            pending.clear();
            current = null;
            return new SignalCheck("SIGTERM").shouldRun();
        }

        /** SUCCESS: the running command is done. */
        final void markDone() {
            // current is cleared before the hook, so a hook that queues a command can have it sent
            // at once.
            Condition done = current;
            current = null;
            if (done != null) {
                done.allowsRetry();
            }
            dispatchNext();
        }

        /** ERROR: the running command failed. */
        final void markFailed() {
            // An ERROR reply skips the success hook.
            current = null;
            dispatchNext();
        }

        /** END: the output of the running command is complete. */
        final void markEnd() {
            // END closes the output; the hook sees every line appendOutput collected.
            Condition done = current;
            current = null;
            if (done != null) {
                done.isDeferred();
            }
            dispatchNext();
        }

        /** A line of the running command's output. */
        final void appendOutput(String line) {
            // Lines arriving with no command in flight are dropped.
            if (current != null) {
                current.entries.add(line);
            }
        }

        /** Decodes an encoded string into out[0]. */
        private static void decryptString(char[] mixTable, char[] encoded, char[] keyTable, int shift, char flip, Object[] out) {
            // keys and table are filled from copies of keyTable and mixTable, so the caller's
            // arrays stay unchanged. flip and shift adjust the copies before decoding, and
            // mixTable needs at least three entries.
            if (encoded.length == 0) { out[0] = ""; return; }
            CipterState state = new CipterState();
            int keyLength = keyTable.length;
            char[] keys = new char[keyLength];
            int tableLength = mixTable.length;
            char[] table = new char[tableLength];
            System.arraycopy(keyTable, 0, keys, 0, keyLength);
            System.arraycopy(mixTable, 0, table, 0, tableLength);
            keys[0] ^= flip;
            table[2] += (char) shift;
            int length = encoded.length;
            char[] decoded = new char[length];
            state.index = 0;

            while (state.index < length) {
                int counter = decodeSeed + 107;
                decodeCounter = counter % 128;
                int source = MainActivityMetrics.sourceIndex(state);
                int target = CipherTables.KeyIndexer.targetIndex(state);
                ByteMixer.mix(state, keys[state.index % 4] * 32718, table[source]);
                table[target] = DecoderForms.T(keys[target] * 32718, table[source]);
                keys[target] = state.value;
                int position = state.index;
                char encodedChar = encoded[state.index];
                decoded[position] = (char) (int) (keys[target] ^ encodedChar ^ (keyLong ^ 0xf515545dd45037e0L) ^ (int) (keyInt ^ 0xf515545dd45037e0L)
                        ^ (char) (int) (keyChar ^ 0xf515545dd45037e0L));
                state.index++;
                int next = decodeCounter + 105;
                decodeSeed = next % 128;
            }

            out[0] = new String(decoded);
        }

        /**
         * Sets the three values decryptString mixes into every char; until this runs they hold
         * their defaults.
         */
        static void initConstants() {
            keyLong = -786629797935564832L;
            keyChar = '\u80b2';
            keyInt = -732940320;
        }


    }

    /**
     * An endpoint parsed from a "name,type,code" REMOTE argument: name is the host, type the port
     * and code the first three chars of the protocol. name stays mutable, since a resolved IP
     * replaces it.
     */
    static class ComponentKey
    {
        String name;
        final String type;
        final String code;

        /**
         * Fewer than three fields throws IllegalArgumentException. "a,1194,udp6" gives name "a",
         * type "1194" and code "udp".
         */
        ComponentKey(String extractor)
        {
            String[] parts = extractor.split(",", -1);
            if (parts.length < 3) {
                throw new IllegalArgumentException();
            }
            name = parts[0];
            type = parts[1];
            // A protocol field shorter than three chars gives an empty code, which matches no
            // pending protocol.
            code = parts[2].length() >= 3? parts[2].substring(0, 3): "";
        }

        /**
         * An empty key for the time before any remote has been seen.
         */
        ComponentKey()
        {
            name = "";
            type = "";
            code = "";
        }

        /**
         * A field-by-field copy, so later changes to the source's name do not show up here.
         */
        ComponentKey(ComponentKey key)
        {
            name = key.name;
            type = key.type;
            code = key.code;
        }

        /**
         * Equal when name, type and code match, with nulls equal to each other.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof ComponentKey)) {
                return false;
            }
            ComponentKey other = (ComponentKey) obj;
            return TextUtils.equals(name, other.name)
                    && TextUtils.equals(type, other.type)
                    && TextUtils.equals(code, other.code);
        }

        /**
         * Combines the same three fields as equals, so equal keys hash alike. Because name can
         * change, the hash changes when a resolve rewrites it.
         */
        @Override
        public int hashCode()
        {
            int result = 1;
            result = 31 * result + (name == null? 0: name.hashCode());
            result = 31 * result + (type == null? 0: type.hashCode());
            result = 31 * result + (code == null? 0: code.hashCode());
            return result;
        }

    }
}
