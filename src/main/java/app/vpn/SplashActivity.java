/*
 * Splash screen that, on creation, shows a dialog which closes itself after 3.5 seconds and
 * finishes the activity, then turns a char array into text and passes it to
 * AnalyticsCore.logEvent. The static int and char fields are state shared by the class:
 * decodeString reads the key chars in its rounds and rewrites lastSlot on each pass, and onCreate
 * rewrites slot.
 */
package app.vpn;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

public class SplashActivity extends FragmentActivity {
    private static int lastSlot;
    private static int seedBase = 1;
    private static char keyA = '\uc263';
    private static char keyB = '\u42f6';
    private static char keyC = '\u3e97';
    private static int counter;
    private static int slot = 1;
    private static char keyD = '\u49ca';

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        new TimeoutDialogFragment().showFragment(this, TimeoutDialogFragment.class.getName(), false);
        char[] encoded = {};
        // The text length comes from the app's target SDK version minus 9; a target of 33 gives
        // 24, and decodeString keeps only that many leading chars.
        int decodeLength = getApplicationInfo().targetSdkVersion - 9;
        Object[] decoded = new Object[1];
        decodeString(encoded, decodeLength, decoded);
        AnalyticsCore.logEvent(((String)decoded[0]).intern());
        // slot becomes counter plus 37 modulo 128, which stays within 0 to 127 while counter is
        // not negative.
        int next = counter + 37;
        slot = next % 128;
        int parity = next % 2;
    }

    // Decodes the char array two chars at a time in 16 rounds each and stores the text in result[0].
    private static void decodeString(char[] chars, int textLength, Object[] result) {
        // Returns before any buffer is allocated, so textLength is never checked against empty
        // input.
        if (chars.length == 0) { result[0] = ""; return; }
        CharCursor cursor = new CharCursor();
        char[] buffer = new char[chars.length];
        cursor.index = 0;
        char[] pair = new char[2];
        while (true) {
            // The ternary reduces to a bounds check: the pair step below runs while cursor.index
            // is inside the array, and this branch builds the result once it reaches the end.
            if ((cursor.index < chars.length ? 36 : 98) != 36) {
                // textLength must lie between 0 and chars.length, or the String constructor throws
                // IndexOutOfBoundsException.
                String text = new String(buffer, 0, textLength);
                int next = seedBase + 61;
                lastSlot = next % 128;
                if ((next % 2 != 0 ? 34 : 70) != 70) {
                    try {
                        int length = ((Object[])null).length;
                        result[0] = text;
                        return;
                    } catch (Throwable throwable) {
                        throw throwable;
                    }
                }
                result[0] = text;
                return;
            }
            int next = seedBase + 95;
            lastSlot = next % 128;
            int parity = next % 2;
            // Each step reads the char at cursor.index and the one after it, so that following
            // index must also be inside the array.
            pair[0] = chars[cursor.index];
            pair[1] = chars[cursor.index + 1];
            // In each round the two halves are updated in turn, each from the other half, a key
            // char and delta; delta starts at 58224 and drops by 40503 per round, so the second
            // round uses 17721.
            int delta = 58224;
            for (int round = 0; round < 16; round++) {
                pair[1] = ((CipherUtil.CipherImpl)null).mix(pair[1], pair[0] + delta ^ (pair[0] << 4) + (char) (int) (keyA ^ 0x92aded83ff4ca3beL), pair[0] >>> 5, keyD);
                pair[0] = ((CipherUtil.CipherImpl)null).mix(pair[0], pair[1] + delta ^ (pair[1] << 4) + (char) (int) (keyB ^ 0x92aded83ff4ca3beL), pair[1] >>> 5, keyC);
                delta -= 40503;
            }
            // The transformed pair is written back at the same positions, so buffer keeps the
            // input's layout.
            buffer[cursor.index] = pair[0];
            buffer[cursor.index + 1] = pair[1];
            ProfileIdCreator.advance(cursor, cursor);
        }
    }

    /**
     * Dialog shown by onCreate: it dismisses itself 3.5 seconds after its dialog is built, and any
     * dismissal finishes the host activity.
     */
    public static class TimeoutDialogFragment extends BaseDialogActivity {
        private final Handler handler = new Handler();
        private final Runnable dismissTask;

        public TimeoutDialogFragment() {
            TimeoutDialogFragment fragment = this;
            // Built once per fragment so that onDismiss removes exactly the callback that
            // onCreateDialog posted.
            dismissTask = new Runnable() {
                @Override
                public final void run() {
                    // Allowing state loss lets the timed dismissal go through even when it fires
                    // after the activity has saved its state.
                    fragment.dismissAllowingStateLoss();
                }
            };
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            handler.postDelayed(dismissTask, 3500L);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), 2131886432);
            builder.setMessage(2131820678);
            builder.setTitle(2131820614);
            builder.setIcon(com.telteno.freedome.vpn.security.privacy.android.R.mipmap.ic_freedome);
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            super.onDismiss(dialogInterface);
            // Removing the queued task keeps a timed dismiss from running after the dialog was
            // already closed another way.
            handler.removeCallbacks(dismissTask);
            Activity activity = getActivity();
            // getActivity returns null once the fragment is detached, and finishing is skipped
            // then.
            if (activity != null) {
                activity.finish();
            }
        }
    }

}
