/*
 * Forwards each click to the static ReminderFragment.proceed, passing the fragment stored at
 * construction; it keeps no other state.
 */
package app.vpn;

import android.view.View;

public final class ClickDelegate implements View.OnClickListener {
    private NaggingPromptActivity.ReminderFragment target;

    public ClickDelegate(NaggingPromptActivity.ReminderFragment fragment) {
        target = fragment;
    }

    @Override
    public final void onClick(View view) {
        NaggingPromptActivity.ReminderFragment.proceed(target);
    }
}
