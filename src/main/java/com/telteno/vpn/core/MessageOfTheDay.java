/*
 * Presents a JSON object as a client message, reading the title and message keys plus link text
 * and link. When shown, it logs its motd-id. It parcels as a single JSON string, and a parse
 * failure falls back to an empty object.
 */
package com.telteno.vpn.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.telteno.vpn.sdk.FSVpn;

import app.vpn.Logger3;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageOfTheDay implements FSVpn.ClientMessage {
    public JSONObject json;

    public MessageOfTheDay(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getTitle() {
        // Reads title and message, unlike the reason-title and reason-string keys used by the
        // deprecation message.
        return json.optString("title");
    }

    @Override
    public String getMessage() {
        return json.optString("message");
    }

    @Override
    public String getReasonUrlText() {
        return json.optString("reason-url-text");
    }

    @Override
    public String getReasonUrl() {
        return json.optString("reason-url");
    }

    @Override
    public void onShown() {
        // Skips logging when motd-id is missing or empty, because optString returns "" in both
        // cases.
        if (!TextUtils.isEmpty(json.optString("motd-id"))) {
            Logger3.logDebug("MotdID",json.optString("motd-id"));
        }
    }

    @Override
    public boolean isUpgradeRequired() {
        String reason = json.optString("reason");
        // Any reason other than exactly upgrade-required, including an absent one, gives false.
        return "upgrade-required".equals(reason);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(json.toString());
    }

    public static final Parcelable.Creator<MessageOfTheDay> CREATOR = new Parcelable.Creator<MessageOfTheDay>() {
        @Override
        public MessageOfTheDay createFromParcel(Parcel in) {
            try {
                JSONObject jo = new JSONObject(in.readString());
                return new MessageOfTheDay(jo);
            } catch (JSONException ex) {
                // A string that does not parse yields a message whose getters all return "" and
                // which logs nothing when shown.
                return new MessageOfTheDay(new JSONObject());
            }
        }

        @Override
        public MessageOfTheDay[] newArray(int size) {
            return new MessageOfTheDay[size];
        }
    };
}
