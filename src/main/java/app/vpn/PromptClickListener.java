/*
 * On click, shows a new InfoDialogFragment on the adapter's activity under the tag
 * "PurchasedProductPrompt", passing false.
 */
package app.vpn;

import android.view.View;

final class PromptClickListener implements View.OnClickListener
{
    private SkuAdapter outer;

    PromptClickListener(final SkuAdapter outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void onClick(final View view) {
        new InfoDialogFragment().showFragment(outer.activity, "PurchasedProductPrompt", false);
    }
}
