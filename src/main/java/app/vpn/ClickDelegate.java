package app.vpn;

import android.view.View;

public final class ClickDelegate implements View.OnClickListener {
    private ReminderFragment target;

    public ClickDelegate(ReminderFragment fragment) {
        target = fragment;
    }

    @Override
    public final void onClick(View view) {
        ReminderFragment.refreshPrimary(target);
    }
}
