/*
 * Settings entry for logging out: its summary names the signed-in account, and tapping it opens a
 * SubscriptionProgressDialog keyed by this preference's key, using the preference_logout_dialog
 * layout.
 */
package com.telteno.freedome.vpn.security.privacy.android.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;

import com.telteno.freedome.vpn.security.privacy.android.R;

import app.vpn.BrandConfig;
import app.vpn.PrivacySettingsFragment;
import app.vpn.SubscriptionProgressDialog;
import app.vpn.VpnClient;
import app.vpn.AppContext;

public class LogoutPreference extends DialogPreference implements PrivacySettingsFragment.FragmentProvider {
    private final String userEmail;

    public LogoutPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // AppContext.appCore must be set before this preference is inflated, or the
        // constructor throws.
        VpnClient client = AppContext.appCore;
        if (client == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // The printed name is read once here, so the summary does not follow account changes made
        // after the preference is built.
        this.userEmail = new BrandConfig(client.getAccount().getEmail()).getPrintedName();
    }

    @Override
    public CharSequence getSummary() {
        // A non-empty name is formatted into logout_dialog_title as the summary; a null or empty
        // name falls back to the preference's ordinary summary.
        return !TextUtils.isEmpty(this.userEmail) ? String.format(getContext().getString(R.string.logout_dialog_title), new Object[]{this.userEmail}) : super.getSummary();
    }

    @Override
    public final DialogFragment createDialogFragment() {
        return SubscriptionProgressDialog.newInstance(getKey());
    }

    @Override
    public final int getDialogLayoutResource() {
        return R.layout.preference_logout_dialog;
    }
}
