/*
 * Receiver that logs each broadcast action it gets through AppLog's sink and sets a static flag
 * when the boot-completed action arrives; isBootCompleted reports that flag. The log tag comes
 * from decode, which runs two-char blocks through 16 mixing rounds keyed by the four chars that
 * initKeys sets. The static initializer calls initKeys, so the keys are in place before any decode
 * runs.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

public class BootReceiver extends BroadcastReceiver {
    private static int decodeCounter;
    private static int decodeToggle = 1;
    private static char key2;
    private static char key0;
    private static char key1;
    /**
     * Only onReceive writes this, and only to true, so once set it stays set for the life of the
     * process; it is not persisted anywhere.
     */
    private static boolean bootCompleted;
    private static char key3;
    private static int flowToggle = 1;
    private static int flowCounter;

    public static boolean isBootCompleted() {
        int i = flowToggle + 39;
        flowCounter = i % 128;
        if (!(i % 2 != 0)) {
            return bootCompleted;
        }
        boolean z = bootCompleted;
        int i2 = 40 / 0;
        return z;
    }

    static {
        initKeys();
        View.MeasureSpec.getSize(0);
        int i = flowToggle + 19;
        flowCounter = i % 128;
        if (i % 2 != 0) {
            int i2 = 0 / 0;
        }
    }

    public void onReceive(Context context, Intent intent) {
        String str;
        String str2;
        int i = flowToggle + 77;
        flowCounter = i % 128;
        if (i % 2 != 0) {
            str = intent.getAction();
            char[] cArr = {};
            Object[] objArr = new Object[1];
            decode(cArr, 30 % TextUtils.indexOf("", "", 0), objArr);
            str2 = ((String) objArr[0]).intern();
        } else {
            str = intent.getAction();
            char[] cArr = {};
            Object[] objArr = new Object[1];
            decode(cArr, 19 - TextUtils.indexOf("", "", 0), objArr);
            str2 = ((String) objArr[0]).intern();
        }
        // Same single read of the shared sink as AppLog.log; the line goes out at level 3
        // (Log.DEBUG) with the action as the message.
        AppLog.LogSink logSink = AppLog.sink;
        if (logSink != null) {
            int i2 = flowCounter + 55;
            flowToggle = i2 % 128;
            int i3 = i2 % 2;
            logSink.log(3, str2, str);
        }
        // Calling equals on the constant keeps a null action from throwing; it just leaves the
        // flag unchanged.
        if ("android.intent.action.BOOT_COMPLETED".equals(str)) {
            bootCompleted = true;
            int i4 = flowToggle + 25;
            flowCounter = i4 % 128;
            int i5 = i4 % 2;
        }
    }

    // Sets the key parts used by decode.
    static void initKeys() {
        key3 = '\u6dcd';
        key0 = '\ucb04';
        key2 = '\uafde';
        key1 = '\uceee';
    }

    // Decodes an obfuscated string and stores it in objArr[0].
    private static void decode(char[] cArr, int i, Object[] objArr) {
        if (cArr.length == 0) { objArr[0] = ""; return; }
        BlockDecodeState state = new BlockDecodeState();
        char[] cArr2 = new char[cArr.length];
        state.index = 0;
        char[] cArr3 = new char[2];
        int i2 = decodeCounter + 115;
        decodeToggle = i2 % 128;
        int i3 = i2 % 2;
        while (state.index < cArr.length) {
            int i4 = decodeCounter + 13;
            decodeToggle = i4 % 128;
            int i5 = i4 % 2;
            cArr3[0] = cArr[state.index];
            cArr3[1] = cArr[state.index + 1];
            // The round sum starts at this value and drops by a fixed step after each of the 16
            // rounds. Each round updates the second char from the first, then the first from the
            // updated second, so the order of the two mixRound lines matters.
            int i6 = 58224;
            for (int i7 = 0; i7 < 16; i7++) {
                int i8 = decodeCounter + 47;
                decodeToggle = i8 % 128;
                int i9 = i8 % 2;
                cArr3[1] = ((CipherUtil.CipherImpl) null).mixRound(cArr3[1], cArr3[0] + i6 ^ (cArr3[0] << 4) + (char) (int) (key0 ^ 0x92aded83ff4ca3beL), cArr3[0] >>> 5, key1);
                cArr3[0] = ((CipherUtil.CipherImpl) null).mixRound(cArr3[0], cArr3[1] + i6 ^ (cArr3[1] << 4) + (char) (int) (key2 ^ 0x92aded83ff4ca3beL), cArr3[1] >>> 5, key3);
                i6 -= 40503;
                int i10 = decodeToggle + 35;
                decodeCounter = i10 % 128;
                int i11 = i10 % 2;
            }
            cArr2[state.index] = cArr3[0];
            cArr2[state.index + 1] = cArr3[1];
            ProfileIdCreator.advance(state, state);
        }
        // Only the first i chars of the output become the string, so i must lie between 0 and
        // cArr.length or the String constructor throws.
        String str = new String(cArr2, 0, i);
        int i12 = decodeToggle + 25;
        decodeCounter = i12 % 128;
        if (i12 % 2 != 0) {
            int i13 = 8 / 0;
        }
        objArr[0] = str;
    }
}
