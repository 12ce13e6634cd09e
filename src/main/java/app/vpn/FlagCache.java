/*
 * Fetches a square PNG image for each site in the current server config and tells registered
 * listeners the id of each image that arrives. loadFlags builds one URL per site id through
 * requestFlag, which keeps a FlagTask per URL in pending and posts it on a main-looper Handler.
 * Each task asks FlagLoadCallback to fetch only when the cache entry has expired. Errors update
 * the shared failing and retryDelay fields, so retries and new tasks back off. Creation of the
 * singleton is not synchronized.
 */
package app.vpn;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public final class FlagCache {
    private static FlagCache instance = null;

    private static char[] table;

    private static boolean byteMode;

    private static boolean charMode;

    private static int keySeed;

    /**
     * Pixel edge used for both width and height in URLs and requests; the stored default of 0
     * makes loadFlags do nothing until addListener sets it to 128.
     */
    private int flagSize;

    private RequestQueue config;

    /**
     * Set and cleared by FlagLoadCallback; while true, requestFlag delays new tasks by retryDelay
     * instead of posting them at once.
     */
    boolean failing;

    /**
     * Milliseconds, either 60000 or 1800000, chosen from the last error's status code.
     */
    long retryDelay;

    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Time of the last accepted loadFlags, compared with the 86400 window.
     */
    private long lastSync;

    private final CopyOnWriteArraySet<FlagReadyListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Keyed by full image URL, so a second request for the same URL is refused until cancel
     * removes the entry after a successful load.
     */
    private final Map<String, FlagTask> pending = new HashMap();

    /**
     * One fetch chain for one URL: count is how many times schedule ran, delay is the last delay
     * used, and runOnResume marks a run skipped while in the background.
     */
    final class FlagTask implements Runnable {
        final BitmapListener callback;
        int count;
        long delay;
        private String path;
        boolean runOnResume;

        FlagTask(String path, BitmapListener listener) {
            this.path = path;
            this.callback = listener;
            this.count = 0;
            this.delay = 0;
        }

        final FlagCache getOwner() {
            return FlagCache.this;
        }

        // A negative delay doubles the previous one, capped at two hours.
        final void schedule(Handler handler, long delay) {
            // Doubling starts from the previous delay, which onError only does once it is at least
            // retryDelay. For example, 1800000 becomes 3600000, then 7200000, and stays at
            // 7200000.
            if (delay >= 0) {
                this.delay = delay;
            } else {
                long doubled = this.delay * 2;
                this.delay = doubled;
                if (doubled > 7200000) {
                    this.delay = 7200000;
                }
            }
            this.count++;
            handler.postDelayed(this, this.delay);
        }

        public final void run() {
            this.runOnResume = true;
            // A task posted directly (count 0) always runs, but a scheduled retry runs only in the
            // foreground. Otherwise runOnResume stays true so runPending can post it again.
            if (this.count <= 0 || AppLifecycleTracker.isInForeground()) {
                this.runOnResume = false;
                String[] split = this.path.split("/");
                // The id is the file name without extension, so ".../128x128/abc.png" gives "abc".
                String id = split[split.length - 1].split("\\.")[0];
                FlagLoadCallback loader = new FlagLoadCallback(this, this.path, FlagCache.this.flagSize, FlagCache.this.flagSize);
                if (loader.isCacheExpired(FlagCache.this.config.getCache())) {
                    loader.request(FlagCache.this.config, id, 73);
                } else if (this.callback != null) {
                    this.callback.onLoaded(this.path, null);
                }
            }
        }
    }

    public interface BitmapListener {
        void onLoaded(String str, Bitmap bitmap);
    }

    public interface FlagReadyListener {
        void onFlagReady(String str);
    }

    private FlagCache() {
        this.config = AppController.getMonitor().getRequestQueue();
        // The stored size survives restarts because addListener writes it back under the same key.
        this.flagSize = AppController.getSettings().getInt("FlagDownloadSize", 0);
        AppController.getMonitor().addConfigListener(new Dispatcher.ConfigListener() {
            public final void onConfigError(ErrorDescriptor errorDescriptor) {
            }

            public final void onConfigChanged(boolean z, ServerConfig request, ServerConfig request2) {
                // Each config change reloads, forcing past the daily limit when the change passes
                // true.
                FlagCache.this.loadFlags(z);
            }
        });
    }

    public static FlagCache getInstance() {
        if (instance == null) {
            instance = new FlagCache();
        }
        return instance;
    }

    /**
     * The int argument is unused. The set ignores duplicate listeners, and a size change to 128 is
     * saved and forces a reload at the new size.
     */
    public final void addListener(int i, FlagReadyListener flagReadyListener) {
        this.listeners.add(flagReadyListener);
        if (128 != this.flagSize) {
            this.flagSize = 128;
            AppController.getSettingsEditor().putInt("FlagDownloadSize", this.flagSize).apply();
            refresh();
        }
    }

    private void refresh() {
        loadFlags(true);
    }

    private void loadFlags(boolean z) {
        ServerConfig request = AppController.getMonitor().getCurrentRequest();
        // Returns before touching lastSync, so a skipped call does not start the daily window.
        if (this.flagSize <= 0 || request == null) {
            return;
        }
        // Without force, sync at most once a day.
        if (!z && TimeUtil.elapsedSince(this.lastSync) < 86400L) {
            return;
        }
        // Stamped before any request is queued, so unforced calls inside the window return even if
        // every fetch fails.
        this.lastSync = TimeUtil.now();
        BitmapListener flagListener = new BitmapListener() {
            public final void onLoaded(String str, Bitmap bitmap) {
                String[] split = str.split("/");
                String id = split[split.length - 1].split("\\.")[0];
                // Null bitmaps, from errors or unexpired cache entries, notify no one.
                if (bitmap != null) {
                    Iterator it = FlagCache.this.listeners.iterator();
                    while (it.hasNext()) {
                        ((FlagReadyListener) it.next()).onFlagReady(id);
                    }
                }
            }
        };
        for (ServerConfig.Site site : request.getSites()) {
            requestFlag(site.flagId, flagListener);
        }
    }

    private boolean requestFlag(String str, BitmapListener bitmapListener) {
        // Accepts only one or more visible non-space characters with no slash, so the id forms a
        // single path segment; "a b" and "../x" are both rejected.
        if (str.matches("\\p{Graph}+") && !str.contains("/")) {
            String format = String.format(Locale.US, "%s/clp-data/0/flags/globe/0/%dx%d/%s.png", new Object[]{AppController.getMonitor().getBaseUrl(), Integer.valueOf(this.flagSize), Integer.valueOf(this.flagSize), str});
            // An already pending URL returns false without touching the existing task.
            if (this.pending.get(format) == null) {
                FlagTask flagTask = new FlagTask(format, bitmapListener);
                this.pending.put(format, flagTask);
                // A delayed task has count 1 once it is scheduled, so it will run only in the
                // foreground; a posted task keeps count 0.
                if (this.failing) {
                    flagTask.schedule(this.handler, this.retryDelay);
                } else {
                    this.handler.post(flagTask);
                }
                return true;
            }
            return false;
        }
        // Invalid ids are logged at level 5 when AppLog.sink is set, and the method returns false.
        String message = "Invalid flag id: ".concat(String.valueOf(str));
        byte[] encodedTag = {-117, -118, -119, -125, -122, -126, -120, -121, -122, -123, -124, -125, -126, -127};
        Object[] decoded = new Object[1];
        decodeHelper(encodedTag, null, null, android.os.Process.getGidForName("") + 128, decoded);
        String tag = ((String) decoded[0]).intern();
        AppLog.LogSink logger = AppLog.sink;
        if (logger != null) {
            logger.log(5, tag, message);
        }
        return false;
    }

    /**
     * Posts again every task whose last run was skipped in the background; each one re-checks the
     * foreground state when it runs.
     */
    final void runPending() {
        Iterator<FlagTask> it = this.pending.values().iterator();
        while (it.hasNext()) {
            FlagTask next = it.next();
            if (next.runOnResume) {
                this.handler.post(next);
            }
        }
    }

    public final Bitmap getBitmap(String str) {
        // Builds the same URL as requestFlag and only reads the cache entry, so the empty
        // callbacks are never needed here.
        BitmapRequest.CachedBitmap cached = new BitmapRequest(String.format(Locale.US, "%s/clp-data/0/flags/globe/0/%dx%d/%s.png", new Object[]{AppController.getMonitor().getBaseUrl(), Integer.valueOf(this.flagSize), Integer.valueOf(this.flagSize), str}), this.flagSize, this.flagSize) {
            public final void onBitmap(Bitmap bitmap, String str) {
            }

            public final void onError(ErrorDescriptor errorDescriptor, String str) {
            }
        }.getCachedEntry(this.config.getCache());
        if (cached != null) {
            return cached.bitmap;
        }
        // Null means no cache entry for this id at the current size.
        return null;
    }

    /**
     * Unknown URLs are ignored; removal lets requestFlag queue the same URL again later.
     */
    final void cancel(String str) {
        FlagTask flagTask = this.pending.get(str);
        if (flagTask != null) {
            this.handler.removeCallbacks(flagTask);
            this.pending.remove(str);
        }
    }

    static {
        initTables();
    }

    /**
     * With byteMode true, decodeHelper always takes the byte-array branch.
     */
    static void initTables() {
        byteMode = true;
        charMode = true;
        table = new char[]{'\u213a', '\u20e0', '\u20d5', '\u20db', '\u2138', '\u20e3', '\u20eb', '\u20e2', '\u20d8',
                '\u20d9', '\u20e6'};
        keySeed = 1239097716;
    }

    // Decodes an obfuscated string, read backwards from one of the three inputs, into out[0].
    private static void decodeHelper(byte[] bytes, char[] chars, int[] ints, int offset, Object[] out) {
        DecodeState state = new DecodeState();
        // Mapped into a fresh array, so the static table itself is never changed.
        char[] mappedTable = table;
        if (mappedTable != null) {
            int length = mappedTable.length;
            char[] mapped = new char[length];
            int i = 0;
            while (i < length) {
                mapped[i] = CharTransform.apply(mappedTable[i]);
                i++;
            }
            mappedTable = mapped;
        }
        int key = KeyTable.lookup(keySeed);
        if (!byteMode) {
            if (charMode) {
                state.length = chars.length;
                char[] result = new char[state.length];
                state.index = 0;
                while (state.index < state.length) {
                    // Input is read from the end, and each value minus offset indexes the mapped
                    // table before key is subtracted.
                    result[state.index] = (char) (mappedTable[chars[state.length - 1 - state.index] - offset] - key);
                    DecoderForms.o(state, state);
                }
                out[0] = new String(result);
                return;
            }
            state.length = ints.length;
            char[] result = new char[state.length];
            state.index = 0;
            while (state.index < state.length) {
                result[state.index] = (char) (mappedTable[ints[state.length - 1 - state.index] - offset] - key);
                state.index = state.index + 1;
            }
            out[0] = new String(result);
            return;
        }
        state.length = bytes.length;
        char[] result = new char[state.length];
        state.index = 0;
        while (state.index < state.length) {
            // The byte branch adds offset instead of subtracting it, since bytes here are
            // negative.
            result[state.index] = (char) (mappedTable[bytes[state.length - 1 - state.index] + offset] - key);
            DecoderForms.o(state, state);
        }
        out[0] = new String(result);
    }
}
