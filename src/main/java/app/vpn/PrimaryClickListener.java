/*
 * Click handler that passes the LoginFragment it was given to
 * LoginActivity.LoginFragment.onBackClicked, keeping no other state.
 */
package app.vpn;

import android.view.View;

public final class PrimaryClickListener implements View.OnClickListener
{
    private LoginActivity.LoginFragment holder;
    
    public PrimaryClickListener(final LoginActivity.LoginFragment holder) {
        super();
        this.holder = holder;
    }
    
    @Override
    public final void onClick(final View view) {
        LoginActivity.LoginFragment.onBackClicked(holder);
    }
}
