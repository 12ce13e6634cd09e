package app.vpn;

import android.view.View;

/**
 * Forwards a click to the reminder fragment's renew action. The clicked view is not used.
 */
public final class SecondaryRefreshClickListener implements View.OnClickListener {
  private NaggingPromptActivity.ReminderFragment target;

  @Override
  public final void onClick(final View unusedView) {
    NaggingPromptActivity.ReminderFragment.renew(SecondaryRefreshClickListener.this.target);
  }

  public SecondaryRefreshClickListener(NaggingPromptActivity.ReminderFragment fragment) {
    this.target = fragment;
  }
}
