/*
 * Handles the user's request to quit the VPN app. requestQuit sends the user to the system VPN
 * settings when the controller reports isSystemManaged, shows this confirmation dialog when the
 * VPN is enabled, and otherwise quits at once; confirming in the dialog runs the same quit
 * routine. quit records the choice in settings, logs an analytics event, turns the VPN off with
 * the userQuit reason, closes the task and clears notifications. Each path needs
 * AppContext.appCore to be set and throws otherwise.
 */
package app.vpn;

import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import androidx.fragment.app.FragmentActivity;

public class QuitDialog extends MessageDialog {
    // Counters that drive the opaque branches in decode()
    private static int decodeState;
    private static int decodeIndex = 1;
    // Counters that drive the opaque branches elsewhere in this class
    private static int flowState;
    private static short[] shortData;
    private static int flowIndex = 1;
    /**
     * Table and keys read only by decode; entries are looked up by position, so their order
     * matters.
     */
    private static byte[] byteData = {8, 33, 17, -8};
    private static int lengthKey = -1305956715;
    private static int offsetKey = 1286369165;
    private static int seedKey = -1228179002;

    /**
     * If the controller asks for VPN settings, only those open. An enabled controller gets a
     * confirmation dialog first; otherwise the app quits at once. Throws when
     * AppContext.appCore is null.
     */
    public static void requestQuit(FragmentActivity activity) {
        Events controller = AppContext.appCore;
        if (controller == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        int i1 = flowIndex + 107;
        flowState = i1 % 128;
        boolean openSettings;
        if (i1 % 2 != 0) {
            openSettings = controller.isSystemManaged();
            int length = ((Object[]) null).length;
        } else {
            openSettings = controller.isSystemManaged();
        }
        if (openSettings) {
            int i2 = flowIndex + 49;
            flowState = i2 % 128;
            VpnHelper.openVpnSettings(activity);
            return;
        }
        // The controller is read again from AppContext.appCore, with its own null check, before
        // isEnabled is asked.
        Events current = AppContext.appCore;
        if (current == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        if (current.isEnabled()) {
            new QuitDialog().handleEvent(activity);
            return;
        }
        quit(activity);
    }

    public QuitDialog() {
        // Buttons are set in every case. The text depends on whether the VPN is enabled when the
        // dialog is built: enabled gives only a title, disabled gives a title and a message.
        // requestQuit builds it only while enabled.
        setButton1(2131820852, 2131886326);
        setButton2(2131820828, 2131886259);
        Events controller = AppContext.appCore;
        if (controller == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        if (controller.isEnabled()) {
            int i = flowState + 11;
            flowIndex = i % 128;
            setTitle(2131821636, new Object[0]);
            int i2 = flowIndex + 91;
            flowState = i2 % 128;
            if (i2 % 2 != 0) {
                ((Object) null).hashCode();
            }
            return;
        }
        setTitle(2131820711, new Object[0]);
        setMessage(2131820710, new Object[0]);
        int i = flowState + 63;
        flowIndex = i % 128;
    }

    @Override
    public final void onButton1Click() {
        int i = flowIndex + 1;
        flowState = i % 128;
        // quit runs after the inherited click handling and uses the dialog's current activity.
        super.onButton1Click();
        quit(getActivity());
        int i3 = flowState + 95;
        flowIndex = i3 % 128;
    }

    private static void quit(FragmentActivity activity) {
        // The UserQuit flag is written before the VPN is turned off; apply queues the write
        // asynchronously.
        AppController.getSettingsEditor().putBoolean("UserQuit", true).apply();
        // These platform calls produce decode's inputs; the decoded string is the name of the
        // analytics event logged next.
        int i = -82040525 - Color.red(0);
        int i1 = (android.os.Process.myTid() >> 22) + 24854155;
        int i2 = -105 - View.resolveSizeAndState(0, 0, 0);
        byte b = (byte) TextUtils.indexOf("", "", 0);
        short s = (short) (27 - Drawable.resolveOpacity(0, 0));
        Object[] result = new Object[1];
        decode(i, i1, i2, b, s, result);
        AnalyticsCore.logEvent(((String) result[0]).intern());
        VpnClient controller = AppContext.appCore;
        if (controller == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        int i3 = flowState + 91;
        flowIndex = i3 % 128;
        int i5 = flowIndex + 119;
        flowState = i5 % 128;
        // Stops the VPN with the userQuit reason, then removes the task from recents and cancels
        // every notification the app has posted.
        controller.setEnabled(false, VpnClient.DisconnectReason.userQuit);
        activity.finishAndRemoveTask();
        ((NotificationManager) activity.getSystemService("notification")).cancelAll();
    }

    // Decodes an obfuscated string and stores it in out[0]
    private static void decode(int seed, int offset, int length, byte mask, short shift, Object[] out) {
        DecodeState state = new DecodeState();
        StringBuilder builder = new StringBuilder();
        // Works like the decoder in PermissionDialog over this class's table and keys: the count
        // comes from IntCodec.combine, or from the table when that yields -1. A count of zero or
        // less leaves an empty string.
        int count = IntCodec.combine(length, lengthKey);
        boolean fromTable = count == -1;
        if (fromTable) {
            int i4 = decodeIndex + 113;
            decodeState = i4 % 128;
            byte[] data = QuitDialog.byteData;
            if (data != null) {
                int size = data.length;
                byte[] bs = new byte[size];
                for (int j = 0; j < size; j++) {
                    bs[j] = DecoderForms.decode(data[j]);
                }
                data = bs;
            }
            if (data != null) {
                byte b1 = (byte) (int) (QuitDialog.byteData[IntCodec.combine(offset, offsetKey)] ^ 0xbc039894b228aef8L);
                count = (byte) (b1 + (int) (lengthKey ^ 0xbc039894b228aef8L));
            } else {
                count = (short) ((short) (int) (shortData[(int) (offsetKey ^ 0xbc039894b228aef8L) + offset] ^ 0xbc039894b228aef8L)
                        + (int) (lengthKey ^ 0xbc039894b228aef8L));
            }
        }
        if (count > 0) {
            int start = offset + count - 2 + (int) (offsetKey ^ 0xbc039894b228aef8L);
            int extra;
            // When the count came from the table, the parity of decodeIndex decides whether the
            // start position moves up by one.
            if (fromTable) {
                int i6 = decodeIndex + 99;
                decodeState = i6 % 128;
                if (i6 % 2 == 0) {
                    extra = 1;
                } else {
                    extra = 0;
                }
            } else {
                extra = 0;
            }
            state.index = start + extra;
            ((StringBuilder) CharDecoder.appendFirst(state, seed, seedKey, builder)).append(state.current);
            state.last = state.current;
            byte[] data = QuitDialog.byteData;
            if (data != null) {
                int size = data.length;
                byte[] bs = new byte[size];
                for (int j = 0; j < size; j++) {
                    int i7 = decodeState + 117;
                    decodeIndex = i7 % 128;
                    bs[j] = (byte) (int) (data[j] ^ 0xbc039894b228aef8L);
                }
                data = bs;
            }
            boolean useBytes;
            if (data != null) {
                useBytes = true;
            } else {
                int i7 = decodeIndex + 19;
                decodeState = i7 % 128;
                useBytes = false;
            }
            state.count = 1;
            while (state.count < count) {
                if (useBytes) {
                    int i7 = decodeIndex + 117;
                    decodeState = i7 % 128;
                    char previous;
                    int step;
                    // The parity of decodeIndex picks how each step is formed from the table
                    // entry, shift and mask. The step is added to the previous character, so each
                    // character builds on the one before it.
                    if (i7 % 2 == 0) {
                        byte b2 = (byte) (int) (QuitDialog.byteData[state.index--] ^ 0xbc039894b228aef8L);
                        previous = state.last;
                        step = (byte) (b2 + shift) ^ mask;
                    } else {
                        byte[] bytes = QuitDialog.byteData;
                        int index = state.index;
                        state.index = index >>> 1;
                        byte b2 = (byte) (int) (bytes[index] * -4898904205237375240L);
                        previous = state.last;
                        step = (byte) (b2 >>> shift) & mask;
                    }
                    state.current = (char) (previous + step);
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
}
