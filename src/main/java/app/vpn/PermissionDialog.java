/*
 * Shows a dialog asking the user to turn on app notifications, and paces how often it comes back.
 * requestNotificationPermission decides whether to show it from the Android 13 POST_NOTIFICATIONS
 * rationale flag and two settings entries, a request timestamp and a retry count. shouldRequest
 * reads those entries, onDismiss updates them and clearRequestState erases them. The rationale
 * flag reaches the dialog through its arguments and picks the first button's text and action: open
 * the system notification settings, or request the runtime permission, whose answer returns
 * through onRequestPermissionsResult.
 */
package app.vpn;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.FragmentActivity;

import androidx.core.app.NotificationManagerCompat;

public class PermissionDialog extends MessageDialog {
    // Counters that drive the opaque branches in decode()
    private static int decodeState;
    private static int decodeIndex = 1;
    private static int lengthKey;
    private static int offsetKey;
    private static byte[] byteData;
    private static int seedKey;
    // Counters that drive the opaque branches elsewhere in this class
    private static int flowIndex = 1;
    private static short[] shortData;
    private static int flowState;
    /**
     * Copied from the arguments in onCreate; true when shouldShowRequestPermissionRationale
     * returned true, which makes the first button request the permission instead of opening
     * settings.
     */
    private boolean showRationale;

    static {
        initDecoderData();
        CdmaCellLocation.convertQuartSecToDecDegrees(0);
        TextUtils.lastIndexOf("", '0');
        View.combineMeasuredStates(0, 0);
        android.os.Process.getThreadPriority(0);
        TextUtils.getOffsetAfter("", 0);
        int i = flowIndex + 115;
        flowState = i % 128;
        if (i % 2 != 0) {
            int i1 = 0 / 0;
        }
    }

    public PermissionDialog() {
    }

    /**
     * Forwards the grant flag of the notification permission request to onPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int i = flowIndex + 41;
        flowState = i % 128;
        boolean odd = i % 2 != 0;
        // An empty grantResults array counts as denied; only a first entry equal to
        // PERMISSION_GRANTED counts as granted.
        onPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        if (odd) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Returns true only when the dialog was shown. Enabled notifications or a television device
     * clear the stored retry state and return false; otherwise shouldRequest decides, and a false
     * answer leaves the stored state as it is.
     */
    public static boolean requestNotificationPermission(FragmentActivity activity) {
        int i = flowState + 91;
        flowIndex = i % 128;
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            int i2 = flowState + 7;
            flowIndex = i2 % 128;
            if (!PermissionChecker.isTelevision(activity)) {
                int i4 = flowState + 123;
                flowIndex = i4 % 128;
                boolean rationale;
                // Below API 33, or with the permission already granted, the flag stays false, so
                // only the timed retry path in shouldRequest can show the dialog.
                if (Build.VERSION.SDK_INT >= 33
                        && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                    int i6 = flowIndex + 17;
                    flowState = i6 % 128;
                    rationale = activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
                } else {
                    rationale = false;
                }
                if (shouldRequest(rationale)) {
                    PermissionDialog dialog = new PermissionDialog();
                    Bundle bundle = new Bundle();
                    // onCreate reads this flag back to pick the first button text.
                    bundle.putBoolean("showRationale", rationale);
                    dialog.setArguments(bundle);
                    // These values feed decode, whose output is the fragment tag passed to
                    // showFragment.
                    int i6 = -1879177706 - Color.red(0);
                    int i7 = -1162151190 - View.MeasureSpec.makeMeasureSpec(0, 0);
                    int i8 = 7 - (byte) KeyEvent.getModifierMetaStateMask();
                    long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                    byte b = (byte) (1 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1));
                    short s = (short) (-1 - TextUtils.lastIndexOf("", '0', 0, 0));
                    Object[] result = new Object[1];
                    decode(i6, i7, i8, b, s, result);
                    dialog.showFragment(activity, ((String) result[0]).intern(), false);
                    return true;
                }
                return false;
            }
        }
        clearRequestState();
        return false;
    }

    // Asks again right away after a rationale, otherwise waits longer after each retry
    private static boolean shouldRequest(boolean rationale) {
        int i = flowIndex + 29;
        flowState = i % 128;
        boolean result = false;
        // Without a rationale, the dialog is offered again only after a request timestamp was
        // written by onButton1Click or onDismiss.
        if (rationale || AppController.getSettings().contains("NotificationPermissionRequested")) {
            int retryCount = AppController.getSettings().getInt("NotificationPermissionRetryCount", 0);
            // With a rationale and no retry recorded yet, the dialog is shown with no time check.
            if (rationale && retryCount == 0) {
                return true;
            }
            // The wait doubles per retry, capped at eight times 43200: retryCount 0 or 1 gives
            // 43200, 2 gives 86400, 3 gives 172800, 4 or more gives 345600, compared with
            // TimeUtil.elapsedSince of the stored time. Without a rationale, only retry counts 0
            // to 2 reach this test.
            if (rationale || retryCount < 3) {
                if (TimeUtil.elapsedSince(AppController.getSettings().getLong("NotificationPermissionRequested", 0L))
                        > (1L << Math.min(Math.max(0, retryCount - 1), 3)) * 43200L) {
                    int i3 = flowIndex + 9;
                    flowState = i3 % 128;
                    int i5 = flowState + 115;
                    flowIndex = i5 % 128;
                    result = true;
                }
                return result;
            }
        }
        return false;
    }

    /**
     * Removes the timestamp and the retry count together, and only when the timestamp exists;
     * afterwards shouldRequest without a rationale returns false until a new timestamp is written.
     */
    private static void clearRequestState() {
        if (AppController.getSettings().contains("NotificationPermissionRequested")) {
            int i1 = flowState + 27;
            flowIndex = i1 % 128;
            AppController.getSettingsEditor().remove("NotificationPermissionRequested").remove("NotificationPermissionRetryCount").apply();
            int i3 = flowState + 23;
            flowIndex = i3 % 128;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        int i = flowState + 77;
        flowIndex = i % 128;
        super.onCreate(bundle);
        // Missing arguments or a missing flag leave showRationale false, so the dialog falls back
        // to the settings button.
        BaseBundle arguments = getArguments();
        boolean rationale = false;
        if (arguments != null) {
            int i2 = flowState + 59;
            flowIndex = i2 % 128;
            if (arguments.getBoolean("showRationale")) {
                int i3 = flowIndex + 25;
                flowState = i3 % 128;
                rationale = true;
            }
        }
        showRationale = rationale;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        int i = flowIndex + 17;
        flowState = i % 128;
        setTitle(2131820630, new Object[0]);
        setMessage(2131820628, new Object[0]);
        setFooter(2131820629, new Object[0]);
        alignLeft();
        int allowText;
        // The first button text depends on showRationale, which onCreate set from the arguments.
        if (showRationale) {
            int i3 = flowIndex + 37;
            flowState = i3 % 128;
            allowText = 2131820599;
            int i5 = flowIndex + 103;
            flowState = i5 % 128;
        } else {
            allowText = 2131820631;
            int i3 = flowState + 45;
            flowIndex = i3 % 128;
        }
        setButton1(allowText, 2131886326);
        setButton2(2131821578, 2131886346);
        return super.onCreateView(inflater, group, bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        int i = flowState + 97;
        flowIndex = i % 128;
        super.onViewCreated(view, bundle);
        // Touches outside do not close the dialog, so it closes through its buttons, back
        // navigation, onResume or onPermissionResult.
        requireDialog().setCanceledOnTouchOutside(false);
        int i2 = flowIndex + 123;
        flowState = i2 % 128;
        if (i2 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public void onResume() {
        int i = flowIndex + 29;
        flowState = i % 128;
        super.onResume();
        // Runs on every resume, including the return from the settings screen opened by the first
        // button: if notifications are now on, dialogId is set to -1 and the dialog closes itself.
        if (NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
            dialogId = -1;
            dismiss();
        }
        int i3 = flowState + 39;
        flowIndex = i3 % 128;
        if (i3 % 2 == 0) {
            int i4 = 59 / 0;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        int i = flowState + 117;
        flowIndex = i % 128;
        boolean enabled;
        if (i % 2 != 0) {
            enabled = NotificationManagerCompat.from(requireContext()).areNotificationsEnabled();
        } else {
            enabled = NotificationManagerCompat.from(requireContext()).areNotificationsEnabled();
            int length = ((Object[]) null).length;
        }
        // Enabled notifications clear the retry state; otherwise the current time and an
        // incremented retry count are stored for the back-off in shouldRequest.
        if (enabled) {
            int i3 = flowIndex + 115;
            flowState = i3 % 128;
            clearRequestState();
        } else {
            int retryCount = AppController.getSettings().getInt("NotificationPermissionRetryCount", 0);
            AppController.getSettingsEditor().putLong("NotificationPermissionRequested", TimeUtil.now())
                    .putInt("NotificationPermissionRetryCount", retryCount + 1).apply();
            int i4 = flowIndex + 41;
            flowState = i4 % 128;
        }
        super.onDismiss(dialogInterface);
        // Shows again the views hidden in onButton1Click before the API 33 permission prompt.
        if (Build.VERSION.SDK_INT >= 33) {
            ViewHelper.setDialogViewsVisible(getActivity(), true);
        }
    }

    @Override
    public final void onButton1Click() {
        int i = flowIndex + 71;
        flowState = i % 128;
        // Without a rationale, the app's notification settings page opens with flag 268435456
        // (FLAG_ACTIVITY_NEW_TASK) and the package name as EXTRA_APP_PACKAGE. The dialog stays
        // open so that onResume can close it.
        if (!showRationale) {
            startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").addFlags(268435456)
                    .putExtra("android.provider.extra.APP_PACKAGE", requireContext().getPackageName()));
            return;
        }
        int i2 = flowIndex + 63;
        flowState = i2 % 128;
        // Writes a zero timestamp only when none exists, so shouldRequest later sees a recorded
        // request while an existing time is kept.
        if (!AppController.getSettings().contains("NotificationPermissionRequested")) {
            AppController.getSettingsEditor().putLong("NotificationPermissionRequested", 0L).apply();
        }
        // On API 33 and up the dialog's views are hidden while the system prompt is up, and the
        // answer arrives with request code 0; older versions have no runtime notification
        // permission, so the dialog just closes.
        if (Build.VERSION.SDK_INT >= 33) {
            ViewHelper.setDialogViewsVisible(getActivity(), false);
            requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 0);
            return;
        }
        dismiss();
    }

    private void onPermissionResult(Boolean granted) {
        dismiss();
        if (granted.booleanValue()) {
            int i = flowState + 71;
            flowIndex = i % 128;
            clearRequestState();
            int i2 = flowState + 115;
            flowIndex = i2 % 128;
        }
    }

    // Decodes an obfuscated string and stores it in out[0]
    private static void decode(int seed, int offset, int length, byte mask, short shift, Object[] out) {
        DecodeState state = new DecodeState();
        StringBuilder builder = new StringBuilder();
        // IntCodec.combine turns length and lengthKey into the character count; a result of -1
        // means the count is read from the table instead, at a position derived from offset.
        int count = IntCodec.combine(length, lengthKey);
        boolean fromTable = count == -1;
        if (fromTable) {
            byte[] data = PermissionDialog.byteData;
            if (data != null) {
                int i4 = decodeState + 43;
                decodeIndex = i4 % 128;
                int size = data.length;
                byte[] bs = new byte[size];
                for (int j = 0; j < size; j++) {
                    int i6 = decodeIndex + 41;
                    decodeState = i6 % 128;
                    bs[j] = DecoderForms.decode(data[j]);
                }
                data = bs;
            }
            if (data != null) {
                int i4 = decodeIndex + 35;
                decodeState = i4 % 128;
                count = (byte) ((byte) (int) (PermissionDialog.byteData[IntCodec.combine(offset, offsetKey)] ^ 0xbc039894b228aef8L)
                        + (int) (lengthKey ^ 0xbc039894b228aef8L));
            } else {
                count = (short) ((short) (int) (shortData[(int) (offsetKey ^ 0xbc039894b228aef8L) + offset] ^ 0xbc039894b228aef8L)
                        + (int) (lengthKey ^ 0xbc039894b228aef8L));
            }
        }
        // A count of zero or less skips decoding and leaves an empty string in out[0].
        if (count > 0) {
            // Reading starts near the end of the entry and moves back one table entry per
            // character; the start is one higher when the count came from the table.
            int start = offset + count - 2 + (int) (offsetKey ^ 0xbc039894b228aef8L);
            int extra;
            if (fromTable) {
                extra = 1;
            } else {
                int i6 = decodeIndex + 5;
                decodeState = i6 % 128;
                extra = 0;
            }
            state.index = start + extra;
            ((StringBuilder) CharDecoder.appendFirst(state, seed, seedKey, builder)).append(state.current);
            state.last = state.current;
            byte[] data = PermissionDialog.byteData;
            if (data != null) {
                int size = data.length;
                byte[] bs = new byte[size];
                for (int j = 0; j < size; j++) {
                    bs[j] = (byte) (int) (data[j] ^ 0xbc039894b228aef8L);
                }
                data = bs;
            }
            boolean useBytes = data != null;
            state.count = 1;
            while (state.count < count) {
                if (useBytes) {
                    byte b1 = (byte) (int) (PermissionDialog.byteData[state.index--] ^ 0xbc039894b228aef8L);
                    state.current = (char) (state.last + ((byte) (b1 + shift) ^ mask));
                    int i8 = decodeIndex + 47;
                    decodeState = i8 % 128;
                } else {
                    short s1 = (short) (int) (shortData[state.index--] ^ 0xbc039894b228aef8L);
                    state.current = (char) (state.last + ((short) (s1 + shift) ^ mask));
                }
                builder.append(state.current);
                state.last = state.current;
                state.count++;
            }
        }
        out[0] = builder.toString();
    }

    /**
     * Called from the static initializer before any decode; decode reads this table by position,
     * so its length and order must stay as they are.
     */
    static void initDecoderData() {
        byteData = new byte[]{-4, -5, 6, 5, -38, 26, 7, -2, 14, -8, -14, 4, 3, -11, -19, 26, 7, -2, 13, -21, 6, 2, -5, 5, 13,
                -3, -39, -8};
        lengthKey = -1305956628;
        offsetKey = -143807506;
        seedKey = -1037478720;
    }
}
