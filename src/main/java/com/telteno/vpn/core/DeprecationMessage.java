/*
 * Presents a JSON object as a client message, reading the title, text, link text and link from
 * fixed keys. For parceling, the whole object travels as one JSON string that CREATOR parses back.
 */
package com.telteno.vpn.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.telteno.vpn.sdk.FSVpn;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeprecationMessage implements FSVpn.ClientMessage {
    public JSONObject json;

    public DeprecationMessage(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getTitle() {
        // optString returns an empty string when the key is absent, so callers get "" rather than
        // null.
        return json.optString("reason-title");
    }

    @Override
    public String getMessage() {
        return json.optString("reason-string");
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
    }

    @Override
    public boolean isUpgradeRequired() {
        String reason = json.optString("reason");
        // Only the exact value upgrade-required counts, so a missing reason gives "" and therefore
        // false.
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

    public static final Parcelable.Creator<DeprecationMessage> CREATOR = new Parcelable.Creator<DeprecationMessage>() {
        @Override
        public DeprecationMessage createFromParcel(Parcel in) {
            try {
                JSONObject jo = new JSONObject(in.readString());
                return new DeprecationMessage(jo);
            } catch (JSONException ex) {
                return new DeprecationMessage(new JSONObject());
            }
        }

        @Override
        public DeprecationMessage[] newArray(int size) {
            return new DeprecationMessage[size];
        }
    };
}
