/*
 * A toggle settings screen whose switch drives the app core's auto-start flag. isFeatureEnabled
 * reads isRunning from the core, and setFeatureEnabled writes setAutoStart and then reports the
 * new value to analytics under a decoded label. getSummaryResId picks the summary text from the
 * two flags plus the core's enabled and connection state. Every method that reads the core throws
 * a RuntimeException if AppContext.appCore has not been set. Decoded strings come back from
 * decodeString through a one-element array.
 */
package app.vpn;

import androidx.preference.ListPreference;

public class ProtectionSetting extends ToggleSettingsActivity {
    private static int scrambleIndexB;
    private static int scrambleIndexA = 1;
    private static int stateHigh;
    private static int stateLow = 1;
    private static char[] encodedChars3 = {};

    @Override
    protected final InfoDialogFragment onFinish2() {
        // Dialog text is a fixed string resource id.
        InfoDialogFragment dialog = new InfoDialogFragment().withText(2131821913);
        stateLow = (stateHigh + 35) % 128;
        return dialog;
    }

    @Override
    protected final int getSummaryResId(boolean packetToVpn, boolean cachingChanged) {
        stateHigh = (stateLow + 73) % 128;
        if (!cachingChanged) {
            if (packetToVpn) {
                Events vpnController = AppContext.appCore;
                if (vpnController == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                stateLow = (stateHigh + 93) % 128;
                if (vpnController.isEnabled()) {
                    Events controller = AppContext.appCore;
                    if (controller == null) {
                        throw new RuntimeException("You must call initialize() first before getInstance()");
                    }
                    int b = stateLow + 51;
                    stateHigh = b % 128;
                    if (b % 2 != 0) {
                        ((Object) null).hashCode();
                    }
                    // A suspended connection counts as not active even while the core is enabled.
                    if (controller.getConnectionState() != Events.ConnectionState.SUSPENDED) {
                        stateHigh = (stateLow + 41) % 128;
                        return 2131821947;
                    }
                }
                return 2131821948;
            }
            return 2131821946;
        }
        stateLow = (stateHigh + 83) % 128;
        return 2131821912;
    }

    @Override
    protected final int isReady() {
        stateHigh = (stateLow + 39) % 128;
        int b = stateHigh + 121;
        stateLow = b % 128;
        if (b % 2 == 0) {
            int trap = 93 / 0;
        }
        // Fixed string resource id, independent of core state.
        return 2131821911;
    }

    @Override
    protected final boolean isFeatureEnabled() {
        stateHigh = (stateLow + 75) % 128;
        Events vpnController = AppContext.appCore;
        if (vpnController == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        stateLow = (stateHigh + 17) % 128;
        boolean isEnabled = vpnController.isRunning();
        int b = stateHigh + 95;
        stateLow = b % 128;
        if (b % 2 == 0) {
            int trap = 55 / 0;
        }
        return isEnabled;
    }

    @Override
    protected final void setFeatureEnabled(boolean autoStart) {
        Events vpnController = AppContext.appCore;
        if (vpnController == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        stateHigh = (stateLow + 25) % 128;
        // The core is updated before analytics is reported; if appCore is null the method throws
        // first, so neither step happens.
        vpnController.setAutoStart(autoStart);
        Object[] result = new Object[1];
        decodeString(new byte[]{}, false, new int[]{}, result);
        AnalyticsCore.reportToggle(((String) result[0]).intern(), autoStart);
        stateLow = (stateHigh + 85) % 128;
    }

    @Override
    protected final String getPrefKey() {
        stateLow = (stateHigh + 105) % 128;
        Object[] result = new Object[1];
        decodeString(new byte[]{}, false, new int[]{}, result);
        // The interned decoded string is the preference key for this toggle.
        String key = ((String) result[0]).intern();
        int b = stateHigh + 87;
        stateLow = b % 128;
        if (b % 2 == 0) {
            ((Object) null).hashCode();
        }
        return key;
    }

    @Override
    protected final int onClearClicked() {
        int startId;
        int b = stateHigh + 31;
        stateLow = b % 128;
        if (b % 2 == 0) {
            startId = 1;
        } else {
            startId = 0;
        }
        return startId;
    }

    // Decodes an obfuscated string into result[0].
    private static void decodeString(byte[] flags, boolean scrambleType, int[] decodeParameters, Object[] result) {
        // Otherwise the parameters need four entries: start offset, length, subtraction amount and
        // rotation amount.
        if (decodeParameters.length == 0) { result[0] = ""; return; }
        DecodeIndex decodeIndex = new DecodeIndex();
        int encodedIndex = decodeParameters[0];
        int length = decodeParameters[1];
        int shiftOffset1 = decodeParameters[2];
        int shiftOffset2 = decodeParameters[3];
        // Each char of the shared table is transformed into a fresh array, so the static table is
        // left unchanged.
        char[] encodedChars5 = encodedChars3;
        if (encodedChars5 != null) {
            char[] processedChars5 = new char[encodedChars5.length];
            for (int i5 = 0; i5 < processedChars5.length; i5++) {
                processedChars5[i5] = CharTransform.transformChar(encodedChars5[i5]);
            }
            encodedChars5 = processedChars5;
        }
        char[] encodedChars2 = new char[length];
        // Takes the slice from encodedIndex to encodedIndex + length.
        System.arraycopy(encodedChars5, encodedIndex, encodedChars2, 0, length);
        // Each char is decoded together with the previous decoded char, so positions must be
        // processed in order; flags needs at least length entries, and a flag of 1 selects the
        // other decoder.
        if (flags != null) {
            scrambleIndexB = (scrambleIndexA + 89) % 128;
            char[] encodedChars4 = new char[length];
            decodeIndex.index = 0;
            char previousChar = 0;
            while (decodeIndex.index < length) {
                if (flags[decodeIndex.index] == 1) {
                    scrambleIndexA = (scrambleIndexB + 65) % 128;
                    encodedChars4[decodeIndex.index] = DecoderForms.K(encodedChars2[decodeIndex.index], previousChar);
                } else {
                    encodedChars4[decodeIndex.index] = CipherTable.charCipher.decodeChar(encodedChars2[decodeIndex.index], previousChar);
                }
                previousChar = encodedChars4[decodeIndex.index];
                Stepper.step(decodeIndex, decodeIndex);
            }
            encodedChars2 = encodedChars4;
        }
        // Rotates left by shiftOffset2; for example, length 5 and shift 2 turn "abcde" into
        // "cdeab".
        if (shiftOffset2 > 0) {
            char[] temp1 = new char[length];
            System.arraycopy(encodedChars2, 0, temp1, 0, length);
            int shiftIndex = length - shiftOffset2;
            System.arraycopy(temp1, 0, encodedChars2, shiftIndex, shiftOffset2);
            System.arraycopy(temp1, shiftOffset2, encodedChars2, 0, shiftIndex);
        }
        if (scrambleType) {
            char[] tempScrambled = new char[length];
            decodeIndex.index = 0;
            while (decodeIndex.index < length) {
                int b = scrambleIndexA + 33;
                scrambleIndexB = b % 128;
                if (b % 2 != 0) {
                    tempScrambled[decodeIndex.index] = encodedChars2[(length >> decodeIndex.index) * 1];
                    decodeIndex.index = decodeIndex.index % 1;
                } else {
                    // Reads from the mirrored position, so over the loop "cdeab" becomes "baedc".
                    tempScrambled[decodeIndex.index] = encodedChars2[(length - decodeIndex.index) - 1];
                    decodeIndex.index = decodeIndex.index + 1;
                }
            }
            scrambleIndexA = (scrambleIndexB + 25) % 128;
            encodedChars2 = tempScrambled;
        }
        // Subtracts decodeParameters[2], the same value as shiftOffset1, from every char; for
        // example, 'k' with offset 3 becomes 'h'.
        if (shiftOffset1 > 0) {
            decodeIndex.index = 0;
            while (decodeIndex.index < length) {
                encodedChars2[decodeIndex.index] = (char) (encodedChars2[decodeIndex.index] - decodeParameters[2]);
                decodeIndex.index++;
            }
        }
        result[0] = new String(encodedChars2);
    }
}
