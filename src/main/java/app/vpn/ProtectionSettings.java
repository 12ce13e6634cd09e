/*
 * Contract for three protection toggles (tracking, browsing, gateway AV) with a change listener
 * type for each, plus read-only HTTPS URLs for tracking and browsing protection.
 */
package app.vpn;

public interface ProtectionSettings {
    void addBrowsingListener(BrowsingListener browsingListener);

    void addGatewayListener(GatewayListener gatewayListener);

    void addTrackingListener(TrackingListener trackingListener);

    String getBrowsingHttpsUrl();

    String getTrackingHttpsUrl();

    boolean isBrowsingProtection();

    boolean isGatewayAv();

    boolean isTrackingProtection();

    void setBrowsingProtection(boolean z);

    void setGatewayAv(boolean z);

    void setTrackingProtection(boolean z);

    public interface TrackingListener {
        void onTrackingChanged(boolean z);
    }

    public interface BrowsingListener {
        void onBrowsingChanged(boolean z);
    }

    /**
     * Unlike the other two listeners, this one gets no value, so a listener must call isGatewayAv
     * to learn the new state.
     */
    public interface GatewayListener {
        void onGatewayChanged();
    }
}
