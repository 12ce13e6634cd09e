/*
 * Keeps one process-wide record of the VPN tunnel file descriptor and of whether the tunnel is
 * running, so that callers can ask for a coarse state and reuse an open descriptor. openTunnel
 * returns the held descriptor when the configurator reports the same settings; otherwise it calls
 * establish, closes the previous descriptor, and stores the new one together with its settings and
 * time. The instance monitor guards the running flag and the state queries, and the separate lock
 * object guards the descriptor, its settings and lastUsedTime. getState and isWaiting take this
 * and then lock, and no method here takes this while holding lock. When establish throws
 * IllegalStateException and manufacturerUnknown holds, a cooldown start is recorded, and
 * waitForCooldown later sleeps it out.
 */
package app.vpn;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.io.IOException;

final class TunnelSession {
    private static int opCounterA;
    private static int opCounterB;
    private static TunnelSession instance;
    private static int decodeKey;
    /**
     * Set after the first IllegalStateException from establish is reported, so later failures in
     * this instance are not reported again.
     */
    private boolean reportedError;
    /**
     * Null when no tunnel is held; replaced or cleared only while holding lock.
     */
    private ParcelFileDescriptor descriptor;
    private final Object lock;
    /**
     * Set to now on each non-null establish and reset to 0 by closeFd; isWaiting still counts the
     * 500 ms after it as waiting.
     */
    private long lastUsedTime;
    private volatile boolean running;
    /**
     * Both isEnabled and isActive must be true for the tunnel to count as established.
     */
    private final SessionTimer networkMonitor;
    /**
     * Settings captured at the last non-null establish and compared by the next openTunnel to
     * decide on reuse; closeFd leaves them in place.
     */
    private TunnelConfigurator.TunnelSettings tunnelConfig;
    /**
     * Zero means no cooldown is pending; set only after a failed establish while
     * manufacturerUnknown holds.
     */
    private volatile long cooldownStart;
    private static int sequenceCounter;
    private static int sequenceState;
    /**
     * Time of the last markRunning or markStopped call, as returned by getTimestamp.
     */
    private volatile long timestamp;
    private static final boolean manufacturerUnknown;

    static {
        opCounterB = 1;
        sequenceCounter = 1;
        initDecodeKey();
        ViewConfiguration.getMaximumFlingVelocity();
        Drawable.resolveOpacity(0, 0);
        ViewConfiguration.getMaximumFlingVelocity();
        // Evaluated once at class load; it gates both the IllegalStateException handling in
        // openTunnel and waitForCooldown.
        manufacturerUnknown = "".equals(Build.MANUFACTURER);
        int next = sequenceState + 113;
        sequenceCounter = next % 128;
        int parity = next % 2;
    }

    /**
     * Private so that getInstance supplies the only instance.
     */
    private TunnelSession() {
        this.lock = new Object();
        this.networkMonitor = VpnManager2.getInstance();
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    static TunnelSession getInstance() {
        int next = sequenceState + 25;
        sequenceCounter = next % 128;
        int parity = next % 2;
        if(instance == null) {
            instance = new TunnelSession();
        }
        TunnelSession current = instance;
        next = sequenceState + 15;
        sequenceCounter = next % 128;
        parity = next % 2;
        return current;
    }

    /**
     * Called only from methods that already hold this monitor.
     */
    private boolean isEstablished() {
        synchronized(this) {
            return this.networkMonitor.isEnabled() && this.networkMonitor.isActive();
        }
    }

    final void markRunning() {
        synchronized(this) {
            ViewConfiguration.getScrollDefaultDelay();
            TextUtils.getOffsetBefore("", 0);
            ViewConfiguration.getLongPressTimeout();
            this.running = true;
            this.timestamp = TimeUtil.now();
        }
    }

    final void markStopped() {
        synchronized(this) {
            ViewConfiguration.getScrollFriction();
            TextUtils.indexOf("", '0');
            ViewConfiguration.getGlobalActionKeyTimeout();
            this.running = false;
            this.timestamp = TimeUtil.now();
        }
    }

    /**
     * True when the session is running or holds a valid descriptor but the monitor is not both
     * enabled and active, or when fewer than 500 ms have passed since lastUsedTime. Example: 200
     * ms after a new descriptor is stored, this returns true even if the tunnel is already
     * established.
     */
    final boolean isWaiting() {
        synchronized(this) {
            return (this.running || this.hasOpenDescriptor()) && !this.isEstablished()
                    || TimeUtil.elapsedSince(this.lastUsedTime) < 500L;
        }
    }

    final boolean isRunningAndEstablished() {
        synchronized(this) {
            return this.running && this.isEstablished();
        }
    }

    final boolean isRunning() {
        synchronized(this) {
            return this.running;
        }
    }

    /**
     * Returns 0 when the session is not running and no valid descriptor is held, 1 when it is
     * running or a descriptor is open but the monitor is not established, and 2 when it is
     * established.
     */
    final int getState() {
        synchronized(this) {
            if(this.running || this.hasOpenDescriptor()) {
                if(this.isEstablished()) {
                    return 2;
                }
                return 1;
            }
        }
        return 0;
    }

    final long getTimestamp() {
        int next = sequenceCounter + 113;
        sequenceState = next % 128;
        int parity = next % 2;
        long value = this.timestamp;
        next = sequenceCounter + 15;
        sequenceState = next % 128;
        if(next % 2 != 0) {
            int trap = 75 / 0;
        }

        return value;
    }

    /**
     * A null field and an invalid FileDescriptor both count as closed, so a descriptor closed
     * elsewhere reads as not open even though the field is still set.
     */
    final boolean hasOpenDescriptor() {
        synchronized(this.lock) {
            ParcelFileDescriptor current = this.descriptor;
            return current != null && current.getFileDescriptor().valid();
        }
    }

    final void close() {
        int next = sequenceCounter + 33;
        sequenceState = next % 128;
        int parity = next % 2;
        this.closeFd(false);
        next = sequenceCounter + 9;
        sequenceState = next % 128;
        if(next % 2 != 0) {
            int trap = 91 / 0;
        }
    }

    /**
     * The flag only chooses the log message. Closing happens only for a valid descriptor, and an
     * IOException is swallowed.
     */
    private void closeFd(boolean prev) {
        synchronized(this.lock) {
            if(this.hasOpenDescriptor()) {
                String message = prev ? "closing previous" : "closing";
                try {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    int offset = 143 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1);
                    int rotation = 9 - KeyEvent.normalizeMetaState(0);
                    int length = 11 - (ViewConfiguration.getMinimumFlingVelocity() >> 16);
                    Object[] result = new Object[1];
                    decodeString(true, new char[0], offset, rotation, length, result);
                    String tag = ((String) result[0]).intern();
                    // Logging is skipped when no sink is installed.
                    AppLog.LogSink logger = AppLog.sink;
                    if(logger != null) {
                        logger.log(3, tag, message);
                    }
                    this.descriptor.close();
                }
                catch(IOException ignored) {
                }
            }

            // Both fields are cleared even when the descriptor was invalid or its close failed;
            // tunnelConfig is kept.
            this.lastUsedTime = 0L;
            this.descriptor = null;
        }
    }

    /**
     * Acts only when manufacturerUnknown holds and a cooldown was recorded. It sleeps for the rest
     * of a 5000 ms window: with cooldownStart 1200 ms ago, it sleeps 3800 ms.
     */
    final void waitForCooldown() {
        int next = sequenceState + 87;
        sequenceCounter = next % 128;
        if(next % 2 == 0) {
            boolean unknown = TunnelSession.manufacturerUnknown;
            int trap = ((Object[]) null).length;
            if(!unknown) {
                return;
            }
        }
        else if(!TunnelSession.manufacturerUnknown) {
            return;
        }

        next = sequenceState + 49;
        sequenceCounter = next % 128;
        int parity = next % 2;
        if(this.cooldownStart > 0L) {
            next = sequenceState + 123;
            sequenceCounter = next % 128;
            parity = next % 2;
            long remaining = 5000L - TimeUtil.elapsedSince(this.cooldownStart);
            if(remaining > 0L) {
                next = sequenceCounter + 47;
                sequenceState = next % 128;
                try {
                    Thread.sleep(remaining);
                    if(next % 2 != 0) {
                        int trap = 57 / 0;
                    }
                }
                catch(InterruptedException interrupted) {
                    // Restores the interrupt flag so the caller can still see the interruption.
                    Thread.currentThread().interrupt();
                }
            }

            // Cleared even after an interrupted sleep, so each recorded failure causes at most one
            // wait.
            this.cooldownStart = 0L;
            next = sequenceState + 85;
            sequenceCounter = next % 128;
            parity = next % 2;
        }
    }

    /**
     * Only a primary call stores the new descriptor. A non-primary call still closes and clears
     * the held one, updates the settings and time, and returns a descriptor that this class does
     * not track.
     */
    final ParcelFileDescriptor openTunnel(TunnelConfigurator configurator, boolean isPrimary) {
        synchronized(this.lock) {
            // Reuse checks only that the field is non-null, not that the descriptor is still
            // valid.
            if(this.descriptor != null && configurator.isSameConfig(this.tunnelConfig)) {
                long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
                int offset = 141 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1);
                long packedPosition1 = ExpandableListView.getPackedPositionForChild(0, 0);
                int rotation = (packedPosition1 < 0L ? -1 : packedPosition1 == 0L ? 0 : 1) + 10;
                int length = 11 - View.combineMeasuredStates(0, 0);
                Object[] result = new Object[1];
                decodeString(true, new char[0], offset, rotation, length, result);
                String tag = ((String) result[0]).intern();
                AppLog.LogSink logger = AppLog.sink;
                if(logger != null) {
                    logger.log(3, tag, "Reuse existing fd");
                }
                return this.descriptor;
            }
        }

        int offset = TextUtils.getOffsetBefore("", 0) + 142;
        int rotation = 8 - TextUtils.lastIndexOf("", '0', 0);
        int length = Color.alpha(0) + 11;
        Object[] result = new Object[1];
        decodeString(true, new char[0], offset, rotation, length, result);
        String tag = ((String) result[0]).intern();
        AppLog.LogSink logger = AppLog.sink;
        if(logger != null) {
            logger.log(3, tag, "establishing");
        }
        ParcelFileDescriptor established;
        try {
            // A null result still reaches closeFd below, which drops the held descriptor, resets
            // lastUsedTime and leaves tunnelConfig unchanged.
            established = configurator.establish();
        }
        catch(IllegalStateException error) {
            // Without the flag, the exception is rethrown with no reporting or fallback.
            if(TunnelSession.manufacturerUnknown) {
                if(!this.reportedError) {
                    CrashLogger.reportError("vpnerror:opentun:exception", error, "huawei-illegalstate");
                    this.reportedError = true;
                }

                // Falls back to the old descriptor when only addresses and DNS match; in this path
                // the exception is swallowed.
                if(this.descriptor != null && configurator.isSameAddressesAndDns(this.tunnelConfig)) {
                    int forceOffset = TextUtils.indexOf("", "", 0) + 142;
                    int forceRotation = 8 - ExpandableListView.getPackedPositionChild(0L);
                    float minVolume = AudioTrack.getMinVolume();
                    int forceLength = 11 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
                    Object[] forceResult = new Object[1];
                    decodeString(true, new char[0], forceOffset, forceRotation, forceLength, forceResult);
                    String forceTag = ((String) forceResult[0]).intern();
                    AppLog.LogSink forceLogger = AppLog.sink;
                    if(forceLogger != null) {
                        forceLogger.log(3, forceTag, "Force reuse existing fd");
                    }
                    return this.descriptor;
                }
                // Starts the 5000 ms window that waitForCooldown waits out before the exception
                // propagates.
                this.cooldownStart = TimeUtil.now();
            }

            throw error;
        }

        synchronized(this.lock) {
            // Passing true logs "closing previous". The old descriptor is closed only after the
            // new one exists.
            this.closeFd(established != null);
            if(established != null) {
                if(isPrimary) {
                    this.descriptor = established;
                }

                this.lastUsedTime = TimeUtil.now();
                this.tunnelConfig = configurator.getConfig();
            }
        }

        // Runs after every establish that does not throw, including one that returned null.
        WifiNetInfo.logInterfaceAddresses();
        return established;
    }

    /**
     * Returns the settings from the last non-null establish, which may describe a tunnel that has
     * since been closed.
     */
    final TunnelConfigurator.TunnelSettings getTunnelConfig() {
        int next = sequenceCounter + 15;
        sequenceState = next % 128;
        int parity = next % 2;
        TunnelConfigurator.TunnelSettings config = this.tunnelConfig;
        next = sequenceState + 11;
        sequenceCounter = next % 128;
        if(next % 2 == 0) {
            int trap = ((Object[]) null).length;
        }

        return config;
    }

    /**
     * Returns 0 after closeFd.
     */
    final long getLastUsedTime() {
        int next = sequenceState + 87;
        sequenceCounter = next % 128;
        long value = this.lastUsedTime;
        if(next % 2 == 0) {
            int trap = 50 / 0;
        }

        return value;
    }

    // Decodes an obfuscated string: shifts and transforms each char, rotates, then optionally reverses.
    private static void decodeString(boolean reverse, char[] source, int offset, int rotation, int length, Object[] out) {
        CipherState state = new CipherState();
        char[] chars = new char[length];
        state.index = 0;
        while(state.index < length) {
            state.current = source[state.index];
            // Each output char is the source char plus offset, then mapped through DecoderForms.q
            // with decodeKey, so source must hold at least length chars.
            chars[state.index] = (char) (state.current + offset);
            int index = state.index;
            chars[index] = DecoderForms.q(chars[index], decodeKey);
            CipherStep.advance(state, state);
        }
        // Rotates left by rotation places: "abcde" with rotation 2 becomes "cdeab". rotation must
        // not exceed length.
        if(rotation > 0) {
            state.rotation = rotation;
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            System.arraycopy(copy, 0, chars, length - state.rotation, state.rotation);
            System.arraycopy(copy, state.rotation, chars, 0, length - state.rotation);
        }
        if(reverse) {
            int next = opCounterA + 87;
            opCounterB = next % 128;
            int parity = next % 2;
            char[] reversed = new char[length];
            state.index = 0;
            while(state.index < length) {
                int step = opCounterB + 25;
                opCounterA = step % 128;
                if(step % 2 != 0) {
                    reversed[state.index] = chars[length / state.index % 0];
                } else {
                    // Mirrors the index, so position 0 takes the last char.
                    reversed[state.index] = chars[length - state.index - 1];
                }
                CipherStep.advance(state, state);
            }
            chars = reversed;
        }
        out[0] = new String(chars);
    }

    /**
     * Called from the static initializer, so the key is set before any decodeString call.
     */
    static void initDecodeKey() {
        decodeKey = 1434181358;
    }
}
