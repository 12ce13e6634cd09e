/*
 * Settings screen for the "WifiProtection" toggle, built on ToggleSettingsActivity. Turning the
 * feature on may first need VPN consent: setFeatureEnabled shows VpnPermissionDialog, and
 * onDialogResult then applies or reverts the choice. Turning it off while the VPN is connected
 * sends the user to the system VPN settings instead. applyWifiProtection pushes the state to
 * VpnHelper, and the verifying flag turns setFeatureEnabled into a no-op while that push runs.
 * onProtectionChanged also reverts the toggle when protection drops for a consent prompt.
 */
package app.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class WifiProtectionActivity extends ToggleSettingsActivity implements BaseDialogActivity.DialogResultListener, VpnClient.ProtectionListener {
    private static int decodeCounterA;
    private static int decodeCounterB = 1;
    private static int lastState = 1;
    private static boolean decodeFromBytes = true;
    private static int stateIndex;
    private static boolean decodeFromChars = true;
    /**
     * Eleven masked characters. decode() indexes an unmasked copy of them, so every computed index
     * must land in 0..10.
     */
    private static char[] alphabet = {'\u204f', '\u2041', '\u2050', '\u2045', '\u204a', '\u2043', '\u204c', '\u204e', '\u204b',
            '\u20bf', '\u2096'};
    /**
     * Passed to KeyCodec.derive to get the key that decode() combines with each alphabet
     * character.
     */
    private static int keySeed = 1239097564;
    /**
     * True only while applyWifiProtection runs; setFeatureEnabled ignores requests while it is
     * set.
     */
    private boolean verifying;

    @Override
    public void onCreate(Bundle bundle) {
        int i2 = stateIndex + 119;
        lastState = i2 % 128;
        super.onCreate(bundle);
        findViewById(R.id.summary2).setVisibility(View.GONE);
        // Without fine location permission, the add button becomes an underlined link to
        // LocationPermissionActivity, labelled with the missing-permission message.
        if (!Network2.hasFineLocation(this)) {
            Button button = (Button) findViewById(R.id.addButton);
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.wifi_protection_error_location_permission_missing);
            ViewHelper.setPressableUnderline(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    WifiProtectionActivity.this.startActivity(new Intent(view.getContext(), LocationPermissionActivity.class));
                }
            });
            int i3 = lastState + 33;
            stateIndex = i3 % 128;
        }
    }

    @Override
    protected final InfoDialogFragment onFinish2() {
        InfoDialogFragment config = new InfoDialogFragment().withText(2131822045);
        int i = stateIndex + 57;
        lastState = i % 128;
        if (i % 2 != 0) {
            return config;
        }
        int i1 = 93 / 0;
        return config;
    }

    @Override
    protected final boolean isFeatureEnabled() {
        int i2 = lastState + 97;
        stateIndex = i2 % 128;
        boolean enabled = AppController.getSettings().getBoolean("WifiProtection", false);
        int i3 = lastState + 31;
        stateIndex = i3 % 128;
        return enabled;
    }

    @Override
    protected final void setFeatureEnabled(boolean z) {
        // The feature cannot be turned off while the VPN is connected: the user is sent to the
        // system VPN settings and the switch is set back on.
        if (!z) {
            int i2 = lastState + 115;
            stateIndex = i2 % 128;
            Host host = AppContext.appCore;
            if (i2 % 2 != 0) {
                int i3 = 69 / 0;
            }
            // AppContext.appCore must be set before the feature can be switched off; otherwise
            // this throws.
            if (host == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int i3 = stateIndex + 105;
            lastState = i3 % 128;
            int i5 = lastState + 83;
            stateIndex = i5 % 128;
            boolean connected = host.isConnected();
            if (i5 % 2 != 0) {
                int i6 = 12 / 0;
            }
            if (connected) {
                VpnHelper.openVpnSettings(this);
                toggleSwitch.setChecked(true);
                return;
            }
        }
        if (!this.verifying) {
            // notifyListener() returning false means consent is still needed. The dialog is shown
            // instead, and its outcome is handled in onDialogResult.
            if (z && !VpnPermissionDialog.notifyListener()) {
                new VpnPermissionDialog().show(this);
                return;
            }
            applyWifiProtection(z);
        }
    }

    private void applyWifiProtection(boolean z) {
        int i2 = stateIndex + 65;
        lastState = i2 % 128;
        // Set before the VpnHelper call and cleared after it, so any setFeatureEnabled calls made
        // during the call do nothing.
        this.verifying = true;
        byte[] bytes = {-127, -122, -123, -124, -125, -125, -126, -127};
        // Thread priority lies in -20..19, so priority + 20 is 0..39 and shifting right by 6 gives
        // 0, which makes offset 127. Byte -127 then maps to alphabet index 0, and -117 maps to
        // index 10.
        int offset = (android.os.Process.getThreadPriority(0) + 20 >> 6) + 127;
        Object[] out = new Object[1];
        decode(bytes, null, null, offset, out);
        VpnHelper.setWifiProtection(z, z, ((String) out[0]).intern());
        this.verifying = false;
        int i3 = lastState + 25;
        stateIndex = i3 % 128;
    }

    @Override
    public final void onDialogResult(Class<?> cls, int i) {
        int i2 = lastState + 21;
        stateIndex = i2 % 128;
        if (VpnPermissionDialog.class.equals(cls)) {
            int i3 = stateIndex + 69;
            lastState = i3 % 128;
            // Only a result of -1 turns protection on. Any other result unchecks the switch and
            // applies off.
            if (i != -1) {
                toggleSwitch.setChecked(false);
                applyWifiProtection(false);
            } else {
                applyWifiProtection(true);
            }
        }
    }

    @Override
    public final void onProtectionChanged(boolean z, VpnClient.DisconnectReason sessionFlag) {
        // The switch is reverted and protection turned off only when protection drops with reason
        // consentPrompt and the stored setting reads as on. Other reasons, and protection coming
        // back on, are ignored.
        if (!z && sessionFlag == VpnClient.DisconnectReason.consentPrompt) {
            int i = lastState + 11;
            stateIndex = i % 128;
            boolean enabled = i % 2 == 0
                    ? AppController.getSettings().getBoolean("WifiProtection", false)
                    : AppController.getSettings().getBoolean("WifiProtection", true);
            if (enabled) {
                int i2 = lastState + 87;
                stateIndex = i2 % 128;
                toggleSwitch.setChecked(false);
                applyWifiProtection(false);
                int i4 = lastState + 77;
                stateIndex = i4 % 128;
            }
        }
    }

    /**
     * Decodes an obfuscated string from one of the given arrays and stores it in {@code out[0]}.
     */
    private static void decode(byte[] bytes, char[] chars, int[] ints, int offset, Object[] out) {
        DecodeCursor cursor = new DecodeCursor();
        // Indexing an unmasked copy leaves the static alphabet masked between calls.
        char[] alphabet = WifiProtectionActivity.alphabet;
        if (alphabet != null) {
            int length = alphabet.length;
            char[] unmasked = new char[length];
            for (int i1 = 0; i1 < length; i1++) {
                unmasked[i1] = CharCodec.unmask(alphabet[i1]);
            }
            alphabet = unmasked;
        }
        int key = KeyCodec.derive(keySeed);
        // Exactly one source array is read: bytes if decodeFromBytes is set, else chars if
        // decodeFromChars is set, else ints. The unused arguments may be null, as in this class's
        // calls, which pass bytes.
        if (decodeFromBytes) {
            cursor.length = bytes.length;
            char[] result = new char[cursor.length];
            cursor.index = 0;
            while (cursor.index < cursor.length) {
                int i1 = decodeCounterA + 111;
                decodeCounterB = i1 % 128;
                if (i1 % 2 == 0) {
                    result[cursor.index] = (char) (alphabet[bytes[(cursor.length >> 0) / cursor.index] % offset] + key);
                } else {
                    // Reads the source from its end, so result[0] comes from the last byte. Each
                    // value plus offset picks an alphabet entry, from which the derived key is
                    // subtracted.
                    result[cursor.index] = (char) (alphabet[bytes[cursor.length - 1 - cursor.index] + offset] - key);
                }
                // The loop ends only once DecoderForms.o has moved cursor.index up to
                // cursor.length.
                DecoderForms.o(cursor, cursor);
                int i2 = decodeCounterB + 39;
                decodeCounterA = i2 % 128;
            }
            out[0] = new String(result);
            return;
        }
        if (decodeFromChars) {
            int i1 = decodeCounterA + 109;
            decodeCounterB = i1 % 128;
            cursor.length = chars.length;
            char[] result = new char[cursor.length];
            cursor.index = 0;
            while (cursor.index < cursor.length) {
                int i2 = decodeCounterB + 37;
                decodeCounterA = i2 % 128;
                if (i2 % 2 != 0) {
                    result[cursor.index] = (char) (alphabet[chars[(cursor.length << 0) * cursor.index] / offset] * key);
                } else {
                    result[cursor.index] = (char) (alphabet[chars[cursor.length - 1 - cursor.index] - offset] - key);
                }
                DecoderForms.o(cursor, cursor);
            }
            out[0] = new String(result);
            return;
        }
        cursor.length = ints.length;
        char[] result = new char[cursor.length];
        cursor.index = 0;
        while (cursor.index < cursor.length) {
            // Same reversed rule, but the value minus offset gives the index, and the index
            // advances here directly.
            result[cursor.index] = (char) (alphabet[ints[cursor.length - 1 - cursor.index] - offset] - key);
            cursor.index++;
        }
        out[0] = new String(result);
    }

    @Override
    protected final String getPrefKey() {
        int i = lastState + 55;
        stateIndex = i % 128;
        byte[] bytes = {-123, -119, -124, -125, -118, -126, -123, -123, -119, -118, -117, -127, -122, -123, -124, -125,
                -125, -126, -127, -123, -119, -124, -125, -118, -126, -125, -119, -120, -121};
        Object[] out = new Object[1];
        if (i % 2 != 0) {
            decode(bytes, null, null, getApplicationInfo().targetSdkVersion + 63, out);
        } else {
            decode(bytes, null, null, getApplicationInfo().targetSdkVersion + 93, out);
        }
        return ((String) out[0]).intern();
    }

    @Override
    protected final int getDetailResId(boolean z, boolean z2) {
        int i2 = stateIndex + 99;
        lastState = i2 % 128;
        if (i2 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        if (!z) {
            int i3 = stateIndex + 19;
            lastState = i3 % 128;
            return 2131821269;
        }
        if (!z2) {
            int i3 = stateIndex + 47;
            lastState = i3 % 128;
            return R.string.wifi_protection_add_ssid_detail;
        }
        int i3 = stateIndex + 19;
        lastState = i3 % 128;
        return 2131821269;
    }

    @Override
    protected final int getSummaryResId(boolean z, boolean z2) {
        if (!z2) {
            int i = lastState + 81;
            stateIndex = i % 128;
            return R.string.wifi_protection_summary_off;
        }
        int i2 = stateIndex + 119;
        lastState = i2 % 128;
        if (i2 % 2 == 0) {
            int i1 = 88 / 0;
        }
        return R.string.wifi_protection_summary_on_secure;
    }

    @Override
    protected final int onClearClicked() {
        int i = lastState + 49;
        stateIndex = i % 128;
        if (i % 2 != 0) {
            return 4;
        }
        return 2;
    }

    @Override
    protected final int isReady() {
        int i = stateIndex + 21;
        lastState = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        int i3 = lastState + 49;
        stateIndex = i3 % 128;
        if (i3 % 2 == 0) {
            return R.string.please_wait;
        }
        ((Object) null).hashCode();
        return R.string.please_wait;
    }
}
