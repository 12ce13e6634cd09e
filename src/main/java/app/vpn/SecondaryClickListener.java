/*
 * Click handler that calls LoginActivity.LoginFragment.cancelFlow with the fragment given at
 * construction.
 */
package app.vpn;

import android.view.View;

public final class SecondaryClickListener implements View.OnClickListener
{
    private LoginActivity.LoginFragment holder;

    public SecondaryClickListener(final LoginActivity.LoginFragment holder) {
        super();
        this.holder = holder;
    }

    @Override
    public final void onClick(final View view) {
        LoginActivity.LoginFragment.cancelFlow(holder);
    }
}
