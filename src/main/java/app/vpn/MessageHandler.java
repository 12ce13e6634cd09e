/*
 * Runs on the given Looper and handles message code 1 for a WatchdogService2 owner. It stores the
 * message's payload on the owner, asks the owner to send, and reports to the callback whether a
 * request now exists. Other codes go to Handler's default handling. A local decode, built from 16
 * mixing rounds over char pairs, supplies the log tag and text.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewConfiguration;

final class MessageHandler extends Handler {
    private static int counter;
    private static int counterAlt = 1;
    /**
     * Fixed key chars that decode mixes into each round: keyD and keyG into the second char, keyC
     * and keyE into the first.
     */
    private static char keyC = 60787;
    private static char keyD = 18120;
    private static char keyE = 6221;
    private static char keyG = 7725;
    private static int hashState;
    private static int keyIndex = 1;
    private WatchdogService2 owner;
    private WatchdogService2.Callback callback;

    MessageHandler(WatchdogService2 owner, Looper looper, WatchdogService2.Callback callback2) {
        super(looper);
        this.owner = owner;
        callback = callback2;
    }

    @Override
    public final void handleMessage(Message msg) {
        boolean available = true;
        // Only what == 1 is handled here; any other code reaches super.handleMessage at the end.
        if ((msg.what != 1 ? 'C' : '9') != 'C') {
            int i = keyIndex + 87;
            hashState = i % 128;
            int i1 = i % 2;
            Object[] objArr = new Object[1];
            decode(new char[]{}, 11 - (ViewConfiguration.getTouchSlop() >> 8), objArr);
            String tag = ((String) objArr[0]).intern();
            Object[] objArr2 = new Object[1];
            decode(new char[]{}, (ViewConfiguration.getPressedStateDuration() >> 16) + 18, objArr2);
            String text = ((String) objArr2[0]).intern();
            AppLog.LogSink logSink = AppLog.sink;
            if (logSink != null) {
                logSink.log(3, tag, text);
            }
            // msg.obj must be a WatchdogService2.Payload or the cast throws ClassCastException;
            // setPayload runs before send so that send sees the new payload.
            WatchdogService2.setPayload(this.owner, (WatchdogService2.Payload) msg.obj);
            WatchdogService2.send(this.owner);
            // available stays true unless getRequest returns null after send, and the callback
            // gets that flag for every what == 1 message.
            if ((WatchdogService2.getRequest(this.owner) == null ? 'Y' : '=') != '=') {
                int i3 = hashState + 51;
                keyIndex = i3 % 128;
                available = false;
            }
            this.callback.onResult(available);
            return;
        }
        super.handleMessage(msg);
    }

    // Decodes an obfuscated string of the given length into retArray[0].
    private static void decode(char[] array, int key, Object[] retArray) {
        // An empty array gives the empty string, and every call here passes one.
        if (array.length == 0) { retArray[0] = ""; return; }
        CharState state = new CharState();
        char[] buffer = new char[array.length];
        state.index = 0;
        char[] buffer2 = new char[2];
        // Works on two chars per step, so index + 1 must stay in range and the array must hold
        // whole pairs.
        while (state.index < array.length) {
            int i = counterAlt + 99;
            counter = i % 128;
            int i2 = 0;
            if (!(i % 2 != 0)) {
                buffer2[0] = array[state.index];
                buffer2[1] = array[state.index + 1];
            } else {
                i2 = 1;
                buffer2[1] = array[state.index];
                buffer2[0] = array[state.index - 1];
            }
            // round starts at 58224 and drops by 40503 on each of the 16 passes: 17721 after one
            // pass, -22782 after two.
            int round = 58224;
            while ((i2 >= 16 ? 'X' : ' ') != 'X') {
                int i5 = counter + 79;
                counterAlt = i5 % 128;
                int i6 = i5 % 2;
                CharMixer charMixer = null;
                buffer2[1] = charMixer.mix(buffer2[1], buffer2[0] + round ^ (buffer2[0] << 4) + (char) (int) (keyD ^ 0x92aded83ff4ca3beL), buffer2[0] >>> 5, keyG);
                buffer2[0] = charMixer.mix(buffer2[0], buffer2[1] + round ^ (buffer2[1] << 4) + (char) (int) (keyC ^ 0x92aded83ff4ca3beL), buffer2[1] >>> 5, keyE);
                round -= 40503;
                i2++;
            }
            buffer[state.index] = buffer2[0];
            buffer[state.index + 1] = buffer2[1];
            PairStepper.advance(state, state);
        }
        // key is the output length: only the first key decoded chars become the string, and the
        // rest are dropped.
        retArray[0] = new String(buffer, 0, key);
    }
}
