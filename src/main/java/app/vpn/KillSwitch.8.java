/*
 * Opens the device VPN tunnel, sets its local IPv4 address and MTU, and runs queued conditions
 * that send a name or signal to a socket server. openTunnel configures the route table and asks
 * the owner returned by initStatics to open the tunnel. On success it may queue a condition that
 * attaches the tunnel descriptor to the socket server for one send, then detaches it. On a null
 * tunnel or an exception it logs, and may stop the session and the VPN, using the shared
 * ConnectionHistory to count repeated failures. setLocalAddress turns the netmask into a prefix
 * length through addressToInt and prefixLength before adding the address.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Locale;

// Covers opening the VPN tunnel, setting the local address, converting addresses to integers,
// and the signal and condition checks.
final class KillSwitch implements
        NetworkMonitor.ConnectionListener,
        VpnStateMachine.StateListener,
        Scheduler.SubscriptionChangeListener,
        AppOpsManager.OnOpChangedListener,
        Handler.Callback {

    private static int decodeRound;
    private static int decodeStep = 1;
    static int branchState = 1;
    private static final Backoff DEFAULT_RETRY;
    /**
     * Shared history read by openTunnel's null-tunnel path; its label and count decide whether the
     * failure limit has been reached.
     */
    private static final ConnectionHistory stats;
    /**
     * In openTunnel's exception path, decides whether an IllegalStateException takes the close or
     * auto-stop branch instead of the tunnel-error branch.
     */
    private static final boolean DEBUG_ENABLED;
    static int branchSeed;

    /**
     * Set to a fixed marker when establishing the tunnel returns null, then compared with the
     * history label to find repeated failures.
     */
    private String pushedRouteMessage;
    private final ServiceComponents.Factory builderFactory;
    private final X509Certificate certificate;
    private final VpnManager2 connection;
    final NetworkMonitor connection2;
    private long lastEventTime;
    private long bytesOut;
    private final CommandQueue commandQueue;
    private TunnelConfigurator routeTable;
    /**
     * Passed to the owner when the tunnel is opened.
     */
    private final boolean allowBypass;

    static final class PendingNotice extends ComponentKey {
        final String tag;

        PendingNotice(ComponentKey key, String tag) {
            super(key);
            this.tag = tag;
        }
    }

    /**
     * Tracks one label with the times of its first and latest occurrence and how many times it
     * occurred.
     */
    static final class ConnectionHistory {
        String label;
        long firstTime;
        long lastTime;
        int count;

        private ConnectionHistory() {}

        /**
         * Mean gap between occurrences: the span is divided by count minus one, then by 1000; a
         * count of 0 or 1 gives 0. Example: firstTime 0, lastTime 8000, count 5 gives 8000 / 4 =
         * 2000, then 2.
         */
        private long averageInterval() {
            return ((count > 1
                    ? (lastTime - firstTime) / (count - 1)
                    : 0L)) / 1000L;
        }

        /**
         * True only for a non-empty label seen at least five times whose average interval is below
         * limit. With the example above and a limit of 3, 2 < 3 gives true.
         */
        final boolean isFlapping(int limit) {
            return !TextUtils.isEmpty(label)
                    && count >= 5
                    && averageInterval() < limit;
        }
    }

    static final class Backoff {
        final long initialDelay;
        final long maxDelay;

        Backoff(long maxDelay) {
            // The initial delay is fixed at 1500; only the maximum comes from the caller.
            this.initialDelay = 1500L;
            this.maxDelay = maxDelay;
        }
    }

    /**
     * A named step run through the command queue; by default, running it sends the name through
     * the socket server's send2 and reports that call's result.
     */
    class Condition {
        final String name;
        final ArrayList<String> entries = new ArrayList<>();

        Condition(String name) {
            this.name = name;
        }

        boolean shouldRun() {
            return getSocketServer(KillSwitch.this).send2(name);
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
            // Locks this check, so concurrent calls on the same instance run one at a time.
            synchronized (this) {
                // A SIGTERM is sent only while the socket server is connected; other signals are
                // sent regardless, and a SIGTERM while disconnected returns false.
                if (getSocketServer(KillSwitch.this).isConnected()
                        || !"SIGTERM".equals(signal)) {
                    if (super.shouldRun()) {
                        // A SIGNALED status line is queued only when the state machine reports a
                        // nonzero state code.
                        if (getStateMachine(KillSwitch.this).readStateCode() != 0) {
                            queueStatus(KillSwitch.this,
                                    VpnStatus.formatLine("SIGNALED", signal));
                        }
                        // Runs only after the send succeeded, so a failed send leaves the session
                        // running and returns false.
                        stopOnSignal(KillSwitch.this);
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Returns true only when the owner yields a tunnel; a null prefix still returns true, but no
     * descriptor hand-off is queued.
     */
    private boolean openTunnel(String descriptorPrefix) {
        try {
            // The configure intent and builder are set on the route table before the tunnel is
            // opened, so the owner sees them.
            routeTable.setConfigureIntent(
                    DeviceCheck.createConfigureIntent(getContext()));
            routeTable.withBuilder(
                    connection2.getBuilder());

            // A non-null result from VpnService.prepare means user consent is still required; the
            // code only logs at level 6 and still tries to open the tunnel.
            if (VpnService.prepare(getContext()) != null) {
                Object[] tagHolder = new Object[1];
                decryptString(14, (byte) 49, new char[] {}, tagHolder);
                String tag = ((String) tagHolder[0]).intern();
                AppLog.Sink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(6, tag, "VpnService consent missing");
                }
            }

            StateCommands owner = initStatics();
            getContext();
            ParcelFileDescriptor tunnel = owner.openTunnel(
                    routeTable, allowBypass);
            if (tunnel != null) {
                if (descriptorPrefix != null) {
                    // The condition's name is the prefix, so super.shouldRun sends that prefix;
                    // the tunnel is captured for use when the queue runs it.
                    commandQueue.enqueue(new Condition(descriptorPrefix) {
                        private static int[] keyWords = {};

                        @Override
                        public final boolean shouldRun() {
                            // The descriptor is attached just before the send so it goes with this
                            // message; it is cleared after so that later sends carry none.
                            getSocketServer(KillSwitch.this).setFileDescriptors(
                                    new FileDescriptor[] {
                                            tunnel.getFileDescriptor()});
                            boolean result = super.shouldRun();
                            Object[] tagHolder = new Object[1];
                            decode(new int[] {}, 14, tagHolder);
                            String tag = ((String) tagHolder[0]).intern();
                            String message = String.format(Locale.US,
                                    "fd sent with %s", descriptorPrefix);
                            AppLog.Sink sink = AppLog.sink;
                            if (sink != null) {
                                sink.log(3, tag, message);
                            }
                            getSocketServer(KillSwitch.this).setFileDescriptors(null);
                            // Unless isBypassAllowed reports true, the local descriptor is closed
                            // once it has been sent, whatever the send returned.
                            if (!isBypassAllowed(KillSwitch.this)) {
                                try {
                                    tunnel.close();
                                } catch (IOException ignored) {
                                }
                            }
                            return result;
                        }

                        // Decodes packed words into text with a 16-round Feistel network.
                        private static void decode(int[] data, int length, Object[] out) {
                            // Each pair of input ints forms one 64-bit block, split into four
                            // 16-bit chars and rejoined as left and right halves.
                            CipherState state = new CipherState();
                            char[] block = new char[4];
                            char[] chars = new char[data.length * 2];
                            // The key words are unmasked through KeyWords.unmask, and the first
                            // count of them are copied into the round schedule.
                            int[] keys = keyWords;
                            if (keys != null) {
                                int keyCount = keys.length;
                                int[] unmasked = new int[keyCount];
                                for (int n = 0; n < keyCount; n++) {
                                    unmasked[n] = KeyWords.unmask(keys[n]);
                                }
                                keys = unmasked;
                            }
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
                                // The schedule goes through swapKeys before and after each block's
                                // rounds.
                                CipherState.swapKeys(schedule);
                                for (int round = 0; round < 16; round++) {
                                    state.left ^= schedule[round];
                                    int next = CipherRound.combine(state,
                                            CipherState.roundFunction(state.left), state, state);
                                    state.left = state.right;
                                    state.right = next;
                                }
                                // The final swap undoes the last round's exchange; entries 16 and
                                // 17 of the schedule are then mixed into the halves.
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
                            // Only the first length chars of the decoded buffer become the result.
                            out[0] = new String(chars, 0, length);
                        }
                    });
                }
                return true;
            }

            Object[] tagHolder = new Object[1];
            decryptString(14, (byte) 49, new char[] {}, tagHolder);
            String tag = ((String) tagHolder[0]).intern();
            AppLog.Sink sink = AppLog.sink;
            if (sink != null) {
                sink.log(5, tag, "OPENTUN: establish() returned null");
            }
            // A fixed marker, so every null result from establishing the tunnel counts against the
            // same history label.
            pushedRouteMessage = "_establish==null_";
            builderFactory.getTunnelController();
            ServiceComponents.Consent.logConsentRequired();

            // Repeated failures with the same message stop the VPN.
            ConnectionHistory history = stats;
            String message = pushedRouteMessage;
            int failures;
            // Failures count only when the message matches the history label; otherwise it is 0.
            // Example: label equal to the marker with count 4 gives 4, which reaches the limit;
            // count 3 returns false without stopping.
            if (TextUtils.isEmpty(message)
                    || !TextUtils.equals(message, history.label)) {
                failures = 0;
            } else {
                failures = history.count;
            }
            if (failures >= 4) {
                // The "needok OPENTUN ok" prefix skips stopSession, but stopVpn is still called
                // once the limit is reached.
                if (!"needok OPENTUN ok".equals(descriptorPrefix)) {
                    stopSession();
                }
                connection.stopVpn(Host.SessionFlag.vpnExit);
            }
            return false;
        } catch (Exception e) {
            Object[] tagHolder = new Object[1];
            decryptString(14, (byte) 49, new char[] {}, tagHolder);
            AppLog.logError(((String) tagHolder[0]).intern(), "OPENTUN exception: " + e, e);

            // With DEBUG_ENABLED, an IllegalStateException closes the owner for the "needok
            // OPENTUN ok" prefix, calls tryAutoStop for any other non-null prefix, and does
            // nothing for a null prefix.
            if (e instanceof IllegalStateException && DEBUG_ENABLED) {
                if ("needok OPENTUN ok".equals(descriptorPrefix)) {
                    initStatics().close();
                } else if (descriptorPrefix != null) {
                    tryAutoStop();
                }
            } else {
                // Any other exception goes to the tunnel controller, then follows the same stop
                // sequence as the failure limit.
                builderFactory.getTunnelController()
                        .handleTunnelError(e);
                if (!"needok OPENTUN ok".equals(descriptorPrefix)) {
                    stopSession();
                }
                connection.stopVpn(Host.SessionFlag.vpnExit);
            }
            return false;
        }
    }

    private void setLocalAddress(String local, String netmask, int mtu, String mode) {
        String message = "setLocalIPv4: "
                + String.format(Locale.US, "Local=%s Netmask=%s MTU=%d mode=%s",
                local, netmask, mtu, mode);
        Object[] tagHolder = new Object[1];
        decryptString(14, (byte) 49, new char[] {}, tagHolder);
        String tag = ((String) tagHolder[0]).intern();
        AppLog.Sink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, tag, message);
        }

        // A negative result means the netmask is not a contiguous IPv4 mask.
        int prefixLength = prefixLength(netmask);
        if (prefixLength < 0) {
            try {
                int diff = Math.abs(addressToInt(local) - addressToInt(netmask));
                if (diff == 1) {
                    prefixLength = mode.equals("net30") ? 30 : 31;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        if (prefixLength > 0) {
            routeTable.addAddress(local, prefixLength);
            routeTable.setMtu(mtu);
            return;
        }
        Object[] errorTagHolder = new Object[1];
        decryptString(14, (byte) 49, new char[] {}, errorTagHolder);
        String errorTag = ((String) errorTagHolder[0]).intern();
        AppLog.Sink errorSink = AppLog.sink;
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
            AppLog.Sink sink = AppLog.sink;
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
}
