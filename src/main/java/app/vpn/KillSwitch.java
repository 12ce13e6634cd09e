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

final class KillSwitch implements NetworkMonitor.ConnectionListener, VpnStateMachine.StateListener,
        SubscriptionManager.SubscriptionChangeListener, AppOpsManager.OnOpChangedListener, Handler.Callback {

    static final class PendingNotice extends ComponentKey {
        final String tag;

        PendingNotice(ComponentKey info, String status) {
            super(info);
            this.tag = status;
        }
    }

    static final class ConnectionHistory {
        String label;
        long firstTime;
        int count;
        long lastTime;

        private ConnectionHistory() {}

        private long averageInterval() {
            long interval = (this.count > 1) ? (this.lastTime - this.firstTime) / (this.count - 1) : 0;
            return interval / 1000;
        }

        final boolean isFlapping(int threshold) {
            return !TextUtils.isEmpty(this.label) &&
                   this.count >= 5 &&
                   this.averageInterval() < threshold;
        }
    }

    class Condition {
        final ArrayList<String> entries = new ArrayList<>();
        final String name;

        Condition(String name) {
            this.name = name;
        }

        boolean shouldRun() {
            return KillSwitch.this.appState.send2(this.name);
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
                        if (KillSwitch.this.eventSink.readStateCode() != 0) {
                            KillSwitch.this.stopRouting(VpnStatus.formatLine("SIGNALED", this.signal));
                        }
                        KillSwitch.this.drainMessageQueue();
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
    }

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
    private static final boolean emptyManufacturer;
    static int counterB;

    private boolean active;
    private String currentNetwork;
    private boolean blocked;
    private long lastTime;
    private PendingNotice activeRemote;
    private ComponentKey currentNotice = new ComponentKey();
    private final ArrayDeque<String> pendingProtocols = new ArrayDeque<>();
    private final ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();
    private final Runnable dispatchTask;
    private final VpnControlService.ServiceComponents builderFactory;
    private final PrivateKey privateKey;
    private final X509Certificate certificate;
    private final VpnManager2 connection;
    final NetworkMonitor connection2;
    private final HostResolver notifier;
    private final ServerConfig.Site callbacks;
    private final Handler handler;
    private final AppOpsManager appOps;
    private final long bootTime;
    private final long creationTime;
    private long lastEventTime;
    private long bytesOut;
    private final CommandQueue commandQueue;
    final VpnStateMachine eventSink;
    private TunnelConfigurator routeTable;
    private final boolean allowBypass;
    private final LocalSocketServer appState;

    static {
        KillSwitch.initKeys();
        DEFAULT_RETRY = new Backoff(8500);
        longTimeout = new Backoff(0);
        stats = new ConnectionHistory();
        emptyManufacturer = "".equals(Build.MANUFACTURER);
    }

    KillSwitch(VpnControlService.ServiceComponents builderFactory, PrivateKey privateKey, X509Certificate certificate,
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
        this.handler = new Handler(this);
        this.appOps = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
        this.bootTime = this.connection.getDuration();
        this.creationTime = this.connection.getElapsed();
        this.lastEventTime = 0;
        this.bytesOut = 0;
        this.commandQueue = new CommandQueue();
        this.eventSink = new VpnStateMachine(this);
        this.routeTable = TunnelConfigurator.create(initStatics().getTunnelConfig(), builderFactory.newBuilder(), this.connection2);

        this.allowBypass = AppController.getSettings().getBoolean("settings_automatic_killswitch", true);
        String message = "killswitch: " + this.allowBypass;
        long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
        int tagLength = 14 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1);
        byte tagSeed = (byte) ((ViewConfiguration.getKeyRepeatTimeout() >> 16) + 49);
        char[] tagData = {};
        Object[] tagOut = new Object[1];
        decryptString(tagLength, tagSeed, tagData, tagOut);
        String tag = ((String) tagOut[0]).intern();
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, tag, message);
        }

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
                        int rawFd = ((Integer) FileDescriptor.class.getDeclaredMethod("getInt$")
                                .invoke(fd)).intValue();
                        if (rawFd < 0) {
                            continue;
                        }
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
        this.appState = new LocalSocketServer(getContext(), listener, errorHandler);
        if (evaluateWifiTrust()) {
            this.removeListener();
        } else {
            this.resumeWithoutDelay();
        }
        this.connection2.addListener(this);
        this.appState.start3();
        AppController.getConfig().addChangeListener(this);

        if (Build.VERSION.SDK_INT >= 29) {
            this.appOps.startWatchingMode(AppOpsManager.OPSTR_FINE_LOCATION, null, AppOpsManager.WATCH_FOREGROUND_CHANGES, this);
        }
    }

    private Context getContext() {
        return this.builderFactory.getVpnService();
    }

    // The hidden-string decoder called above has no body in the tree: it stores an empty string.
    private static void decryptString(int length, byte seed, char[] data, Object[] out) {
        out[0] = "";
    }
}
