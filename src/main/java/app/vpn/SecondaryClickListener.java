package app.vpn;

import android.view.View;

public final class SecondaryClickListener implements View.OnClickListener
{
    private LoginFragment holder;

    public SecondaryClickListener(final LoginFragment holder) {
        super();
        this.holder = holder;
    }

    @Override
    public final void onClick(final View view) {
        LoginFragment.cancelFlow(holder);
    }
}
