package app.vpn;

import android.view.View;

/**
 * Forwards a click to the reminder fragment's close action. The clicked view is not used.
 */
public final class TertiaryRefreshClickListener implements View.OnClickListener {
  private NaggingPromptActivity.ReminderFragment target;

  @Override
  public final void onClick(final View unusedView) {
    NaggingPromptActivity.ReminderFragment.close(TertiaryRefreshClickListener.this.target);
  }

  public TertiaryRefreshClickListener(NaggingPromptActivity.ReminderFragment fragment) {
    this.target = fragment;
  }
}
