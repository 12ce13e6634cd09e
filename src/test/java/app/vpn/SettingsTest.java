/*
 * Feeds made-up client statuses into the config, opens settings and protection screens as
 * activities, clicks their controls, and asserts the result on AppContext.appCore, on
 * AppController's store and settings, or on the started activity. Each test calls status first,
 * because whether the logout entry shows and whether toggles are enabled depend on the
 * subscription and the operator id in the latest status. The open and click helpers idle the main
 * looper after each action, so dialogs and fragment changes are in place before the asserts.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

/** The settings screen and the protection toggles, each change followed to where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The client status as the back end gives it, for a running subscription or none, with an
     * operator login or none ("").
     */
    private static void status(boolean subscribed, String operatorId) throws Exception {
        // Seconds since the epoch, the unit the status fields use; for example, 1,000,000,500 ms
        // truncates to 1,000,000.
        long now = System.currentTimeMillis() / 1000L;
        // With now = 1,000,000, the subscription began at 913,600 and ends at 26,920,000 (300 days
        // of 86,400 s, a product that fits in an int). failTime is 999,999 when subscribed and 0
        // otherwise, the only field that differs.
        JSONObject sub = new JSONObject().put("subscriptionCreated", now - 86400).put("subscriptionEnds", now + 86400 * 300)
                .put("failTime", subscribed ? now - 1 : 0).put("subscriptionType", "subs").put("subscriptionSource", "voucher")
                .put("features", new JSONObject().put("operator-id", operatorId));
        // now is sent as the back end's clock, and stats are left empty.
        AppController.getConfig().updateStatus(new JSONObject().put("now", now).put("sub", sub).put("stats", new JSONObject()));
    }

    private static <T extends Activity> T open(Class<T> type) {
        // visible() attaches the window so that views report isShown, which the trusted-network
        // test checks.
        T activity = Robolectric.buildActivity(type).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static PreferenceFragmentCompat settings() {
        // The activity's first fragment is taken as the preference screen; each call builds a new
        // activity, so the screen reflects the latest status.
        return (PreferenceFragmentCompat) open(PrivacySettingsFragment.class).getSupportFragmentManager().getFragments().get(0);
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsReachTheControllerAndTheAccountShowsForAnOperatorLogin() throws Exception {
        status(true, "");
        // With no operator id, there is no logout entry.
        assertNull(settings().findPreference("settings_logout"));

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Registers a connected network with id 77 and the ethernet transport, so the app sees an
        // ethernet connection when the status and the settings below are applied.
        Network ethernet = ShadowNetwork.newInstance(77);
        shadowOf(connectivity).addNetwork(ethernet, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(connectivity).setNetworkCapabilities(ethernet, capabilities);
        // This status names an operator, so the screen built next has the logout entry.
        status(true, "operator1");

        PreferenceFragmentCompat screen = settings();
        assertNotNull(screen.findPreference("settings_logout"));
        screen.findPreference("settings_automatic_killswitch").performClick();
        assertFalse(AppContext.appCore.isSecure());
        screen.findPreference("settings_trust_ethernet").performClick();
        assertEquals(4, AppContext.appCore.getMode());
    }

    @Test
    public void logoutDialogNamesTheOperatorAndLogOutRemovesTheAccount() throws Exception {
        BackendTest.await(() -> AppController.getMonitor().getCurrentRequest() != null);
        status(true, "6661001");
        settings().findPreference("settings_logout").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The operator id in the status is turned into the operator's name in the dialog body.
        assertEquals("You are logged in with Northwind.", ((TextView) dialog.findViewById(R.id.dialog_body)).getText().toString());
        // button_dismiss confirms the logout; the account list empties asynchronously, hence the
        // await.
        click(dialog.findViewById(R.id.button_dismiss));
        BackendTest.await(() -> AppContext.appCore.getAccounts().isEmpty());
        // A freshly built settings screen no longer has the account entry.
        assertNull(settings().findPreference("settings_account"));
    }

    @Test
    public void bypassAppsScreenTakesATappedAppOutOfTheVpn() throws Exception {
        status(true, "");
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        // The package is installed and a launcher activity labelled Browser is registered for it,
        // so it appears in the app list.
        shadowOf(app.getPackageManager()).installPackage(browser);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = browser.packageName;
        launcher.activityInfo.name = "Main";
        launcher.activityInfo.applicationInfo = browser.applicationInfo;
        launcher.nonLocalizedLabel = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);

        ListView apps = open(BypassAppsActivity.class).findViewById(R.id.app_list);
        // Clicking the first row's view excludes that app's package from the VPN.
        click(apps.getAdapter().getView(0, null, apps));
        assertEquals(Collections.singleton(browser.packageName), AppContext.appCore.getExcludedPackages());
    }

    @Test
    public void trustedNetworkListShowsWithLocationAccessAndUncheckingLeavesTheController() throws Exception {
        // With fine location granted, the screen shows its list of trusted networks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        status(true, "");
        // The profile id keeps its quotes, in the quoted form Android gives Wi-Fi SSIDs.
        AppContext.appCore.setProfiles(Collections.singleton(new Events.ProfileId("\"Home\"")));

        LocationPermissionActivity screen = open(LocationPermissionActivity.class);
        assertTrue(screen.listView.isShown());
        assertEquals(1, screen.listView.getCount());
        // Clicking the only row unchecks it, which removes it from the controller's profiles.
        screen.listView.performItemClick(screen.listView.getChildAt(0), 0, 0);
        assertTrue(AppContext.appCore.getProfileIds().isEmpty());
    }

    @Test
    public void protectionToggleIsLockedWithoutSubscriptionTurnsItsFeatureOnAndOff() throws Exception {
        // No subscription: failTime is 0, and the toggle is disabled.
        status(false, "");
        ProtectionSetting locked = open(ProtectionSetting.class);
        assertFalse(locked.toggleSwitch.isEnabled());
        click(locked.findViewById(R.id.btn_subscribe));
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(locked).getNextStartedActivity().getComponent().getClassName());

        status(true, "");
        ProtectionSetting screen = open(ProtectionSetting.class);
        // With a subscription, the toggle starts checked; each click flips the store's
        // tracking-protection flag.
        assertTrue(screen.toggleSwitch.isChecked());
        click(screen.toggleSwitch);
        assertFalse(AppController.getStore().isTrackingProtection());
        click(screen.toggleSwitch);
        assertTrue(AppController.getStore().isTrackingProtection());
    }

    @Test
    public void wifiProtectionConfirmedOnTheSettingsScreenProtectsUntrustedWifiOnly() throws Exception {
        status(true, "");
        PreferenceFragmentCompat screen = settings();
        screen.findPreference("settings_wifi_protection").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The consent dialog is the second fragment of the same manager, after the settings
        // fragment.
        VpnPermissionDialog consent = (VpnPermissionDialog) screen.getParentFragmentManager().getFragments().get(1);
        click(consent.getDialog().findViewById(R.id.dialog_vpntool_ok));

        CharTransform policy = CharTransform.getInstance5();
        // After consent, only type 2 is set and trusted networks are excluded, and the app is
        // enabled.
        assertTrue(policy.hasType(2) && !policy.hasType(1) && !policy.hasType(4) && policy.isExcludeTrusted());
        assertTrue(AppContext.appCore.isEnabled());

        // Clicking again turns the feature off: the policy is back to default and WifiProtection
        // is stored as false; getBoolean's default of true means a missing key would fail the
        // check.
        screen.findPreference("settings_wifi_protection").performClick();
        assertTrue(policy.isDefault());
        assertFalse(AppController.getSettings().getBoolean("WifiProtection", true));
    }
}
