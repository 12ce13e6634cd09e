/*
 * Declares the contract a connection controller offers to the rest of the app: listener
 * registration, settings such as allowed apps, mode, auto-start and profiles, and read access to
 * connection state, servers, session, traffic, data usage and accounts. The nested interfaces give
 * the shapes of those values and callbacks, and FullListener joins five of the BaseListener
 * sub-interfaces so one object can take session, enabled, state, duration and traffic updates.
 * ProfileId is the one class here with code: a Parcelable string wrapper whose Creator is
 * Shuffler, with helpers that convert between sets of ids and sets of strings while dropping empty
 * values.
 */
package app.vpn;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface Events {
    void addConfigListener(ConfigListener listener);

    void addActionListener(ActionListener listener);

    void addErrorListener(ErrorCallback callback);

    Bitmap loadBitmap(String source);

    boolean checkConfig(JsonConfigSource source);

    void registerExclusion(SplitTunnelController controller);

    void unregisterExclusion(SplitTunnelController controller);

    void registerFullListener(FullListener listener);

    void removeConfigListener(ConfigListener listener);

    /**
     * Takes the BaseListener root type, so a FullListener, a MarkerListener or any single-purpose
     * sub-listener can be passed here.
     */
    void unregisterListener(BaseListener listener);

    void setAllowedApps(Set<String> packages);

    void setRetry(boolean retry);

    void setMode(int mode);

    int getMode();

    void setAutoStart(boolean autoStart);

    void setProfiles(Set<ProfileId> profiles);

    void setEnabled(boolean enabled);

    void setConfigListener(ConfigListener listener);

    void setActionListener(ActionListener listener);

    void setListener(BaseListener listener);

    /**
     * The callback type declares both onError, carrying an ErrorReason, and onSession, carrying
     * SessionStats, so an implementation must handle both.
     */
    void requestWithCallback(String request, ErrorCallback callback);

    void reset();

    SessionInfo getSession();

    ConnectionState getConnectionState();

    long getUptime();

    TrafficStats2 getTrafficStats();

    List<? extends ServerDetails> getServers();

    ServerDetails getCurrentServer();

    ServerDetails getDefaultServer();

    ServerDetails getServer(String id);

    boolean hasServer(String id);

    SessionStats getSessionStats();

    DataUsage getDataUsage();

    boolean isReady();

    boolean isEnabled();

    boolean isRunning();

    boolean isConnected();

    boolean isPaused();

    boolean isSecure();

    boolean isSystemManaged();

    long getElapsedTime();

    int getStatusCode();

    Set<ProfileId> getProfileIds();

    boolean isActive();

    StatusProvider getStatus();

    Set<String> getExcludedPackages();

    long getLastUpdate();

    List<? extends AccountInfo> getAccounts();

    boolean applyChange(boolean change);

    /**
     * One listener for all five update kinds: session stats, enabled flag, connection state,
     * duration and traffic. Because each parent extends BaseListener, it can also be passed
     * wherever a BaseListener is taken.
     */
    public interface FullListener extends SessionListener, BooleanListener, StateListener, DurationListener, TrafficListener {
    }

    public interface ActionListener {
        void onAction(String action);

        void onStart();

        void onStop();
    }

    public interface BooleanListener extends BaseListener {
        void onEnabledChanged(boolean enabled);
    }

    public interface DurationListener extends BaseListener {
        void onDuration(long duration);
    }

    public interface StateListener extends BaseListener {
        void onStateChanged(ConnectionState state);
    }

    public interface SessionListener extends BaseListener {
        void onSessionUpdate(SessionStats stats);
    }

    public interface TrafficListener extends BaseListener {
        void onTraffic(TrafficStats2 stats);
    }

    /**
     * Declares no methods of its own, so it adds nothing beyond the BaseListener type and can be
     * passed to setListener or unregisterListener.
     */
    public interface MarkerListener extends BaseListener {
    }

    public interface ConfigListener {
        void onDataUpdate(DataUsage usage);

        void onKeyChanged(String key);
    }

    public interface ErrorCallback {
        void onError(ErrorReason reason);

        void onSession(SessionStats stats);

        public static enum ErrorReason {
            InvalidToken,
            BadParameter,
            Again,
            UnknownReason,
            RequestFailed,
            RequestIgnored,
            SubNotExt;

        }
    }

    public interface SessionStats {
        boolean isValid();

        boolean isActiveSession();

        boolean isExpired();

        int getCount();

        long getStartTime();

        long getEndTime();

        Date getDate();
    }

    public interface DataUsage {
        long getDownloaded();

        long getUploaded();

        long getLimit();

        boolean isOverLimit();
    }

    public interface NotificationProvider {
        boolean shouldShow();

        Notification buildNotification();

        int getIconRes();
    }

    public interface TrafficStats2 {
        long getRxBytes();

        long getTxBytes();
    }

    public interface Readiness {
        boolean isReadyState();
    }

    public interface ServerDetails {
        String getId();

        String getProtocol();

        String getDisplayName();

        String getIp();

        String getCountryCode();

        String getCity();

        String getTag();

        String getType();

        double getLatitude();

        double getLongitude();
    }

    /**
     * Extending Parcelable means every implementation must also write itself in writeToParcel and
     * supply a static CREATOR before it can be sent through a Parcel.
     */
    public interface SessionInfo extends Parcelable {
        String getName();

        String getCountry();

        String getRegion();

        String getAddress();

        String getHost();

        boolean isFavorite();

        void refresh();

        boolean matches(SessionInfo other);
    }

    public interface SplitTunnelController {
        void addExcludedApp(String packageName, ExclusionListener listener);

        void clearExclusions();

        void setFlags(int flags);

        void addServer(SessionInfo session);

        void removeServer(SessionInfo session);

        void onExclusionError(ExclusionError error);

        /**
         * As a Parcelable, an implementation must supply writeToParcel and a static CREATOR so it
         * can cross a Parcel along with the exclusion request.
         */
        public interface ExclusionListener extends Parcelable {
            void notifyChanged();
        }

        public static enum ExclusionError {
            BLOCKED_BY_ALWAYS_ON_VPN_APP,
            CANNOT_CREATE_INTERFACE,
            CANNOT_EXCLUDE_APPS_WITH_RESTRICTED_USER,
            BLOCKED_BY_DEVICE_ADMIN;

        }
    }

    public interface AccountInfo {
        String getToken();

        List<String> getRoles();

        String getEmail();
    }

    public interface BaseListener {
    }

    public interface EventSink {
        void notifyEvent(Readiness readiness);
    }

    public interface StatusProvider {
        int getPriority();

        StatusDetails getRoute();

        /**
         * Each node links to further StatusDetails through three accessors, so a route from
         * getRoute is walked node by node rather than read as one value.
         */
        public interface StatusDetails {
            ConnectionState getState();

            StatusDetails getPrimary();

            StatusDetails getSecondary();

            StatusDetails getFallback();
        }
    }

    /**
     * Package-private, so only code in app.vpn can implement or name it; checkConfig takes it as
     * its argument.
     */
    interface JsonConfigSource {
        void putValue(String value);

        boolean isLoaded();

        boolean parseJson(JSONObject json);
    }

    public static enum ConnectionState {
        UNKNOWN,
        DISCONNECTED,
        NO_NETWORK,
        CONNECTING,
        CONNECTED,
        SUSPENDED;
    }

    /**
     * Identity is the wrapped string alone: equals and hashCode use only value, so two ids built
     * from "home" collapse to one entry in a HashSet.
     */
    public static final class ProfileId implements Parcelable {
        /**
         * Android finds a Parcelable's Creator through this static CREATOR field; Shuffler
         * rebuilds each id with the Parcel constructor below.
         */
        public static final Parcelable.Creator<ProfileId> CREATOR = new Shuffler();
        public final String value;

        /**
         * Package-private, so outside app.vpn ids come only from fromStored, the Parcel
         * constructor or CREATOR.
         */
        ProfileId(String value) {
            this.value = value;
        }

        public ProfileId(Parcel parcel) {
            // Reads the one string that writeToParcel writes; the two must keep the same order and
            // count of fields.
            this.value = parcel.readString();
        }

        /**
         * A null collection gives an empty set, and null or empty values are skipped. Example: ids
         * "a", "" and "a" give the set {"a"}, since the HashSet merges duplicates.
         */
        static Set<String> toStrings(Collection<ProfileId> profiles) {
            HashSet<String> result = new HashSet<>();
            if (profiles != null) {
                Iterator<ProfileId> iterator = profiles.iterator();

                while(iterator.hasNext()) {
                    ProfileId profile = iterator.next();
                    String profileValue = profile.value;
                    if (!TextUtils.isEmpty(profileValue)) {
                        result.add(profileValue);
                    }
                }
            }

            return result;
        }

        /**
         * Inverse of toStrings with the same filtering. Example: "home", null, "" and "home" give
         * one ProfileId("home"), because TextUtils.isEmpty is true for both null and "".
         */
        static Set<ProfileId> fromStrings(Collection<String> values) {
            HashSet<ProfileId> result = new HashSet<>();
            if (values != null) {
                Iterator<String> iterator = values.iterator();

                while(iterator.hasNext()) {
                    String profileValue = iterator.next();
                    if (!TextUtils.isEmpty(profileValue)) {
                        result.add(new ProfileId(profileValue));
                    }
                }
            }

            return result;
        }

        public static ProfileId fromStored() {
            // Wraps the current SSID from WifiNetInfo, or returns null when that is null; unlike
            // fromStrings, an empty SSID is still wrapped.
            String ssid = WifiNetInfo.getCurrentSsid();
            return ssid != null ? new ProfileId(ssid) : null;
        }

        @Override
        public final int describeContents() {
            // Zero tells the Parcel machinery that the written data holds no file descriptors.
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.value);
        }

        @Override
        public final int hashCode() {
            // Needs a non-null value; ids made by fromStrings always have one, since it skips null
            // and empty strings.
            return this.value.hashCode();
        }

        @Override
        public final boolean equals(Object other) {
            // TextUtils.equals treats two null values as equal, and instanceof is false for a null
            // argument, so equals(null) returns false.
            return other instanceof ProfileId && TextUtils.equals(this.value, ((ProfileId)other).value);
        }
    }
}
