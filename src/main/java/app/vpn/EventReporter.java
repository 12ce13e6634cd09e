/*
 * Contract for a reporter that is started with start, announces readiness through ReadyCallback,
 * and then sends named events and errors with JSON payloads.
 */
package app.vpn;

import org.json.JSONObject;

public interface EventReporter {
    void addReadyCallback(ReadyCallback readyCallback);

    boolean isEnabled();

    boolean isReady();

    void sendError(String str, JSONObject jSONObject, Throwable th, String str2);

    void sendEvent(String str, JSONObject jSONObject, boolean z);

    void start();

    public interface ReadyCallback {
        void onReady();
    }

    public interface DoneCallback {
        void onDone();
    }
}
