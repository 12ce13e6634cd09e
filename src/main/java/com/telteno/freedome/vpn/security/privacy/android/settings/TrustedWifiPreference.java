/*
 * Builds a non-persistent settings entry whose title counts the profile-id set and whose summary
 * describes the current Wi-Fi network and the two location flags. Clicking the entry opens
 * LocationPermissionActivity. Shared fields are written from three paths: the Wi-Fi broadcast
 * receiver, refreshLocationState(), and the onProfileIdsChanged() callback. The receiver and the
 * listener are registered in onAttached() and removed in onDetached(), so the first and third
 * paths only run while the entry is attached. Each path ends in notifyChanged(), which recomputes
 * the enabled state before redrawing; getSummary() then picks one of three cases from the fields.
 */
package com.telteno.freedome.vpn.security.privacy.android.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.ViewConfiguration;

import androidx.preference.Preference;

import java.util.Set;

import app.vpn.AppContext;
import app.vpn.Events;
import app.vpn.Host;
import app.vpn.LocaleProvider;
import app.vpn.LocationPermissionActivity;
import app.vpn.Network2;
import app.vpn.ResourceUtils;
import app.vpn.WifiNetInfo;

/**
 * This presents information about the trusted WiFi network preferences.
 */
public class TrustedWifiPreference extends Preference implements Host.Observer {
    /**
     * Read only by updateConnectionState(), which asks it for the active network.
     */
    private final ConnectivityManager connectivityManager;
    /**
     * Loaded from getProfileIds() in the constructor and in onProfileIdsChanged(); it can be null,
     * which getTitle() and hasTrustedNetworks() both check before use.
     */
    private Set<Events.ProfileId> trustedNetworks;
    /**
     * Set two ways: the receiver only requires a connected NetworkInfo extra, while
     * updateConnectionState() also requires the active network to be TYPE_WIFI.
     */
    private boolean onWifi;
    /**
     * Null means no network is known; getSummary() uses the middle case only when this is
     * non-null.
     */
    private Events.ProfileId currentNetwork;
    /**
     * Result of WifiNetInfo.isOpenSsid on currentNetwork.value; it is false whenever
     * currentNetwork was null at the time it was computed.
     */
    private boolean currentTrusted;
    private static long constantLong;
    private static char constantChar;
    private static int constantInt;

    static void initConstants() {
        constantLong = -786629797935564832L;
        constantChar = '\u37e0';
        constantInt = -1643622906;
    }

    private static int stateIndex = 1;
    private static int stateCounter;

    static {
        initConstants();
        TextUtils.lastIndexOf("", '0');
        ViewConfiguration.getScrollDefaultDelay();
    }

    /**
     * Tracks Wi-Fi connection changes while attached and redraws only when the connection flag or
     * the stored network actually changes.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                final Bundle bundle = intent.getExtras();
                // A missing bundle or extra gives a null netinfo, which makes isWifi false.
                final NetworkInfo netinfo = bundle != null ? (NetworkInfo) bundle.get("networkInfo") : null;

                boolean isWifi = netinfo != null && netinfo.isConnected();
                final Events.ProfileId newNativeOpenSsid = Events.ProfileId.fromStored();
                // Redraw on a change only: for example, if the flag is unchanged and both the old
                // and new ids are null, nothing happens, while going from an id to null, or to an
                // unequal id, triggers an update.
                if (isWifi != onWifi ||
                        newNativeOpenSsid == null && currentNetwork != null ||
                        newNativeOpenSsid != null && !newNativeOpenSsid.equals(currentNetwork)
                ) {
                    onWifi = isWifi;
                    currentNetwork = newNativeOpenSsid;
                    currentTrusted = currentNetwork != null && WifiNetInfo.isOpenSsid(currentNetwork.value);
                    // Goes through the override below, so the enabled state is refreshed too.
                    notifyChanged();
                }
            }
        }
    };
    private boolean vpnEnabled;
    private boolean appEnabled;

    public TrustedWifiPreference(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        setPersistent(false);
        setIntent(new Intent(ctx, LocationPermissionActivity.class));
        // Throws if the shared app core is not set, so this entry can only be inflated after that
        // initialization.
        connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        final Events appCore = AppContext.appCore;
        if (appCore == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        trustedNetworks = appCore.getProfileIds();
    }

    @Override
    public void onAttached() {
        super.onAttached();

        // Must stay paired with the unregister in onDetached(); unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        getContext().registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        final Events appCore = AppContext.appCore;
        if (appCore == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // Registers for onProfileIdsChanged() so the title and summary follow changes to the set.
        appCore.setListener(this);
    }

    @Override
    public void onDetached() {
        super.onDetached();

        getContext().unregisterReceiver(wifiStateReceiver);
        final Events appCore = AppContext.appCore;
        if (appCore == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        appCore.unregisterListener(this);
    }

    /**
     * Reads fineLocation into vpnEnabled and isLocationEnabled into appEnabled, then recomputes
     * the connection fields before redrawing, so getSummary() sees all new values together.
     */
    final public void refreshLocationState() {
        this.vpnEnabled = Network2.hasFineLocation(getContext());
        this.appEnabled= Network2.isLocationEnabled(getContext());
        this.updateConnectionState();
        notifyChanged();
    }

    @Override
    public final void onProfileIdsChanged() {
        final Events app = AppContext.appCore;
        if (app == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // Replaces the set and redraws; the count in the title and the contains() check in
        // getSummary() use the new set.
        trustedNetworks = app.getProfileIds();
        notifyChanged();
    }

    /**
     * onWifi requires an active, connected network of TYPE_WIFI. The current network is read only
     * when both location flags are true. Otherwise it is cleared and currentTrusted is left as it
     * was; getSummary() reads currentTrusted only while currentNetwork is non-null.
     */
    private void updateConnectionState() {

        // A null active network makes onWifi false.
        final NetworkInfo net = connectivityManager.getActiveNetworkInfo();
        onWifi = net != null &&
                net.isConnected() &&
                net.getType() == ConnectivityManager.TYPE_WIFI;
        if (this.vpnEnabled) {
            if (appEnabled) {
                currentNetwork = Events.ProfileId.fromStored();
                currentTrusted = currentNetwork != null && WifiNetInfo.isOpenSsid(currentNetwork.value);

                return;
            }
        }
        // Clearing the id sends getSummary() to its first or last case.
        currentNetwork = null;
    }

    /**
     * Each notifyChanged() refresh recomputes the enabled state from isRestricted().
     */
    private void updateEnabledState() {
        final Host appCore = AppContext.appCore;
        if (appCore == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        setEnabled(!appCore.isRestricted());
    }

    /**
     * Null and empty sets both count as having no trusted networks.
     */
    private boolean hasTrustedNetworks() {
        return trustedNetworks != null && trustedNetworks.size() > 0;
    }

    @Override
    public void notifyChanged() {
        // Runs before super.notifyChanged() so the redraw already uses the new enabled value.
        updateEnabledState();
        super.notifyChanged();
    }

    @Override
    public CharSequence getTitle() {
        // The count is appended to the label, so three trusted networks give "label (3)". When the
        // set is null, super.getTitle() is used.
        return trustedNetworks != null ?
                String.format(
                        LocaleProvider.instance.getLocale(false),
                        "%s (%d)",
                        getContext().getText(2131821754),
                        trustedNetworks.size()
                ) :
                super.getTitle();
    }

    @Override
    public CharSequence getSummary() {
        final SpannableStringBuilder ssb = new SpannableStringBuilder();
        // First case: on Wi-Fi while at least one location flag is false.
        if (onWifi && !(vpnEnabled && appEnabled)) {
            if (!hasTrustedNetworks()) {
                ssb
                        .append(getContext().getString(
                                2131821753));
            } else {
                // The builder is still empty here, so start is 0 and the span covers only the
                // appended text.
                final int start = ssb.length();
                if (this.vpnEnabled) {
                    ssb.append(getContext().getString(2131821767));
                } else {
                    ssb.append(getContext().getString(2131821768));
                }

                if (isEnabled()) {
                    ColorStateList csl = ResourceUtils.resolveColorStateList(getContext(),
                            0,
                            2130968617
                    );
                    // With no resolvable color state list the span gets color value 0.
                    int color = csl != null ? csl.getDefaultColor() : 0;

                    ssb.setSpan(
                            new ForegroundColorSpan(color),
                            start,
                            ssb.length(),
                            0
                    );
                }
            }
        } else if (currentNetwork != null) {
            if (!hasTrustedNetworks()) {
                ssb.append(getContext().getString(currentTrusted ? 2131821758 : 2131821753));
            } else {
                // The result reads as the unquoted SSID, then " (label):", a newline, and a status
                // line; only the status line is colored.
                ssb.append(WifiNetInfo.unquoteSsid(currentNetwork.value));
                ssb.append(String.format(" (%s):\n", getContext().getString(2131821759)));
                final int pos = ssb.length();
                // Looked up before the status is chosen; it only matters when currentTrusted is
                // false.
                final boolean isTrusted = trustedNetworks.contains(currentNetwork);

                if (currentTrusted) {
                    ssb.append(getContext().getString(2131821772));
                } else {
                    ssb.append(getContext().getString(isTrusted ? 2131821771 : 2131821769));
                }
                if (isEnabled()) {
                    ssb.setSpan(
                            new ForegroundColorSpan(getContext().getColor(2131099827)),
                            pos,
                            ssb.length(),
                            0
                    );
                }
            }
        } else {
            // Third case: no network id is known, and the entry is not in the first case.
            if (!hasTrustedNetworks()) {
                ssb
                        .append(getContext().getString(
                                2131821753));
            } else {
                ssb
                        .append(getContext().getString(
                                2131821774)
                        );
            }
        }
        return ssb;
    }
}
