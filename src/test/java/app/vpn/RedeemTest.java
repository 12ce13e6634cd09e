/*
 * Opens the store screen after LoginTest.awaitStatus, clicks its redeem entry and finds the
 * RedeemDialog among the activity's fragments, then drives it in two ways. One test types a code
 * that fails the local checksum and checks that no request was made: the progress bar stays hidden
 * and the invalid-code text shows. The other calls appCore.redeem as the dialog would after the
 * checksum passes, and waits for the back end's refusal text.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Redeeming a code from the store screen's "Redeem a code". */
@RunWith(RobolectricTestRunner.class)
public class RedeemTest {

    private static RedeemDialog openDialog() throws InterruptedException {
        LoginTest.awaitStatus();
        SubscriptionActivity store = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        store.findViewById(R.id.subscription_redeem).performClick();
        // Idling lets the fragment transaction commit; before that, the dialog is not in the
        // fragment list.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : store.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RedeemDialog) {
                return (RedeemDialog) fragment;
            }
        }
        // Thrown when the click added no RedeemDialog, so a test fails here instead of on a null.
        throw new AssertionError("no redeem dialog");
    }

    /**
     * Reads the dialog's message text; used both to poll and to assert.
     */
    private static String message(RedeemDialog dialog) {
        return ((TextView) dialog.requireView().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void typedCodeFailingTheChecksumIsRejectedBeforeAnyRequest() throws Exception {
        RedeemDialog dialog = openDialog();
        EditText input = dialog.requireView().findViewById(R.id.input);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("abcd-2345-efgh");
        // button1Item is the dialog's main button; its click runs the checksum on the typed text.
        dialog.button1Item.view.performClick();

        // a code that is sent shows the progress until the back end answers; this one never left
        assertEquals(View.GONE, dialog.progressBar.getVisibility());
        assertEquals(dialog.getString(R.string.redeem_error_invalid), message(dialog));
        assertFalse(AppContext.appCore.getState().isActive());
    }

    @Test
    public void backEndRefusalOfASentCodeIsShownAndTheAppStaysUnsubscribed() throws Exception {
        RedeemDialog dialog = openDialog();
        // what the dialog sends once a code passes its checksum
        AppContext.appCore.redeem("abcd2345efgh", false, new RedeemCallback(dialog, "abcd2345efgh", "", "abcd-2345-efgh"));
        // Polls until the message names the code, because the refusal arrives asynchronously.
        BackendTest.await(() -> message(dialog).contains("abcd2345efgh"));

        assertEquals("code not accepted: abcd2345efgh", message(dialog));
        // After a refusal, the main button reads OK.
        assertEquals(dialog.getString(R.string.common_ok), ((TextView) dialog.button1Item.view).getText().toString());
        assertFalse(AppContext.appCore.getState().isActive());
    }
}
