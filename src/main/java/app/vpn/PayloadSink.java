package app.vpn;

import org.json.JSONObject;

/** Receives JSON payloads. */
interface PayloadSink {
    void submit(JSONObject payload);
}
