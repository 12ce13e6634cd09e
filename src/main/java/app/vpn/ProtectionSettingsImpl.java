/*
 * Backs ProtectionSettings with a SharedPreferences instance given by the caller. Each setter
 * writes its boolean key, then calls that toggle's listeners, then tells AppController's monitor
 * that settings changed. The getters read the same keys, with defaults of true for tracking and
 * browsing and false for gateway AV.
 */
package app.vpn;

import android.content.SharedPreferences;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class ProtectionSettingsImpl implements ProtectionSettings {
    /**
     * Copy-on-write sets let setters iterate while other threads add listeners, and a listener
     * added twice is held once. Nothing here removes listeners.
     */
    private final Set<ProtectionSettings.BrowsingListener> browsingListeners = new CopyOnWriteArraySet();
    private final Set<ProtectionSettings.GatewayListener> gatewayListeners = new CopyOnWriteArraySet();
    private final SharedPreferences prefs;
    private final Set<ProtectionSettings.TrackingListener> trackingListeners = new CopyOnWriteArraySet();

    ProtectionSettingsImpl(SharedPreferences sharedPreferences) {
        this.prefs = sharedPreferences;
    }

    @Override // app.vpn.ProtectionSettings
    public final void setTrackingProtection(boolean z) {
        // apply changes the in-memory value before returning, so the listeners and the monitor
        // called below already read the new value through the getters; the disk write happens
        // later. Listeners fire even when the value did not change.
        this.prefs.edit().putBoolean("TrackingProtection", z).apply();
        for (ProtectionSettings.TrackingListener trackingListener : this.trackingListeners) {
            trackingListener.onTrackingChanged(z);
        }
        AppController.getMonitor().onSettingsChanged();
    }

    public final void setBrowsingProtection(boolean z) {
        this.prefs.edit().putBoolean("BrowsingProtection", z).apply();
        for (ProtectionSettings.BrowsingListener browsingListener : this.browsingListeners) {
            browsingListener.onBrowsingChanged(z);
        }
        AppController.getMonitor().onSettingsChanged();
    }

    public final void setGatewayAv(boolean z) {
        this.prefs.edit().putBoolean("GatewayAV", z).apply();
        for (ProtectionSettings.GatewayListener gatewayListener : this.gatewayListeners) {
            gatewayListener.onGatewayChanged();
        }
        AppController.getMonitor().onSettingsChanged();
    }

    @Override // app.vpn.ProtectionSettings
    public final boolean isTrackingProtection() {
        return this.prefs.getBoolean("TrackingProtection", true);
    }

    public final boolean isBrowsingProtection() {
        return this.prefs.getBoolean("BrowsingProtection", true);
    }

    public final boolean isGatewayAv() {
        return this.prefs.getBoolean("GatewayAV", false);
    }

    @Override // app.vpn.ProtectionSettings
    public final String getTrackingHttpsUrl() {
        // Null when the key was never written; no method here writes it.
        return this.prefs.getString("TrackingProtectionHttps", null);
    }

    public final String getBrowsingHttpsUrl() {
        return this.prefs.getString("BrowsingProtectionHttps", null);
    }

    @Override // app.vpn.ProtectionSettings
    public final void addTrackingListener(ProtectionSettings.TrackingListener trackingListener) {
        this.trackingListeners.add(trackingListener);
    }

    public final void addBrowsingListener(ProtectionSettings.BrowsingListener browsingListener) {
        this.browsingListeners.add(browsingListener);
    }

    public final void addGatewayListener(ProtectionSettings.GatewayListener gatewayListener) {
        this.gatewayListeners.add(gatewayListener);
    }
}
