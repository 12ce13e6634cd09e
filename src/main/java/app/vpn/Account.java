/*
 * Wraps one JSON object from the server configuration and exposes its message-of-the-day fields
 * through the Events.SessionInfo getters; the comment on each getter gives the field it returns.
 * Every getter reads the JSON on each call with optString, so a missing field gives an empty
 * string, never null. Whether a message has been read is not stored in the object: it is kept in
 * PrefsStore as one string set of message ids, which refresh writes and isConsumed reads. The
 * object is passed as a Parcelable by writing the whole JSON as text.
 */
package app.vpn;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message of the day that the server configuration carries ("motd"): its title, text, link,
 * whether it asks for an app update, and whether the user has already read it.
 */
public final class Account implements Events.SessionInfo
{
    /**
     * Preference key of the string set that collects the id of every message already read; refresh
     * adds to it and isConsumed looks up in it.
     */
    private static final String CONSUMED = "MotdConsumed";

    private final JSONObject json;

    public Account(JSONObject json)
    {
        this.json = json;
    }

    /** The message text. */
    @Override
    public String getName()
    {
        return json.optString("message");
    }

    /** The link text. */
    @Override
    public String getCountry()
    {
        return json.optString("reason-url-text");
    }

    /** The title. */
    @Override
    public String getRegion()
    {
        return json.optString("title");
    }

    /** The message id. */
    @Override
    public String getAddress()
    {
        return json.optString("motd-id");
    }

    /** The link. */
    @Override
    public String getHost()
    {
        return json.optString("reason-url");
    }

    /** Whether the message asks for an app update. */
    @Override
    public boolean isFavorite()
    {
        return "upgrade-required".equals(json.optString("reason"));
    }

    /** Marks the message as read. */
    @Override
    public void refresh()
    {
        // A message without an id is never recorded, so it can never be marked read; for the same
        // reason isConsumed always returns false for it.
        if (!TextUtils.isEmpty(getAddress())) {
            PrefsStore.addToStringSet(CONSUMED, getAddress());
        }
    }

    @Override
    public boolean matches(Events.SessionInfo other)
    {
        // Messages match by id alone. A missing id reads as "", so two messages that both lack an
        // id match each other.
        return other != null && getAddress().equals(other.getAddress());
    }

    public boolean isConsumed()
    {
        return !TextUtils.isEmpty(getAddress()) && PrefsStore.getStringSet(CONSUMED).contains(getAddress());
    }

    /** Whether the message is past its end ("expires", in seconds); one without an end never expires. */
    public boolean isExpired()
    {
        long expires = json.optLong("expires");
        // An expires of 0, or no expires field, means no end. Example: with expires = 1000, a
        // clock at 999,999 ms gives 999, which is not expired; at 1,000,000 ms it gives 1000,
        // which is expired.
        return expires > 0 && System.currentTimeMillis() / 1000L >= expires;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The whole JSON is sent as one string, so fields added to the server data survive the
        // parcel without changes here.
        out.writeString(json.toString());
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in)
        {
            try {
                return new Account(new JSONObject(in.readString()));
            } catch (JSONException ex) {
                // Text that cannot be parsed yields a message with every field empty instead of an
                // exception, so the receiver must cope with an empty id.
                return new Account(new JSONObject());
            }
        }

        @Override
        public Account[] newArray(int size)
        {
            return new Account[size];
        }
    };
}
