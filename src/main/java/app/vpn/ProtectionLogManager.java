/*
 * A single manager, held weakly, tracks the data-usage session that AppContext.appCore reports,
 * keeps tracking statistics in a disk-backed DataCache, and passes changes on to three listener
 * sets. The core feeds usage through the ConfigListener built in the constructor. That listener
 * stores the new status, re-registers the JSON config source while the session is active, and
 * notifies update listeners. notifyUpdated also restarts the countdown when timer listeners exist.
 * restart, start2 and stop attach or detach that listener. Every method that reads
 * AppContext.appCore throws while it is null, so the core must be initialized before any call.
 */
package app.vpn;

import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;

import com.telteno.clp.protlog.DataUpdateStatistics;
import com.telteno.clp.protlog.TrackingDataContainer;
import com.telteno.clp.protlog.TrackingDataStatisticsContainer;
import com.telteno.fs3d.ByteMixer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * Manages the protection log session, its cached tracking data and its listeners.
 */
public final class ProtectionLogManager {

    /**
     * Settings key read by shouldPrompt; its default of false keeps the tutorial prompt eligible.
     */
    private static final String SETTING_TUTORIAL_SHOWN = "PROTECTION_LOG_TUTORIAL_SHOWN";
    /**
     * The same alarm name is passed to scheduleAlarm and cancelAlarm, so cancelNotification
     * removes exactly the alarm that scheduleNotification set.
     */
    private static final String NOTIFICATION_ALARM = "ProtectionLogUpdateNotification";

    /**
     * These three constants are combined with fixed masks and XORed into every character that
     * decodeMixed produces.
     */
    private static final char MIX_CHAR_KEY = '\u15cc';
    private static final int MIX_INT_KEY = -732940320;
    private static final long MIX_LONG_KEY = -786629797935564832L;

    /**
     * Characters that decodeShifted passes through CharMapper and then copies a slice from.
     */
    private static final char[] SHIFT_TABLE = {};

    /**
     * Weak reference, so the manager can be collected once no caller holds it. The next
     * getInstance then builds a fresh one, which rereads the status, runs refresh and starts with
     * empty listener sets.
     */
    private static WeakReference<ProtectionLogManager> instance = null;

    /**
     * Copy-on-write sets let listeners add or remove themselves while a notification loop
     * iterates, and adding the same listener twice has no effect.
     */
    private final Set<StateListener> stateListeners = new CopyOnWriteArraySet<>();
    private final Set<UpdateListener> updateListeners = new CopyOnWriteArraySet<>();
    /**
     * Package-private so that ProtectionTimer can iterate it directly.
     */
    final Set<TimerListener> timerListeners = new CopyOnWriteArraySet<>();

    /**
     * One listener object is reused, so removeConfigListener in stop can match the reference given
     * to addConfigListener or setConfigListener.
     */
    private final Events.ConfigListener listener;

    /**
     * Latest usage snapshot, replaced by onDataUpdate or by NoData in refresh. hasData,
     * getTimeLeft, the date getters and hasThreats all read it.
     */
    private Events.DataUsage status;

    /**
     * Null while no countdown is running; removeTimerListener clears it when the last timer
     * listener leaves.
     */
    private CountDownTimer timer;

    /**
     * Created lazily by getDataApp callers through getDataCache, and set back to null by
     * resetCache after the file is erased.
     */
    @Nullable
    private DataCache cache;

    @NonNull
    public static ProtectionLogManager getInstance() {
        // A collected referent comes back as null and is handled the same as a manager that was
        // never created.
        ProtectionLogManager instance = ProtectionLogManager.instance != null
                ? ProtectionLogManager.instance.get()
                : null;
        if (instance == null) {
            instance = new ProtectionLogManager();
            ProtectionLogManager.instance = new WeakReference<>(instance);
        }
        return instance;
    }

    /**
     * Checks the server state.
     *
     * @return false only while the server is enabled, not suspended and running.
     */
    public static boolean isEnabled() {
        final Events server = AppContext.appCore;
        if (server == null) {
            throw new RuntimeException(
                    "You must call initialize() first before getInstance()");
        }

        // active becomes true only when the server is enabled and not SUSPENDED. For example,
        // enabled, connected and running gives active and running both true, so the method returns
        // false; if it is not running, it returns true.
        boolean active = false;
        if (server.isEnabled()) {
            final Events current = AppContext.appCore;
            if (current == null) {
                throw new RuntimeException(
                        "You must call initialize() first before getInstance()");
            }
            active = current.getConnectionState() != Events.ConnectionState.SUSPENDED;
        }

        final Events current = AppContext.appCore;
        if (current == null) {
            throw new RuntimeException(
                    "You must call initialize() first before getInstance()");
        }
        final boolean running = current.isRunning();
        return !active || !running;
    }

    /**
     * Gets the current interval value in seconds.
     *
     * @return current interval in seconds.
     */
    public static long getInterval() {
        Events server = AppContext.appCore;
        if (server == null) {
            throw new RuntimeException(
                    "You must call initialize() first before getInstance()");
        }
        // The elapsed time is used as the interval in seconds; getIntervalText and
        // scheduleNotification both scale it from that unit.
        return server.getElapsedTime();
    }

    /**
     * Gets the interval value as string to display.
     *
     * @return interval in hours as string.
     */
    @NonNull
    public static String getIntervalText() {
        // Integer division truncates to whole hours, so 5400 seconds shows as 1.
        return String.format(LocaleProvider.instance.getLocale(false),
                "", getInterval() / 3600L);
    }

    /**
     * Checks if notification should be possibly shown.
     *
     * @return true - if the server is paused, its policy is not enabled, the device is not a
     * television and the activity is initialized.
     */
    public static boolean shouldNotify() {
        final Events server = AppContext.appCore;
        if (server == null)
            throw new RuntimeException(
                    "You must call initialize() first before getInstance()");
        // A server that is not paused returns false before the policy, television and activity
        // checks run.
        if (!server.isPaused()) {
            return false;
        }

        final Host core = AppContext.appCore;
        if (core == null)
            throw new RuntimeException(
                    "You must call initialize() first before getInstance()");
        // Short-circuit order means isTelevision is only queried when the policy is inactive, and
        // the activity check only on a non-television device.
        return !core.getPolicy().isActive()
                && !PermissionChecker.isTelevision(AppController.getInstance())
                && EolBaseActivity.isInitialized();
    }

    private ProtectionLogManager() {
        // The listener is built before status is read, so it exists before refresh can notify
        // anyone.
        listener = new Events.ConfigListener() {
            @Override
            public void onDataUpdate(Events.DataUsage state) {
                // status is replaced before isActive runs, so the activity check sees the new
                // data. Re-registration happens only while active, but update listeners are
                // notified in every case.
                status = state;
                if (isActive()) {
                    registerListener();
                }
                notifyUpdated();
            }

            @Override
            public void onKeyChanged(String message) {
                String tag = decodeMixed(new char[] {}, new char[] {}, new char[] {},
                        -249716619, (char) 63114).intern();
                String text = TextUtils.join(" ", new Object[] {"Failed:", message});
                AppLog.LogSink sink = AppLog.sink;
                // Logging at priority 6 happens only when a sink is installed; the first update
                // listener is polled either way.
                if (sink != null) {
                    sink.log(6, tag, text);
                }
                notifyUpdateStatus();
            }
        };

        final Events e = AppContext.appCore;
        if (e == null) {
            throw new RuntimeException(
                    "You must call initialize() first before getInstance()");
        }

        // Initial snapshot from the core; refresh then decides whether it has expired and must be
        // dropped.
        status = e.getDataUsage();
        refresh();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Check if user has data traffic over the limit.
     *
     * @return true - if user is over the limit.
     */
    public boolean hasData() {
        // Reports the snapshot's isOverLimit flag unchanged.
        return status.isOverLimit();
    }

    private void startTimer(long duration) {
        // Cancelling the old timer first keeps two countdowns from both driving the timer
        // listeners.
        final CountDownTimer currentTimer = timer;
        if (currentTimer != null) {
            currentTimer.cancel();
        }

        // duration is in seconds and is converted to milliseconds, so 90 becomes 90000.
        timer = new ProtectionTimer(this, 1000 * duration).start();
    }

    public void addTimerListener(TimerListener listener) {
        // The listener is registered before the check, so it stays subscribed even when it is told
        // at once that the countdown is over.
        timerListeners.add(listener);

        final long timeLeft = getTimeLeft();
        // With no time left or notifications disallowed, the listener gets a single onFinish2 and
        // no timer is started.
        if (timeLeft <= 0 || !shouldNotify()) {
            listener.onFinish2();
            return;
        }
        listener.onTick(timeLeft);

        // An already running timer is kept with its original duration; the new listener just joins
        // its ticks.
        if (timer == null) {
            startTimer(timeLeft);
        }
    }

    public void removeTimerListener(TimerListener listener) {
        timerListeners.remove(listener);
        // The timer is cancelled only once the last timer listener is gone.
        if (!timerListeners.isEmpty()) return;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void addUpdateListener(UpdateListener listener) {
        updateListeners.add(listener);
    }

    public void removeUpdateListener(UpdateListener listener) {
        updateListeners.remove(listener);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
        // Every state-listener removal persists the cache; saveCache does nothing when no cache
        // exists, and saveToFile does nothing when it is already saved.
        saveCache();
    }

    private void notifyUpdated() {
        // Restarts the countdown from the new time left. A non-positive value makes
        // CountDownTimer.start call onFinish at once, which sends onFinish2 to every timer
        // listener.
        if (!timerListeners.isEmpty()) {
            startTimer(getTimeLeft());
        }

        for (UpdateListener listener : updateListeners) {
            listener.onUpdated();
        }
    }

    // Only the first registered listener is asked.
    private void notifyUpdateStatus() {
        final Iterator<UpdateListener> iterator = updateListeners.iterator();
        if (iterator.hasNext()) {
            // isReady is called only for its side effect; its return value is discarded.
            iterator.next().isReady();
        }
    }

    /**
     * Checks if prompt should be shown.
     *
     * @return true - if the tutorial prompt should be shown.
     */
    public boolean shouldPrompt() {
        // Each check can end the prompt decision: notifications must be allowed, no session time
        // may remain, the base duration must exceed 100, and the tutorial flag must be unset.
        if (!ProtectionLogManager.shouldNotify()) {
            return false;
        }

        if (getTimeLeft() > 0) {
            return false;
        }

        final Host core = AppContext.appCore;
        if (core == null) {
            throw new RuntimeException(
                    "You must call initialize() first before getInstance()");
        }

        // The boundary is exclusive, so a base duration of exactly 100 suppresses the prompt.
        if (core.getBaseDuration() <= 100) {
            return false;
        }

        return !AppController.getSettings().getBoolean(SETTING_TUTORIAL_SHOWN, false);
    }

    /**
     * Checks if the statistics of the current day contain trackers or unsafe sites.
     *
     * @return true - if trackers or unsafe sites were found.
     */
    public boolean hasThreats() {

        if (!ProtectionLogManager.shouldNotify() || isActive()) {
            return false;
        }

        // delta is the span between getEndDate and getStartDate in seconds. For example, a limit
        // of 90000 and downloaded of 86400 give 3600; with an elapsed time of 7200 that span is
        // too short and the result is false.
        final long delta = status.getLimit() - status.getDownloaded();
        final Events server = AppContext.appCore;
        if (server == null) {
            throw new RuntimeException(
                    "You must call initialize() first before getInstance()");
        }
        if (delta < server.getElapsedTime()) {
            return false;
        }
        // getDataCache may build the cache here, loading it from the file, before the statistics
        // for 1L are read.
        TrackingDataStatisticsContainer statistics =
                getDataCache().getStatistics(1L);

        if (statistics.totalTrackers() > 0 || statistics.totalUnsafeSites() > 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Checks if protection log should be active.
     *
     * @return true - if notifications are allowed and the session has time left.
     */
    public boolean isActive() {
        return shouldNotify() && getTimeLeft() > 0;
    }

    /**
     * Gets the number of seconds left in the current session.
     *
     * @return the number of seconds left, or 0 if the session is not over the limit.
     */
    public long getTimeLeft() {
        // Treats the limit as the end time and subtracts the current time; a limit of 1000 and a
        // current time of 400 give 600. When the over-limit flag is set after the end has passed,
        // the value is negative, which callers handle by testing for greater than zero.
        return status.isOverLimit()
                ? (status.getLimit() - getCurrentTime())
                : 0;
    }

    /**
     * Gets start time of data usage measurement
     *
     * @return the start time of data usage measurement
     */
    @NonNull
    public Date getStartDate() {
        // Snapshot values are in seconds, while Date expects milliseconds.
        return new Date(status.getDownloaded() * 1000);
    }

    /**
     * Gets end time of data usage measurement
     *
     * @return the end time of data usage measurement
     */
    @NonNull
    public Date getEndDate() {
        return new Date(status.getLimit() * 1000);
    }

    /**
     * Gets current time which used to calculate data intervals
     *
     * @return the current time which used to calculate data intervals
     */
    private static long getCurrentTime() {
        final Events server = AppContext.appCore;
        if (server != null) {
            // A negative uptime means no uptime is available, so wall-clock time from TimeUtil.now
            // is used instead.
            final long uptime = server.getUptime();
            if (uptime >= 0) {
                return uptime;
            } else {
                return TimeUtil.now();
            }
        } else {
            throw new RuntimeException(
                    "You must call initialize() first before getInstance()");
        }
    }

    @NonNull
    public DataCache getDataCache() {
        // The first call reads the cache file from disk in the DataCache constructor.
        if (cache == null) {
            cache = new DataCache();
        }
        return cache;
    }

    private void resetCache() {
        // The file is erased first. The in-memory cache is dropped, and onReset sent, only if
        // erasing succeeded and a cache existed. If erase fails, the cache stays in memory; if no
        // cache was loaded, the file is still erased but no listener hears of it.
        if (DataCache.erase() && cache != null) {
            cache = null;
            for (StateListener d : stateListeners) {
                d.onReset();
            }
        }
    }

    private void saveCache() {
        if (cache == null) {
            return;
        }
        cache.saveToFile();
    }

    public void refresh() {
        // The uploaded value acts as the expiry time: a non-zero value not yet reached leaves
        // everything as it is.
        final long last = status.getUploaded();
        if (last != 0 && last >= getCurrentTime()) {
            return;
        }
        resetCache();
        // Only a positive expiry swaps in NoData and notifies. NoData's zero expiry then makes
        // every later refresh skip the early return and erase again.
        if (last > 0) {
            status = new NoData();
            notifyUpdated();
        }
        // Reached on every path that is not the early return, so the alarm and the notification
        // are cleared whenever the session has expired.
        cancelNotification();
    }

    public void registerListener() {
        final Events e = AppContext.appCore;
        if (e == null) {
            throw new RuntimeException(
                    "You must call initialize() first before getInstance()");
        }

        e.checkConfig(new Events.JsonConfigSource() {
            @Override
            public boolean isLoaded() {
                // The source counts as loaded only while at least one state listener is
                // registered.
                return !stateListeners.isEmpty();
            }

            @Override
            public boolean parseJson(@NonNull final JSONObject o) {
                // The JSON object is passed to the cache as a string. The count of applied updates
                // is logged at priority 3, and every state listener is told before the method
                // returns true.
                final DataUpdateStatistics c = getDataCache().updateData(o.toString());
                String tag = decodeShifted(new byte[] {}, true, new int[] {}).intern();
                String message = TextUtils.join(" ", new Object[] {c.totalUpdates(), "updates"});
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, tag, message);
                }
                for (StateListener listener : stateListeners) {
                    listener.onStateChanged();
                }
                return true;
            }

            @Override
            public void putValue(@NonNull String key) {
                String tag = decodeShifted(new byte[] {}, true, new int[] {}).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    // Each key passed in is logged at priority 4 and is not stored.
                    sink.log(4, tag, key);
                }
            }
        });
    }

    public void restart() {
        // The cache is erased before the listener is added, so data arriving afterwards starts
        // from an empty cache.
        resetCache();

        final Events e = AppContext.appCore;
        if (e == null) {
            throw new RuntimeException(
                    "You must call initialize() first before getInstance()");
        }

        e.addConfigListener(listener);
        // Schedules the alarm at half the interval; see scheduleNotification.
        scheduleNotification();
    }

    public void start2() {
        final Events e = AppContext.appCore;
        if (e == null) {
            throw new RuntimeException(
                    "You must call initialize() first before getInstance()");
        }

        // Unlike restart, this uses setConfigListener, registers the JSON source at once, and
        // cancels rather than schedules the alarm.
        e.setConfigListener(listener);
        registerListener();
        cancelNotification();
    }

    /**
     * Detaches the config listener and erases the cache, but leaves the timer and the alarm as
     * they are.
     */
    public void stop() {
        resetCache();

        final Events e = AppContext.appCore;
        if (e == null) {
            throw new RuntimeException(
                    "You must call initialize() first before getInstance()");
        }

        e.removeConfigListener(listener);
    }

    private static void scheduleNotification() {
        long interval = getInterval();
        // The delay is half the interval in milliseconds: an interval of 7200 seconds gives
        // 3600000.
        AlarmReceiver.scheduleAlarm(AppController.getInstance(), NOTIFICATION_ALARM,
                (interval * 1000) / 2);
    }

    private static void cancelNotification() {
        // Clears both the pending alarm and the notification already posted.
        AlarmReceiver.cancelAlarm(AppController.getInstance(), NOTIFICATION_ALARM);
        NotificationHelper.cancelNotification(12);
    }

    /**
     * Decodes an obfuscated string by mixing the input with the given seed and keys.
     */
    private static String decodeMixed(char[] seed, char[] input, char[] keys, int offset, char mask) {
        // Empty input returns at once, before the key and seed arrays are indexed.
        if (input.length == 0) { return ""; }
        MixState state = new MixState();
        // Working copies keep the caller's arrays unchanged. keys needs at least four entries,
        // because of index % 4, and seed at least three, because of seedCopy[2].
        char[] keyCopy = new char[keys.length];
        char[] seedCopy = new char[seed.length];
        System.arraycopy(keys, 0, keyCopy, 0, keys.length);
        System.arraycopy(seed, 0, seedCopy, 0, seed.length);
        keyCopy[0] ^= mask;
        seedCopy[2] += (char) offset;
        char[] result = new char[input.length];
        state.index = 0;
        while (state.index < input.length) {
            int from = MixSteps.sourceIndex(state);
            int to = MixTables.Targets.targetIndex(state);
            // Each step updates state through ByteMixer and writes a new seed value and key value
            // at the target index. The output character is the input character XORed with that key
            // and the folded constants.
            ByteMixer.mix(state, keyCopy[state.index % 4] * 32718, seedCopy[from]);
            seedCopy[to] = DecoderForms.T(
                    keyCopy[to] * 32718, seedCopy[from]);
            keyCopy[to] = state.value;
            int index = state.index;
            char value = input[state.index];
            result[index] = (char) (int) (keyCopy[to] ^ value ^ (MIX_LONG_KEY ^ 0xf515545dd45037e0L)
                    ^ (int) (MIX_INT_KEY ^ 0xf515545dd45037e0L)
                    ^ (char) (int) (MIX_CHAR_KEY ^ 0xf515545dd45037e0L));
            state.index++;
        }
        return new String(result);
    }

    /**
     * Decodes an obfuscated string from a slice of the shift table.
     */
    private static String decodeShifted(byte[] flags, boolean reverse, int[] params) {
        ScanState state = new ScanState();
        // params must hold at least four values: start, length, shift and rotation in that order,
        // and start plus length must fit inside the table.
        int start = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] table = SHIFT_TABLE;
        if (table != null) {
            char[] mapped = new char[table.length];
            for (int i = 0; i < table.length; i++) {
                mapped[i] = CharMapper.map(table[i]);
            }
            table = mapped;
        }
        char[] chars = new char[length];
        System.arraycopy(table, start, chars, 0, length);
        if (flags != null) {
            char[] decoded = new char[length];
            state.index = 0;
            char previous = '\0';
            while (state.index < length) {
                // flags needs at least length entries. Each entry chooses which combiner merges
                // the current character with the previous decoded one, so every output depends on
                // the one before it.
                if (flags[state.index] == 1) {
                    decoded[state.index] = DecoderForms.K(chars[state.index], previous);
                } else {
                    decoded[state.index] = CharCodec.Step.combine(chars[state.index], previous);
                }
                previous = decoded[state.index];
                ScanSteps.advance(state, state);
            }
            chars = decoded;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            // Rotates left by rotation: with length 5 and rotation 2, "abcde" becomes "cdeab".
            int split = length - rotation;
            System.arraycopy(copy, 0, chars, split, rotation);
            System.arraycopy(copy, rotation, chars, 0, split);
        }
        if (reverse) {
            char[] reversed = new char[length];
            state.index = 0;
            while (state.index < length) {
                reversed[state.index] = chars[length - state.index - 1];
                state.index++;
            }
            chars = reversed;
        }
        if (shift > 0) {
            state.index = 0;
            while (state.index < length) {
                // params[2] is the same value as shift, so every character is lowered by shift.
                chars[state.index] = (char) (chars[state.index] - params[2]);
                state.index++;
            }
        }
        return new String(chars);
    }

    /**
     * onUpdated fires from notifyUpdated; isReady is only polled on the first listener when a key
     * change fails.
     */
    public interface UpdateListener {
        void onUpdated();

        boolean isReady();
    }

    /**
     * onTick receives seconds left from getTimeLeft; onFinish2 signals that the countdown ended or
     * cannot run.
     */
    public interface TimerListener {
        void onTick(long timeLeft);

        void onFinish2();
    }

    /**
     * onStateChanged follows each parsed config update; onReset follows a successful cache erase.
     */
    public interface StateListener {
        void onStateChanged();

        void onReset();
    }

    /**
     * An all-zero snapshot: isOverLimit is false, so getTimeLeft is 0 and hasData is false, and
     * the zero expiry never satisfies refresh's early-return test.
     */
    private static final class NoData implements Events.DataUsage {

        @Override
        public long getDownloaded() {
            return 0;
        }

        @Override
        public boolean isOverLimit() {
            return false;
        }

        @Override
        public long getUploaded() {
            return 0;
        }

        @Override
        public long getLimit() {
            return 0;
        }
    }


    /**
     * Tracking data that is also stored in a JSON file under the StorageDirs directory. The saved
     * flag records whether the file already matches memory.
     */
    public static final class DataCache extends TrackingDataContainer {
        private static final String CACHE_FILE = "protection-log-data-cache.json";
        private static final long KEY = 6381986239322391972L;

        /**
         * False means memory has changes that saveToFile should write.
         */
        private boolean saved;

        DataCache() {
            super();

            try {
                InputStream stream = new FileInputStream(new File(StorageDirs.getInstance().resolveDir(), CACHE_FILE));
                // The whole file is read in chunks of 1024 characters. A read of zero characters
                // is skipped and -1 ends the loop.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                    final StringBuilder buf = new StringBuilder();
                    final char[] arr = new char[1024];
                    while (true) {
                        final int read = reader.read(arr, 0, arr.length);
                        if (read == -1) {
                            break;
                        }
                        if (read != 0) {
                            buf.append(arr, 0, read);
                        }
                    }
                    stream.close();
                    // An empty file leaves the container empty instead of parsing nothing.
                    if (buf.length() > 0) {
                        updateData(buf.toString());
                        saved = true;
                    }
                } catch (IOException e) {
                    String message = "Can not read file: " + e;
                    String tag = decodeKeyed(new char[] {}, 39659).intern();
                    AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(6, tag, message);
                    }
                }
            } catch (FileNotFoundException e) {
                String tag = decodeKeyed(new char[] {}, 39659).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(4, tag, "No cached data");
                }
            }
            // This runs after both paths and overrides the true set above, so a newly built cache
            // always counts as unsaved and its first saveToFile rewrites the file.
            this.saved = false;
        }

        @NonNull
        @Override
        public DataUpdateStatistics updateData(@NonNull String message) {
            final DataUpdateStatistics usage = super.updateData(message);
            // Only a message that applied at least one update marks the data unsaved; an update
            // with no changes keeps the current flag.
            if (usage.totalUpdates() > 0)
                this.saved = false;
            return usage;
        }


        void saveToFile() {
            if (saved) {
                return;
            }
            final String data = getData();
            // Empty data counts as saved without writing, so any existing file is left as it is.
            if (TextUtils.isEmpty(data)) {
                saved = true;
                return;
            }
            try {
                OutputStream stream = new FileOutputStream(new File(StorageDirs.getInstance().resolveDir(), CACHE_FILE));
                try (Writer writer = new OutputStreamWriter(stream)) {
                    writer.write(data);
                    writer.close();
                    stream.close();
                    // saved becomes true only after a successful write; after an IOException it
                    // stays false, so the next call tries again.
                    saved = true;
                }
            } catch (IOException e) {
                String message = "Can not write file: " + e;
                String tag = decodeKeyed(new char[] {}, 39659).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(6, tag, message);
                }
            }

        }

        static boolean erase() {
            try {
                // Opening the file only tests that it exists. A missing file throws
                // FileNotFoundException, which the catch below absorbs as success.
                InputStream stream = new FileInputStream(new File(StorageDirs.getInstance().resolveDir(), CACHE_FILE));
                stream.close();
                String tag = decodeKeyed(new char[] {}, 39659).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, tag, "erasing protection log cache");
                }
                if (!(new File(StorageDirs.getInstance().resolveDir(), CACHE_FILE).delete())) {
                    String failTag = decodeKeyed(new char[] {}, 39659).intern();
                    AppLog.LogSink failSink = AppLog.sink;
                    if (failSink != null) {
                        failSink.log(5, failTag, "Failed to erase protection log cache");
                    }
                    // false is returned only when the file exists and cannot be deleted.
                    return false;
                }
            } catch (IOException e) {
                // no cache file to erase
            }
            return true;
        }

        /**
         * Decodes an obfuscated string with a key stream seeded by the given value.
         */
        private static String decodeKeyed(char[] input, int seed) {
            // The state is seeded with seed; both loops rely on DecoderForms.M to advance
            // state.index.
            KeyState state = new KeyState();
            state.key = seed;
            int length = input.length;
            long[] values = new long[length];
            state.index = 0;
            while (state.index < input.length) {
                int index = state.index;
                long next = KeyStream.next(input[state.index], state, state);
                // The first pass builds a long per character from KeyStream and the masked KEY;
                // the second pass truncates each long to a char.
                values[index] = KEY ^ 0xafa20f2fd15dcc84L ^ next;
                DecoderForms.M(state, state);
            }
            char[] result = new char[length];
            state.index = 0;
            while (state.index < input.length) {
                result[state.index] = (char) (int) values[state.index];
                DecoderForms.M(state, state);
            }
            return new String(result);
        }
    }
}
