/*
 * Callback that receives a human-readable stats text from the trackers view. Non-empty text is
 * passed to the owning activity through access$200. Empty text instead logs "Statistics not
 * available" at level 5 through AppLog.sink, using a tag built by decodeText; nothing is logged
 * when no sink is set. The static fields are shared counters and the key that decodeText uses.
 */
package app.vpn;

import android.graphics.ImageFormat;
import android.text.TextUtils;

import com.telteno.clp.protlog.CLPTrackersView;

final class TrackerMapActivity$1 implements CLPTrackersView.HumanReadableTextStatsCallback {
    private TrackerMapActivity owner;
    private static int stateA = 0;
    private static int stateB = 1;
    private static int flagB = 1;
    private static int stateC = 0;
    private static int key = 1434181292;

    TrackerMapActivity$1(TrackerMapActivity trackerMapActivity) {
        try {
            this.owner = trackerMapActivity;
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override // com.telteno.clp.protlog.CLPTrackersView.HumanReadableTextStatsCallback
    public final void onHumanReadableTextStats(String str) {
        int next = flagB + 107;
        stateC = next % 128;
        int parity = next % 2;
        boolean isEmpty = TextUtils.isEmpty(str);
        // b stays 53 for non-empty text and becomes 67 for null or empty text; only 53 forwards
        // the text.
        int b = 53;
        if (isEmpty) {
            b = 67;
        }
        if (b == 53) {
            TrackerMapActivity.access$200(owner, str);
            int i2 = flagB + 59;
            stateC = i2 % 128;
            int r1 = i2 % 2;
            return;
        }
        int i3 = flagB + 117;
        stateC = i3 % 128;
        int r2 = i3 % 2;
        char[] encoded = {};
        int q = 204 - ImageFormat.getBitsPerPixel(0);
        int offsetAfter = TextUtils.getOffsetAfter("", 0);
        int i = 7 + offsetAfter;
        int indexOf = TextUtils.indexOf("", "", 0, 0) + 21;
        Object[] objArr = new Object[1];
        decodeText(false, encoded, q, i, indexOf, objArr);
        String str2 = ((String) objArr[0]).intern();
        AppLog.LogSink logSink = AppLog.sink;
        boolean hasSink = false;
        if (logSink != null) {
            hasSink = true;
        }
        if (hasSink) {
            logSink.log(5, str2, "Statistics not available");
        }
    }

    /**
     * Reads the first len chars of encoded. Each char is shifted by key1 and then mapped with
     * DecoderForms.q using the static key. The whole array is then rotated left by shift and
     * finally reversed if flag is set, and the string is written to out[0].
     */
    private static void decodeText(boolean flag, char[] encoded, int key1, int shift, int len, Object[] out) {
        DecodeState5 cursor = new DecodeState5();
        char[] result = new char[len];
        cursor.index = 0;
        while (cursor.index < len) {
            int next = stateA + 49;
            stateB = next % 128;
            int parity = next % 2;
            cursor.value = encoded[cursor.index];
            result[cursor.index] = (char) (key1 + cursor.value);
            result[cursor.index] = DecoderForms.q(result[cursor.index], TrackerMapActivity$1.key);
            Advancer.advance(cursor, cursor);
        }
        if (shift > 0) {
            cursor.shift = shift;
            char[] tmp = new char[len];
            System.arraycopy(result, 0, tmp, 0, len);
            // Left rotation: with len 4 and shift 1, "abcd" becomes "bcda".
            System.arraycopy(tmp, 0, result, len - cursor.shift, cursor.shift);
            System.arraycopy(tmp, cursor.shift, result, 0, len - cursor.shift);
        }
        if (flag) {
            int next2 = stateA + 5;
            stateB = next2 % 128;
            int parity2 = next2 % 2;
            char[] reversed = new char[len];
            cursor.index = 0;
            while (cursor.index < len) {
                reversed[cursor.index] = result[(len - cursor.index) - 1];
                Advancer.advance(cursor, cursor);
            }
            result = reversed;
        }
        String value = new String(result);
        int next3 = stateA + 57;
        stateB = next3 % 128;
        int parity3 = next3 % 2;
        out[0] = value;
    }
}
