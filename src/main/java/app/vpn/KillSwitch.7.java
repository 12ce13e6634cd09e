/*
 * Answers requests from a VPN management channel: resolved-remote notices are checked against a
 * queue of wanted codes, then handed to an asynchronous HostResolver whose callback replies with a
 * "remote MOD" label, while "needok" confirmation lines are parsed into address, route, MTU, DNS
 * and open-tunnel actions on a TunnelConfigurator. Every reply goes out through the CommandQueue,
 * either as a label or as fail(). currentNotice, lastTime, pendingProtocols and routeTable are
 * shared with the resolver callback, which updates them after handleResolvedAddress has returned.
 * checkRouteReady picks which route table openTunnel sees. Nested types track connection timing
 * for flap detection, hold retry delays, and send named commands over the local socket server.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import java.net.InetAddress;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the tunnel configurator, command queue, resolver and local socket server, and routes
 * management-channel requests to them.
 */
final class KillSwitch implements NetworkMonitor.ConnectionListener, VpnStateMachine.StateListener, Scheduler.SubscriptionChangeListener, AppOpsManager.OnOpChangedListener, Handler.Callback {
    private static final ConnectionHistory stats;
    static int counterA = 1;
    static int counterB = 0;
    private static final Backoff DEFAULT_RETRY;
    private static final boolean DEBUG_ENABLED;
    private final Base.ServiceComponents builderFactory;
    final NetworkMonitor connection2;
    private ComponentKey currentNotice = new ComponentKey();
    private long bytesOut;
    private final X509Certificate certificate;
    private final Handler handler;
    private final HostResolver notifier;
    final VpnStateMachine eventSink;
    private final CommandQueue commandQueue;
    private String currentNetwork;
    private long lastTime;
    /**
     * When false, checkRouteReady returns false at once, and its negation is passed to the
     * resolver as the second argument of resolve.
     */
    private final boolean allowBypass;
    private TunnelConfigurator routeTable;
    private final LocalSocketServer appState;
    private long lastEventTime;
    /**
     * Codes of wanted remotes, head first; an incoming notice must carry the head's code, and the
     * head is removed only after a successful resolve.
     */
    private final ArrayDeque<String> pendingProtocols = new ArrayDeque<>();
    /**
     * Fallback source for the wanted code when the queue is empty and the state machine reports
     * code 0.
     */
    private PendingNotice activeRemote;

    /**
     * Parses the notice, rejects it if its code differs from the wanted one, then resolves its
     * host asynchronously; each path answers the command queue exactly once, some from the
     * callback.
     */
    private void handleResolvedAddress(final String s) {
        final ComponentKey newIp;
        try {
            newIp = new ComponentKey(s);
        } catch (IllegalArgumentException e) {
            this.commandQueue.fail();
            return;
        }
        String newProtocol = this.pendingProtocols.peek();
        // the entry that was queued when this lookup started, compared by identity later
        final Object requested = newProtocol;
        // The fallback is used only if the queue is empty, activeRemote is set and the state code
        // is 0; otherwise a null code skips the match check entirely.
        if (newProtocol == null && this.activeRemote != null && this.eventSink.readStateCode() == 0) {
            counterA = (counterB + 99) % 128;
            newProtocol = this.activeRemote.code;
        }
        if (newProtocol != null) {
            int i = counterA + 109;
            counterB = i % 128;
            boolean matches = newProtocol.equals(newIp.code);
            if (i % 2 != 0) {
                throw new NullPointerException();
            }
            // A mismatch, for example head "x" against a notice code "y", logs at level 3 and
            // answers "remote SKIP" without changing currentNotice, lastTime or the queue.
            if (!matches) {
                float length = PointF.length(0.0F, 0.0F);
                long uptime = SystemClock.uptimeMillis();
                Object[] out = new Object[1];
                // decryptString writes the log tag into out[0], which is then interned.
                decryptString((length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 14, (byte) (50 - Long.signum(uptime)), new char[]{}, out);
                String tag = ((String) out[0]).intern();
                AppLog.Sink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, tag, "skip this address, want " + newProtocol);
                }
                this.commandQueue.enqueueLabel("remote SKIP");
                return;
            }
        }
        // The notice is accepted: the RESOLVE line is queued and currentNotice and lastTime are
        // set before the lookup starts, so lastTime marks its start until the callback refreshes
        // it.
        queueMessage(VpnStatus.formatLine("RESOLVE", newIp.name));
        this.currentNotice = newIp;
        this.lastTime = TimeUtil.now();
        int eventstateCode = this.eventSink.readStateCode();
        boolean skipaddr = false;
        // skipaddr becomes true only when activeRemote is set, DEBUG_ENABLED holds and the state
        // code is below a small threshold; it tells both the resolver and select2 to skip an
        // address.
        resolveFlags: {
            if (this.activeRemote != null) {
                if (DEBUG_ENABLED) {
                    int i = counterB + 21;
                    counterA = i % 128;
                    if (i % 2 == 0 ? eventstateCode < 3 : eventstateCode < 4) {
                        skipaddr = true;
                        break resolveFlags;
                    }
                }
                // With bypass allowed and a state code below 2, tunnelConfigStore() and
                // getContext() are called and their results are dropped.
                if (this.allowBypass && eventstateCode < 2) {
                    int i = counterB + 83;
                    counterA = i % 128;
                    tunnelConfigStore();
                    getContext();
                    if (i % 2 == 0) {
                        throw new ArithmeticException("/ by zero");
                    }
                }
            }
            counterB = (counterA + 47) % 128;
        }
        // Copied into a final local so the anonymous callback can read it.
        final boolean skip = skipaddr;
        this.notifier.resolve(newIp.name, !this.allowBypass, skipaddr, new HostResolver.ResolveListener() {

            @Override
            public final void onResolved(HostResolver.AddressSelector addrSelector, boolean errorcode) {
                KillSwitch.this.lastTime = TimeUtil.now();
                // Only a true flag leads to address selection; a false flag or a null address from
                // select2 falls through to the zero-address reply.
                if (errorcode) {
                    String port = newIp.port;
                    InetAddress addrInet = addrSelector.select2(port, skip);
                    if (addrInet != null) {
                        String newIpString = addrInet.getHostAddress();
                        KillSwitch.this.commandQueue.enqueueLabel(String.format(Locale.US, "remote MOD %s %s", newIpString, port));
                        newIp.name = newIpString;
                        KillSwitch.this.currentNotice = newIp;
                        // Identity comparison: the head is removed only if it is still the entry
                        // seen when this lookup began, so a newer entry queued meanwhile is kept.
                        if (requested == KillSwitch.this.pendingProtocols.peek()) {
                            KillSwitch.this.pendingProtocols.poll();
                        }
                        return;
                    }
                }
                KillSwitch.this.commandQueue.enqueueLabel("remote MOD 0.0.0.0 0");
            }
        });
    }

    /**
     * Reports whether an option string begins with the "hashalg=" prefix.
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
     * Builds Base64 of the certificate's DER bytes with default flags, which wrap lines, followed
     * by the END marker; an encoding error or a null certificate yields "".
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
        // A line not matching the pattern is logged at level 5 and answered with fail() instead of
        // a needok reply.
        if (!matcher.find()) {
            AppLog.Sink sink = AppLog.sink;
            if (sink != null) {
                sink.log(5, AppLog_Tag, "needok handler: Pattern mismatch:" + newValue);
            }
            this.commandQueue.fail();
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
            // Maps the request name to a case number, checking equals() after the hash to guard
            // against collisions; an unmatched name keeps -1 and reaches the default branch.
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
                // PROTECTFD needs no work here and only gets the plain needok reply.
                case 0:
                    break;
                case 1: {
                    String[] ifconfig = data.split(" ");
                    // Fewer than four fields are ignored silently; a non-numeric third field
                    // throws NumberFormatException, which the IllegalArgumentException handler
                    // below catches.
                    if (ifconfig.length >= 4) {
                        applyTunnelAddress(ifconfig[0], ifconfig[1], Integer.parseInt(ifconfig[2]), ifconfig[3]);
                    }
                    break;
                }
                case 2: {
                    String[] ifconfig6 = data.split(" ");
                    if (ifconfig6.length > 0) {
                        counterA = (counterB + 39) % 128;
                        // The first field is "address/prefix", for example "fd00::2/64 1500" adds
                        // fd00::2 with prefix 64 and sets MTU 1500; the MTU is applied even if the
                        // address part had no slash.
                        String[] ipv6 = ifconfig6[0].split("/");
                        if (ipv6.length >= 2) {
                            AppLog.Sink sink = AppLog.sink;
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
                        // Routes whose computed prefix length is 0 or 1 are dropped without a log
                        // line.
                        int routePrefix = prefixLength(route[1]);
                        if (routePrefix > 1) {
                            AppLog.Sink sink = AppLog.sink;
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
                        String[] ipv6 = route6[0].split("/");
                        String ipPart = ipv6[0];
                        int routePrefix = Integer.parseInt(i2 % 2 == 0 ? ipv6[0] : ipv6[1]);
                        if (routePrefix > 1) {
                            counterA = (counterB + 39) % 128;
                            AppLog.Sink sink = AppLog.sink;
                            if (sink != null) {
                                sink.log(3, AppLog_Tag, String.format(Locale.US, "add route6: %s/%d", ipPart, Integer.valueOf(routePrefix)));
                            }
                            this.routeTable.addRoute(ipPart, routePrefix, true);
                        }
                    }
                    break;
                }
                // Both case numbers add the whole data string as one DNS server.
                case 5:
                case 6:
                    this.routeTable.addDnsServer(data);
                    break;
                case 7:
                    this.routeTable.addSearchDomain(data);
                    break;
                // Answers with status OPEN_BEFORE_CLOSE after calling tunnelConfigStore() and
                // getContext() for their effects.
                case 8:
                    tunnelConfigStore();
                    getContext();
                    status = "OPEN_BEFORE_CLOSE";
                    break;
                case 9:
                    // Only empty data opens the tunnel; non-empty data gets the reply with an
                    // empty status. A true result from openTunnel returns early, so no needok line
                    // is queued here.
                    if (data.equals("")) {
                        this.routeTable.applyPending();
                        if (this.openTunnel("needok OPENTUN ok")) {
                            return;
                        }
                        status = "cancel";
                    }
                    break;
                default: {
                    AppLog.Sink sink = AppLog.sink;
                    if (sink != null) {
                        counterA = (counterB + 9) % 128;
                        sink.log(5, AppLog_Tag, "needok handler: unknown req:" + s2);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            AppLog.logWarning(AppLog_Tag, "Illegal argument: " + s2 + ":" + data, e);
            status = "";
        }
        this.commandQueue.enqueueLabel("needok " + s2 + " " + status);
    }

    /**
     * Opens the tunnel using one of three route tables, in order: the current one if established,
     * a temporary one built from stored config, or the current one after excluding this app.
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
        if (tunnelConfigStore().getTunnelConfig() != null) {
            // openTunnel reads this.routeTable, so the temporary table is swapped in for that call
            // and the previous one put back afterwards.
            TunnelConfigurator provisional = this.routeTable;
            this.routeTable = TunnelConfigurator.create(tunnelConfigStore().getTunnelConfig(), this.builderFactory.newBuilder(), this.connection2);
            boolean sentOk = this.openTunnel(null);
            this.routeTable = provisional;
            return sentOk;
        }
        this.routeTable.excludeOwnApp(getContext());
        return this.openTunnel(null);
    }

    /**
     * Connection timing record: a label, first and last times in milliseconds, and how many events
     * were counted.
     */
    static final class ConnectionHistory {
        String label;
        long firstTime;
        int count;
        long lastTime;

        private ConnectionHistory() {
        }

        /**
         * Mean gap in whole seconds, truncated: first 0, last 40000 and count 5 give 40000/4 =
         * 10000 ms, so 10; a count of 0 or 1 gives 0.
         */
        private long averageInterval() {
            return (this.count > 1 ? (this.lastTime - this.firstTime) / (this.count - 1) : 0L) / 1000L;
        }

        /**
         * True only with a non-empty label, at least five events and a mean gap below intrvl
         * seconds; with the numbers above, isFlapping(15) is true and isFlapping(10) is false.
         */
        final boolean isFlapping(int intrvl) {
            return !TextUtils.isEmpty(this.label) && this.count >= 5 && averageInterval() < intrvl;
        }
    }

    /**
     * Retry delays: the initial delay is fixed at 1500 whatever the argument, which sets only the
     * maximum.
     */
    static final class Backoff {
        final long initialDelay;
        final long maxDelay;

        Backoff(long n) {
            this.initialDelay = 1500L;
            this.maxDelay = n;
        }
    }

    /**
     * A named command sent over the local socket server; shouldRun returns whether send2
     * succeeded, and the retry and deferral answers are defaults that subclasses may override.
     */
    class Condition {
        final ArrayList<String> entries = new ArrayList<>();
        final String name;
        private KillSwitch owner = KillSwitch.this;

        Condition(String str) {
            this.name = str;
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
     * A component key copied from another key, plus a tag string.
     */
    static final class PendingNotice extends ComponentKey {
        final String tag;

        PendingNotice(ComponentKey newKey, String str) {
            super(newKey);
            this.tag = str;
        }
    }

    /**
     * Sends "signal NAME"; SIGTERM goes out only while the socket server reports a connection, and
     * any other signal is always attempted.
     */
    final class SignalCheck extends Condition {
        private KillSwitch owner2;
        private final String signal;

        SignalCheck(String signalName) {
            super("signal " + signalName);
            this.owner2 = KillSwitch.this;
            this.signal = signalName;
        }

        @Override
        final boolean shouldRun() {
            // Locks this check, so concurrent calls on the same instance send one at a time.
            synchronized (this) {
                if (this.owner2.appState.isConnected() || !"SIGTERM".equals(this.signal)) {
                    if (super.shouldRun()) {
                        // After a successful send, a SIGNALED line is queued unless the status
                        // reads 0, and the notification is stopped either way.
                        if (this.owner2.eventSink.readStatus() != 0) {
                            this.owner2.queueMessage(VpnStatus.formatLine("SIGNALED", this.signal));
                        }
                        this.owner2.stopNotification();
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
    }
}
