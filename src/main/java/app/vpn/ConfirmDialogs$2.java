/*
 * Click handler for the confirm button of the dialog built in ConfirmDialogs. On click it turns
 * Wi-Fi protection off through VpnHelper with the stored message. It then builds an analytics
 * event name with decode, logs that name together with the message, and dismisses the dialog. The
 * static counters are shared by every instance and are advanced on each call.
 */
package app.vpn;

import android.app.Dialog;
import android.view.View;

import androidx.preference.ListPreference;

final class ConfirmDialogs$2 implements View.OnClickListener {
    private static int stateA = 0;
    private static int stateB = 1;
    private static int stateC = 0;
    private static int stateE = 1;
    private static char[] chars = {};
    private String message;
    private Dialog dialog;

    ConfirmDialogs$2(String message, Dialog dialog) {
        try {
            this.message = message;
            this.dialog = dialog;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * The order is fixed: the protection change happens first, then the analytics event, then the
     * dismissal.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = stateC;
        int i2 = 23;
        int i3 = i + 23;
        stateE = i3 % 128;
        int parity = i3 % 2;
        VpnHelper.setWifiProtection(false, true, message);
        byte[] mask = {};
        int[] params = {};
        Object[] objArr = new Object[1];
        decode(mask, true, params, objArr);
        // intern() returns the canonical String instance for the decoded event name.
        AnalyticsCore.logWithValue(((String) objArr[0]).intern(), message);
        dialog.dismiss();
        int i4 = stateC + 3;
        stateE = i4 % 128;
        if ((i4 % 2 != 0 ? 48 : i2) != 48) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Builds a string from the static chars array in up to five stages, and each stage feeds the
     * next. Every char is first mapped through CharTransform, then length chars are copied
     * starting at params[0]. The mask mix, rotation, reversal and subtraction follow in that
     * order. The result is written to out[0].
     */
    private static void decode(byte[] mask, boolean reverse, int[] params, Object[] out) {
        DecodeIndex cursor = new DecodeIndex();
        int offset = params[0];
        int length = params[1];
        int subtract = params[2];
        int rotate = params[3];
        char[] source = chars;
        if (source != null) {
            int sourceLength = source.length;
            char[] transformed = new char[sourceLength];
            for (int i = 0; i < sourceLength; i++) {
                transformed[i] = CharTransform.transformChar(source[i]);
            }
            source = transformed;
        }
        char[] result = new char[length];
        try {
            System.arraycopy(source, offset, result, 0, length);
        } catch (Exception e) {
            throw e;
        }
        // Each char is mixed with the previous output char, starting from '\0'. mask[k]==1 selects
        // DecoderForms.K and any other value selects CharChain.Step, so mask must have at least
        // length entries.
        if (mask != null) {
            char[] mixed = new char[length];
            cursor.position = 0;
            char previous = '\0';
            while (cursor.position < length) {
                if (mask[cursor.position] == 1) {
                    mixed[cursor.position] = DecoderForms.K(result[cursor.position], previous);
                } else {
                    mixed[cursor.position] = CharChain.Step.apply(result[cursor.position], previous);
                    int next = stateA + 89;
                    stateB = next % 128;
                    int parity = next % 2;
                }
                previous = mixed[cursor.position];
                Stepper.step(cursor, cursor);
            }
            result = mixed;
        }
        // Rotates left by rotate places: with length 5 and rotate 2, split is 3 and "abcde"
        // becomes "cdeab".
        if (rotate > 0) {
            int next = stateB + 109;
            stateA = next % 128;
            int parity = next % 2;
            char[] copy = new char[length];
            System.arraycopy(result, 0, copy, 0, length);
            int split = length - rotate;
            System.arraycopy(copy, 0, result, split, rotate);
            System.arraycopy(copy, rotate, result, 0, split);
        }
        // Reverses the order of the chars, so "abc" becomes "cba".
        if (reverse) {
            char[] reversed = new char[length];
            cursor.position = 0;
            while (cursor.position < length) {
                int next = stateA + 89;
                stateB = next % 128;
                if (next % 2 == 0) {
                    reversed[cursor.position] = result[length - cursor.position - 0];
                    cursor.position >>= 0;
                    continue;
                }
                reversed[cursor.position] = result[length - cursor.position - 1];
                cursor.position++;
            }
            result = reversed;
        }
        // Subtracts params[2] from every char. Char arithmetic wraps, so a value below the
        // subtrahend wraps around 65536.
        if (subtract > 0) {
            cursor.position = 0;
            while (cursor.position < length) {
                int next = stateB + 53;
                stateA = next % 128;
                int parity = next % 2;
                result[cursor.position] = (char) (result[cursor.position] - params[2]);
                cursor.position++;
            }
        }
        out[0] = new String(result);
    }
}
