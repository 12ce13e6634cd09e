package app.vpn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ViewConfiguration;

import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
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
    private KeyStore credentials;
    private Certificate[] chain;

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
                requestQueue.start();
                prepareCredentials();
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
        VpnManager2.getInstance().stopVpn(VpnClient.DisconnectReason.cannotStart);
        refresh();
    }

    /**
     * Reads the stored configuration and credentials again and tells the listeners, then asks the
     * back end for the current configuration, which is stored when it differs.
     */
    public final void refresh() {
        loadCredentials();
        ServerConfig loaded = ServerConfig.load(CONFIG_FILE);
        if (loaded != null) {
            ServerConfig previous = config;
            config = loaded;
            boolean changed = previous == null || !loaded.getSites().equals(previous.getSites());
            for (ConfigListener listener : configListeners) {
                listener.onConfigChanged(changed, loaded, previous);
            }
        }
        fetchConfig();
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
                    chain = store.getCertificateChain(alias);
                    credentials = store;
                    return;
                }
            }
        } catch (Exception unreadable) {
            log("client credentials unreadable: " + unreadable);
        }
    }

    // The client's credentials: a key pair made on the device and the certificate that the back end
    // issues for its public key ("register"), stored together in CREDENTIALS_FILE. The queue holds
    // every request until the key pair exists, and the API requests ("/a/") until the certificate
    // does; configureTls and drainPending let them go.

    /** Installs the stored credentials, or makes a key pair and registers it. */
    private void prepareCredentials() {
        if (certificate != null) {
            installTls();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    final KeyPair pair = generator.generateKeyPair();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            privateKey = pair.getPrivate();
                            installTls();
                            getNetworkClient().drainPending();
                            register(pair);
                        }
                    });
                } catch (GeneralSecurityException noRsa) {
                    log("no key pair: " + noRsa);
                }
            }
        }, "keypair").start();
    }

    /** Asks the back end to certify the key pair; a failure is reported and tried again in a minute. */
    private void register(final KeyPair pair) {
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        post(getBaseUrl() + "/register", body("key", key), new Answer() {
            @Override
            public void onAnswer(JSONObject json) {
                try {
                    storeCredentials(pair.getPrivate(), json.getJSONArray("chain"));
                } catch (JSONException | GeneralSecurityException | IOException unusable) {
                    onFailed(null, new ErrorDescriptor(null, new VolleyError(unusable)));
                }
            }

            @Override
            public void onFailed(JSONObject refusal, ErrorDescriptor error) {
                configFailed(refusal, error);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        register(pair);
                    }
                }, 60000L);
            }
        });
    }

    /** Stores the key with its certificate chain (base64 DER, the client's first) and installs them. */
    private void storeCredentials(PrivateKey key, JSONArray encoded) throws JSONException, GeneralSecurityException, IOException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Certificate[] certificates = new X509Certificate[encoded.length()];
        for (int i = 0; i < certificates.length; i++) {
            certificates[i] = factory.generateCertificate(new ByteArrayInputStream(Base64.decode(encoded.getString(i), Base64.DEFAULT)));
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("client", key, new char[0], certificates);
        try (OutputStream out = new FileOutputStream(new File(StorageDirs.getInstance().resolveDir(), CREDENTIALS_FILE))) {
            store.store(out, new char[0]);
        }
        loadCredentials();
        installTls();
    }

    /**
     * Hands the queue a TLS context for the back end's host: with the client's key once it is
     * certified, trusting the CA that certified it.
     */
    private void installTls() {
        try {
            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;
            if (credentials != null) {
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(credentials, new char[0]);
                keyManagers = factory.getKeyManagers();
                ByteArrayOutputStream issuers = new ByteArrayOutputStream();
                for (int i = 1; i < chain.length; i++) {
                    issuers.write(chain[i].getEncoded());
                }
                if (chain.length > 1) {
                    trustManagers = TrustManagerLoader.createTrustManagers(new ByteArrayInputStream(issuers.toByteArray()));
                }
            }
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers, trustManagers, null);
            getNetworkClient().configureTls(new TlsConfig.Holder(tls), Uri.parse(getBaseUrl()).getEncodedAuthority(), null);
        } catch (GeneralSecurityException | IOException unusable) {
            log("client credentials unusable: " + unusable);
        }
    }

    private static void log(String message) {
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(5, "Dispatcher", message);
        }
    }

    // The controller's requests to the back end (VpnController2). Each goes to getBaseUrl() +
    // "/a/<name>" through the request queue. An answer with an "error" object ({"code", "detail",
    // "reason"}, the form BillingClient reads) is a refusal; a status-changing answer is the new
    // client status, which the Scheduler applies.

    private final Set<Observer> observers = new CopyOnWriteArraySet<>();
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            retryPending = false;
            fetchConfig();
        }
    };
    private final Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            fetchProtlogData();
        }
    };
    private WatchdogService2.Storage storage;
    private Events.JsonConfigSource uploadSource;
    private boolean retryPending;

    /** How long a client status stays fresh after a successful request. */
    public static long getTimeoutSeconds() {
        return 30L;
    }

    /** The controller's view of the back end: told when a configuration request fails. */
    public final void setStorage(WatchdogService2.Storage storage) {
        this.storage = storage;
    }

    public final void addObserver(Observer observer) {
        observers.add(observer);
    }

    /** True while a failed configuration request waits for its retry. */
    public final boolean isReconnecting() {
        return retryPending;
    }

    /** Cancels the scheduled refresh and retry; the app went to the background. */
    public final void stopRefresh() {
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(retryTask);
        retryPending = false;
    }

    /**
     * The stored site choice (as getSelectedSite), which the screens mark and auto selection
     * (VpnContext.onStop) compares with the configuration's own pick, the controller's current site.
     */
    public final ServerConfig.Site getDefaultSite() {
        ServerConfig current = config;
        return current != null ? current.resolveActiveSite() : null;
    }

    /** The configuration of a brand ("brands" in the configuration's "config"), or null. */
    public final JSONObject getConfigJson(String brand) {
        ServerConfig current = config;
        JSONObject brands = current != null ? current.getConfig().optJSONObject("brands") : null;
        return brands != null ? brands.optJSONObject(brand) : null;
    }

    /** Asks for the client status; the answer goes to the Scheduler through WatchdogService2. */
    public final boolean request(final ResponseCallback callback, String reason) {
        new WatchdogService2(handler.getLooper(), new WatchdogService2.Callback() {
            @Override
            public void onResult(boolean sent) {
                if (!sent) {
                    callback.onFailure("request not sent");
                }
            }
        }).post(getBaseUrl() + "/a/clientstatus", body("reason", reason), new WatchdogService2.Listener() {
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    callback.onSuccess();
                } else {
                    callback.onFailure("request failed");
                }
            }
        });
        return true;
    }

    /** Asks for the product list; the sink gets it, or the refusal. */
    public final boolean postEvent(final Events.EventSink sink) {
        return send("products", null, new Answer() {
            @Override
            public void onAnswer(JSONObject json) {
                sink.notifyEvent(result(true, json));
            }

            @Override
            public void onFailed(JSONObject refusal, ErrorDescriptor error) {
                sink.notifyEvent(result(false, refusal));
            }
        });
    }

    /** Hands a store purchase to the back end for checking. */
    public final boolean postRequest(String productId, String token, JSONObject extras, final VpnClient.ProgressCallback callback) {
        return send("purchase", body("productId", productId, "token", token, "extras", extras), new Answer() {
            @Override
            public void onAnswer(JSONObject json) {
                AppController.getConfig().updateStatus(json);
                callback.onSuccess();
            }

            @Override
            public void onFailed(JSONObject refusal, ErrorDescriptor error) {
                callback.onFailure(result(false, refusal));
            }
        });
    }

    /** Activates the subscription of a login or activation code. */
    public final boolean submit(String code, DeactivateCallback callback) {
        return send("activate", body("code", code), statusAnswer(callback));
    }

    /** Ends the subscription of this device (logout). */
    public final boolean cancel(DeactivateCallback callback) {
        return send("deactivate", new JSONObject(), statusAnswer(callback));
    }

    /** Redeems a subscription code; a voucher code is one the user did not type. */
    public final boolean redeem(String code, boolean voucher, final Host.Callback callback) {
        return send("redeem", body("code", code, "voucher", voucher), new Answer() {
            @Override
            public void onAnswer(JSONObject json) {
                AppController.getConfig().updateStatus(json);
                callback.onResult(json.optInt("eolflip"), json.optInt("eolcounter"), json.optInt("stoken"));
            }

            @Override
            public void onFailed(JSONObject refusal, final ErrorDescriptor error) {
                final String message = messageOf(refusal, error);
                callback.onError(new Host.Error() {
                    @Override
                    public CharSequence getMessage() {
                        return message;
                    }
                });
            }
        });
    }

    /** Loads an icon or a banner image of the given size. */
    public final void sendRequest(String hash, int width, int height, String name, boolean banner, final VpnClient.BannerCallback callback) {
        String url = String.format(Locale.US, "%s/clp-data/0/%s/%s/%dx%d/%s", getBaseUrl(), banner ? "banners" : "icons", hash, width, height, name);
        new BitmapRequest(url, width, height) {
            @Override
            protected void onBitmap(Bitmap bitmap, String url) {
                callback.onLoaded(bitmap);
            }

            @Override
            protected void onError(ErrorDescriptor error, String url) {
                callback.onFailed();
            }
        }.request(getRequestQueue(), null, 0x40);
    }

    /** Turns the protection log on or off, or clears it; the answer (or refusal) goes to the callback. */
    public final void setProtlog(ConfigState state, final InfoCallback callback) {
        send("protlog", body("state", state.name()), new Answer() {
            @Override
            public void onAnswer(JSONObject json) {
                callback.onInfo(json);
            }

            @Override
            public void onFailed(JSONObject refusal, ErrorDescriptor error) {
                if (refusal != null) {
                    callback.onInfo(refusal);
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /** Drops a scheduled protection log download. */
    public final void resetProtlog() {
        handler.removeCallbacks(uploadTask);
        uploadSource = null;
    }

    /** Schedules the protection log download at the given back-end time (seconds). */
    public final boolean scheduleUpload(long nextUpload, Events.JsonConfigSource source) {
        uploadSource = source;
        long delaySeconds = Math.max(0L, nextUpload - AppController.getConfig().getNow());
        handler.removeCallbacks(uploadTask);
        return handler.postDelayed(uploadTask, delaySeconds * 1000L);
    }

    private void fetchProtlogData() {
        final Events.JsonConfigSource source = uploadSource;
        if (source == null || !source.isLoaded()) {
            return;
        }
        send("protlogdata", null, new Answer() {
            @Override
            public void onAnswer(JSONObject json) {
                source.parseJson(json);
            }

            @Override
            public void onFailed(JSONObject refusal, ErrorDescriptor error) {
                source.putValue(messageOf(refusal, error));
            }
        });
    }

    private void fetchConfig() {
        send("serverconfig", null, new Answer() {
            @Override
            public void onAnswer(JSONObject json) {
                ServerConfig previous = config;
                ServerConfig loaded = ServerConfig.fromJson(json);
                boolean changed = loaded.saveTo(previous, CONFIG_FILE);
                config = loaded;
                for (ConfigListener listener : configListeners) {
                    listener.onConfigChanged(changed, loaded, previous);
                }
            }

            @Override
            public void onFailed(JSONObject refusal, ErrorDescriptor error) {
                configFailed(refusal, error);
                retryPending = true;
                handler.removeCallbacks(retryTask);
                handler.postDelayed(retryTask, 60000L);
            }
        });
    }

    /** Tells the listeners and the controller that the configuration could not be had. */
    private void configFailed(JSONObject refusal, ErrorDescriptor error) {
        for (ConfigListener listener : configListeners) {
            listener.onConfigError(error);
        }
        if (storage != null) {
            storage.onResult(false, messageOf(refusal, error));
        }
    }

    private static Answer statusAnswer(final DeactivateCallback callback) {
        return new Answer() {
            @Override
            public void onAnswer(JSONObject json) {
                AppController.getConfig().updateStatus(json);
                callback.onComplete();
            }

            @Override
            public void onFailed(JSONObject refusal, ErrorDescriptor error) {
                callback.onError(refusal == null ? DeactivateCallback.DeactivateReason.RequestFailed
                        : DeactivateCallback.DeactivateReason.of(refusal.optJSONObject("error").optString("reason")));
            }
        };
    }

    /** Sends a request to the API (a GET when body is null); false when the queue refused it. */
    private boolean send(String name, JSONObject body, final Answer answer) {
        return post(getBaseUrl() + "/a/" + name, body, answer);
    }

    private boolean post(String url, JSONObject body, final Answer answer) {
        Lifecycle request = new Lifecycle(url, body) {
            @Override
            protected void parseError(JSONObject json) {
                JSONObject error = json.optJSONObject("error");
                if (error != null) {
                    answer.onFailed(json, new ErrorDescriptor(null, new VolleyError(error.optString("detail"))));
                } else {
                    answer.onAnswer(json);
                }
            }

            @Override
            protected void dispatch(ErrorDescriptor error) {
                answer.onFailed(null, error);
            }
        };
        return request.prepareRequest(getRequestQueue(), null, null, 0);
    }

    private static String messageOf(JSONObject refusal, ErrorDescriptor error) {
        return refusal != null ? refusal.optJSONObject("error").optString("detail") : error.getErrorMessage();
    }

    private static VpnClient.QueryResult result(final boolean ready, final JSONObject json) {
        return new VpnClient.QueryResult() {
            @Override
            public JSONObject getJson() {
                return json;
            }

            @Override
            public boolean isReadyState() {
                return ready;
            }
        };
    }

    private static JSONObject body(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException notFinite) {
            // Only a non-finite number is refused, and none is passed here.
        }
        return json;
    }

    /** The outcome of a request: the answer, or the refusal (null when none came) with its error. */
    private interface Answer {
        void onAnswer(JSONObject json);

        void onFailed(JSONObject refusal, ErrorDescriptor error);
    }

    /**
     * Told when the server configuration changes or fails to load. The configuration in use comes
     * before the one it replaced, which is null at the first load.
     */
    public interface ConfigListener {
        void onConfigChanged(boolean changed, ServerConfig current, ServerConfig previous);

        void onConfigError(ErrorDescriptor error);
    }

    /** The VPN controller, told when an item of the session queue is shown or hidden. */
    public interface Observer {
        void registerExclusion(Events.SplitTunnelController item);

        void unregisterExclusion(Events.SplitTunnelController item);
    }

    /** The answer to a request to the back end. */
    public interface ResponseCallback {
        void onSuccess();

        void onFailure(String message);
    }

    /** What setProtlog asks for. */
    public enum ConfigState {
        On,
        Off,
        Clear
    }

    /** The answer to setProtlog. */
    public interface InfoCallback {
        void onInfo(JSONObject json);

        void onFailure();
    }

    /** The outcome of an activation (submit) or a deactivation (cancel). */
    public interface DeactivateCallback {
        void onComplete();

        void onError(DeactivateReason reason);

        /** Why the back end refused; the refusal's "reason" names it. */
        enum DeactivateReason {
            InvalidToken,
            BadParameter,
            Again,
            RequestFailed,
            SubNotExt,
            Unknown;

            static DeactivateReason of(String reason) {
                for (DeactivateReason value : values()) {
                    if (value.name().equals(reason)) {
                        return value;
                    }
                }
                return Unknown;
            }
        }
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
