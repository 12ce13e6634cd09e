package app;

import android.content.SharedPreferences;

import com.telteno.vpn.core.openvpn.OpenVpnService;

/**
 * Watches the settings for OpenVpnService: a change of the trusted networks, the bypass apps or
 * the network policy connects again, so that the tunnel follows it.
 */
public final class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final OpenVpnService service;

    public PreferenceListener(OpenVpnService service) {
        this.service = service;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("settings_trusted_wifis".equals(key) || "settings_trusted_types".equals(key)
                || "AppVpnOffPackages".equals(key) || "VpnNetworkPolicy".equals(key)) {
            OpenVpnService.connectService(service);
        }
    }
}
