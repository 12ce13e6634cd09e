/*
 * Obtains the user's VpnService consent without drawing any UI of its own and reports the outcome
 * as an int code to the ResultReceiver carried in the launch intent. launch starts it in a new
 * task; onCreate keeps one live instance through activeInstance, then either calls requestConsent
 * at once or, while the keyguard restricts input, waits for USER_PRESENT first. requestConsent
 * calls VpnService.prepare and, when that returns an intent, starts the system dialog with request
 * code 1313; onActivityResult turns the dialog's answer into a code. sendResult delivers at most
 * one code per instance, and a VPN state listener finishes the activity once the state is not
 * connecting.
 */
package app.vpn;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.UserManager;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.telteno.fs3d.ByteMixer;

public class VpnConsentActivity extends Activity
        implements SessionTimer.StateListener {
    private static int stateCounterA = 1;
    /**
     * These three key fields are set by initKeys from the static initializer and are XORed into
     * every char that decodeString produces.
     */
    private static char xorKeyChar;
    private static int xorKeyInt;
    private static long xorKeyLong;
    /**
     * Holds the most recently created instance; onCreate finishes any earlier one, and onDestroy
     * clears the field only if it still points to itself.
     */
    private static VpnConsentActivity activeInstance;
    /**
     * Set only when the first consent dialog is launched; onActivityResult measures from it to
     * tell a quick cancel from a slow one.
     */
    private long consentStartTime;
    /**
     * True while the 1313 dialog is open, so a second requestConsent call does not stack another
     * dialog.
     */
    private boolean consentPending;
    private boolean paused;
    /**
     * Nulled by sendResult after its first send, so every later result is dropped.
     */
    private ResultReceiver resultReceiver;
    /**
     * Taken in onCreate; each result bundle carries TimeUtil.elapsedSince of this value under
     * "duration".
     */
    private long startTime;
    /**
     * Lets onDestroy unregister userPresentReceiver only when it is still registered, since
     * onReceive may already have done so.
     */
    private boolean receiverRegistered;
    private final BroadcastReceiver userPresentReceiver;
    private static int flipCounterB = 1;
    private static int flipCounterA = 0;
    private static int stateCounterB = 0;

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when the Context is not an Activity, for example a
     * service; the receiver travels as a Parcelable extra under "ResultReceiver", which onCreate
     * reads back.
     */
    public static void launch(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, VpnConsentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ResultReceiver", resultReceiver);
        context.startActivity(intent);
        stateCounterA = (stateCounterB + 9) % 128;
        if (stateCounterA % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    public VpnConsentActivity() {
        // Registered only by onCreate on the locked path, to resume the consent request once the
        // user unlocks.
        userPresentReceiver = new BroadcastReceiver() {
            private static int decodeCounterA;
            private static int decodeCounterB = 1;
            private static int receiveCounterA = 1;
            private static int receiveCounterB;
            private static long decodeKey = -3308980114746859433L;

            // Any action other than USER_PRESENT is ignored; on unlock it logs, calls
            // requestConsent and unregisters itself, so it acts at most once per activity.
            @Override
            public final void onReceive(Context context, Intent intent) {
                receiveCounterA = (receiveCounterB + 71) % 128;
                if (receiveCounterA % 2 != 0) {
                    if (!"android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                        return;
                    }
                } else {
                    boolean bool = "android.intent.action.USER_PRESENT".equals(intent.getAction());
                    int length = ((Object[]) null).length;
                    if (!(bool)) {
                        return;
                    }
                }
                receiveCounterA = (receiveCounterB + 7) % 128;
                String str;
                if (receiveCounterA % 2 == 0) {
                    Object[] result = new Object[1];
                    decode(new char[]{}, Gravity.getAbsoluteGravity(0, 0), result);
                    str = ((String) result[0]).intern();
                    AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(3, str, "user_present");
                    }
                } else {
                    Object[] result = new Object[1];
                    decode(new char[]{}, Gravity.getAbsoluteGravity(0, 0), result);
                    str = ((String) result[0]).intern();
                    AppLog.LogSink sink = AppLog.sink;
                    if ((sink == null)) {
                        // No operation
                    } else {
                        sink.log(3, str, "user_present");
                    }
                }
                stateCounterA = (stateCounterB + 41) % 128;
                requestConsent(false);
                stateCounterA = (stateCounterB + 53) % 128;
                if (stateCounterA % 2 == 0) {
                    ((Object) null).hashCode();
                }
                // Unregistering here and clearing receiverRegistered keeps onDestroy from
                // unregistering again, which would throw IllegalArgumentException.
                unregisterReceiver(this);
                stateCounterB = (stateCounterA + 11) % 128;
                receiverRegistered = false;
                stateCounterA = (stateCounterB + 61) % 128;
            }

            // Decodes an obfuscated string into result[0].
            private static void decode(char[] encoded, int shift, Object[] result) {
                XorDecodeState state = new XorDecodeState();
                // The first four chars of the expanded array act as a key prefix; each later char
                // is XORed with prefix char index % 4, passed through CharTransform.Rotation with
                // its offset past the prefix, and only the chars after the prefix form the string.
                char[] chars = XorDecodeState.expand(decodeKey ^ 0x6132146c6e54ff15L, encoded, shift);
                state.index = 4;
                while (state.index < chars.length) {
                    decodeCounterB = (decodeCounterA + 35) % 128;
                    state.offset = state.index - 4;
                    chars[state.index] = CharTransform.Rotation.apply(
                            chars[state.index] ^ chars[state.index % 4], state.offset, decodeKey);
                    // The loop ends only because DecodeStepper.advance moves state.index forward.
                    DecodeStepper.advance(state, state);
                }
                String decoded = new String(chars, 4, chars.length - 4);
                decodeCounterB = (decodeCounterA + 29) % 128;
                result[0] = decoded;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Color.rgb(0, 0, 0);
        super.onCreate(savedInstanceState);
        // Keeps this activity invisible, so the user sees only the system consent dialog.
        setVisible(false);
        // An earlier instance that is still alive has its pending 1313 dialog closed and is
        // finished, so only one consent flow runs at a time.
        if (activeInstance != null) {
            activeInstance.finishActivity(1313);
            activeInstance.finish();
            stateCounterB = (stateCounterA + 109) % 128;
        }
        activeInstance = this;
        // The extra may be absent; sendResult then has no receiver and sends nothing.
        resultReceiver = getIntent().getParcelableExtra("ResultReceiver");
        startTime = TimeUtil.now();
        // When there is no KeyguardManager, the code falls through and requests consent
        // immediately, as it does for an unlocked screen.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            stateCounterA = (stateCounterB + 103) % 128;
            boolean locked;
            if (stateCounterA % 2 == 0) {
                locked = keyguardManager.inKeyguardRestrictedInputMode();
                int i = 43 / 0;
            } else {
                locked = keyguardManager.inKeyguardRestrictedInputMode();
            }
            if (locked) {
                registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
                receiverRegistered = true;
                // The state listener is added on both paths so that onState can finish the
                // activity while the user has not yet unlocked.
                AppController.getVpnState().addStateListener(this);
                int targetSdkVersion = getApplicationInfo().targetSdkVersion;
                ViewConfiguration.getFadingEdgeLength();
                return;
            }
        }

        requestConsent(false);
        AppController.getVpnState().addStateListener(this);
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        ViewConfiguration.getFadingEdgeLength();
    }

    @Override
    protected void onDestroy() {
        stateCounterB = (stateCounterA + 123) % 128;
        TextUtils.indexOf("", "", 0, 0);
        KeyEvent.getDeadChar(0, 0);
        super.onDestroy();
        AppController.getVpnState().removeStateListener(this);
        // An instance already replaced in onCreate no longer matches activeInstance and sends
        // nothing here; for the current one, code 3 reaches the receiver only if no earlier result
        // was sent.
        if (activeInstance == this) {
            activeInstance = null;
            sendResult(3);
            stateCounterB = (stateCounterA + 97) % 128;
        }
        if (receiverRegistered) {
            unregisterReceiver(userPresentReceiver);
            stateCounterB = (stateCounterA + 119) % 128;
        }
    }

    @Override
    protected void onStop() {
        stateCounterB = (stateCounterA + 61) % 128;
        if (stateCounterA % 2 != 0) {
            KeyEvent.keyCodeFromString("");
            View.MeasureSpec.makeMeasureSpec(0, 0);
        } else {
            KeyEvent.keyCodeFromString("");
            View.MeasureSpec.makeMeasureSpec(1, 0);
        }
        super.onStop();
        paused = false;
        stateCounterB = (stateCounterA + 83) % 128;
    }

    @Override
    protected void onPause() {
        stateCounterA = (stateCounterB + 123) % 128;
        ViewConfiguration.getDoubleTapTimeout();
        View.MeasureSpec.makeMeasureSpec(0, 0);
        super.onPause();
        paused = true;
        stateCounterB = (stateCounterA + 39) % 128;
    }

    /**
     * Sends the code with a bundle holding the elapsed time under "duration", then drops the
     * receiver, so the first call wins and any later call, including code 3 from onDestroy, does
     * nothing.
     */
    private void sendResult(int result) {
        stateCounterA = (stateCounterB + 95) % 128;
        if (stateCounterA % 2 == 0) {
            ResultReceiver receiver = resultReceiver;
            ((Object) null).hashCode();
            if (receiver == null) {
                return;
            }
        } else if (resultReceiver == null) {
            return;
        }
        Bundle resultBundle = new Bundle();
        resultBundle.putLong("duration", TimeUtil.elapsedSince(startTime));
        resultReceiver.send(result, resultBundle);
        resultReceiver = null;
        stateCounterB = (stateCounterA + 49) % 128;
    }

    private void requestConsent(boolean bool) {
        Object[] decoded = new Object[1];
        decodeString(new char[]{}, new char[]{}, new char[]{}, Color.green(0),
                (char) (getPackageName().length() + 56796), decoded);
        String str = ((String) decoded[0]).intern();
        // When the VPN state is not enabled, nothing is prepared or sent, and the activity just
        // finishes at the end.
        if ((AppController.getVpnState().isEnabled())) {
            // If we're not paused, we've already got permission from the user.
            Intent intent;
            try {
                // prepare returns null when this app already holds consent, or else the system
                // intent that asks the user.
                intent = VpnService.prepare(this);
            } catch (NullPointerException e) {
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(5, str, Log.getStackTraceString(e));
                }
                sendResult(0);
                finish();
                return;
            } catch (IllegalStateException e) {
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(5, str, Log.getStackTraceString(e));
                }
                String message = e.getMessage();
                if (message != null && message.contains("Unavailable in lockdown mode")) {
                    stateCounterB = (stateCounterA + 103) % 128;
                    if (stateCounterB % 2 != 0) {
                        sendResult(5);
                    } else {
                        sendResult(2);
                    }
                } else {
                    sendResult(0);
                }
                finish();
                return;
            }

            // A non-null intent means the user has to be asked; the consentPending check matters
            // when requestConsent runs again, for example from the unlock receiver.
            if (intent != null) {
                stateCounterB = (stateCounterA + 77) % 128;
                try {
                    if (stateCounterB % 2 == 0) {
                        if ((consentPending)) {
                            return;
                        }
                    } else {
                        boolean pending = consentPending;
                        ((Object) null).hashCode();
                        if (pending) {
                            return;
                        }
                    }
                    AppLog.LogSink sink = AppLog.sink;
                    if ((sink != null ? 5 : 51) == 51) {
                    } else {
                        sink.log(3, str, "launching consent intent");
                    }
                    // Request code 1313 must match the check in onActivityResult and the
                    // finishActivity call in onCreate.
                    startActivityForResult(intent, 1313);
                    consentPending = true;
                    // Only the first launch sets the start time, so a repeated launch does not
                    // restart the 400 window used in onActivityResult.
                    if (consentStartTime == 0) {
                        stateCounterA = (stateCounterB + 51) % 128;
                        consentStartTime = TimeUtil.now();
                    }
                    // Returns without finish so that the activity stays alive to receive the
                    // dialog's result.
                    return;
                } catch (ActivityNotFoundException e) {
                    AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(6, str, "Invalid VpnService consent intent");
                    }
                    sendResult(0);
                }
            } else {
                AppLog.LogSink sink = AppLog.sink;
                if ((sink == null)) {
                } else {
                    sink.log(3, str, "already got consent");
                }
                // Consent already held is reported as -1, the same code as an approval in the
                // dialog.
                sendResult(-1);
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        stateCounterB = (stateCounterA + 71) % 128;
        if (stateCounterB % 2 != 0) {
            super.onActivityResult(requestCode, resultCode, data);
            if (!(requestCode == 12275)) {
                return;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            if ((requestCode == 1313)) {
            } else {
                return;
            }
        }

        // RESULT_OK (-1) is forwarded as -1. RESULT_CANCELED (0) becomes 4 if DISALLOW_CONFIG_VPN
        // is set, 2 if the dialog closed under 400 TimeUtil units after launch, and otherwise 0.
        // For example, a cancel 150 units after consentStartTime sends 2, and one 1000 units after
        // sends 0. Any other resultCode sends nothing here.
        if (!((resultCode == -1))) {
            if ((resultCode == 0 ? 9 : 73) == 9) {
                UserManager mUserManager = (UserManager) getSystemService(USER_SERVICE);
                if ((mUserManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN))) {
                    sendResult(4);
                } else {
                    if ((TimeUtil.elapsedSince(consentStartTime) < 400 ? 94 : 4) != 94) {
                        sendResult(0);
                    } else {
                        sendResult(2);
                    }
                }
            }
        } else {
            stateCounterB = (stateCounterA + 47) % 128;
            if (stateCounterB % 2 != 0) {
                sendResult(-1);
                int j = 31 / 0;
            } else {
                sendResult(-1);
            }
        }
        // Cleared before finishing, even when no code was sent, so no later path sees a stale
        // pending dialog.
        consentPending = false;
        finish();
    }

    @Override
    public final void onState(boolean connecting, VpnClient.DisconnectReason reason) {
        stateCounterB = (stateCounterA + 123) % 128;
        if (stateCounterB % 2 != 0) {
            int i = 70 / 0;
            if (connecting) {
                return;
            }
        } else if (connecting) {
            return;
        }
        finish();
        stateCounterA = (stateCounterB + 89) % 128;
    }

    // Decodes an obfuscated string into result[0].
    private static void decodeString(char[] input1, char[] input2, char[] input3, int indexShift,
                                     char keyNoise, Object[] result) {
        // An empty input2 returns before any key array is copied or indexed.
        if (input2.length == 0) { result[0] = ""; return; }
        CipherState3 state = new CipherState3();
        char[] keyPart1 = new char[input3.length];
        char[] keyPart2 = new char[input1.length];
        System.arraycopy(input3, 0, keyPart1, 0, keyPart1.length);
        System.arraycopy(input1, 0, keyPart2, 0, keyPart2.length);
        keyPart1[0] ^= keyNoise;
        keyPart2[2] += (char) indexShift;
        char[] buffer = new char[input2.length];
        state.position = 0;
        while (state.position < buffer.length) {
            flipCounterA = (flipCounterB + 25) % 128;
            // For each position, ByteMixer.mix and DecoderForms.T update the two key arrays, and
            // the new state.value becomes the key char that is XORed with input2 and the three key
            // fields.
            int index = IndexCalculator.nextIndex(state);
            int index1 = ByteParser.KeyIndexer.resolve(state);
            ByteMixer.mix(state,
                    keyPart1[state.position % 4] * 32718, keyPart2[index]);
            keyPart2[index1] = DecoderForms.T(
                    keyPart1[index1] * 32718, keyPart2[index]);
            keyPart1[index1] = state.value;
            buffer[state.position] = (char) (int) (keyPart1[index1]
                    ^ input2[state.position]
                    ^ (xorKeyLong ^ 0xf515545dd45037e0L)
                    ^ (int) (xorKeyInt ^ 0xf515545dd45037e0L)
                    ^ (char) (int) (xorKeyChar ^ 0xf515545dd45037e0L));
            state.position++;
        }
        String decoded = new String(buffer);
        flipCounterA = (flipCounterB + 37) % 128;
        if (flipCounterA % 2 != 0) {
            ((Object) null).hashCode();
        }
        result[0] = decoded;
    }

    /**
     * Assigns the three key fields read by decodeString; the static initializer calls it, so the
     * keys are set before any instance or decode call.
     */
    static void initKeys() {
        xorKeyLong = -786629797935564832L;
        xorKeyChar = '\ue58d';
        xorKeyInt = -732940320;
    }

    static {
        initKeys();
        ViewConfiguration.getGlobalActionKeyTimeout();
        CdmaCellLocation.convertQuartSecToDecDegrees(0);
        stateCounterB = (stateCounterA + 31) % 128;
    }
}
