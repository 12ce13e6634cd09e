/*
 * Handles the result of a subscribe request started by SubscribeClickListener, reaching the
 * dialog's views through listener.owner. On error it ends the progress state, picks one of three
 * status texts by reason, hides the message and retry button, and relabels the close button. On a
 * session it cancels notification 2, hides the preference, dismisses the dialog and opens
 * SubscriptionActivity from the dialog's owner activity.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.view.View;

final class SubscribeCallback implements Events.ErrorCallback {
    private SubscribeClickListener listener;

    SubscribeCallback(SubscribeClickListener listener)
    {
        this.listener = listener;
        return;
    }

    @Override
    public final void onError(Events.ErrorCallback.ErrorReason reason)
    {
        SubscriptionProgressDialog.showProgress(this.listener.owner, false);
        // SubNotExt and RequestFailed each get their own text; every other reason falls through to
        // a general one.
        if (reason != Events.ErrorCallback.ErrorReason.SubNotExt) {
            if (reason != Events.ErrorCallback.ErrorReason.RequestFailed) {
                this.listener.owner.statusText.setText(2131821709);
            } else {
                this.listener.owner.statusText.setText(2131821276);
            }
        } else {
            this.listener.owner.statusText.setText(2131821708);
        }
        this.listener.owner.messageText.setVisibility(View.GONE);
        this.listener.owner.retryButton.setVisibility(View.GONE);
        this.listener.owner.closeButton.setText(2131820832);
    }

    @Override
    public final void onSession(Events.SessionStats stats)
    {
        NotificationHelper.cancelNotification(2);
        SubscriptionProgressDialog.showProgress(this.listener.owner, false);
        this.listener.owner.getPreference().setVisible(false);
        try {
            // The owner activity is read after dismiss and used only when non-null; any exception
            // on this path is swallowed, so a dialog that is already gone just skips the
            // navigation.
            this.listener.owner.getDialog().dismiss();
            Context ownerActivity = this.listener.owner.getDialog().getOwnerActivity();
            if (ownerActivity != null) {
                ownerActivity.startActivity(new Intent(ownerActivity, SubscriptionActivity.class));
            }
        } catch (Exception e) {
            // the dialog may already be gone
        }
    }
}
