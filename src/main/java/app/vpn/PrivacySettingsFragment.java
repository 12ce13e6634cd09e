/*
 * Runs the VPN privacy settings screen in two parts: the outer activity and the nested
 * VpnSettingsFragment. The activity sets its layout and banner when created. When it starts, it
 * sets an analytics user id from a string rebuilt by decodeString. Between onResume and onPause it
 * passes each shared-preference change to AnalyticsCore. The nested VpnSettingsFragment inflates
 * the preference screen, then removes or hides entries based on account state, device type and the
 * wifi warning check. It wires change listeners that write trust mode, kill switch and wifi
 * protection to AppContext.appCore or VpnHelper. Both classes need AppContext.appCore initialized
 * before their lifecycle methods run, and both pair each listener registration with a removal in
 * the matching stop or pause callback.
 */
package app.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.telteno.freedome.vpn.security.privacy.android.settings.TrustEthernetPreference;
import com.telteno.freedome.vpn.security.privacy.android.settings.TrustedWifiPreference;
import com.telteno.freedome.vpn.security.privacy.android.settings.VpnByPassAppsPreference;
import com.telteno.widget.CheckBoxPreferenceWithLink;

/**
 * Activity hosting the settings screen that reports every settings change to AnalyticsCore while
 * it is in the foreground.
 */
public class PrivacySettingsFragment extends EolBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static int lastTick = 0;
    private static int tickSeed = 1;
    private static int cursor = 1;
    private static int seed;
    /**
     * XOR key that decodeString mixes into each transformed character; it is read only, never
     * reassigned.
     */
    private static long key = -8104836015909050523L;

    @Override
    public void onCreate(Bundle bundle) {
        cursor = (seed + 83) % 128;
        if (cursor % 2 != 0) {
            super.onCreate(bundle);
            // Both branches inflate the same layout and banner resources, always after
            // super.onCreate so the activity is set up first.
            setContentAndBanner(2131558447, 2131820586);
        } else {
            super.onCreate(bundle);
            setContentAndBanner(2131558447, 2131820586);
            int i = 29 / 0;
        }
        seed = (cursor + 31) % 128;
        if (seed % 2 != 0) {
            ((Object) null).hashCode();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        cursor = (seed + 61) % 128;
        if (cursor % 2 != 0) {
            // Only reached while the listener is registered, that is between onResume and onPause,
            // so changes made while paused are not reported.
            AnalyticsCore.syncPreference(preferences, key);
        } else {
            AnalyticsCore.syncPreference(preferences, key);
            int i = 97 / 0;
        }
        cursor = (seed + 33) % 128;
    }

    @Override
    public void onStart() {
        cursor = (seed + 43) % 128;
        super.onStart();
        // The character table is turned into the analytics user id; the numeric base includes the
        // app's targetSdkVersion, so the decoded text depends on that build setting.
        char[] encoded = {'\u2b92', '\u6db7', '\ua7f3', '\uf90c', '\u3344', '\u7570', '\u8eb4', '\uc0f7'};
        int base = getApplicationInfo().targetSdkVersion + 17937;
        Object[] objArr = new Object[1];
        decodeString(encoded, base, objArr);
        // decodeString returns through objArr[0]; the interned string is handed to AnalyticsCore
        // on every start.
        AnalyticsCore.setUserId(((String) objArr[0]).intern());
        cursor = (seed + 85) % 128;
    }

    @Override
    public void onPause() {
        cursor = (seed + 97) % 128;
        super.onPause();
        // Pairs with the registration in onResume; without it the settings store would keep
        // calling back into a paused activity.
        AppController.getSettings().unregisterOnSharedPreferenceChangeListener(this);
        cursor = (seed + 113) % 128;
    }

    @Override
    public void onResume() {
        cursor = (seed + 17) % 128;
        super.onResume();
        // Registered on each resume so changes made while this screen is visible reach
        // onSharedPreferenceChanged.
        AppController.getSettings().registerOnSharedPreferenceChangeListener(this);
        cursor = (seed + 41) % 128;
        if (cursor % 2 == 0) {
            int i = 15 / 0;
        }
    }

    // Rebuilds a string from its obfuscated character table.
    private static void decodeString(char[] cArr, int base, Object[] objArr) {
        // tickState carries both the running seed, starting at base, and the loop index, and is
        // passed to BitUtil.transform for every character.
        LongState tickState = new LongState();
        tickState.seed = base;
        int length = cArr.length;
        long[] jArr = new long[length];
        tickState.index = 0;
        // The loop never increments tickState.index itself; it depends on DecoderForms.M to move
        // the index forward, or it would never end.
        while (tickState.index < cArr.length) {
            tickSeed = (lastTick + 21) % 128;
            if (tickSeed % 2 == 0) {
                int slot = tickState.index;
                char c = cArr[tickState.index];
                // Subtraction binds tighter than XOR, so this is transform ^ (key +
                // 5791049472794571644L), with the sum wrapping as signed 64-bit arithmetic.
                long mixed = BitUtil.transform(c, tickState, tickState) ^ key - -5791049472794571644L;
                jArr[slot] = mixed;
                DecoderForms.M(tickState, tickState);
            } else {
                int slot = tickState.index;
                long mixed = BitUtil.transform(cArr[tickState.index], tickState, tickState);
                jArr[slot] = 0xafa20f2fd15dcc84L ^ key ^ mixed;
                DecoderForms.M(tickState, tickState);
            }
        }
        // Second pass narrows each mixed long to a char, which keeps only its low 16 bits.
        char[] cArr2 = new char[length];
        tickState.index = 0;
        while (tickState.index < cArr.length) {
            lastTick = (tickSeed + 79) % 128;
            cArr2[tickState.index] = (char) (int) jArr[tickState.index];
            DecoderForms.M(tickState, tickState);
            if (lastTick % 2 != 0) {
                ((Object) null).hashCode();
            }
        }
        // The result goes into the one-element array because the method returns nothing; callers
        // read and cast objArr[0].
        objArr[0] = new String(cArr2);
    }

    /**
     * Lets a preference supply its own dialog; onDisplayPreferenceDialog checks for this interface
     * before falling back to the default handling.
     */
    public interface FragmentProvider {
        DialogFragment createDialogFragment();
    }

    /**
     * Preference screen for VPN options; it also receives dialog results and protection-state
     * changes from VpnClient while started.
     */
    public static class VpnSettingsFragment extends PreferenceFragmentCompat implements BaseDialogActivity.DialogResultListener, VpnClient.ProtectionListener {
        /**
         * Source table for the nested decodeString; it is only read, and each call maps a copy of
         * it.
         */
        private static char[] encodedChars = {'\u86d5', '\u8688', '\u868f', '\u8691', '\u868e', '\u868e', '\u8696', '\u868c'};
        private static int lastTick = 0;
        private static int tickSeed = 1;
        private static int cursor = 1;
        private static int seed;
        /**
         * The preference fields below are looked up in onCreatePreferences, and
         * updatePreferenceStates dereferences all of them, so it must not run before they are
         * assigned.
         */
        private Preference systemPreference;
        private TrustEthernetPreference trustEthernetPreference;
        private CheckBoxPreferenceWithLink killswitchPreference;
        private CheckBoxPreferenceWithLink wifiProtectionPreference;
        private VpnByPassAppsPreference appBypassPreference;
        private CheckBoxPreference trustWifiAndEthernetPreference;
        private TrustedWifiPreference trustedWifisPreference;

        /**
         * Static bridge used by the wifi-protection change listener to reach the private
         * applyWifiProtection on a given fragment.
         */
        static void toggleWifiProtection(VpnSettingsFragment fragment, boolean enable) {
            seed = (cursor + 35) % 128;
            fragment.applyWifiProtection(enable);
            if (seed % 2 != 0) {
                int i = 43 / 0;
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            seed = (cursor + 115) % 128;
            PreferenceManager manager = getPreferenceManager();
            // The store name must be set before setPreferencesFromResource() inflates the screen,
            // so the inflated preferences read and write that store.
            manager.setSharedPreferencesName(PrefsStore.getPrefsName(requireActivity()));
            // Inflates the screen after the store name is set; every findPreference call below
            // looks up a key from this resource.
            setPreferencesFromResource(2132017157, rootKey);
            boolean c = PermissionChecker.isChromebook();
            boolean isTelevision = PermissionChecker.isTelevision(requireContext());
            PreferenceGroup preferenceCategory = (PreferenceCategory) findPreference("settings_account");
            Host host = AppContext.appCore;
            // AppContext.appCore is null until initialize() has run. Every access in this class
            // fails fast with the same exception instead of a NullPointerException.
            if (host == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            cursor = (seed + 41) % 128;
            // Without an account the whole account category goes. With one, the delete entry stays
            // only if BrandConfig supplies a non-empty URL.
            if (!AccountUtils.hasAccount(host.getAccounts())) {
                getPreferenceScreen().removePreference(preferenceCategory);
            } else {
                String accountDeleteUrl = new BrandConfig().getAccountDeleteUrl();
                Preference deletePreference = findPreference("settings_account_delete");
                if (TextUtils.isEmpty(accountDeleteUrl)) {
                    cursor = (seed + 3) % 128;
                    preferenceCategory.removePreference(deletePreference);
                    if (cursor % 2 == 0) {
                        ((Object) null).hashCode();
                    }
                } else {
                    deletePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference preference) {
                            // Opens the delete URL with a titled view; returning true marks the
                            // click as handled.
                            VpnHelper.openUrlWithTitle(requireActivity(), accountDeleteUrl, false, 2131820678);
                            return true;
                        }
                    });
                    cursor = (seed + 79) % 128;
                }
            }
            this.trustedWifisPreference = (TrustedWifiPreference) findPreference("settings_trusted_wifis");
            this.trustEthernetPreference = (TrustEthernetPreference) findPreference("settings_trust_ethernet");
            this.trustWifiAndEthernetPreference = (CheckBoxPreference) findPreference("settings_trust_wifi_and_ethernet");
            if (!c) {
                cursor = (seed + 49) % 128;
                if (cursor % 2 == 0) {
                    int i = 39 / 0;
                }
            }
            // On a device that is neither a Chromebook nor a television, the separate trusted-wifi
            // and ethernet entries stay and the combined checkbox is hidden; otherwise the
            // combined checkbox replaces both.
            if (!c && !isTelevision) {
                this.trustWifiAndEthernetPreference.setVisible(false);
            } else {
                this.trustedWifisPreference.setVisible(false);
                // The ethernet entry is detached from its parent, but the field still holds it, so
                // updatePreferenceStates can still call setEnabled on it.
                this.trustEthernetPreference.getParent().removePreference(this.trustEthernetPreference);
                TwoStatePreference checkBoxPreference = this.trustWifiAndEthernetPreference;
                Events events = AppContext.appCore;
                if (events == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                // The combined checkbox shows as checked whenever the stored mode is non-zero.
                checkBoxPreference.setChecked(events.getMode() != 0);
                this.trustWifiAndEthernetPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public final boolean onPreferenceChange(Preference preference, Object obj) {
                        boolean booleanValue = (Boolean) obj;
                        Events current = AppContext.appCore;
                        if (current == null) {
                            throw new RuntimeException("You must call initialize() first before getInstance()");
                        }
                        // Checked stores mode 6 and unchecked stores 0, which getMode() != 0 reads
                        // back as checked and unchecked on the next inflate; returning true lets
                        // the checkbox accept the new state.
                        current.setMode(booleanValue ? 6 : 0);
                        return true;
                    }
                });
            }
            this.appBypassPreference = (VpnByPassAppsPreference) findPreference("AppVpnOffPackages");
            this.killswitchPreference = (CheckBoxPreferenceWithLink) findPreference("settings_automatic_killswitch");
            CheckBoxPreferenceWithLink checkBoxPreferenceWithLink = this.killswitchPreference;
            Events appController = AppContext.appCore;
            if (appController == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            // The kill switch starts from isSecure(), while its change listener writes through
            // setRetry, so the two are linked only through the app core.
            checkBoxPreferenceWithLink.setChecked(appController.isSecure());
            this.killswitchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object obj) {
                    Events current = AppContext.appCore;
                    if (current == null) {
                        throw new RuntimeException("You must call initialize() first before getInstance()");
                    }
                    current.setRetry(((Boolean) obj).booleanValue());
                    return true;
                }
            });
            // The "learn more" link is added only when the URL string resource is non-empty and
            // the device is not a television.
            final String killswitchUrl = getString(2131821469);
            if (!TextUtils.isEmpty(killswitchUrl)) {
                cursor = (seed + 33) % 128;
                if (cursor % 2 == 0) {
                    int i = 12 / 0;
                }
                if (!isTelevision) {
                    CheckBoxPreferenceWithLink killswitchLink = this.killswitchPreference;
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            VpnHelper.openUrlWithTitle(requireActivity(), killswitchUrl, false, 2131821470);
                        }
                    };
                    // linkText and linkClickListener are set first; notifyLinkChanged then makes
                    // the preference pick them up.
                    killswitchLink.linkText = killswitchLink.getContext().getString(2131821470);
                    killswitchLink.linkClickListener = listener;
                    killswitchLink.notifyLinkChanged();
                }
            }
            this.wifiProtectionPreference = (CheckBoxPreferenceWithLink) findPreference("settings_wifi_protection");
            // Wifi protection is hidden unless VpnHelper says the wifi warning applies; its
            // initial state comes from the "WifiProtection" setting, default false.
            if (!VpnHelper.shouldShowWifiWarning(requireActivity())) {
                this.wifiProtectionPreference.setVisible(false);
            } else {
                this.wifiProtectionPreference.setChecked(AppController.getSettings().getBoolean("WifiProtection", false));
                this.wifiProtectionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public final boolean onPreferenceChange(Preference preference, Object obj) {
                        boolean booleanValue = (Boolean) obj;
                        // Turning protection on when notifyListener() returns false opens the
                        // permission dialog targeted at this fragment, and the outcome arrives in
                        // onDialogResult. Turning it off, or on when notifyListener() returns
                        // true, applies the change at once.
                        if (booleanValue && !VpnPermissionDialog.notifyListener()) {
                            VpnPermissionDialog vpnPermissionDialog = new VpnPermissionDialog();
                            vpnPermissionDialog.setTargetFragment(VpnSettingsFragment.this, 0);
                            vpnPermissionDialog.show(requireActivity());
                        } else {
                            toggleWifiProtection(VpnSettingsFragment.this, booleanValue);
                        }
                        return true;
                    }
                });
                // The location-permission link is added on every device except a Chromebook.
                if (!c) {
                    CheckBoxPreferenceWithLink wifiLink = this.wifiProtectionPreference;
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            startActivity(new Intent(requireActivity(), LocationPermissionActivity.class));
                        }
                    };
                    wifiLink.linkText = wifiLink.getContext().getString(2131821507);
                    wifiLink.linkClickListener = listener;
                    wifiLink.notifyLinkChanged();
                    seed = (cursor + 63) % 128;
                }
            }
            // Opens the system VPN settings when tapped; it is visible only when
            // updatePreferenceStates finds the VPN system-managed.
            this.systemPreference = findPreference("settings_system");
            this.systemPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    VpnHelper.openVpnSettings(requireActivity());
                    return true;
                }
            });
            // Runs only after every preference field above has been assigned, since it touches all
            // of them.
            updatePreferenceStates();
            CheckBoxPreferenceWithLink analyticsLink = (CheckBoxPreferenceWithLink) findPreference("AllowAnalytics");
            View.OnClickListener analyticsListener = new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The analytics link shows a message dialog built from string resources rather
                    // than opening a URL.
                    VpnHelper.showMessage(requireActivity(), 2131821599, true, 2131821009);
                }
            };
            analyticsLink.linkText = analyticsLink.getContext().getString(2131820576);
            analyticsLink.linkClickListener = analyticsListener;
            analyticsLink.notifyLinkChanged();
        }

        /**
         * When the VPN is system-managed, the system entry is shown and every other VPN option is
         * disabled. Otherwise the system entry is hidden and the options are enabled. For example,
         * isSystemManaged() true gives systemPreference visible and trustedWifis disabled.
         */
        private void updatePreferenceStates() {
            seed = (cursor + 43) % 128;
            Host host = AppContext.appCore;
            if (host == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            seed = (cursor + 13) % 128;
            if (seed % 2 != 0) {
                int i = 43 / 0;
            }
            boolean lastConnectionTime = host.isSystemManaged();
            this.systemPreference.setVisible(lastConnectionTime);
            Preference trustedWifis = this.trustedWifisPreference;
            boolean enabled = !lastConnectionTime;
            trustedWifis.setEnabled(enabled);
            this.trustEthernetPreference.setEnabled(enabled);
            this.trustWifiAndEthernetPreference.setEnabled(enabled);
            this.appBypassPreference.setEnabled(enabled);
            this.killswitchPreference.setEnabled(enabled);
            this.wifiProtectionPreference.setEnabled(enabled);
        }

        /**
         * Rebuilds a string from encodedChars and passes it, with the new state given twice, to
         * VpnHelper.setWifiProtection. It then sets the checkbox to match, so the UI follows the
         * value actually applied.
         */
        private void applyWifiProtection(boolean enable) {
            cursor = (seed + 13) % 128;
            byte[] flags = {0, 1, 0, 0, 0, 1, 0, 1};
            // params are start 0, length 8, shift 0 and rotation 3: take all eight table
            // characters, chain them using flags, rotate by three, and apply no shift.
            int[] params = {0, 8, 0, 3};
            Object[] objArr = new Object[1];
            decodeString(flags, false, params, objArr);
            VpnHelper.setWifiProtection(enable, enable, ((String) objArr[0]).intern());
            this.wifiProtectionPreference.setChecked(enable);
            cursor = (seed + 73) % 128;
        }

        @Override
        public final void onDialogResult(Class<?> cls, int i) {
            seed = (cursor + 83) % 128;
            // Only results from VpnPermissionDialog are handled. A result code of -1, the
            // platform's OK result, turns protection on; any other code turns it off and unchecks
            // the box.
            if (VpnPermissionDialog.class.equals(cls)) {
                boolean z = true;
                if (i == -1) {
                    cursor = (seed + 79) % 128;
                } else {
                    z = false;
                }
                applyWifiProtection(z);
            }
        }

        @Override
        public final void onProtectionChanged(boolean z, VpnClient.DisconnectReason type) {
            // Protection is switched off only when the VPN went down because of a consent prompt
            // and the "WifiProtection" setting is currently on.
            if (!z) {
                cursor = (seed + 37) % 128;
                if (type == VpnClient.DisconnectReason.consentPrompt) {
                    cursor = (seed + 35) % 128;
                    if (AppController.getSettings().getBoolean("WifiProtection", false)) {
                        applyWifiProtection(false);
                    }
                }
            }
            seed = (cursor + 25) % 128;
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // A preference that supplies its own dialog is shown through it only while the fragment is added.
            // Everything else falls through to the default handling.
            if (preference instanceof FragmentProvider && isAdded()) {
                cursor = (seed + 125) % 128;
                FragmentManager I = getParentFragmentManager();
                // The dialog is shown on the parent fragment manager, tagged with its simple class
                // name, and targeted at this fragment so results come back here.
                DialogFragment j = ((FragmentProvider) preference).createDialogFragment();
                if (cursor % 2 == 0) {
                    j.setTargetFragment(this, 1);
                } else {
                    j.setTargetFragment(this, 0);
                }
                j.show(I, j.getClass().getSimpleName());
                return;
            }
            // Preferences that do not implement FragmentProvider, or any preference while the
            // fragment is detached, get the framework's default dialog.
            super.onDisplayPreferenceDialog(preference);
            cursor = (seed + 119) % 128;
        }

        @Override
        public void onStart() {
            seed = (cursor + 79) % 128;
            super.onStart();
            Events events = AppContext.appCore;
            if (seed % 2 != 0) {
                int i = 92 / 0;
            }
            if (events == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            cursor = (seed + 65) % 128;
            seed = (cursor + 23) % 128;
            // This pairs with unregisterListener in onStop(). The states are refreshed each time, since
            // the managed state may have changed while the screen was away.
            events.setListener(this);
            updatePreferenceStates();
        }

        @Override
        public void onResume() {
            cursor = (seed + 15) % 128;
            if (cursor % 2 != 0) {
                super.onResume();
                // The trusted-wifi entry rechecks location state on every resume, since permission
                // may have changed while the screen was away.
                this.trustedWifisPreference.refreshLocationState();
            } else {
                super.onResume();
                this.trustedWifisPreference.refreshLocationState();
                int i = 90 / 0;
            }
        }

        @Override
        public void onStop() {
            seed = (cursor + 33) % 128;
            super.onStop();
            Events events = AppContext.appCore;
            if (seed % 2 != 0) {
                ((Object) null).hashCode();
            }
            if (events == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            seed = (cursor + 95) % 128;
            // This pairs with setListener in onStart(), so consent changes are not delivered after the
            // fragment stops.
            events.unregisterListener(this);
            cursor = (seed + 97) % 128;
            if (cursor % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        }

        // Rebuilds a string from the obfuscated character table: maps, chains, rotates, optionally reverses and shifts it.
        private static void decodeString(byte[] flags, boolean reverse, int[] params, Object[] objArr) {
            IndexCursor tickState = new IndexCursor();
            // params are read in the order start, length, shift and rotation; start + length must
            // fit inside encodedChars or the arraycopy below throws.
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] cArr2 = encodedChars;
            if (cArr2 != null) {
                tickSeed = (lastTick + 91) % 128;
                int length2 = cArr2.length;
                char[] cArr3 = new char[length2];
                int i4 = tickSeed % 2 != 0 ? 0 : 1;
                for (; i4 < length2; i4++) {
                    // Each table character is mapped through CharTransform.convert into a fresh
                    // array, so the static table itself is never changed.
                    cArr3[i4] = CharTransform.convert(cArr2[i4]);
                }
                cArr2 = cArr3;
            }
            char[] cArr5 = new char[length];
            System.arraycopy(cArr2, start, cArr5, 0, length);
            if (flags != null) {
                char[] cArr6 = new char[length];
                tickState.index = 0;
                char c = '\0';
                // Each output character is combined with the previous output character, starting
                // from '\0'. A flag of 1 selects DecoderForms.K and any other value selects
                // CipherTable's combine. The loop depends on Shuffler.advance to move the index.
                while (tickState.index < length) {
                    if (flags[tickState.index] == 1) {
                        cArr6[tickState.index] = DecoderForms.K(cArr5[tickState.index], c);
                    } else {
                        cArr6[tickState.index] = CipherTable.CharCipher.combine(cArr5[tickState.index], c);
                    }
                    c = cArr6[tickState.index];
                    Shuffler.advance(tickState, tickState);
                }
                cArr5 = cArr6;
            }
            // Rotates left by rotation positions. With length 8 and rotation 3, split is 5: the
            // copied characters 0 to 2 land at 5 to 7, and 3 to 7 land at 0 to 4.
            if (rotation > 0) {
                char[] cArr7 = new char[length];
                System.arraycopy(cArr5, 0, cArr7, 0, length);
                int split = length - rotation;
                System.arraycopy(cArr7, 0, cArr5, split, rotation);
                System.arraycopy(cArr7, rotation, cArr5, 0, split);
            }
            // When reverse is set, characters are written back to front into a new array;
            // applyWifiProtection passes false, so this step is skipped there.
            if (reverse) {
                char[] cArr8 = new char[length];
                tickState.index = 0;
                while (tickState.index < length) {
                    tickSeed = (lastTick + 5) % 128;
                    cArr8[tickState.index] = cArr5[length - tickState.index - 1];
                    tickState.index++;
                }
                cArr5 = cArr8;
            }
            // Applies the shift amount from params[2] to each character; with shift 0, as
            // applyWifiProtection passes, the whole step is skipped.
            if (shift > 0) {
                tickState.index = 0;
                while (tickState.index < length) {
                    tickSeed = (lastTick + 115) % 128;
                    if (tickSeed % 2 != 0) {
                        cArr5[tickState.index] = (char) (cArr5[tickState.index] - params[2]);
                        tickState.index = tickState.index + 1;
                    } else {
                        cArr5[tickState.index] = (char) (cArr5[tickState.index] << params[2]);
                        tickState.index = tickState.index * 1;
                    }
                }
            }
            // The result is returned through objArr[0], the same out-parameter pattern the outer
            // decodeString uses.
            objArr[0] = new String(cArr5);
        }
    }
}
