/*
 * Sets up and exposes the app-wide services of the VPN client. The constructor must run first: it
 * publishes the singleton, points temporary files at a private directory, chains a logging crash
 * handler, builds the settings store and writes default preference values. `start` then wires
 * logging, the tunnel controller, lifecycle and locale callbacks, the event reporter, the VPN
 * service binding and a time-zone receiver. The static getters read the singleton `instance`, and
 * `slot` and `sequence` are static counters that every accessor steps modulo 128 to pick its
 * branch.
 */
package app.vpn;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.view.ViewConfiguration;

import androidx.preference.ListPreference;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AppController extends ContextWrapper {

    /**
     * Set by the constructor and read by every static getter, so it is null until an
     * `AppController` has been built; a later construction replaces it.
     */
    private static AppController instance;

    private static boolean initialized;
    private static boolean ready;
    private static int seed;
    private static char[] charTable;

    private final Application application;
    private final ProtectionSettings store;

    /**
     * Starts as a no-op reporter, so `getTracker` returns a usable object even when `start` is
     * given no tracker.
     */
    private EventReporter tracker = new CrashLogger.NoopCrashLogger();
    /**
     * Null until the bound service connects; `getService` substitutes a `NullVpnHost` while it is
     * null.
     */
    private Base.VpnHost service;

    private static int slot = 1;

    private static int sequence = 0;
    static {
        try {
            // Runs inside the class initializer, so the flags, table and seed are set before any
            // instance or getter can use them.
            initConstants();
            ViewConfiguration.getMinimumFlingVelocity();
        } catch (Exception ex) {
            throw ex;
        }
        int initial = sequence + 37;
        slot = initial % 128;
        boolean extra = initial % 2 == 0;
        if (extra) { try {
            ((Object)null).hashCode();
        } catch (Throwable input) {
            throw input;
        } }
    }

    /**
     * Needs a live `Application`, because the wrapped context is that application's context rather
     * than the `Application` itself.
     */
    public AppController(Application application) {
        super(application.getApplicationContext());

        this.application = application;
        instance = this;

        // `getDir` creates the private directory if it is absent, so code that reads
        // `java.io.tmpdir` writes its temporary files inside app storage.
        System.setProperty("java.io.tmpdir", getDir("files", Context.MODE_PRIVATE).getPath());

        // The previous default handler is captured before the replacement is installed, so the new
        // handler can still hand crashes on to it.
        Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            private static int slot;

            private static int sequence = 1;

            private static int state = 1;

            private static int counter = 0;

            private static char[] table = {'\u86c2', '\u86ba', '\u8692'};

            // Decodes a slice of the char table into a string stored in outputRef[0].
            private static void decodeString(byte[] key, boolean reverse, int[] indices, Object[] outputRef) {
                final IndexCursor iv = new IndexCursor();
                int offset = indices[0];
                int length = indices[1];
                int paddingToStrip = indices[2];
                int rotationCount = indices[3];
                char[] base = table;
                // Decodes a copy rather than `table` itself, so the static table stays unchanged
                // between calls.
                if ((base == null ? true : false) == false) {
                    int len = base.length;
                    char[] copy = new char[len];
                    for (int i = 0; i < len; i++) copy[i] = CharCodec.decode(base[i]);
                    base = copy;
                }
                char[] slice = new char[length];
                System.arraycopy(base, offset, slice, 0, length);
                // Each output char depends on the previous output char (`feedback`, starting at
                // '\0'), and the key byte at the same index picks the mixer. For example, with the
                // key {1, 1, 0}, chars 0 and 1 go through `DecoderForms.K` and char 2 through
                // `Decoder.Mixer.mix`.
                if (key != null) {
                    int step = sequence + 35;
                    slot = step % 128;
                    boolean check = step % 2 == 1;
                    char[] buffer = new char[length];
                    iv.i = 0;
                    char feedback = '\0';
                    try {
                        while (iv.i < length) {
                            int jump = sequence + 113;
                            slot = jump % 128;
                            boolean split = jump % 2 == 0;
                            if (key[iv.i] == 1) {
                                buffer[iv.i] = DecoderForms.K(slice[iv.i], feedback);
                            } else {
                                buffer[iv.i] = Decoder.Mixer.mix(slice[iv.i], feedback);
                            }
                            feedback = buffer[iv.i];
                            Shuffler.step(iv, iv);
                        }
                    } catch (Exception ex) { throw ex; }
                    slice = buffer;
                }
                // A positive `rotationCount` moves the first `rotationCount` chars to the end of
                // the slice.
                if (rotationCount > 0) {
                    int tweak = sequence + 1;
                    slot = tweak % 128;
                    boolean skip = tweak % 2 == 0;
                    if (!skip) {
                    char[] shifted = new char[length];
                    System.arraycopy(slice, 1, shifted, 1, length);
                    System.arraycopy(shifted, 1, slice, length >>> rotationCount, rotationCount);
                    System.arraycopy(shifted, rotationCount, slice, 1, length - rotationCount);
                    } else {
                    char[] shifted = new char[length];
                    System.arraycopy(slice, 0, shifted, 0, length);
                    System.arraycopy(shifted, 0, slice, length - rotationCount, rotationCount);
                    System.arraycopy(shifted, rotationCount, slice, 0, length - rotationCount);
                    }
                }
                if (reverse) {
                    int flip = sequence + 121;
                    slot = flip % 128;
                    boolean bit = flip % 2 == 1;
                    char[] reversed = new char[length];
                    iv.i = 0;
                    try {
                        while (iv.i < length) {
                            int switchBit = sequence + 37;
                            slot = switchBit % 128;
                            boolean flip2 = switchBit % 2 == 0;
                            if (flip2) {
                            reversed[iv.i] = slice[length - iv.i - 1];
                            iv.i++;
                            } else {
                            try {
                                reversed[iv.i] = slice[iv.i * length << 1];
                                iv.i >>>= 0;
                            } catch (Exception ex) { throw ex; }
                            }
                        }
                    } catch (Exception ex) { throw ex; }
                    slice = reversed;
                }
                // Subtracts `paddingToStrip` from every char code; a value of 0 skips this step.
                if (paddingToStrip > 0) {
                    iv.i = 0;
                    while (iv.i < length) {
                        slice[iv.i] = (char) (slice[iv.i] - paddingToStrip);
                        iv.i++;
                    }
                }
                outputRef[0] = new String(slice);    }

            @Override
            public final void uncaughtException(Thread thread, Throwable e) {
                int next = counter + 109;
                state = next % 128;
                boolean flip = next % 2 == 0;
                final byte[] mask = {1, 1, 0};
                // Reads chars 0 to 2 of `table` with no reversal, rotation or padding, so only the
                // key-driven chaining changes them.
                int[] part = {0, 3, 0, 0};
                Object[] objArr = new Object[1];
                decodeString(mask, false, part, objArr);
                AppLog.logWarning(((String) objArr[0]).intern(), "Uncaught exception:", e);
                // When no earlier handler existed, the exception is only logged and not passed on.
                if (originalHandler != null) {
                        int flipNext = counter + 23;
                        state = flipNext % 128;
                        int flipBit = flipNext % 2;
                        originalHandler.uncaughtException(thread, e);
                }
            }
        });

        // `PrefsStore` is initialised before the store and the default checks below read
        // `PrefsStore.getPrefs()`.
        PrefsStore.init(this);
        store = new ProtectionSettingsImpl(PrefsStore.getPrefs());

        // Each default is written only when its key is missing, so values the user or an earlier
        // launch saved are kept. Each `apply` commits asynchronously.
        if (!getSettings().contains("settings_automatic_killswitch"))
            getSettingsEditor().putBoolean("settings_automatic_killswitch", true).apply();
        try {
            if (!getSettings().contains("debug_force_tcp"))
            getSettingsEditor().putBoolean("debug_force_tcp", false).apply();
        } catch (Exception ex) { throw ex; }
        if (!getSettings().contains("debug_vpn_protocol_override"))
            getSettingsEditor().putString("debug_vpn_protocol_override", "none").apply();
            if (!getSettings().contains("debug_force_ip")) {
                getSettingsEditor().putString("debug_force_ip", "").apply();
            }
            if (!getSettings().contains("debug_vpn_affinity")) {
                int flip = slot + 113;
                sequence = flip % 128;
                boolean trigger = flip % 2 == 0;
                if (!trigger) {
                    getSettingsEditor().putString("debug_vpn_affinity", "release").apply();
                    try {
                        Object[] uninitialized = (Object[])null;
                        for (Object o : uninitialized)
                            o.hashCode();
                    } catch (Throwable ex$2) { throw ex$2; }
                } else {
                    getSettingsEditor().putString("debug_vpn_affinity", "release").apply();
                }
            }
       int flip = sequence + 111;
       slot = flip % 128;
       boolean toggle = (flip % 2) == 1;
    }

    /**
     * Expects the constructor to have run, since it uses `application`, `instance` and the stored
     * preferences. A null `sink` is replaced by a `Logger`, and a null `tracker` leaves the no-op
     * reporter in place.
     */
    public final void start(AppLifecycleTracker.AppStateListener listener, int iconResId, Base.TunnelController tunnelController,
            AppLog.LogSink sink, EventReporter tracker) {
        if (sink == null) {
            sink = new Logger();
            int next = sequence + 85;
            slot = next % 128;
            boolean extra = next % 2 == 0;
        }
        // The sink is installed before the tag levels are copied, so every entry of
        // `AppLog.levels` is applied to the sink that will actually receive the logs.
        AppLog.sink = sink;
        for (Map.Entry<String, Integer> entry : AppLog.levels.entrySet()) {
            int next = sequence + 23;
            slot = next % 128;
            AppLog.sink.setTagLevel(entry.getKey(), entry.getValue());
        }
        AppLog.sink.flush();

        Base.setTunnelController(tunnelController);

        application.registerComponentCallbacks(new LocaleProvider(application, listener, iconResId));

        // The reporter is started before it is stored, so `getTracker` never hands out a reporter
        // that has not been started.
        if (tracker != null) {
            int next = slot + 119;
            sequence = next % 128;
            boolean modifier = next % 2 == 0;
            tracker.start();
            this.tracker = tracker;
        }

        AppLifecycleTracker.init(application, listener, new AppLifecycleTracker.ApiLevelListener() {
            @Override
            public final void onApiLevelChanged(int oldValue, int newValue) {
                // Acts only when the recorded API level crosses from 28 or below to 29 or above,
                // and only on a device now running Android Q or later.
                if (oldValue <= 28 && newValue >= 29) {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? true : false)) {
                        Set<String> oldWifis = PrefsStore.getStringSet("settings_trusted_wifis");
                        if ((oldWifis.isEmpty() ? false : true)) {
                            Set<String> newWifis = new HashSet<>();
                            // An entry of "Home\tabc" becomes "Home", and an entry without a tab
                            // stays as it is, so two old entries can merge into one in the set.
                            for (String oldWifi : oldWifis) {
                                // Keep only the part before the first tab.
                                newWifis.add(oldWifi.split("\t")[0]);
                            }
                            // Writes back only when trimming changed something, which avoids a
                            // needless preference write on every upgrade.
                            if (!(oldWifis.equals(newWifis)))
                                AppController.getSettingsEditor().putStringSet("settings_trusted_wifis", newWifis).apply();
                        }
                    }
                }

            }
        });

        AppController app = this;
        // A local copy of `this` lets the anonymous connection store the binder on this
        // controller; the binder must be a `Base.VpnHost`, or the cast fails.
        Base.bindToService(this, new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder ibinder) {
                app.service = (Base.VpnHost) ibinder;
            }
            @Override
            public final void onServiceDisconnected(ComponentName name) {
            }
        });

        // A time-zone change makes the dispatcher refresh. The receiver is registered on this
        // wrapper and is never unregistered here.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                AppController.getMonitor().refresh();
            }
        }, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }

    /**
     * Returns the bound host, or a fresh `NullVpnHost` before the service connects, so callers can
     * use the result without a null check.
     */
    public static Base.VpnHost getService() {
        int entry = sequence + 27;
        slot = entry % 128;
        Base.VpnHost vh;
        if (entry % 2 != 0) {
            vh = getInstance().service;
        } else {
            vh = getInstance().service;
            try {
                int boom = 5 / 0;
            } catch (Throwable hCf) { throw hCf; }
        }
        if (vh == null) {
            vh = new Base.NullVpnHost();
        }
        int exit = sequence + 95;
        slot = exit % 128;
        if (exit % 2 == 0) {
            try {
                ((Object) null).hashCode();
            } catch (Throwable hCe) { throw hCe; }
        }
        return vh;
    }

    /**
     * Passes the singleton to `Dispatcher.getInstance`, so calling this before the constructor
     * passes null.
     */
    public static Dispatcher getMonitor() {
        int state = slot + 29;
        sequence = state % 128;
        boolean even = state % 2 == 0;
        Dispatcher dispatcher = Dispatcher.getInstance(instance);
        int end = slot + 33;
        sequence = end % 128;
        boolean finished = end % 2 != 0;
        if (!finished) {
            return dispatcher;
        } else try {
            int dummy = 82 / 0;
            return dispatcher;
        } catch (Throwable t) { throw t; }
    }

    public static EventReporter getTracker() {
        int index = slot + 97;
        sequence = index % 128;
        boolean modulated = index % 2 == 0;
        EventReporter result;
        if (modulated) {
            result = getInstance().tracker;
        } else {
            result = getInstance().tracker;
            try {
                ((Object) null).hashCode();
            } catch (Throwable t) { throw t; }
        }
        int end = slot + 51;
        sequence = end % 128;
        return result;
    }

    /**
     * Returns `Scheduler.getInstance()` and does not depend on this controller's own state.
     */
    public static Scheduler getConfig() {
        int init = slot + 25;
        sequence = init % 128;
        boolean early = init % 2 == 0;
        Scheduler scheduler;
        if (!early) {
            scheduler = Scheduler.getInstance();
            try {
                ((Object) null).hashCode();
            } catch (Throwable t) { throw t; }
        } else {
            scheduler = Scheduler.getInstance();
        }
        return scheduler;
    }

    /**
     * Both paths read the same `PrefsStore.getPrefs()` that the constructor's default checks used.
     */
    public static SharedPreferences getSettings() {
        int stage = sequence + 43;
        slot = stage % 128;
        boolean cond = stage % 2 == 0;
        SharedPreferences prefs = PrefsStore.getPrefs();
        int loop = sequence + 119;
        slot = loop % 128;
        boolean flag = loop % 2 == 0;
        if (!flag) {
            return prefs;
        } else try {
            ((Object) null).hashCode();
            return prefs;
        } catch (Throwable t) { throw t; }
    }

    /**
     * Each call fetches an editor from `PrefsStore.edit()`; changes take effect only when the
     * caller calls `apply` or `commit` on it, as the constructor does.
     */
    public static SharedPreferences.Editor getSettingsEditor() {
        int lock = slot + 39;
        sequence = lock % 128;
        boolean switchVar = lock % 2 == 0;
        SharedPreferences.Editor editor;
        if (!switchVar) {
            editor = PrefsStore.edit();
            try {
                Object[] arr = (Object[]) null;
                for (Object o : arr) { o.hashCode(); }
            } catch (Throwable ex) {
                throw ex;
            }
        } else {
            editor = PrefsStore.edit();
        }
        int flag = slot + 65;
        sequence = flag % 128;
        int gate = flag % 2;
        return editor;
    }

    /**
     * Delegates to `Base.getVpnStatus()`; this class keeps no VPN state of its own.
     */
    public static SessionTimer getVpnState() {
        int mask = slot + 53;
        sequence = mask % 128;
        int partial = mask % 2;
        SessionTimer stateRef = Base.getVpnStatus();
        int bitOps = sequence + 13;
        slot = bitOps % 128;
        boolean gate = bitOps % 2 == 0;
        if (!gate) {
            return stateRef;
        } else {
            try {
                Object[] arr = (Object[]) null;
                for (Object o : arr) {
                    o.hashCode();
                }
            } catch (Throwable ex) {
                throw ex;
            }
            return stateRef;
        }
    }

    /**
     * Reads `instance.store` directly, so it needs the constructor to have run; before that,
     * `instance` is null.
     */
    public static ProtectionSettings getStore() {
        int control = sequence + 53;
        slot = control % 128;
        byte signal = (byte) (control % 2);
        ProtectionSettings cfg;
        if (signal == 0) {
            try {
                cfg = instance.store;
            } catch (Exception ex) {
                throw ex;
            }
            try {
                Object[] arr = (Object[]) null;
                for (Object o : arr) {
                    o.hashCode();
                }
            } catch (Throwable ex) {
                throw ex;
            }
        } else {
            cfg = instance.store;
        }
        return cfg;
    }

    /**
     * Returns whatever `instance` holds at the time of the call, with no lazy creation.
     */
    public static AppController getInstance() {
        int var = slot + 117;
        sequence = var % 128;
        boolean flag = var % 2 == 1;
        AppController appInstance = instance;
        int path = sequence + 119;
        slot = path % 128;
        boolean cond = path % 2 == 0;
        if (cond) {
            try {
                Object[] fail = (Object[]) null;
                for (Object o : fail) {
                    o.hashCode();
                }
            } catch (Throwable ex) {
                throw ex;
            }
        }
        return appInstance;
    }

    /**
     * Sets the readiness flags and the static table and seed that the class initializer depends
     * on.
     */
    static void initConstants() {
        {
            ready=true;
            initialized=true;
            charTable=new char[]{'\u2158', '\u2107'};
            seed=1239097751;
        }
    }
}
