package app.vpn;

import android.view.View;

/**
 * Forwards a click to the reminder fragment's tertiary refresh. The clicked view is not used.
 */
public final class TertiaryRefreshClickListener implements View.OnClickListener {
  private Screens.ReminderFragment target;

  @Override
  public final void onClick(final View unusedView) {
    Screens.ReminderFragment.refreshTertiary(TertiaryRefreshClickListener.this.target);
  }

  public TertiaryRefreshClickListener(Screens.ReminderFragment fragment) {
    this.target = fragment;
  }
}
