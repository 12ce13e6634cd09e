/*
 * post only queues message 1 carrying a Payload, so the work runs later on the given looper's
 * thread inside MessageHandler. send takes the stored payload and clears both payload and request
 * before it tries, so getRequest stays null after a refused request. checkFailure and
 * storeTimestamp work on app-wide state, through the config and the settings editor.
 */
package app.vpn;

import android.os.Looper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends JSON requests to the back end one at a time on a looper (MessageHandler) through the
 * monitor's request queue (JsonRequest). A successful answer is the client status, which goes to
 * the Scheduler; a failed one records when it failed.
 */
final class WatchdogService2 {
    private final MessageHandler handler;
    private Payload payload;
    private JsonRequest request;

    WatchdogService2(Looper looper, Callback callback) {
        this.handler = new MessageHandler(this, looper, callback);
    }

    /** Queues a request; the callback hears whether it went out. */
    final void post(String url, JSONObject body, Listener listener) {
        // Returns at once; the request is made later, on the handler's looper.
        handler.obtainMessage(1, new Payload(url, body, listener)).sendToTarget();
    }

    static void setPayload(WatchdogService2 owner, Payload payload) {
        owner.payload = payload;
    }

    /** Hands the stored payload to the request queue. */
    static void send(WatchdogService2 owner) {
        Payload current = owner.payload;
        // Taken and cleared first, so a stored payload goes out at most once.
        owner.payload = null;
        owner.request = null;
        // With nothing stored, request stays null and nothing is sent.
        if (current == null) {
            return;
        }
        JsonRequest next = new JsonRequest(owner, current.url, current.body, current.listener);
        // If prepareRequest returns false, request stays null, which is how getRequest reports a
        // refused duplicate.
        if (next.prepareRequest(AppController.getMonitor().getRequestQueue(), null, null, 0)) {
            owner.request = next;
        }
    }

    /** The request that went out last, or null when it was refused as a duplicate. */
    static JsonRequest getRequest(WatchdogService2 owner) {
        return owner.request;
    }

    /** Records when a request failed (0: the last one succeeded). */
    static void storeTimestamp(WatchdogService2 owner, long timestamp) {
        // Written to the app settings under BackendFailureTime; apply saves in the background
        // without waiting.
        AppController.getSettingsEditor().putLong("BackendFailureTime", timestamp).apply();
    }

    /** Applies an answer as the client status; true when it was accepted. */
    static boolean checkFailure(WatchdogService2 owner, JSONObject answer) throws JSONException, IOException {
        // A JSONException or IOException from updateStatus passes straight to the caller.
        return AppController.getConfig().updateStatus(answer);
    }

    /**
     * The request's url, body and listener, carried together inside the queued message.
     */
    static final class Payload {
        final String url;
        final JSONObject body;
        final Listener listener;

        Payload(String url, JSONObject body, Listener listener) {
            this.url = url;
            this.body = body;
            this.listener = listener;
        }
    }

    /** Told whether a posted request went out. */
    interface Callback {
        void onResult(boolean sent);
    }

    /** Told when a request's answer was applied. */
    interface Listener {
        void onComplete(boolean success);
    }

    /** The VPN controller's view of the back end: its state and the outcome of its requests. */
    interface Storage {
        void onStateChanged(boolean enabled);

        void onResult(boolean success, String message);
    }
}
