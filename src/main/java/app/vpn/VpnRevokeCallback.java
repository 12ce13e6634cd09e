/*
 * Handles the watcher's callback after a system-initiated disconnect. When a matching network
 * becomes available, it stops watching. If the VPN manager is not enabled, it logs the seconds
 * since the disconnect and reports that delay to the tracker when it is at most two minutes. The
 * log tag comes from decodeChars, which offsets and transforms a character array, rotates it, and
 * can reverse it.
 */
package app.vpn;

import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;
import android.view.ViewConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

final class VpnRevokeCallback extends ConnectivityManager.NetworkCallback {
    private NetworkMonitor.TunnelController controller;

    VpnRevokeCallback(NetworkMonitor.TunnelController tunnelController) {
        this.controller = tunnelController;
    }

    @Override
    public final void onAvailable(Network network) {
        int i = callSeqHead + 65;
        callSeqTail = i % 128;
        int r = i % 2;
        // Unregistered before any early return, so every path below leaves the watcher disarmed.
        this.controller.networkWatcher.unregister();
        // When the manager reports enabled, nothing is logged or sent.
        if (VpnManager2.getInstance().isEnabled()) {
            return;
        }
        // Integer division truncates, so a value of 45500 from elapsedSince becomes 45.
        long elapsedSince = TimeUtil.elapsedSince(this.controller.disconnectTime) / 1000L;
        StringBuilder builder = new StringBuilder().append("Another app started tunneling: ").append(elapsedSince);
        Object[] out = new Object[1];
        decodeChars(true, new char[]{}, View.MeasureSpec.makeMeasureSpec(0, 0) + 189, 10 - Drawable.resolveOpacity(0, 0), 18 - (ViewConfiguration.getKeyRepeatTimeout() >> 16), out);
        String tag = ((String) out[0]).intern();
        String message = builder.toString();
        AppLog.LogSink logSink = AppLog.sink;
        if (logSink != null) {
            logSink.log(3, tag, message);
        }
        // The boundary is inclusive: a delay of 120 is reported, while 121 is not.
        if (elapsedSince <= 120L) {
            try {
                AppController.getTracker().sendEvent("vpninfo:tun-after-revoke", new JSONObject().put("delay", elapsedSince), false);
            } catch (JSONException e) {
                // A JSONException while building the payload drops the event without logging.
                return;
            }
            int a = callSeqTail + 53;
            callSeqHead = a % 128;
            int r2 = a % 2;
        }
    }

    /**
     * Builds out[0] in three passes. Each char is offset and combined with xorKey, then the array
     * is rotated by mod, then it is reversed when reverse is true.
     */
    private static void decodeChars(boolean reverse, char[] chars, int off, int mod, int length, Object[] out) {
        DecodeState5 state = new DecodeState5();
        char[] chars2 = new char[length];
        state.index = 0;
        while (state.index < length) {
            int i = decodeTail + 125;
            decodeHead = i % 128;
            int r = i % 2;
            state.current = chars[state.index];
            chars2[state.index] = (char) (state.current + off);
            chars2[state.index] = DecoderForms.q(chars2[state.index], xorKey);
            DecodeStep.next(state, state);
            int i2 = decodeHead + 43;
            decodeTail = i2 % 128;
            int r3 = i2 % 2;
        }
        // Rotate right by the given count.
        if (mod > 0) {
            // With mod 2, the array a b c d e becomes c d e a b, because the first mod characters
            // move to the end; mod above length makes arraycopy throw.
            state.shift = mod;
            char[] chars1 = new char[length];
            System.arraycopy(chars2, 0, chars1, 0, length);
            System.arraycopy(chars1, 0, chars2, length - state.shift, state.shift);
            System.arraycopy(chars1, state.shift, chars2, 0, length - state.shift);
        }
        // Reversal runs last, so it applies to the already rotated array.
        if (reverse) {
            char[] chars1 = new char[length];
            state.index = 0;
            while (state.index < length) {
                chars1[state.index] = chars2[length - state.index - 1];
                DecodeStep.next(state, state);
            }
            chars2 = chars1;
        }
        out[0] = new String(chars2);
    }
    private static int xorKey = 1434181265;
    private static int decodeHead = 0;
    private static int decodeTail = 1;
    private static int callSeqHead = 0;
    private static int callSeqTail = 1;
}
