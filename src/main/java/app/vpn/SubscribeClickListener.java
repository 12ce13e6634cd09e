/*
 * Retry-button handler: each click registers a new SubscribeCallback with the shared controller,
 * then puts the owning dialog into its waiting state.
 */
package app.vpn;

import android.view.View;

final class SubscribeClickListener implements View.OnClickListener {
    /**
     * Read by SubscribeCallback to reach the dialog's views and its progress toggle.
     */
    final SubscriptionProgressDialog owner;

    SubscribeClickListener(SubscriptionProgressDialog owner)
    {
        this.owner = owner;
        return;
    }

    @Override
    public final void onClick(View view)
    {
        Events controller = AppContext.appCore;
        if (controller == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        controller.addErrorListener(new SubscribeCallback(this));
        // Disables both buttons while the request is pending; SubscribeCallback turns this off
        // again on either outcome.
        SubscriptionProgressDialog.showProgress(this.owner, true);
    }
}
