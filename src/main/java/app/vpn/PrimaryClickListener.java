package app.vpn;

import android.view.View;

public final class PrimaryClickListener implements View.OnClickListener
{
    private LoginFragment holder;
    
    public PrimaryClickListener(final LoginFragment holder) {
        super();
        this.holder = holder;
    }
    
    @Override
    public final void onClick(final View view) {
        LoginFragment.onBackClicked(holder);
    }
}
