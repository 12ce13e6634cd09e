/*
 * Builds a non-persistent settings entry that opens BypassAppsActivity and shows how many excluded
 * packages are still installed. countBypassApps() resolves each excluded package name through the
 * PackageManager and stores the total in bypassAppCount. The total is recomputed when the entry is
 * attached and on each onExcludedPackagesChanged() callback, which is registered in onAttached()
 * and removed in onDetached(). The title, the summary and the enabled override all read that
 * cached count together with the restricted flag.
 */
package com.telteno.freedome.vpn.security.privacy.android.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.preference.Preference;

import java.util.Set;

import app.vpn.AppContext;
import app.vpn.AppController;
import app.vpn.BypassAppsActivity;
import app.vpn.Events;
import app.vpn.Host;
import app.vpn.LocaleProvider;
import app.vpn.ResourceUtils;

/**
 * This presents information about bypassed VPN apps.
 */
public class VpnByPassAppsPreference extends Preference
        implements Host.Tracker {
    /**
     * Starts at 0 and only ever receives a countBypassApps() result, so it is never negative.
     */
    private int bypassAppCount = 0;

    public VpnByPassAppsPreference(
            final Context ctx,
            final AttributeSet attrs
    ) {
        super(ctx, attrs);
        setPersistent(false);
        setIntent(new Intent(ctx, BypassAppsActivity.class));
    }

    /**
     * Counts excluded packages that are still installed: for example, three excluded names, one of
     * them uninstalled, give 2, and an empty set gives 0.
     */
    public static int countBypassApps() {
        final Events appCore = AppContext.appCore;
        if (appCore == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        final Set<String> excludedPackages = appCore.getExcludedPackages();
        final PackageManager pm = AppController.getInstance().getPackageManager();
        int count = 0;
        for (final String excludePkg : excludedPackages) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so the count is only incremented after a successful lookup.
                pm.getPackageInfo(excludePkg, 0);
                ++count;
            } catch (PackageManager.NameNotFoundException e) {
                // packages that are no longer installed are not counted
            }
        }
        return count;
    }

    @Override
    public void onAttached() {
        super.onAttached();
        final Events appCore = AppContext.appCore;
        if (appCore == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // Registers as the tracker so that onExcludedPackagesChanged() keeps the count current
        // while the entry is attached.
        appCore.setListener(this);
        // The count is recomputed on every onAttached() and on every change to the exclusions.
        bypassAppCount = countBypassApps();
        // Redraws so the title and summary show the freshly computed count.
        notifyChanged();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        final Events appCore = AppContext.appCore;
        if (appCore == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // Stops the callbacks; the count keeps its last value until the next attach.
        appCore.unregisterListener(this);
    }

    @Override
    public void setEnabled(final boolean bEnabled) {
        // While restricted with at least one bypassed app, a request to disable becomes enable.
        // The recursive setEnabled(true) falls through to super.setEnabled. With a count of 0, or when not
        // restricted, the value passes through unchanged.
        if (!bEnabled && bypassAppCount > 0) {
            final Host appCore = AppContext.appCore;
            if (appCore == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            if (appCore.isRestricted()) {
                setEnabled(true);
                return;
            }
        }
        super.setEnabled(bEnabled);
    }

    @Override
    public CharSequence getTitle() {
        // With two installed bypassed apps the title reads "label (2)", using the locale from
        // LocaleProvider.
        return bypassAppCount >= 0 ?
                String.format(
                        LocaleProvider.instance.getLocale(false),
                        "%s (%d)",
                        getContext().getText(2131820649),
                        bypassAppCount
                ) :
                super.getTitle();
    }

    @Override
    public CharSequence getSummary() {
        // Three results: a count of zero gives one fixed text; a positive count while restricted
        // gives a colored text; a positive count while not restricted gives another fixed text.
        if (bypassAppCount > 0) {
            final Host appCore = AppContext.appCore;
            if (appCore == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            if (appCore.isRestricted()) {
                final SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(getContext().getText(2131820650));
                final ColorStateList csl = ResourceUtils.resolveColorStateList(getContext(),
                        0,
                        2130968617
                );

                final int color = csl != null ? csl.getDefaultColor() : 0;
                // The span covers the whole builder, because it holds only the appended text.
                ssb.setSpan(new ForegroundColorSpan(color), 0, ssb.length(), 0);
                return ssb;
            }
        } else {
            return getContext().getText(2131820648);
        }
        return getContext().getText(2131820645);
    }

    @Override
    public final void onExcludedPackagesChanged() {
        // Recomputed on every change so the title, the summary and the setEnabled override use the
        // current count.
        bypassAppCount = countBypassApps();
        notifyChanged();
    }
}
