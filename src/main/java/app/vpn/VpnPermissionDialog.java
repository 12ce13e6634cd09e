/*
 * Builds the VPN permission dialog from a custom layout and records under the setting
 * VpnPermissionDialogShown that it no longer needs showing. Both buttons set the inherited
 * dialogId and then call the overridden dismiss, which writes the flag, so either choice marks the
 * dialog as shown. notifyListener reads the same flag and also sets it when the core reports
 * connections or an active connection. show passes a tag produced by decode to showFragment.
 */
package app.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

/**
 * VPN permission dialog
 */
public class VpnPermissionDialog extends BaseDialogActivity {

    /**
     * Create the dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Setup the builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Inflate dialog layout
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getContext(), R.style.VpnAppTheme);
        View view = View.inflate(themedContext, R.layout.activity_vpn_tool_dialog, null);

        // Setup confirmation button
        VpnPermissionDialog fragment = this;
        Button okButton = view.findViewById(R.id.dialog_vpntool_ok);
            // OK stores -1 and cancel stores 0 in dialogId; both then go through the overridden
            // dismiss below.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.dialogId = -1;
                    fragment.dismiss();
                }
            });

        Button cancelButton = view.findViewById(R.id.dialog_vpntool_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.dialogId = 0;
                    fragment.dismiss();
                }
            });

        // Finalize the dialog
        builder.setView(view);
        Dialog alertDialog = builder.create();
        // Touches outside the dialog leave it open.
        alertDialog.setCanceledOnTouchOutside(false);

        // Integrity counter; the even branch fails on purpose
        int step = stepCounter + 25;
        // With stepCounter at its initial 0, step is 25 and odd, so the branch is skipped.
        stepState = step % 128;
        if (step % 2 == 0) {
            int ignored = ((Object[]) null).length;
        }

        // Return the created dialog
        return alertDialog;
    }

    /**
     * Event handler when either dialog button is pressed, which dismisses the dialog
     */
    @Override
    public void dismiss() {
        // The flag is stored before the base dismiss runs, so it is recorded for both buttons and
        // for any other dismiss call.
        int step = stepState + 35;
        stepCounter = step % 128;

        // Mark as permission given
        AppController.getSettingsEditor().
            putBoolean("VpnPermissionDialogShown", true).
            apply();

        // Call base event
        super.dismiss();

        // Integrity counter; the odd branch fails on purpose
        int next = stepState + 93;
        stepCounter = next % 128;
        if (next % 2 != 0) {
            int ignored = ((Object[]) null).length;
        }
    }

    /**
     * decodeKey is set by initDecodeKey from the static initializer and read by decode; the step
     * fields follow the add-and-modulo-128 pattern.
     */
    private static int decodeStep;
    private static int decodeState = 1;
    private static int stepState = 1;
    private static int decodeKey;
    private static int stepCounter;

    /**
     * Show the dialog to the user
     */
    public final boolean show(FragmentActivity activity) {
        int step = stepState + 65;
        stepCounter = step % 128;
        Object[] result = new Object[1];
        // TextUtils.lastIndexOf on an empty string finds nothing and returns -1, so the length
        // argument is 18 - (-1) = 19; the offset is 229 while the fade duration is below 65536. An
        // empty input makes decode ignore them.
        decode(true, new char[]{},
                229 - (ViewConfiguration.getScrollBarFadeDuration() >> 16),
                (ViewConfiguration.getEdgeSlop() >> 16) + 13,
                18 - TextUtils.lastIndexOf("", '0'),
                result);
        // The interned decoded text is the tag given to showFragment, whose result is returned
        // unchanged.
        boolean showFragmentResult = showFragment(activity, ((String) result[0]).intern(), false);

        // Integrity counter; the odd branch fails on purpose
        int next = stepState + 83;
        stepCounter = next % 128;
        if (next % 2 != 0) {
            ((Object) null).hashCode();
        }
        return showFragmentResult;
    }

    /**
     * Get whether the dialog was already shown or is no longer needed
     */
    public static boolean notifyListener() {
        // A set flag returns true at once. Otherwise the core must be initialized or a
        // RuntimeException is thrown; a positive connection count, or a connected status when the
        // count is zero or less, sets the flag and returns true, while no connection returns false
        // and leaves it unset.
        boolean answer = AppController.getSettings().
            getBoolean("VpnPermissionDialogShown", false);
        if (!answer) {
            Host core = AppContext.appCore;
            if (core == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }

            // Integrity counter; the even branch fails on purpose
            int step = stepCounter + 49;
            stepState = step % 128;
            if (step % 2 == 0) {
                int ignored = ((Object[]) null).length;
            }
            int next = stepState + 61;
            stepCounter = next % 128;

            if (core.getConnectionCount() <= 0L) {
                Events status = AppContext.appCore;
                if (status == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                int statusStep = stepCounter + 11;
                stepState = statusStep % 128;
                if (statusStep % 2 == 0) {
                    boolean connected = status.isConnected();

                    // Integrity counter; this branch fails on purpose
                    int ignored = ((Object[]) null).length;
                    if (!connected) {
                        return answer;
                    }
                } else if (!status.isConnected()) {
                    return answer;
                }
            }

            // Storing the flag makes later calls return true at the first check.
            AppController.getSettingsEditor().putBoolean("VpnPermissionDialogShown", true).apply();
            answer = true;
        }

        return answer;
    }

    /**
     * Runtime initialization
     */
    static {
        // Running initDecodeKey here sets decodeKey before any decode call; the results of the
        // other three calls are discarded.
        initDecodeKey();
        Color.green(0);
        PointF.length(0.0F, 0.0F);
        ViewConfiguration.getZoomControlsTimeout();
        int step = stepState + 43;
        stepCounter = step % 128;
    }

    /**
     * Decodes an obfuscated string by shifting, rotating and optionally reversing it into output[0]
     */
    private static void decode(boolean reverse, char[] input, int offset, int rotation, int length, Object[] output) {
        if (input.length == 0) { output[0] = ""; return; }
        // The state holds the index, current char and rotation; DecodeSteps.advance is what moves
        // state.index on, so both loops rely on it to end.
        ShiftDecodeState state = new ShiftDecodeState();
        char[] decoded = new char[length];
        state.index = 0;
        while (state.index < length) {
            state.current = input[state.index];
            // Each char is shifted by offset and then passed through DecoderForms.q with
            // decodeKey.
            decoded[state.index] = (char) (state.current + offset);
            int position = state.index;
            decoded[position] = DecoderForms.q(decoded[position], decodeKey);
            DecodeSteps.advance(state, state);
        }

        // Rotate the characters to the right
        if (rotation > 0) {
            int step = decodeStep + 111;
            decodeState = step % 128;
            state.rotation = rotation;
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            // The two copies split the array at rotation: with length 5 and rotation 2, abcde
            // becomes cdeab. rotation must not exceed length, or arraycopy gets a negative count.
            System.arraycopy(copy, 0, decoded, length - state.rotation, state.rotation);
            System.arraycopy(copy, state.rotation, decoded, 0, length - state.rotation);
        }

        if (reverse) {
            int step = decodeState + 1;
            decodeStep = step % 128;
            char[] reversed = new char[length];
            state.index = 0;
            while (state.index < length) {
                // Position i takes the char at length - 1 - i, so abc becomes cba.
                reversed[state.index] = decoded[length - state.index - 1];
                DecodeSteps.advance(state, state);
            }
            decoded = reversed;
        }

        String text = new String(decoded);
        int step = decodeState + 15;
        decodeStep = step % 128;
        output[0] = text;
    }

    static void initDecodeKey() {
        decodeKey = 1434181303;
    }
}
