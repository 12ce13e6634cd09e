/*
 * Checkbox setting for trusting Ethernet networks, stored in AppController's settings under the
 * preference key. It is made visible when an Ethernet network exists at construction, when a value
 * is already stored, or when an Ethernet network becomes available while the preference is
 * attached; the shown code never hides it again. Changing it sets the app core mode to 4 when
 * checked or 0 when unchecked.
 */
package com.telteno.freedome.vpn.security.privacy.android.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import app.vpn.AppController;
import app.vpn.Events;
import app.vpn.AppContext;

public class TrustEthernetPreference extends CheckBoxPreference {
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public final void onAvailable(Network network) {
            if (!TrustEthernetPreference.this.isVisible()) {
               TrustEthernetPreference.this.setVisible(true);
            }
        }
    };

    public TrustEthernetPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        boolean TransportCheck = false;

        {
            // The entry is shown if any current network has transport 3, which is
            // NetworkCapabilities.TRANSPORT_ETHERNET.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] allNetworks = connectivityManager.getAllNetworks();
            int length = allNetworks.length;
            TransportCheck = false;
            int i = 0;

            while (true) {
                if (i >= length) {
                    TransportCheck = false;
                    break;
                }
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(allNetworks[i]);
                // A network whose capabilities come back null is skipped; the loop stops at the
                // first Ethernet match, and reaching the end leaves TransportCheck false.
                if (networkCapabilities != null && networkCapabilities.hasTransport(3)) {
                    TransportCheck = true;
                    break;
                }
                i++;
            }
        }
        // It is also shown when a value is already stored under getKey(), even if that stored value
        // is false.
        setVisible(TransportCheck || AppController.getSettings().contains(getKey()));

        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object obj) {
                boolean z = (Boolean) obj;
                // An uncheck is written only when a value is already stored, so unchecking before
                // anything was saved stores nothing, and contains(getKey()) stays false for the
                // visibility test in the constructor.
                if (z || AppController.getSettings().contains(getKey())) {
                    AppController.getSettingsEditor().putBoolean(getKey(), z).apply();
                }
                Events controller = AppContext.appCore;
                if (controller == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                // The mode is set even when nothing was stored, and returning true lets the
                // checkbox take the new state.
                controller.setMode(z ? 4 : 0);
                return true;
            }
        });
    }

    @Override
    public void onSetInitialValue(Object obj) {
        // The default passed in is ignored; the stored boolean, or false when none is stored, sets
        // the check.
        setChecked(AppController.getSettings().getBoolean(getKey(), false));
    }

    /**
     * Registers the same callback object that onDetached unregisters, so the two calls must stay paired.
     */
    @Override
    public void onAttached() {
        // The request asks only for transport 3 networks, and the Handler on the main Looper
        // delivers onAvailable on the main thread, where setVisible is called.
        super.onAttached();
        ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).registerNetworkCallback(new NetworkRequest.Builder().addTransportType(3).build(), networkCallback, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onDetached() {
        super.onDetached();
        ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
    }
}
