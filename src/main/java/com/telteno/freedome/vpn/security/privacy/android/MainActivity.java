/*
 * The switch and the controller (AppContext.appCore) stay in step both ways. A flip by the user
 * calls applyChange, while a change the controller reports comes through onEnabledChanged, which
 * sets the switch with following raised so it is not sent back. The switch and the activity
 * register with the controller in onCreate and unregister in onDestroy; a first-run redirect
 * returns before registering, which is why onDestroy checks toggle. Intents are handled on create
 * and on every new one, so a popup or a location request also reaches a screen that is already
 * open.
 */
package com.telteno.freedome.vpn.security.privacy.android;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;

import app.vpn.AppContext;
import app.vpn.AppController;
import app.vpn.BaseFragment2;
import app.vpn.DiagnosticsActivity;
import app.vpn.EolBaseActivity;
import app.vpn.EulaActivity;
import app.vpn.Events;
import app.vpn.IntroActivity;
import app.vpn.MotdDialogFragment;
import app.vpn.PermissionDialog;
import app.vpn.PrivacySettingsFragment;
import app.vpn.ProtectionSetting;
import app.vpn.QuitDialog;
import app.vpn.RedeemDialog;
import app.vpn.SiteMapFragment;
import app.vpn.SiteSelectActivity;
import app.vpn.StatusInfoActivity;
import app.vpn.SwitchPrefActivity;
import app.vpn.TrackerInfoActivity;
import app.vpn.TrackerSwitchPreference;
import app.vpn.TrackingStatusActivity;
import app.vpn.TutorialActivity;
import app.vpn.VpnHelper;
import app.vpn.VpnStatusFragment;
import app.vpn.WifiProtectionActivity;
import app.vpn.ZoomRingSwitch;

/**
 * The launcher and main screen. A first start goes to the EULA, then to the tutorial (each of them
 * comes back here when done). The screen is the protection switch and the status; the location
 * panel opens on request. The dome's ring entries open each layer's screens: a top label its toggle
 * screen, a bottom value its info screen. The options menu leads to the screens nothing else opens.
 */
public class MainActivity extends EolBaseActivity implements SiteMapFragment.OnSiteSelectedListener, ZoomRingSwitch.DomeDelegate,
        Events.BooleanListener, BaseFragment2.ActionCallback {

    /**
     * Each item uses its title string resource as its id, which onOptionsItemSelected matches on;
     * the array order is the menu order.
     */
    private static final int[] MENU = {R.string.site_select_title, R.string.settings, R.string.ring_label_wifi,
            R.string.redeem_code_title, R.string.menu_help, R.string.about_title, R.string.quit_button};
    // by layer 0, 1, 2: the toggle screens (top labels 1, 2, 3) and the info screens (bottom values 103, 102, 101)
    private static final Class<?>[] LAYER_TOGGLES = {ProtectionSetting.class, SwitchPrefActivity.class, TrackerSwitchPreference.class};
    private static final Class<?>[] LAYER_INFOS = {TrackingStatusActivity.class, TrackerInfoActivity.class, StatusInfoActivity.class};
    private ZoomRingSwitch toggle;
    // set while the dome shows a change the controller reported, which is not sent back to it
    private boolean following;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The EULA comes first: with the EULA accepted and TutorialDone false the tutorial opens,
        // and with both done firstRun is null and the main screen is built.
        Class<?> firstRun = !VpnHelper.isEulaAccepted() ? EulaActivity.class
                : !AppController.getSettings().getBoolean("TutorialDone", false) ? TutorialActivity.class : null;
        if (firstRun != null) {
            startActivity(new Intent(this, firstRun));
            // Finishes and returns before any view is set up, so toggle stays null and nothing
            // gets registered.
            finish();
            return;
        }
        setContentAndAddOverlay(R.layout.activity_main);
        final Events core = AppContext.appCore;
        toggle = findViewById(R.id.toggle);
        // Set before the listener is attached, so the starting state is not sent back to the
        // controller.
        toggle.setChecked(core.isEnabled());
        toggle.setOnCheckedChangeListener((button, on) -> {
            if (!following) {
                core.applyChange(on);
            }
        });
        // The switch also listens to the controller directly, besides this activity.
        core.setListener(toggle);
        core.setListener(this);
        toggle.setDomeViewDelegate(this);
        // Only on a fresh start: on recreation the fragment manager restores the status fragment,
        // and the permission is not asked for again.
        if (savedInstanceState == null) {
            showStatus();
            PermissionDialog.requestNotificationPermission(this);
        }
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The two checks are independent, so one intent can both show a popup and open the panel.
        if ("com.telteno.freedome.NOTIFICATION_SHOW_POPUP".equals(intent.getAction())) {
            MotdDialogFragment.handleMotdIntent(this, intent);
        }
        if (intent.getBooleanExtra("EXTRA_OPEN_LOCATION_PANEL", false)) {
            findViewById(R.id.location_panel).setVisibility(View.VISIBLE);
            // replace, so a second request swaps in a new map instead of stacking one on the
            // first.
            getSupportFragmentManager().beginTransaction().replace(R.id.location_panel, new SiteMapFragment()).commit();
        }
    }

    @Override
    public final void onSiteIdSelected(String siteId) {
        // Only hides the panel that handleIntent showed.
        findViewById(R.id.location_panel).setVisibility(View.GONE);
    }

    @Override
    public ArrayList<Animator> createZoomAnimators(ZoomRingSwitch.ZoomState state, float distance) {
        return new ArrayList<>();
    }

    @Override
    public void notifySelected(CompoundButton button, int value) {
        // Values above 100 are bottom values, mapped 103, 102, 101 to LAYER_INFOS 0, 1, 2; the
        // rest are top labels 1 to 3, mapped to LAYER_TOGGLES 0 to 2. So 102 opens
        // TrackerInfoActivity and 3 opens TrackerSwitchPreference, while any other value throws
        // ArrayIndexOutOfBoundsException.
        startActivity(new Intent(this, value > 100 ? LAYER_INFOS[103 - value] : LAYER_TOGGLES[value - 1]));
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        // setChecked fires the switch's change listener, and following keeps that listener from
        // sending the value back to the controller.
        following = true;
        toggle.setChecked(enabled);
        following = false;
    }

    /**
     * The status's Retry, or a completed login: the client status is asked for again, and a new
     * status waits again for the configuration, which its registering refreshes.
     */
    @Override
    public void onAction() {
        AppContext.appCore.isActive();
        showStatus();
    }

    private void showStatus() {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new VpnStatusFragment()).commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // toggle is null when onCreate redirected to a first-run screen, in which case nothing was
        // registered.
        if (toggle != null) {
            AppContext.appCore.unregisterListener(toggle);
            AppContext.appCore.unregisterListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU.length; i++) {
            // Each item's id and title are the same string resource, and i sets its order.
            menu.add(Menu.NONE, MENU[i], i, MENU[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Redeem and quit open dialogs; every other id is mapped to a screen class.
        if (id == R.string.redeem_code_title) {
            new RedeemDialog().handleEvent(this);
        } else if (id == R.string.quit_button) {
            QuitDialog.requestQuit(this);
        } else {
            Class<?> screen = id == R.string.site_select_title ? SiteSelectActivity.class
                    : id == R.string.settings ? PrivacySettingsFragment.class
                    : id == R.string.ring_label_wifi ? WifiProtectionActivity.class
                    : id == R.string.menu_help ? IntroActivity.class
                    : id == R.string.about_title ? DiagnosticsActivity.class : null;
            // Ids not in MENU fall through to the default handling.
            if (screen == null) {
                return super.onOptionsItemSelected(item);
            }
            startActivity(new Intent(this, screen));
        }
        return true;
    }
}
