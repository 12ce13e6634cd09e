/*
 * Handles the result code a VPN consent prompt sends back and updates Base to match. Each result
 * first detaches Base's activity lifecycle callbacks if they are still registered, then logs the
 * code at level 3. Code -1 calls Base.handleVpnOn while the VPN status is enabled and otherwise
 * only logs a level 5 warning. Code 3 with the status enabled calls handleVpnOn only for a long
 * enough "duration". Every other case sets the status to disabled with reason consentPrompt, and
 * codes 2 and 4 also report an error to the split-tunnel controller. The private decode method
 * builds the log tags from encoded char arrays.
 */
package app.vpn;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import app.vpn.AppLog.LogSink;
import app.vpn.Events.SplitTunnelController.ExclusionError;
import app.vpn.VpnClient.DisconnectReason;

final class ConsentReceiver extends ResultReceiver {
    // Control-flow counters; they only ever take the parities the live branches expect
    private static int decodeCounterA;
    private static int decodeCounterB = 1;
    private static int counterA;
    private static char gridKey = '\ub3ef';
    private static int counterB = 1;
    private static char[] alphabet = {};
    private Base base;

    ConsentReceiver(Base base, Handler handler) {
        super(handler);
        this.base = base;
    }

    @Override
    protected final void onReceiveResult(int resultCode, Bundle resultData) {
        // Clearing the field after unregistering means a later result finds it null and skips the
        // unregister call.
        if (base.lifecycleCallbacks != null) {
            int next = counterB + 19;
            counterA = next % 128;
            if (next % 2 != 0) {
                base.getApplication().unregisterActivityLifecycleCallbacks(base.lifecycleCallbacks);
                base.lifecycleCallbacks = null;
                int unreachable = 54 / 0;
            } else {
                base.getApplication().unregisterActivityLifecycleCallbacks(base.lifecycleCallbacks);
                base.lifecycleCallbacks = null;
            }
        }
        StringBuilder message = new StringBuilder().append("consent result: ").append(resultCode);
        long keyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        // The tag length is 15 minus the sign of the global action key timeout, so a positive
        // timeout gives 14 and a zero timeout gives 15.
        int tagLength = 15 - (keyTimeout < 0L ? -1 : keyTimeout == 0L ? 0 : 1);
        long uptime = SystemClock.elapsedRealtime();
        // The same sign rule applies to the elapsed realtime, so a running clock gives a shift of
        // 79.
        byte tagShift = (byte) (80 - (uptime < 0L ? -1 : uptime == 0L ? 0 : 1));
        char[] encodedTag = {};
        Object[] result = new Object[1];
        decode(tagLength, tagShift, encodedTag, result);
        String tag = ((String) result[0]).intern();
        String text = message.toString();
        // The sink is read once into a local so that the null check and the log call act on the
        // same sink.
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, tag, text);
        }

        // Code -1 means consent was given, but the VPN is started only if its status is still
        // enabled.
        if (resultCode == -1) {
            int next = counterA + 43;
            counterB = next % 128;
            if (Base.getVpnStatus().isEnabled()) {
                base.handleVpnOn();
                return;
            }
            // TextUtils.lastIndexOf on an empty string finds nothing and returns -1, so the length
            // is 14.
            int warnTagLength = TextUtils.lastIndexOf("", '0', 0, 0) + 15;
            double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
            // Converting 0 quarter-seconds gives 0.0 degrees, so its sign adds nothing and the
            // shift is 79.
            byte warnTagShift = (byte) ((degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1) + 79);
            char[] encodedWarnTag = {};
            Object[] warnResult = new Object[1];
            decode(warnTagLength, warnTagShift, encodedWarnTag, warnResult);
            String warnTag = ((String) warnResult[0]).intern();
            AppLog.LogSink warnSink = AppLog.sink;
            if (warnSink != null) {
                int step = counterB + 79;
                counterA = step % 128;
                warnSink.log(5, warnTag, "consent given but vpn off, ignoring");
            }
            return;
        }

        // With code 3 and the VPN enabled, the method always returns from inside this block and
        // never reaches the disable step.
        if (resultCode == 3) {
            int step = counterB + 27;
            counterA = step % 128;
            boolean connected;
            if (step % 2 != 0) {
                connected = Base.getVpnStatus().isEnabled();
                int unreachable = 54 / 0;
            } else {
                connected = Base.getVpnStatus().isEnabled();
            }
            // Without a running VPN this falls through to the refusal handling below
            if (connected) {
                int check = counterB + 77;
                counterA = check % 128;
                if (check % 2 != 0) {
                    int unreachable = 68 / 0;
                }
                // A null bundle returns at once and leaves the VPN status as it is.
                if (resultData == null) {
                    return;
                }
                // Bundle.getLong returns 0 for a missing key, so a bundle without "duration" does
                // nothing, as does one with 1000; a value of 1500 starts the VPN.
                if (resultData.getLong("duration") > 1000L) {
                    int next = counterA + 9;
                    counterB = next % 128;
                    base.handleVpnOn();
                }
                return;
            }
        }

        // This step runs for any code other than -1, and for code 3 while the VPN is not enabled.
        Base.getVpnStatus().setEnabled(false, DisconnectReason.consentPrompt);
        if (resultCode == 2) {
            // Code 2 also reports that an always-on VPN app blocked the tunnel.
            Base.tunnelController.reportError(ExclusionError.BLOCKED_BY_ALWAYS_ON_VPN_APP);
            int next = counterA + 111;
            counterB = next % 128;
            if (next % 2 == 0) {
                ((Object) null).hashCode();
            }
            return;
        }
        if (resultCode == 4) {
            // Code 4 also reports that a device admin blocked the tunnel.
            Base.tunnelController.reportError(ExclusionError.BLOCKED_BY_DEVICE_ADMIN);
            int next = counterB + 59;
            counterA = next % 128;
        }
    }

    // Decodes an obfuscated string of the given length into out[0]
    private static void decode(int length, byte shift, char[] encoded, Object[] out) {
        // An empty encoded array returns at once, before the grid is built.
        if (encoded.length == 0) { out[0] = ""; return; }
        PairCipherState state = new PairCipherState();
        char[] source = alphabet;
        char[] grid;
        // The grid is the unmasked alphabet, stored row by row; if the alphabet is null, the grid
        // is left null.
        if (source != null) {
            int size = source.length;
            grid = new char[size];
            int index = 0;
            while (index < size) {
                int step = decodeCounterA + 15;
                decodeCounterB = step % 128;
                if (step % 2 == 0) {
                    grid[index] = CharCodec.unmask(source[index]);
                    index <<= 1;
                    continue;
                }
                grid[index] = CharCodec.unmask(source[index]);
                index++;
            }
        } else {
            grid = source;
        }
        // The unmasked gridKey is the row width, so a cell at row r and column c sits at index r *
        // width + c.
        char width = CharCodec.unmask(gridKey);
        char[] chars = new char[length];
        int pairEnd;
        // With an odd length, the last char has no partner and is only shifted. For length 5,
        // pairEnd is 4 and chars[4] = encoded[4] - shift, while indices 0 to 3 are decoded as
        // pairs.
        if (length % 2 != 0) {
            pairEnd = length - 1;
            chars[pairEnd] = (char) (encoded[pairEnd] - shift);
        } else {
            pairEnd = length;
        }
        if (pairEnd > 1) {
            state.index = 0;
            while (state.index < pairEnd) {
                state.first = encoded[state.index];
                state.second = encoded[state.index + 1];
                // A pair of two equal chars is decoded by subtracting the shift from each char,
                // without using the grid.
                if (state.first != state.second) {
                    // GridLocator fills in the row and column of both chars before the three grid
                    // cases are tested.
                    if (GridLocator.locate(state, state, width, state, state, width, state, state, width, state, state, width, state) == state.secondCol) {
                        int firstIndex = GridShifter.shiftedIndex(state, state, width, width, state, state, width, width, state, width, state);
                        int secondIndex = state.secondRow * width + state.secondCol;
                        chars[state.index] = grid[firstIndex];
                        chars[state.index + 1] = grid[secondIndex];
                    } else if (state.firstRow == state.secondRow) {
                        state.firstCol = (state.firstCol + width - 1) % width;
                        state.secondCol = (state.secondCol + width - 1) % width;
                        int firstIndex = state.firstRow * width + state.firstCol;
                        int secondIndex = state.secondRow * width + state.secondCol;
                        chars[state.index] = grid[firstIndex];
                        chars[state.index + 1] = grid[secondIndex];
                        int step = decodeCounterB + 9;
                        decodeCounterA = step % 128;
                    } else {
                        int firstIndex = state.firstRow * width + state.secondCol;
                        int secondIndex = state.secondRow * width + state.firstCol;
                        chars[state.index] = grid[firstIndex];
                        chars[state.index + 1] = grid[secondIndex];
                    }
                } else {
                    chars[state.index] = (char) (state.first - shift);
                    chars[state.index + 1] = (char) (state.second - shift);
                }
                state.index += 2;
                int step = decodeCounterB + 121;
                decodeCounterA = step % 128;
            }
        }
        // The XOR with 0x359a runs over every output char, including the unpaired last one, as the
        // final step.
        for (int i = 0; i < length; i++) {
            int step = decodeCounterA + 71;
            decodeCounterB = step % 128;
            chars[i] ^= 0x359a;
        }
        out[0] = new String(chars);
    }
}
