/*
 * Both outcomes write the dialog's fields and then call refreshUi, so the dialog redraws from its
 * own state rather than from the callback.
 */
package app.vpn;

/**
 * Receives the answer to a voucher code sent for redeeming and shows it in the redeem dialog:
 * the code was taken, or it was refused.
 */
final class RedeemCallback implements Host.Callback
{
    private final RedeemDialog dialog;

    // The sent code, the screen the dialog was opened from and the typed text are not needed for the answer.
    RedeemCallback(final RedeemDialog dialog, final String code, final String parent, final String input) {
        this.dialog = dialog;
    }

    @Override
    public final void onResult(final int eolFlip, final int eolCounter, final int token) {
        // The three numbers from the host are ignored; success also clears any earlier error, so
        // the dialog shows only the done state.
        dialog.done = true;
        dialog.errorMessage = null;
        dialog.refreshUi();
    }

    @Override
    public final void onError(final Host.Error error) {
        CharSequence message = error.getMessage();
        // Without a host message the string resource is used, and when the dialog has no context
        // the literal resource name is shown instead; done is left as it was.
        dialog.errorMessage = message != null ? message.toString()
                : dialog.getContext() != null ? dialog.getContext().getString(R.string.redeem_error_invalid) : "redeem_error_invalid";
        dialog.refreshUi();
    }
}
