/*
 * Serialises named commands to a socket server through a queue that runs at most one command at a
 * time and holds it back while the queue is idle or paused. enqueue appends a Condition and tries
 * dispatchNext, which starts the head command only when idle and paused are both false and no
 * command is current. resumeIfAllowed clears idle once canResume agrees, and requeueFirst puts a
 * command such as a SIGUSR1 SignalCheck ahead of the waiting ones. Alongside the queue,
 * ConnectionHistory judges whether recorded events come too fast, Backoff holds retry delays, and
 * ComponentKey parses comma-separated records into keys compared by value.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.view.WindowInsetsCompat$Impl28$$ExternalSyntheticApiModelOutline1;
import com.telteno.fs3d.ByteMixer;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Acts as listener for connection, VPN state, subscription and app-op changes, and as the callback
 * of a Handler.
 */
final class KillSwitch implements NetworkMonitor.ConnectionListener, VpnStateMachine.StateListener, SubscriptionManager.SubscriptionChangeListener, AppOpsManager.OnOpChangedListener, Handler.Callback
{
    private static int parityCounter;
    private static int paritySeed = 1;
    private static final Backoff DEFAULT_RETRY;
    private static final Backoff longTimeout;
    private static final ConnectionHistory stats;
    final VpnStateMachine eventSink;
    final NetworkMonitor connection2;
    private final CommandQueue commandQueue;
    private final X509Certificate certificate;
    private final boolean allowBypass;
    private final Base.ServiceComponents builderFactory;
    private String currentNetwork;
    private long lastEventTime;
    private long bytesOut;

    /**
     * Summary of a run of recorded events: how many there were, a label, and the times of the
     * first and last.
     */
    static final class ConnectionHistory
    {
        int count;
        String label;
        long firstTime;
        long lastTime;

        private ConnectionHistory()
        {
        }

        /** Average time between recorded events, in seconds. */
        private long averageInterval()
        {
            // Divides by count - 1 because n events span n - 1 gaps; for example count 5,
            // firstTime 0 and lastTime 40000 give 40000 / 4 = 10000, then 10 after the division by
            // 1000; with one event or none the result is 0.
            return (count > 1? (lastTime - firstTime) / (count - 1): 0L) / 1000L;
        }

        /**
         * True only with a non-empty label, at least five events and an average gap below limit;
         * for example 5 events 10 seconds apart against a limit of 15 count as flapping, while 4
         * events never do.
         */
        final boolean isFlapping(int limit)
        {
            return !TextUtils.isEmpty(label) && count >= 5 && averageInterval() < limit;
        }
    }

    /**
     * Every instance starts from the same initialDelay of 1500; only maxDelay differs between
     * instances.
     */
    static final class Backoff
    {
        final long initialDelay;
        final long maxDelay;

        Backoff(long maxDelay)
        {
            initialDelay = 1500L;
            this.maxDelay = maxDelay;
        }
    }

    /**
     * Command that sends a signal name and, once the send succeeds, reports it in the status text.
     */
    final class SignalCheck extends Condition
    {
        private final String signal;

        SignalCheck(String signal)
        {
            super("signal" + ' ' + signal);
            this.signal = signal;
        }

        @Override
        final boolean shouldRun()
        {
            // Locks on this SignalCheck itself, so two threads cannot run the same check at once,
            // but different checks are not serialised against each other.
            synchronized (this) {
                // SIGTERM is only sent while the socket is connected.
                if (getSocketServer(KillSwitch.this).isConnected() || !"SIGTERM".equals(signal)) {
                    if (super.shouldRun()) {
                        // The status line is written only while the event sink reports a state
                        // other than 0; onSignalHandled runs after any successful send whatever
                        // the state.
                        if (getEventSink(KillSwitch.this).getState() != 0) {
                            setStatusText(KillSwitch.this, VpnStatus.formatLine("SIGNALED", signal));
                        }
                        onSignalHandled(KillSwitch.this);
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Base command: its name is the text sent to the socket server, and entries starts empty for
     * callers to fill.
     */
    class Condition
    {
        final String name;
        final ArrayList<String> entries = new ArrayList<>();

        Condition(String s)
        {
            name = s;
        }

        /**
         * Defaults that subclasses may override; the base command always allows retry and is never
         * deferred.
         */
        boolean allowsRetry()
        {
            return true;
        }

        boolean isDeferred()
        {
            return false;
        }

        boolean shouldRun()
        {
            // Returns the result of send2 directly, so a failed send makes shouldRun return false.
            return getSocketServer(KillSwitch.this).send2(name);
        }

    }

    /**
     * Holds pending commands in FIFO order plus the one in progress in current; idle and paused
     * each block dispatch, and the queue starts idle.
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
        private boolean paused;
        private final LinkedList<Condition> pending = new LinkedList<>();
        private boolean idle = true;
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
                // For delay 600 the jitter is (random - 0.5) * 200, so the pause falls between 500
                // and 700 before the cast truncates it.
                pauseFor(delay + (int) ((Math.random() - 0.5) * (delay / 3.0)));
            }
            int next = branchCounter + 97;
            branchSeed = next % 128;
        }

        final void resumeIfAllowed() {
            // Drops any resume already posted so that it cannot fire later and resume a second
            // time.
            getHandler(KillSwitch.this).removeCallbacks(resumeTask);
            // The ternary equals 36 exactly when paused is true, so this branch is taken only when
            // the queue is idle and not paused.
            if (idle && (!paused ? 11 : 36) != 36) {

                if (canResume(KillSwitch.this)) {

                    int measureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
                    double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                    char flip = (char) (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
                    Object[] out = new Object[1];
                    decryptString(new char[]{}, new char[]{}, new char[]{}, measureSpec, flip, out);

                    String tag = ((String) out[0]).intern();
                    Logger.Sink sink = Logger.sink;
                    if (sink != null) {
                        int counter = branchSeed + 45;
                        branchCounter = counter % 128;
                        sink.log(Log.DEBUG, tag, "resuming command queue");
                    }

                    // Clearing idle must come before dispatchNext, which refuses to start anything
                    // while idle is set.
                    idle = false;
                    dispatchNext();
                    return;
                }

                // Without canResume the queue stays idle; only a log line records that it stays
                // paused.
                long uptimeMillis = SystemClock.uptimeMillis();
                int shift = (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) - 1;
                double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                char flip = (char) (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
                Object[] out = new Object[1];
                decryptString(new char[]{}, new char[]{}, new char[]{}, shift, flip, out);
                String tag = ((String) out[0]).intern();
                Logger.Sink sink = Logger.sink;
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
         * Reports the idle flag, not paused.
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
         * Reports the paused flag.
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
         * Wraps a bare label in a plain Condition so it is sent as-is when it reaches the head.
         */
        final void enqueueLabel(String s) {
            enqueue(new Condition(s));
            int counter = branchCounter + 75;
            branchSeed = counter % 128;
        }

        final void enqueue(Condition condition) {
            // While paused, new commands are dropped rather than queued, so they are not run after
            // a later resume.
            if (paused) {
                return;
            }

            int counter = branchSeed + 21;
            branchCounter = counter % 128;
            pending.add(condition);

            // Logs only when the command could not start at once, for example "queueCommand:
            // 'hold' (2 waiting) ('state' in progress)".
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

                Logger.Sink sink = Logger.sink;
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
         * Starts the head command only when the queue is neither idle nor paused and nothing is in
         * progress.
         */
        private boolean dispatchNext() {
            int counter = branchCounter + 101;
            branchSeed = counter % 128;

            if (!idle && !paused && current == null) {
                Condition next = pending.pollFirst();
                // current stays set after shouldRun returns, so later calls start nothing until
                // current is cleared, as reset does.
                current = next;
                if (next != null) {
                    int startCounter = branchSeed + 59;
                    branchCounter = startCounter % 128;
                    // The result of shouldRun is ignored; true here means a command was started,
                    // not that it succeeded.
                    next.shouldRun();
                    int doneCounter = branchSeed + 93;
                    branchCounter = doneCounter % 128;
                    return true;
                }
            }
            return false;
        }

        /**
         * Discards the in-progress command and every waiting one but leaves the idle and paused
         * flags as they are.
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

            // Unlike enqueue, this also refuses while idle, so a requeued command is dropped
            // rather than parked at the head.
            if (!stopped && !idle) {
                // Putting the command at the head lets it start before every waiting command once
                // current is clear; with "a" and "b" waiting, a requeued "x" runs first.
                pending.addFirst(condition);
                dispatchNext();
            }
            int next = branchSeed + 115;
            branchCounter = next % 128;
        }

        final void sendUsr1() {
            // Sends SIGUSR1 ahead of the waiting commands, through the same SignalCheck path as
            // other signals.
            requeueFirst(new SignalCheck("SIGUSR1"));
            int counter = branchCounter + 109;
            branchSeed = counter % 128;
        }

        /** Decodes an encoded string into out[0]. */
        private static void decryptString(char[] mixTable, char[] encoded, char[] keyTable, int shift, char flip, Object[] out) {
            // Works on copies of keyTable and mixTable, so the arrays passed in are never
            // modified.
            CipterState state = new CipterState();
            int keyLength = keyTable.length;
            char[] keys = new char[keyLength];
            int tableLength = mixTable.length;
            char[] table = new char[tableLength];
            System.arraycopy(keyTable, 0, keys, 0, keyLength);
            System.arraycopy(mixTable, 0, table, 0, tableLength);
            // The flip and shift arguments alter the copies before the loop, so the same tables
            // give different output for different arguments.
            keys[0] ^= flip;
            table[2] += (char) shift;
            int length = encoded.length;
            char[] decoded = new char[length];
            state.index = 0;

            // Each output char is encoded[i] XORed with a key slot that the mixing step rewrites
            // on every pass, so chars must be produced in order from index 0.
            while (state.index < length) {
                int counter = decodeSeed + 107;
                decodeCounter = counter % 128;
                int source = MainActivityMetrics.sourceIndex(state);
                int target = CipherTables.KeyIndexer.targetIndex(state);
                ByteMixer.mix(state, keys[state.index % 4] * 32718, table[source]);
                table[target] = WindowInsetsCompat$Impl28$$ExternalSyntheticApiModelOutline1.T(keys[target] * 32718, table[source]);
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
         * decryptString reads keyLong, keyChar and keyInt, so this must run before it.
         */
        static void initConstants() {
            keyLong = -786629797935564832L;
            keyChar = '\u80b2';
            keyInt = -732940320;
        }


    }

    /**
     * Key with an extra tag; tag takes no part in equals or hashCode, so a notice equals a plain
     * key with the same three fields.
     */
    static final class PendingNotice extends ComponentKey
    {
        final String tag;

        PendingNotice(ComponentKey key, String s)
        {
            super(key);
            tag = s;
        }

    }

    /**
     * Value key of name, type and a code of at most three characters.
     */
    static class ComponentKey
    {
        String name;
        final String type;
        final String code;

        ComponentKey(String extractor)
        {
            // The limit of -1 keeps trailing empty fields, so "wifi,home," yields three parts with
            // an empty code instead of throwing.
            String[] parts = extractor.split(",", -1);
            if (parts.length < 3) {
                throw new IllegalArgumentException();
            }
            name = parts[0];
            type = parts[1];
            // Keeps the first three characters: "wifi,home,12345" gives code "123", while
            // "wifi,home,12" gives "", because shorter codes are not kept.
            code = parts[2].length() >= 3? parts[2].substring(0, 3): "";
        }

        ComponentKey()
        {
            name = "";
            type = "";
            code = "";
        }

        /**
         * Copies the three fields from key, which must not be null.
         */
        ComponentKey(ComponentKey key)
        {
            name = key.name;
            type = key.type;
            code = key.code;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }

            // Uses instanceof, so subclasses such as PendingNotice compare equal to plain keys
            // with matching fields.
            if (!(obj instanceof ComponentKey)) {
                return false;
            }
            ComponentKey other = (ComponentKey) obj;
            // TextUtils.equals treats two nulls as equal; name is not final and may be null after
            // assignment.
            return TextUtils.equals(name, other.name)
                    && TextUtils.equals(type, other.type)
                    && TextUtils.equals(code, other.code);
        }

        @Override
        public int hashCode()
        {
            // Combines the same three fields as equals, with null counted as 0, so equal keys
            // always hash alike.
            int result = 1;
            result = 31 * result + (name == null? 0: name.hashCode());
            result = 31 * result + (type == null? 0: type.hashCode());
            result = 31 * result + (code == null? 0: code.hashCode());
            return result;
        }

    }
}
