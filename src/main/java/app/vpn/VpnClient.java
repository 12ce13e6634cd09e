package app.vpn;

import android.app.Notification;
import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * The VPN client facet of the controller (VpnController2 implements it): turning protection on
 * and off, the back-end requests of the store, and the callbacks those use.
 */
public interface VpnClient extends Host {
    boolean setEnabled(boolean enabled, DisconnectReason reason);

    boolean isBootDetected();

    boolean requestProducts(Events.EventSink sink);

    boolean validatePurchase(String productId, String token, JSONObject extras, ProgressCallback callback);

    void requestIcon(String hash, int width, int height, String name, boolean banner, BannerCallback callback);

    /**
     * Why protection was turned on or off.
     */
    public static enum DisconnectReason {
        appUi,
        appNotificationAction,
        userQuit,
        consentPrompt,
        systemDisconnect,
        expired,
        alwaysOn,
        disconnected,
        cannotStart,
        vpnExit;
    }

    public interface ProtectionListener extends Events.BaseListener {
        void onProtectionChanged(boolean isOn, DisconnectReason reason);
    }

    /**
     * The application's lifecycle, as VpnController2.ListenerForwarder hands it on.
     */
    public interface VpnCallbacks {
        void recordFirstInstaller();

        void onSiteSelected(String previousVersion);

        void onConnectStart();

        void onSessionStart();

        void onUserQuitCheck();

        void onResumeSync();
    }

    public interface Callback {
        void onChanged();
    }

    public interface Listener extends Events.BaseListener {
        void onStateChanged(boolean active);
    }

    public interface NotificationFactory {
        Notification create(int id);
    }

    public interface QueryResult extends Events.Readiness {
        JSONObject getJson();
    }

    public interface ProgressCallback {
        void onSuccess();

        void onFailure(Events.Readiness readiness);
    }

    public interface BannerCallback {
        void onLoaded(Bitmap bitmap);

        void onFailed();
    }
}
