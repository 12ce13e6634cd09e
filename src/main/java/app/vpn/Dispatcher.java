package app.vpn;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Static front to Core. The configuration entry points hold the class lock, but the tracking
 * methods from prepare onward call Core without it.
 */
public class Dispatcher {

    public enum Stage {
        STARTED,
        COMPLETED,
        CANCELLED,
        FAILED;

        @Override
        public final String toString() {
            // Locale.US keeps the names the same on every device, e.g. "failed" even under a
            // Turkish locale, where 'I' would lowercase to a dotless i.
            return super.toString().toLowerCase(Locale.US);
        }
    }
    private static EventTracker core;

    /**
     * Initialize the Dispatcher with the given context.
     *
     * @param context Context.
     */
    public static void initialize(final Context context) {

        synchronized (Dispatcher.class) {
            initializeLocked(context);
        }
    }

    private static void initializeLocked(final Context context) {
        // Takes the same monitor again, which Java allows within one thread, so this method also
        // works when a caller already holds the lock.
        synchronized (Dispatcher.class) {
            EventTracker.initPreferenceStore(null, context);
        }
    }

    /**
     * Configure the dispatcher with an endpoint URL and the SSL socket factory to use for it.
     *
     * @param aEndpointUrl - Endpoint URL.
     * @param sslFactory   - SSLSocketFactory for the endpoint.
     */
    public static void configure(String aEndpointUrl,
                                 final SSLSocketFactory sslFactory) {

        synchronized (Dispatcher.class) {
            EventTracker.upload(aEndpointUrl, sslFactory);
        }
    }

    /**
     * Enables or disables the dispatcher.
     *
     * @param isEnabled - false to disable and true to enable.
     */
    public static void setEnabled(final boolean isEnabled) {

        synchronized (Dispatcher.class) {
            EventTracker.setEnabled(isEnabled);
        }
    }

    /**
     * Stop the Dispatcher.
     */
    public static void stop() {
        synchronized (Dispatcher.class) {
            // Stopping is done by opting out, not by calling setEnabled(false).
            EventTracker.setOptIn(false);
        }
    }

    /**
     * Adds a consent config.
     *
     * @param consentConfig - Consent Config listener.
     */
    public static void addListener(final ConsentConfig consentConfig) {
        synchronized (Dispatcher.class) {
            EventTracker.enqueue(consentConfig);
        }
    }

    /**
     * Add an event to be sent.
     *
     * @param versionedJsonPayload - Payload event.
     */
    public static void registerHandler(final VersionedJsonPayload versionedJsonPayload) {

        synchronized (Dispatcher.class) {
            EventTracker.submitEvent(versionedJsonPayload);
        }
    }

    /**
     * Flushes the pending events.
     */
    public static void flushEvents() {
        synchronized (Dispatcher.class) {
            EventTracker.flushQueue(5);
        }
    }

    /**
     * Flushes everything pending in the core.
     */
    public static void clearState() {
        synchronized (Dispatcher.class) {
            EventTracker.flushAll();
        }
    }

    /**
     * Tracks a launch; the flag passed on depends on the state counter.
     */
    public static void prepare()
    {
        stateA = (stateB + 9) % 128;
        if (stateA % 2 != 0) {
            EventTracker.trackLaunch(null, true);
        } else {
            EventTracker.trackLaunch(null, false);
        }
    }

    /*
     * Tracks the given campaign parameters.
     * @param campaignParams CampaignParams
     */
    public static void track(final CampaignParams campaignParams)
    {
        stateB = (stateA + 1) % 128;
        EventTracker.trackMarketing(campaignParams, null, true);
        stateB = (stateA + 117) % 128;
    }

    /**
     * Records a step of an in-app purchase.
     *
     * @param step      - purchase stage.
     * @param storeData - purchase data.
     * @param messages  - error report.
     */
    public static void send(final Stage step,
                            final ProductPurchase storeData,
                            final ErrorReport messages) {
    stateA = (stateB + 5) % 128;
    EventTracker.trackPurchase(step, storeData, messages, true);
    stateB = (stateA + 55) % 128;
    }

    /**
     * Records a view by the user.
     *
     * @param event        - view name.
     * @param payload      - payload, not passed on.
     * @param isBackground - Background flag.
     */
    public static void trackView(final String event,
                                 final JSONObject payload,
                                 final boolean isBackground) {
        stateA = (stateB + 3) % 128;
        boolean b = stateA % 2 != 0;
        // The payload argument is dropped; only the view name and the background flag reach the
        // core, under the kind "view".
        EventTracker.trackUserInteraction("view", event, null, null, isBackground);
        if (!b) {
            ((Object) null).hashCode();
        }
    }

    /**
     * Records a custom developer event.
     *
     * @param name       - event name.
     * @param payload    - payload.
     * @param messages   - Messages.
     * @param background - Background flag.
     */
    public static void trackEvent(final String name,
                                  final JSONObject payload,
                                  final ErrorReport messages,
                                  final boolean background) {
        stateA = (stateB + 19) % 128;
        boolean b = stateA % 2 == 0;
        // Unlike trackView, the payload and the messages are passed on to the core.
        EventTracker.trackAppAction(name, payload, messages, background);
        if (b) {
            ((Object) null).hashCode();
        }
    }

    /**
     * Enqueues a batch of metric records; always sent with the background flag off.
     *
     * @param values
     *            - value samples.
     * @param events
     *            - event records.
     * @param isBackground
     *            - Background flag, not passed on.
     */
    public static void sendBatch(final List<PerfMetrics.ValueSample> values,
                                 final List<PerfMetrics.EventRecord> events,
                                 final boolean isBackground) {

        stateB = (stateA + 89) % 128;
        sendBatchInternal(values, events, false);
    }


    /**
     * Passes a batch of metric records to the core.
     *
     * @param values       - value samples.
     * @param events       - event records.
     * @param isBackground - Background flag.
     */
    private static void sendBatchInternal(final List<PerfMetrics.ValueSample> values,
                                          final List<PerfMetrics.EventRecord> events,
                                          final boolean isBackground) {
        stateA = (stateB + 99) % 128;
        boolean b = stateA % 2 != 0;
        // The third argument is always null here.
        EventTracker.trackMetrics(values, events, null, isBackground);
        if (!b) {
            int zero = 6 / 0;
        }
        stateB = (stateA + 85) % 128;
        if (stateB % 2 == 0) {
        } else {
            ((Object) null).hashCode();
        }
    }
    // The server-configuration monitor that AppController.getMonitor() returns: it holds the
    // server configuration (sites) kept in the storage directory, the client credentials for the
    // VPN connection and the request queue to the back end, and tells its listeners when the
    // configuration changes.

    private static final String CONFIG_FILE = "serverconfig.json";
    private static final String CREDENTIALS_FILE = "client.p12";
    private static Dispatcher monitor;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<ConfigListener> configListeners = new CopyOnWriteArraySet<>();
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    private ServerConfig config;
    private CachingRequestQueue requestQueue;
    private PrivateKey privateKey;
    private X509Certificate certificate;

    private Dispatcher(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.config = ServerConfig.load(CONFIG_FILE);
        loadCredentials();
    }

    public static Dispatcher getInstance(Context context) {
        synchronized (Dispatcher.class) {
            if (monitor == null) {
                monitor = new Dispatcher(context);
            }
            return monitor;
        }
    }

    public final void addConfigListener(ConfigListener listener) {
        configListeners.add(listener);
    }

    public final void removeConfigListener(ConfigListener listener) {
        configListeners.remove(listener);
    }

    /** The server configuration in use, or null while none was loaded. */
    public final ServerConfig getCurrentRequest() {
        return config;
    }

    /** The site to connect to: the user's choice if the configuration still has it. */
    public final ServerConfig.Site getSelectedSite() {
        ServerConfig current = config;
        return current != null ? current.resolveActiveSite() : null;
    }

    /** The back end's address; the "ServerBaseUrl" setting points it at a server. */
    public final String getBaseUrl() {
        return AppController.getSettings().getString("ServerBaseUrl", "http://localhost:8080");
    }

    /** True when an error cause names the back end's host, which is then left out of messages. */
    public final boolean isFiltered(String cause) {
        String host = Uri.parse(getBaseUrl()).getHost();
        return !TextUtils.isEmpty(host) && cause.contains(host);
    }

    public final RequestQueue getRequestQueue() {
        return getNetworkClient();
    }

    /** The request queue to the back end; it waits for the client credentials. */
    public final CachingRequestQueue getNetworkClient() {
        synchronized (this) {
            if (requestQueue == null) {
                requestQueue = CachingRequestQueue.create(context, new CachingRequestQueue.CertState() {
                    @Override
                    public boolean isCertReady() {
                        return certificate != null;
                    }

                    @Override
                    public boolean isKeyReady() {
                        return privateKey != null;
                    }
                });
                requestQueue.b();
            }
            return requestQueue;
        }
    }

    /** Whether a client certificate is there and valid now. */
    public final boolean verifyCert() {
        X509Certificate current = certificate;
        if (current == null) {
            return false;
        }
        try {
            current.checkValidity();
            return true;
        } catch (java.security.cert.CertificateException expiredOrNotYetValid) {
            return false;
        }
    }

    final PrivateKey getPrivateKey() {
        return privateKey;
    }

    final X509Certificate getCertificate() {
        return certificate;
    }

    /** Connecting cannot go on (no site or no valid certificate): the VPN goes off. */
    public final void abortConnection() {
        VpnManager2.getInstance().stopVpn(Host.SessionFlag.cannotStart);
        refresh();
    }

    /** Reads the stored configuration and credentials again and tells the listeners. */
    public final void refresh() {
        loadCredentials();
        ServerConfig loaded = ServerConfig.load(CONFIG_FILE);
        if (loaded != null) {
            ServerConfig previous = config;
            config = loaded;
            boolean changed = previous == null || !loaded.getSites().equals(previous.getSites());
            for (ConfigListener listener : configListeners) {
                listener.onConfigChanged(changed, previous, loaded);
            }
        }
    }

    /** refresh(), for the given reason (1: the gateway asked for it). */
    public final void refresh(int reason) {
        refresh();
    }

    /** Runs refresh() after the given number of seconds, replacing an earlier schedule. */
    public final void schedule(long delaySeconds) {
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, delaySeconds * 1000L);
    }

    /** Drops the configuration held in memory and reads it again, so every listener sees a change. */
    public final void reset(int reason) {
        config = null;
        refresh(reason);
    }

    /** Tells the listeners again about the configuration in use, unchanged. */
    public final void notifyChanged() {
        ServerConfig current = config;
        for (ConfigListener listener : configListeners) {
            listener.onConfigChanged(false, current, current);
        }
    }

    /** Asks the back end through the tunnel; a successful answer means the session is healthy. */
    public final void checkHealth(final ResponseCallback callback) {
        getNetworkClient().add(new com.android.volley.toolbox.StringRequest(getBaseUrl(),
                response -> callback.onSuccess(), error -> callback.onFailure(String.valueOf(error))));
    }

    /** A protection setting changed; the listeners read the settings again. */
    public final void onSettingsChanged() {
        notifyChanged();
    }

    private void loadCredentials() {
        File file = new File(StorageDirs.getInstance().resolveDir(), CREDENTIALS_FILE);
        if (!file.isFile()) {
            return;
        }
        try (InputStream stream = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(stream, new char[0]);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    privateKey = (PrivateKey) store.getKey(alias, new char[0]);
                    certificate = (X509Certificate) store.getCertificate(alias);
                    return;
                }
            }
        } catch (Exception unreadable) {
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(5, "Dispatcher", "client credentials unreadable: " + unreadable);
            }
        }
    }

    /** Told when the server configuration changes or fails to load. */
    public interface ConfigListener {
        void onConfigChanged(boolean changed, ServerConfig previous, ServerConfig current);

        void onConfigError(ErrorDescriptor error);
    }

    /** The VPN controller, told when an item of the session queue is shown or hidden. */
    public interface Observer {
        void onItemShown(Events.Item item);

        void onItemHidden(Events.Item item);
    }

    /** The answer to a request to the back end. */
    public interface ResponseCallback {
        void onSuccess();

        void onFailure(String message);
    }

    private static int stateA=1;
    private static int stateB;
    private static int seed;
static void initSeed() {
seed = 1434181213;
}
static {
  initSeed();
  SystemClock.currentThreadTimeMillis();
  ViewConfiguration.getMinimumFlingVelocity();
  Color.blue(0);
  // The single Core instance is created when the class loads, before any entry point can run.
  core = new EventTracker();
  stateB = (stateA + 77) % 128;
}
}
