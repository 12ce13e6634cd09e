/*
 * Volley request queue that holds each request until a readiness source reports the certificate or
 * the key pair, then releases it into the base queue over a custom network. Requests whose url
 * contains "/a/" or whose tag is retained wait for the certificate, and all others wait for the
 * key pair; configureTls and drainPending later push the held ones through. RetryingTransport adds
 * common headers and retries resolve failures and early connect failures. It also consults
 * AbortTracker, which keeps a per-path response history in shared preferences and refuses
 * background requests to paths that keep failing. Every request fails until TLS is configured, and
 * GatewayRoutingTransport picks the gateway, bound or default stack for each attempt.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.preference.PreferenceScreen;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Request queue that holds requests back until the certificate or the key pair is ready.
 */
public final class CachingRequestQueue extends RequestQueue {

    /** Returns a newly constructed request queue. */
    public static CachingRequestQueue create(Context context, CertState cert) {
        // The cache starts loading its directory on a background thread as soon as it is built.
        DiskBasedCache cache = new ResponseDiskCache(StorageDirs.getFile(context, "api-cache"));
        // One transport instance serves the base queue and every side queue built for IMMEDIATE
        // requests, so its listener, TLS stacks and abort statistics are shared by all of them.
        RetryingTransport transport = new RetryingTransport(context);
        return new CachingRequestQueue(cache, transport, cert);
    }

    private CachingRequestQueue(Cache cache, RetryingTransport transport, CertState cert) {
        // The 4 passed to the base queue is the same count that add() compares countActive() against
        // before it gives an IMMEDIATE request a queue of its own.
        super(cache, transport, 4);
        // Kept typed as RetryingTransport so setListener, configureTls and dumpEntries can reach
        // its listener, TLS setup and headers.
        this.networkHolder = transport;
        this.readiness = cert;
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateFormat.format(new Date(0));
    }

    public interface CertState {
        /** Whether the certificate is available. */
        boolean isCertReady();
        /** Whether the key pair is available. */
        boolean isKeyReady();
    }

    public void setListener(Base.VpnHost listener) {
        // The listener is read on every request by GatewayRoutingTransport and
        // BoundNetworkConnection. With null, non-gateway requests go to the default stack and
        // requests for the gateway host fail with UnknownHostException.
        networkHolder.listener = listener;
    }

    /**
     * TLS is installed before anything is released, so released requests find a transport. Pending
     * requests go straight to the base queue and skip the readiness checks in add(). Nothing is
     * released while the certificate is not ready.
     */
    public void configureTls(TlsConfig.Holder tunnelTls, String masterHost, String gatewayHost) {
        RetryingTransport net = networkHolder;
        net.setTlsConfig(tunnelTls, masterHost, gatewayHost);
        // While the certificate is not ready nothing is released, even key-path requests whose key
        // pair is ready; drainPending is the path that releases those.
        if (readiness.isCertReady()) {
            for (Request<?> req : getPendingRequests()) {
                logRelease(req);
                super.add(req);
            }
        }
    }

    /**
     * Releases every held request that is not on the cert path without checking isKeyReady, so
     * these requests bypass the key gate in add(); cert-path requests stay held for configureTls.
     */
    public void drainPending() {
        for (Request<?> req : getPendingRequests()) {
            if (!usesCertPath(req)) {
                logRelease(req);
                super.add(req);
            }
        }
    }

    @Override
    public void start() {
        // The base queue's dispatchers are started only after AppContext reports the app ready.
        AppContext.runWhenReady(AppController.getInstance(), new AppContext.Callback() {
            @Override
            public void onReady() {
                CachingRequestQueue.super.start();
            }
        });
    }

    /**
     * The base queue cancels its own requests first. Then matching requests still held here, and
     * not already canceled, are canceled and handed to the base queue.
     */
    @Override
    public void cancelAll(RequestQueue.RequestFilter filter) {
        super.cancelAll(filter);

        for (final Request<?> req : getPendingRequests()) {
            if (filter.apply(req) && !req.isCanceled()) {
                String message = "Cancel: " + describe(req);
                char[] tagChars = {'\u2268', '\u924c', '\u426a', '\u3244', '\ue218', '\u5231', '\u0222', '\uf2df', '\ua2f2',
                        '\u12e0', '\uc2aa', '\ub2bb', '\u62b0', '\ud34d', '\u836a'};
                Object[] tagOut = new Object[1];
                // The log tag is produced by decodeStrings from the char table, and the int
                // argument seeds the decoder's key.
                decodeStrings(tagChars, (ViewConfiguration.getScrollBarSize() >> 8) + 45077, tagOut);
                String tag = ((String) tagOut[0]).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, tag, message);
                }
                // The request is canceled before super.add, so the base queue receives it already
                // canceled and its dispatchers skip sending it.
                req.cancel();
                super.add(req);
            }
        }
    }

    private static void logRelease(Request<?> req) {
        // Canceled requests are still released, and the message marks them as canceled.
        String message = "releasing " + (req.isCanceled() ? "canceled " : "") + "request: " + describe(req);
        char[] tagChars = {'\u2268', '\u924c', '\u426a', '\u3244', '\ue218', '\u5231', '\u0222', '\uf2df', '\ua2f2', '\u12e0',
                '\uc2aa', '\ub2bb', '\u62b0', '\ud34d', '\u836a'};
        Object[] tagOut = new Object[1];
        decodeStrings(tagChars, 45077 - (ViewConfiguration.getTapTimeout() >> 16), tagOut);
        String tag = ((String) tagOut[0]).intern();
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, tag, message);
        }
    }

    /**
     * This decides which readiness gate applies in add() and which requests drainPending leaves
     * behind. A url containing "/a/" or a tag for which RequestTag.isRetained is true puts a
     * request on the cert path.
     */
    private static boolean usesCertPath(Request<?> req) {
        return req.getUrl().contains("/a/") || RequestTag.isRetained(req.getTag());
    }

    @Override
    public <T> Request<T> add(Request<T> req) {
        // A missing tag is replaced before usesCertPath and describe read the tag, so both always
        // see a tag.
        if (req.getTag() == null) {
            req.setTag(new RequestTag(""));
        }

        // A cert-path request needs only the certificate and a key-path request needs only the key
        // pair; a request whose gate is open falls through to dispatch.
        if (usesCertPath(req)) {
            if (!readiness.isCertReady()) {
                // addRequest holds the request and the same object is returned to the caller;
                // configureTls (both paths, once the cert is ready) or drainPending (key path)
                // releases it later.
                addRequest(req);
                String message = "request waiting for cert: " + describe(req);
                char[] tagChars = {'\u2268', '\u924c', '\u426a', '\u3244', '\ue218', '\u5231', '\u0222', '\uf2df', '\ua2f2',
                        '\u12e0', '\uc2aa', '\ub2bb', '\u62b0', '\ud34d', '\u836a'};
                Object[] tagOut = new Object[1];
                decodeStrings(tagChars, (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 45077, tagOut);
                String tag = ((String) tagOut[0]).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, tag, message);
                }
                return req;
            }
        } else if (!readiness.isKeyReady()) {
            addRequest(req);
            String message = "request waiting for key pair: " + describe(req);
            char[] tagChars = {'\u2268', '\u924c', '\u426a', '\u3244', '\ue218', '\u5231', '\u0222', '\uf2df', '\ua2f2',
                    '\u12e0', '\uc2aa', '\ub2bb', '\u62b0', '\ud34d', '\u836a'};
            float length = PointF.length(0.0F, 0.0F);
            Object[] tagOut = new Object[1];
            decodeStrings(tagChars, (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 45077, tagOut);
            String tag = ((String) tagOut[0]).intern();
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(3, tag, message);
            }
            return req;
        }

        // An IMMEDIATE request that arrives while 4 or more requests are active is not put behind
        // them. It runs on a separate one-thread queue with its own NoOpLogSink cache and the same
        // transport.
        if (req.getPriority() == Request.Priority.IMMEDIATE
                && countActive() >= 4) {
            final com.android.volley.RequestQueue queue = new com.android.volley.RequestQueue(new NoOpLogSink(), networkHolder, 1);
            final CachingRequestQueue owner = this;
            // The listener forwards only events 0 and 5 to this queue's onRequestEvent, and stop()
            // on event 5 tears the side queue down, so each overflowing IMMEDIATE request creates
            // and discards its own queue.
            queue.addRequestEventListener(new RequestQueue.RequestEventListener() {
                @Override
                public void onRequestEvent(Request<?> req, int state) {
                    if (state == 0 || state == 5) {
                        owner.onRequestEvent(req, state);

                        if (state == 5) {
                            queue.stop();
                        }
                    }
                }
            });
            queue.start();
            // Immediate requests get their own single-thread queue, stopped once it finishes a request.
            String message = "immediate request added: " + describe(req);
            char[] tagChars = {'\u2268', '\u924c', '\u426a', '\u3244', '\ue218', '\u5231', '\u0222', '\uf2df', '\ua2f2',
                    '\u12e0', '\uc2aa', '\ub2bb', '\u62b0', '\ud34d', '\u836a'};
            Object[] tagOut = new Object[1];
            decodeStrings(tagChars, 45077 - View.MeasureSpec.makeMeasureSpec(0, 0), tagOut);
            String tag = ((String) tagOut[0]).intern();
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(3, tag, message);
            }
            // The result of the side queue's add is returned, and this request is never passed to
            // super.add.
            return queue.add(req);
        }

        String message = "request added: " + describe(req);
        char[] tagChars = {'\u2268', '\u924c', '\u426a', '\u3244', '\ue218', '\u5231', '\u0222', '\uf2df', '\ua2f2', '\u12e0',
                '\uc2aa', '\ub2bb', '\u62b0', '\ud34d', '\u836a'};
        Object[] tagOut = new Object[1];
        decodeStrings(tagChars, 45077 - (android.os.Process.getThreadPriority(0) + 20 >> 6), tagOut);
        String tag = ((String) tagOut[0]).intern();
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, tag, message);
        }
        // Ordinary requests, and IMMEDIATE ones while fewer than 4 are active, go to the shared
        // base queue.
        return super.add(req);
    }

    static String describe(Request<?> req) {
        return describeRequest(req, true);
    }

    /**
     * For a request tagged T on its second retry, the result is "T (retry 2)". With
     * includeRetryCount false, or with zero retries, only the tag string is returned, and a null
     * tag gives "(-)".
     */
    static String describeRequest(Request<?> req, boolean includeRetryCount) {
        String tag = req.getTag() != null ? req.getTag().toString() : "(-)";
        if (includeRetryCount) {
            int retryCount = req.getRetryPolicy().getCurrentRetryCount();
            if (retryCount > 0) {
                tag += String.format(Locale.US, " (retry %d)", retryCount);
            }
        }
        return tag;
    }

    public String dumpEntries() {
        // Only the values of the default headers (the user agent when known, and Accept-Language)
        // are returned, formatted by the collection's toString.
        return networkHolder.withHeaders(null).values().toString();
    }

    /**
     * Assigned once in the constructor and shared with the side queues that add() creates.
     */
    private RetryingTransport networkHolder;
    /**
     * Consulted by every add and by configureTls.
     */
    private CertState readiness;

    /**
     * Network for the queue: adds common headers, retries on resolve and connect failures
     * and aborts requests to paths that keep failing.
     */
    static final class RetryingTransport implements Network {
        /**
         * This stays null until setTlsConfig receives a non-null holder; until then every request
         * fails with AuthFailureError.
         */
        private Network sslTransport;
        /**
         * Set through setListener and read from request threads without locking; null disables
         * VPN-aware routing.
         */
        Base.VpnHost listener;

        /**
         * Per-path failure statistics shared by every request that passes through this transport.
         */
        private final AbortTracker throttle = new AbortTracker();
        private final String userAgent;

        RetryingTransport(Context context) {
            this.userAgent = DeviceCheck.userAgent(context);
        }

        void setTlsConfig(TlsConfig.Holder tunnelTls, String masterHost, String gatewayHost) {
            // A null holder leaves the previous sslTransport in place, so if no earlier call built
            // one, requests keep failing with AuthFailureError.
            if (tunnelTls != null) {
                // One TLSv1.2 socket factory, wrapped with the gateway host, serves all three
                // stacks.
                ProtectedSocketFactory sslSocketFactory =
                        new ProtectedSocketFactory(
                                new TlsSocketFactory(tunnelTls.sslContext.getSocketFactory(), "TLSv1.2"), gatewayHost);

                // The master and bound stacks rewrite "*" to masterHost and the gateway stack
                // rewrites it to gatewayHost. The bound stack also opens its connections on the
                // listener's active network for any authority other than gatewayHost.
                HurlStack master = new HurlStack(new WildcardHostResolver(masterHost), sslSocketFactory);
                HurlStack gateway = new HurlStack(new WildcardHostResolver(gatewayHost), sslSocketFactory);

                BoundNetworkConnection bound = new BoundNetworkConnection(this, new WildcardHostResolver(masterHost), sslSocketFactory, gatewayHost);

                sslTransport = new BasicNetwork(new GatewayRoutingTransport(
                        this, gatewayHost, gateway, bound, master));
            }
        }

        /**
         * Adds the user-agent and accept-language headers.
         */
        final Map<String, String> withHeaders(Map<String, String> base) {
            Map<String, String> map;
            if (base != null) {
                // The base map is copied so the caller's map is not changed; base entries with
                // exactly the same key names are overwritten by these headers.
                map = new HashMap<>(base);
            } else {
                map = new HashMap<>();
            }
            if (userAgent != null) {
                map.put("User-Agent", userAgent);
            }
            map.put("Accept-Language", LocaleProvider.instance.getLocaleString(false));
            return map;
        }

        @Override
        public NetworkResponse performRequest(Request<?> req) throws VolleyError {
            // Checked before tracking, so requests made before TLS setup never touch the abort
            // statistics.
            if (sslTransport == null) throw new AuthFailureError("No SSL context");

            // The path alone is the AbortTracker key, so the same path on different hosts shares
            // one history.
            String path = Uri.parse(req.getUrl()).getPath();
            if (path == null) {
                throw new VolleyError("invalid url");
            }

            // The retry policy is wrapped so GatewayRoutingTransport can read the previous
            // attempt's error from the request's retry policy.
            req.setShouldRetryServerErrors(true);
            req.setRetryPolicy(new BackoffRetryPolicy(req.getRetryPolicy()));

            try {
                // track may throw NoConnectionError before any attempt; the finally block still
                // removes the request from pending.
                throttle.track(req, path);
                while (true) {
                    long startTime = TimeUtil.now();
                    try {
                        // sslTransport is read again on each pass, so a retry uses stacks rebuilt
                        // by a later setTlsConfig.
                        NetworkResponse response = sslTransport.performRequest(req);
                        throttle.recordResponse(req, path, response.statusCode);
                        return response;
                    } catch (VolleyError error) {
                        // Error responses are recorded just like successful ones, so the last
                        // recorded status is what the abort check in track reads.
                        if (error.networkResponse != null) {
                            throttle.recordResponse(req, path, error.networkResponse.statusCode);
                        }
                        Throwable cause = error.getCause();
                        if (cause != null) {
                            if (cause instanceof UnknownHostException) {
                                // DNS failures are retried for as long as the retry policy allows.
                                // The next attempt sees the UnknownHostException through
                                // BackoffRetryPolicy.lastError, and GatewayRoutingTransport then
                                // moves the request to the bound stack when a listener exists.
                                logRetry("resolve", req, error);
                            } else if ((cause instanceof ConnectException || cause instanceof SSLException)
                                    && TimeUtil.elapsedSince(startTime) < 6000) {
                                try {
                                    // Connect and TLS failures are retried only within 6 s of the
                                    // attempt's start, and each such attempt is padded to at least
                                    // 2 s. A refusal after 500 ms sleeps 1500 ms, one after 2500
                                    // ms retries at once, and one after 7 s is rethrown.
                                    Thread.sleep(Math.max(0, 2000 - TimeUtil.elapsedSince(startTime)));
                                } catch (InterruptedException e) {
                                    // The interrupt flag is restored and the retry still goes
                                    // ahead.
                                    Thread.currentThread().interrupt();
                                }
                                logRetry("connect", req, error);
                            } else {
                                throw error;
                            }
                        } else {
                            // Errors with no cause end the loop at once.
                            throw error;
                        }
                    }
                }
            } finally {
                throttle.untrack(req, path);
            }
        }

        private static void logRetry(String type, Request<?> req, VolleyError error) throws VolleyError {
            RetryPolicy retry = req.getRetryPolicy();
            // The timeout is read before retry(), so the marker shows the failed attempt's timeout
            // rather than any value the policy sets for the next one.
            int timeout = req.getRetryPolicy().getCurrentTimeout();
            try {
                // The policy throws to give up. That error is rethrown, which ends the retry loop
                // in performRequest().
                retry.retry(error);
            } catch (VolleyError accessError) {
                String marker = String.format("%s-timeout-giveup [timeout=%s]", type, timeout);
                req.addMarker(marker);
                throw accessError;
            }
            String marker = String.format("%s-retry [timeout=%s]", type, timeout);
            req.addMarker(marker);
        }

        /**
         * Retry policy that remembers the last error and, while the app is not in the foreground,
         * waits before retrying after a server error.
         */
        static final class BackoffRetryPolicy implements RetryPolicy {
            private RetryPolicy delegate;
            /**
             * GatewayRoutingTransport reads this field. It holds the error from the latest retry()
             * call, including one the delegate rejects.
             */
            VolleyError lastError;

            BackoffRetryPolicy(RetryPolicy wrapped) {
                this.delegate = wrapped;
            }

            @Override
            public int getCurrentTimeout() {
                return this.delegate.getCurrentTimeout();
            }

            @Override
            public int getCurrentRetryCount() {
                return this.delegate.getCurrentRetryCount();
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                this.lastError = error;
                // If the delegate throws, the error propagates and no sleep happens, but lastError
                // is already set.
                this.delegate.retry(error);
                // On a 4xx/5xx response, waits for the current timeout before retrying.
                NetworkResponse rsp = error.networkResponse;
                if (rsp != null && rsp.statusCode >= 400 && rsp.statusCode <= 599 && !AppLifecycleTracker.isInForeground()) {
                    try {
                        // Sleeps for the timeout the delegate reports after its own retry(), which
                        // may differ from the failed attempt's timeout.
                        Thread.sleep(delegate.getCurrentTimeout());
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

    }

    /** Replaces the wildcard authority "*" of a url with a fixed host. */
    static final class WildcardHostResolver implements HurlStack.UrlRewriter {
        private String host;

        WildcardHostResolver(String host) {
            this.host = host;
        }

        @Override
        public String rewriteUrl(String uri) {
            if (uri != null) {
                Uri base = Uri.parse(uri);
                if ("*".equals(base.getAuthority())) {
                    uri = base.buildUpon().authority(this.host).build().toString();
                }
            }
            return uri;
        }
    }

    /** Disk cache that initializes itself on a background thread; other initialize calls do nothing. */
    static final class ResponseDiskCache extends DiskBasedCache {

        public ResponseDiskCache(File rootDirectory) {
            // 2097152 bytes is a 2 MiB limit on the cache size.
            super(rootDirectory, 2097152);
            // The background thread calls DiskBasedCache.initialize directly, so the queue's own
            // call to initialize() returns at once.
            new Thread(() -> {
                super.initialize();
            }).start();
        }

        @Override
        public void initialize() {
            // DiskBasedCache.initialize is synchronized on the cache, so entering the same monitor
            // here blocks while the background thread holds it.
            synchronized (this) {}
        }

    }

    /**
     * Per-path history of recent responses plus in-flight requests, guarded by this object's
     * monitor and persisted to shared preferences, used to refuse background requests to a path
     * that keeps failing.
     */
    public static final class AbortTracker {
        private final Map<String, HostEntry> entries = new HashMap<>();

        /** exempt a request from statistic tracking */
        private static boolean isExempt(Request<?> req) {
            // Foreground and IMMEDIATE requests are neither added to pending nor blocked;
            // recordResponse skips them because they never appear in pending.
            return AppLifecycleTracker.isInForeground() || req.getPriority() == Request.Priority.IMMEDIATE;
        }

        /**
         * Only the history is cleared; the HostEntry stays in the map with its pending list.
         */
        private void pruneStale() {
            synchronized (this) {
                SharedPreferences.Editor editor = null;

                for (HostEntry e : entries.values()) {
                    if (!e.records.isEmpty() && e.pending.isEmpty()
                            && TimeUtil.elapsedSince(e.records.getLast().timeMillis) >= 1800000L) {
                        e.records.clear();
                        if (editor == null) {
                            editor = AppController.getSettingsEditor();
                        }
                        editor.remove(e.key);
                    }
                }

                // Entries whose last response is at least 30 minutes old are dropped.
                if (editor != null) {
                    editor.apply();
                }
            }
        }

        public void track(Request<?> req, String host) throws NoConnectionError {
            synchronized (this) {
                // Runs on every track, so stale history never contributes to an abort.
                pruneStale();

                if (!isExempt(req)) {
                    // An entry created on the first tracked request for a path loads that path's
                    // persisted history.
                    HostEntry e = entries.get(host);
                    if (e == null) {
                        e = new HostEntry(host);
                        entries.put(host, e);
                    }

                    // The request joins pending before the check, so it counts toward the total;
                    // if it is aborted, the finally block in performRequest removes it.
                    e.pending.add(req);
                    if (!e.records.isEmpty() && e.records.getLast().statusCode >= 400) {
                        long count = e.records.size() + e.pending.size();
                        // Aborting needs a last recorded status of at least 400, more than 3
                        // records plus pending, and an average spacing under 10 minutes since the
                        // oldest record. For example, 3 failures with the oldest 20 min ago plus
                        // this request give 1200000/4 = 300000 ms and abort; with the oldest 50
                        // min ago the spacing is 750000 ms and the request proceeds.
                        if (count > 3L
                                && TimeUtil.elapsedSince(e.records.getFirst().timeMillis) / count
                                < 600000L) {
                            String message = describe(req) + " : abort";
                            int[] tagData = {-2085211902, 1231072812, 1161844184, 1630026736, 561232102, 506501596,
                                    1275714897, -1664113302};
                            Object[] tagOut = new Object[1];
                            // Here the int argument sets how many decoded chars form the tag.
                            decodeStrings(tagData, 15 - (ViewConfiguration.getScrollBarSize() >> 8), tagOut);
                            String tag = ((String) tagOut[0]).intern();
                            AppLog.LogSink sink = AppLog.sink;
                            if (sink != null) {
                                sink.log(3, tag, message);
                            }
                            // Thrown from track, outside the retry loop's catch, so performRequest
                            // ends without any attempt or retry.
                            Exception cause = new AbortedException();
                            throw new NoConnectionError(cause);
                        }
                    }
                }
            }
        }

        public void recordResponse(Request<?> req, String host, int statusCode) {
            synchronized (this) {
                HostEntry e = entries.get(host);
                if (e != null) {
                    // Only requests that track put into pending are recorded, which leaves out
                    // exempt requests.
                    if (e.pending.contains(req)) {
                        // At most 10 records are kept, and the oldest is dropped first.
                        while (e.records.size() >= 10) {
                            e.records.removeFirst();
                        }
                        e.records.add(new RetryRecord(TimeUtil.now(), statusCode));
                        // Every recorded response rewrites the path's preference entry.
                        e.save();
                    }
                }
            }
        }

        public void untrack(Request<?> req, String host) {
            synchronized (this) {
                HostEntry e = entries.get(host);
                if (e != null) {
                    // Removing a request that is not pending has no effect.
                    e.pending.remove(req);
                }
            }
        }

        private static int[] keyTable = { -670533185, 438098469, 1610107431, -1673199015, 1366186985, -2142225840, 96023031, -325253152, 1078585924, 1105281310, 2070525604, 1815866766, 1456179386, -1163981862, 1454980414, -886655155, -1473920548, 349421339 };

        private static void decodeStrings(int[] opaqueArray, int charCount, Object[] output) {
            // Each pass splits two ints into four 16-bit chars, runs 16 rounds against a subkey
            // table built from the unmasked keyTable, swaps the halves, XORs in subkey words 16
            // and 17, and writes four output chars; charCount then trims the resulting string.
            BlockCipherState subKeyEntry = new BlockCipherState();
            int chunkInt0 = 0;
            int chunkInt1 = 0;
            int subKey = 0;
            char[] chunks = new char[4];
            char[] decodedChars = new char[(opaqueArray.length * 2)];
            int[] keyCopy = keyTable;
            if (keyCopy != null) {
                int length = keyCopy.length;
                int[] unmasked = new int[length];
                for (int i = 0; i < length; i++) {
                    unmasked[i] = KeyMask.unmask(keyCopy[i]);
                }
                keyCopy = unmasked;
            }
            // Unmasked copy of the key table
            int[] subKeyTable = new int[keyCopy.length];
            int[] source = keyTable;
            if (source != null) {
                int length = source.length;
                int[] unmasked = new int[length];
                for (int i = 0; i < length; i++) {
                    unmasked[i] = KeyMask.unmask(source[i]);
                }
                source = unmasked;
            }
            System.arraycopy(source, 0, subKeyTable, 0, keyCopy.length);
            // Decodes two ints (four chars) per iteration using the key table
            subKeyEntry.index = 0;
            while (subKeyEntry.index < opaqueArray.length) {
                chunks[0] = (char) (opaqueArray[subKeyEntry.index] >> 16);
                chunks[1] = (char) opaqueArray[subKeyEntry.index];
                chunks[2] = (char) (opaqueArray[subKeyEntry.index + 1] >> 16);
                chunks[3] = (char) opaqueArray[subKeyEntry.index + 1];
                subKeyEntry.left = (chunks[0] << 16) + chunks[1];
                subKeyEntry.right = (chunks[2] << 16) + chunks[3];
                BlockCipherState.prepareKeys(subKeyTable);
                subKey = 0;
                while (subKey < 16) {
                    // Each round mixes in the next subkey word
                    subKeyEntry.left ^= subKeyTable[subKey];
                    int mixed = BlockRound.mix(subKeyEntry, BlockCipherState.round(subKeyEntry.left), subKeyEntry, subKeyEntry);
                    subKeyEntry.left = subKeyEntry.right;
                    subKeyEntry.right = mixed;
                    subKey++;
                }
                // Post-rounds swap
                int swapTmp = subKeyEntry.left;
                subKeyEntry.left = subKeyEntry.right;
                subKeyEntry.right = swapTmp;
                // Post-rounds key whitening
                subKeyEntry.right = subKeyEntry.right ^ subKeyTable[16];
                subKeyEntry.left = subKeyEntry.left ^ subKeyTable[17];
                chunkInt0 = subKeyEntry.left;
                chunkInt1 = subKeyEntry.right;
                chunks[0] = (char) (subKeyEntry.left >>> 16);
                chunks[1] = (char) subKeyEntry.left;
                chunks[2] = (char) (subKeyEntry.right >>> 16);
                chunks[3] = (char) subKeyEntry.right;
                BlockCipherState.prepareKeys(subKeyTable);
                decodedChars[subKeyEntry.index * 2] = chunks[0];
                decodedChars[(subKeyEntry.index * 2) + 1] = chunks[1];
                decodedChars[(subKeyEntry.index * 2) + 2] = chunks[2];
                decodedChars[(subKeyEntry.index * 2) + 3] = chunks[3];
                CipherSteps.Block.advance(subKeyEntry, subKeyEntry);
            }
            String outputString = new String(decodedChars, 0, charCount);
            output[0] = outputString;
        }

        static final class RetryRecord {
            final long timeMillis;
            final int statusCode;

            RetryRecord(long timeMillis, int statusCode) {
                this.timeMillis = timeMillis;
                this.statusCode = statusCode;
            }

            final JSONArray toJson() {
                // Converts the record's time from the TimeUtil clock to wall-clock seconds so it
                // still means the same moment after a restart.
                long timeSecs = (System.currentTimeMillis() - TimeUtil.elapsedSince(timeMillis)) / 1000;
                return new JSONArray().put(timeSecs).put(statusCode);
            }

            static RetryRecord fromJson(JSONArray arr) {
                try {
                    // Here timeMillis holds the record's age. Only ages from 0 up to 30 minutes
                    // are kept, and the record is rebuilt on the TimeUtil clock. A record stored
                    // 300 s ago gives an age of 300000 ms and a time of TimeUtil.now() - 300000; a
                    // future timestamp gives a negative age and is dropped.
                    long timeMillis = System.currentTimeMillis() - (arr.getLong(0) * 1000);
                    if (timeMillis >= 0 && timeMillis < 1800000L) {
                        return new RetryRecord(TimeUtil.now() - timeMillis, arr.getInt(1));
                    }
                } catch (JSONException e) {
                    // ignored
                }
                return null;
            }
        }

        static final class HostEntry {
            String key;
            final Deque<RetryRecord> records = new LinkedList<>();
            final List<Request<?>> pending = new LinkedList<>();

            HostEntry(String host) {
                try {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    // The preference key is "resp" plus the unpadded Base64 MD5 of the path in the
                    // default charset; if MD5 is unavailable, String.hashCode is used instead.
                    this.key = "resp" + Base64.encodeToString(md5.digest(host.getBytes()), Base64.NO_PADDING | Base64.NO_WRAP);
                } catch (NoSuchAlgorithmException e) {
                    this.key = "resp" + host.hashCode();
                }
                try {
                    // A missing or unparsable preference leaves records empty, and fromJson drops
                    // individual records outside the 30-minute window.
                    JSONArray array = new JSONArray(AppController.getSettings().getString(this.key, ""));
                    for (int i = 0; i < array.length(); i++) {
                        RetryRecord entry = RetryRecord.fromJson(array.getJSONArray(i));
                        if (entry != null) {
                            records.add(entry);
                        }
                    }
                } catch (JSONException e) {
                    // pass
                }
            }

            final void save() {
                JSONArray array = new JSONArray();
                for (RetryRecord e : records) {
                    array.put(e.toJson());
                }
                // The whole deque is stored as a JSON array of [seconds, status] pairs under key,
                // written with apply().
                AppController.getSettingsEditor().putString(key, array.toString()).apply();
            }
        }

        /**
         * Used to signal abort due to repeated failures.
         */
        static final class AbortedException extends IOException {
            private AbortedException() {}
        }
    }

    private static long seedKey;

    static {
        // Runs in the static initializer so seedKey is set before any log tag is decoded.
        initKey2();
        ViewConfiguration.getScrollDefaultDelay();
    }

    /**
     * Each char passes through CharTransform with the running state and is XORed with a constant
     * and seedKey; the low 16 bits of the result become the output char, and dataLen seeds the
     * state's key.
     */
    private static void decodeStrings(char[] cipherBuffer, int dataLen, Object[] results) {
        CharCipherState stepResult = new CharCipherState();
        stepResult.key = dataLen;
        int length = cipherBuffer.length;
        long[] longBuffer = new long[length];
        stepResult.index = 0;
        while (stepResult.index < cipherBuffer.length) {
            int decVar = stepResult.index;
            long encLong = CharTransform.apply(cipherBuffer[stepResult.index], stepResult, stepResult);
            longBuffer[decVar] = 0xafa20f2fd15dcc84L ^ seedKey ^ encLong;
            DecoderForms.M(stepResult, stepResult);
        }
        char[] resultBuffer = new char[length];
        stepResult.index = 0;
        while (stepResult.index < cipherBuffer.length) {
            resultBuffer[stepResult.index] = (char) (int) longBuffer[stepResult.index];
            DecoderForms.M(stepResult, stepResult);
        }
        results[0] = new String(resultBuffer);
    }

    static void initKey2() {
        seedKey = 8418789895947611821L;
    }

}
